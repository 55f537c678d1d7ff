package br.dorsavan.dorsavan.utils;

/**
 * Runs method over and over, at most about FPS times per second, until kill is called.
 */
public class LoopingThread extends Thread {

    private volatile boolean running;

    private int FPS;

    private Runnable method;

    @Override
    protected void finalize() throws Throwable {
        kill();
        super.finalize();
    }

    public LoopingThread(int FPS, Runnable method) {
        this.FPS = FPS;
        this.method = method;
    }

    @Override
    public synchronized void start() {
        running = true;
        super.start();

    }

    /**
     * Método para encerrar a thread e aguardar o seu término
     */
    public void kill() {

        // Called from this thread itself, it only ends the loop: join would wait on its own thread.
        if (running) {

            running = false;

            boolean retry = currentThread() != this;
            while (retry) {
                try {
                    join();
                    retry = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void run() {

        // Frame budget in ms by integer division: FPS 60 gives 16, and FPS 0 throws. A frame that
        // runs over budget is followed at once by the next.
        long frameMillis = 1000 / this.FPS;
        while (running) {
            long startTime = System.currentTimeMillis();
            try {
                method.run();

                long timeDiff = System.currentTimeMillis() - startTime;
                long sleepTime = frameMillis - timeDiff;

                if (sleepTime > 0) {
                    sleep(sleepTime);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Método para verificar se a thread está rodando
     */
    public boolean isRunning() {
        return running;
    }
}
