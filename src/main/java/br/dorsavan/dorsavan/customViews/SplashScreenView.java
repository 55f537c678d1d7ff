/*
 * Plays a frame-by-frame splash animation on a TextureView, decoding numbered drawables into a
 * five-slot ring so only a few frames are held at once. run() stores the end callback, waits for
 * the surface, reloads the ring and, after a startup delay, starts a LoopingThread built with FPS
 * and the loop() runnable. Each loop() draws the current slot and refills that slot with the next
 * frame. Once every frame has been queued it posts stop(), which hides the view, kills the thread,
 * runs the end callback once and broadcasts that the splash ended. The static isShowing flag is
 * shared by every instance and gates both loop() and stop().
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.LoopingThread;

public class SplashScreenView extends TextureView implements TextureView.SurfaceTextureListener {

    private int backColor;
    private LoopingThread thread;
    private Bitmap currentBitmap;
    private Rect src;
    private Rect dst;
    private Bitmap[] buffer;
    private int buffered;
    /**
     * Frame resource names are this prefix plus a five-digit zero-padded index, so frame 7 is
     * comp1_00007.
     */
    private static final String FILE_NAME = "comp1_";
    private static final int ANIMATION_SIZE = 89;
    private static final int FPS = 30;
    private static final int BUFFER_SIZE = 5;
    private static final int STARTUP_TIME = 750;

    private int pos;

    private Runnable method = new Runnable() {
        @Override
        public void run() {
            loop();
        }
    };
    /**
     * Set by run() and nulled by the posted task in stop() once it has run, so each run() fires it
     * at most once.
     */
    private Runnable end;
    /**
     * ready mirrors whether the surface exists; shouldRun remembers a run() call that arrived
     * before it did.
     */
    private boolean ready;
    private boolean shouldRun;
    public static boolean isShowing;

    public SplashScreenView(Context context) {
        super(context);

        configure();
    }

    public SplashScreenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public SplashScreenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        configure();
    }

    public SplashScreenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    private void configure() {

        buffer = new Bitmap[BUFFER_SIZE];

        setClickable(true);

        backColor = ContextCompat.getColor(getContext(), R.color.splashBack);

        setSurfaceTextureListener(this);

        reset();
    }

    public void drawCanvas(Canvas canvas) {

        canvas.drawColor(backColor);

        if (currentBitmap != null) {
            // The fit-and-center rectangles are computed on the first drawn frame and never
            // cleared, so every later frame is scaled into the same dst. Example: a 500x500 frame
            // on a 1080x1920 canvas gives scale min(2.16, 3.84) = 2.16, so dst is 1080x1080 at y
            // 420.
            if (src == null) {
                int cW = canvas.getWidth();
                int cH = canvas.getHeight();
                int tW = currentBitmap.getWidth();
                int tH = currentBitmap.getHeight();
                float scale = Math.min(cW / (float) tW, cH / (float) tH);
                int rW = Math.round(tW * scale);
                int rH = Math.round(tH * scale);
                int rX = (cW - rW) / 2;
                int rY = (cH - rH) / 2;

                src = new Rect(0, 0, tW, tH);
                dst = new Rect(rX, rY, rX + rW, rY + rH);
            }

            canvas.drawBitmap(currentBitmap, src, dst, null);
        }

    }

    public void setCurrentBitmap(Bitmap currentBitmap) {
        this.currentBitmap = currentBitmap;
    }

    /**
     * Decodes frames 0 to 4 into the ring and shows frame 0. pos is left at slot 0 and buffered at
     * the next frame to decode, so the first tick draws frame 0 and refills its slot.
     */
    private void reset() {
        for (int i = 0; i < BUFFER_SIZE; i++) {
            String fname = String.format("%s%05d", FILE_NAME, i);
            buffer[i] = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier(fname, "drawable", getContext().getPackageName()));
        }

        buffered = BUFFER_SIZE;
        pos = 0;
        setCurrentBitmap(buffer[0]);
    }

    private void loop() {

        if (!isShowing) return;

        // Once the decode index has passed the last frame, stop() is queued on the view's thread
        // through post(). Until it runs, the loop keeps drawing what is left in the ring.
        if (buffered >= ANIMATION_SIZE) {
            post(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }

        if (pos >= BUFFER_SIZE) pos = 0;

        // Shows slot pos and then advances it, so loadNewBitmap(pos) refills pos - 1, the slot
        // just shown. Example after reset(): slot 0 shows frame 0 and is refilled with frame 5,
        // then slot 1 shows frame 1 and gets frame 6.
        setCurrentBitmap(buffer[Math.max(pos++,0)]);
        loadNewBitmap(pos);

        // lockCanvas may return null when no surface is available. Any exception from locking,
        // drawing or posting is only logged, so a failed frame does not end the loop.
        try {
            Canvas canvas = lockCanvas();
            if (canvas != null) drawCanvas(canvas);
            unlockCanvasAndPost(canvas);
        }
        catch (Exception e) {
            LogUtil.log("SPLASH", "NO LOCK - " + e.getMessage());
        }

    }

    private void loadNewBitmap(int pos) {
        // The frame index is clamped to ANIMATION_SIZE before the file name is built, then
        // advanced after the decode.
        if (buffered >= ANIMATION_SIZE) buffered = ANIMATION_SIZE;

        String fname = String.format("%s%05d", FILE_NAME, buffered);
        buffer[pos-1] = BitmapFactory.decodeResource(getResources(),
                getResources().getIdentifier(fname, "drawable", getContext().getPackageName()));
        buffered++;
    }

    public void run(Runnable end) {

        this.end = end;

        setVisibility(View.VISIBLE);

        // Nothing can be drawn before the surface exists, so the request is deferred.
        // onSurfaceTextureAvailable replays it with the same end callback.
        if (!ready) {
            shouldRun = true;
            return;
        }

        isShowing = true;

        // A null thread means no animation is running. reset() rewinds the ring to frame 0, and
        // the LoopingThread starts only after STARTUP_TIME ms.
        if (thread == null) {
            reset();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A stop during the delay leaves nothing to start.
                    if (!isShowing) return;
                    thread = new LoopingThread(FPS, method);
                    thread.start();
                }
            }, STARTUP_TIME);
        }

    }

    public void stop() {

        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        }

        if (thread != null) {
            thread.kill();
            thread = null;
        }

        // Only a stop() that ends an active show runs the callback and sends the broadcast. Later
        // calls only hide the view and kill the thread.
        if (isShowing) {
            if (end != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the task because end is nulled after it runs, which
                        // keeps a second queued task from calling it again.
                        if (end != null) {
                            end.run();
                            end = null;
                        }
                    }
                });
            }

            isShowing = false;

            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                    new Intent(getResources().getString(R.string.BROADCAST_SPLASH_ENDED)));

        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        ready = true;

        if (shouldRun) {
            run(end);
            shouldRun = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the system release the SurfaceTexture; stop() has already killed the
        // drawing thread by then.
        ready = false;
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
