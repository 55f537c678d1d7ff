/*
 * Animates a transparent overlay with four parts: a teia bitmap pinned to the top-right corner, an
 * aranha sprite that sinks on a drawn thread beneath it and is pulled back up, a two-frame abroba
 * sprite at the bottom-left, and bats crossing the view. start() and onSurfaceTextureAvailable
 * share the available and shouldStart flags, so the loop only begins once a surface exists, and an
 * early start() waits until then. On each tick of the LoopingThread, updateRunnable advances the
 * fade, spider and bat state and then redraws everything through drawCanvas. stop(), or the
 * surface being destroyed, ends the thread.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class HelloweenView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Per-tick speed change while the aranha descends, and the speed it restarts from after each
     * retraction.
     */
    private static final float spiderAcel = 0.2f;

    /**
     * Decoded bitmaps keyed by resource id as a string; being static, the cache is shared by every
     * instance, so each resource is decoded once and then reused.
     */
    private static HashMap<String, Bitmap> bitmapLib = new HashMap<>();
    private static final int FPS = 15;

    private Paint clearPaint;
    private Paint masterPaint;

    private Rect teiaRectSrc;
    private Rect teiaRectDst;
    private Bitmap teia;

    private Paint teiaPaint;
    private DrawObj spider;
    private ArrayList<DrawObj> objs;

    /**
     * Set when start() runs before a surface exists; onSurfaceTextureAvailable consumes it and
     * stop() clears it.
     */
    private boolean shouldStart;

    /**
     * 0 while the aranha sinks, 1 while it waits and is pulled back up.
     */
    int spiderMove;
    int spiderX;
    /**
     * spiderY0 is the resting bottom edge of the aranha and the top of its thread; spiderY is its
     * current bottom edge.
     */
    int spiderY0;
    int spiderY;

    int nextBat;
    /**
     * True once a surface has been reported; start() only launches the thread when it is set.
     */
    private boolean available;

    private LoopingThread thread;

    /**
     * Sprite anchored by its bottom-left corner (x, y) and drawn at scale times the bitmap size,
     * cycling through ids as animation frames.
     */
    private class DrawObj {
        int[] ids;
        int frameTime;
        Rect src;
        Rect dst;
        Bitmap bitmap;
        int x;
        int y;
        float scale;
        int counter;
        int frameIn;
        boolean kill;

        public DrawObj(int frameTime, int defaultX, int defaultY, float scale, int... ids) {
            this.ids = ids;
            this.frameTime = frameTime;
            this.src = new Rect();
            this.dst = new Rect();
            // Only left and bottom are set here; updateBitmap fills in right and top from the
            // first frame's size.
            dst.left = x = defaultX;
            dst.bottom = y = defaultY;

            this.scale = scale;
            updateBitmap();
        }

        /**
         * src always starts at 0,0, so its width is the bitmap width; for example, 200 px at scale
         * 0.2 gives 40.
         */
        public int getWidth() {
            return (int) (src.width() * scale);
        }

        public int getHeight() {
            return (int) (src.height() * scale);
        }

        /**
         * Keeps dst at the scaled size with (x, y) as its bottom-left corner, since y grows
         * downward.
         */
        public void move(int x, int y) {
            this.x = x;
            this.y = y;
            dst.left = x;
            dst.bottom = y;
            dst.right = x + getWidth();
            dst.top = y - getHeight();
        }

        /**
         * Loads the current frame from the shared cache and resizes src and dst to it, keeping the
         * bottom-left anchor.
         */
        private void updateBitmap() {
            bitmap = getBitmapFromLib(ids[frameIn]);
            src.right = bitmap.getWidth();
            src.bottom = bitmap.getHeight();


            dst.right = (int) (x + src.width() * scale);
            dst.top = (int) (y - src.height() * scale);
        }

        public void draw(Canvas canvas) {
            // Single-frame sprites skip this step; otherwise the frame advances every frameTime
            // draws and wraps, so the bats' ids play bat1, bat2, bat3, bat2 in a loop.
            if(ids.length> 1) {
                counter++;
                if (counter >= frameTime) {
                    frameIn++;
                    if(frameIn >= ids.length){
                        frameIn = 0;
                    }
                    counter = 0;
                    updateBitmap();
                }
            }
            canvas.drawBitmap(bitmap, src, dst, masterPaint);
        }
    }

    /**
     * Moves itself on every draw and flags kill once it has left the view, so drawCanvas can drop
     * it.
     */
    private class Bat extends DrawObj {
        static final int batSpeed = 10;
        double directionX;
        double directionY;

        public Bat(int frameTime, int defaultX, int defaultY, float scale, double directionX, double directionY, int... ids) {
            super(frameTime, defaultX, defaultY, scale, ids);
            this.directionX = directionX;
            this.directionY = directionY;
            kill = false;
        }

        @Override
        public void draw(Canvas canvas) {
            // Each draw moves batSpeed times each direction, and in about one draw in five the
            // vertical step is reversed, giving a wobble; for example, directionX -2.5 moves the
            // bat 25 px left.
            double dy = directionY * batSpeed;
            if(Math.random() > 0.8){
                dy *= -1;
            }
            move((int) (x + directionX * batSpeed), (int) (y + dy));
            if(directionX < 0){
                // HelloweenView.this.getWidth() is the view's width, while the bare getWidth()
                // below is the sprite's scaled width.
                if(x <= -HelloweenView.this.getWidth()){
                    kill = true;
                }
            }else{
                if(x >= HelloweenView.this.getWidth() + getWidth()){
                    kill = true;
                }
            }

            super.draw(canvas);
        }
    }

    public HelloweenView(Context context) {
        super(context);
        configure();
    }

    public HelloweenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public HelloweenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HelloweenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public Bitmap getBitmapFromLib(int resId) {
        if (bitmapLib.containsKey(String.valueOf(resId))) {
            return bitmapLib.get(String.valueOf(resId));
        } else {
            Bitmap btm = BitmapFactory.decodeResource(getResources(), resId);
            bitmapLib.put(String.valueOf(resId), btm);
            return btm;
        }
    }

    private void configure() {
        clearPaint = new Paint();
        // CLEAR mode sets every painted pixel to transparent; it is used to wipe the canvas at the
        // start of each frame.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        masterPaint = new Paint();
        teiaPaint = new Paint();
        teiaPaint.setColor(Color.BLACK);
        teiaPaint.setStrokeWidth((float) Utils.dpToPx(1));

        teia = getBitmapFromLib(R.drawable.teia);
        teiaRectSrc = new Rect(0, 0, teia.getWidth(), teia.getHeight());
        // Placed at 0,0 for now; onSurfaceTextureAvailable moves it under the teia once the width
        // is known.
        spider = new DrawObj(0, 0, 0, 0.2f, R.drawable.aranha);
        objs = new ArrayList<>();

        // Lets transparent pixels show whatever is behind this view.
        setOpaque(false);

        setSurfaceTextureListener(this);
    }

    public void start(){
        if(available){
            if(thread != null){
                thread.kill();
            }
            // The first bat appears after a random 0 to 44 ticks (FPS * 3 = 45).
            nextBat = (int) (Math.random() * FPS * 3);
            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
        }else{
            shouldStart = true;
        }
    }

    public void stop(){
        if(thread != null){
            thread.kill();
        }
        // Cleared so that a surface created later does not restart the loop.
        shouldStart = false;
        thread = null;
    }

    private void drawCanvas(Canvas canvas) {
        if (canvas != null) {

            canvas.drawPaint(clearPaint);

            canvas.drawBitmap(teia, teiaRectSrc, teiaRectDst, masterPaint);

            // spiderY is the sprite's bottom, so this is its vertical middle; the thread runs from
            // spiderY0 down to that point through the sprite's horizontal centre, and is drawn
            // only while the point is below spiderY0.
            int line = spiderY - spider.getHeight()/2;

            if(line >  spiderY0){
                canvas.drawLine(spiderX + spider.getWidth()/2, spiderY0, spiderX + spider.getWidth()/2, line, teiaPaint);
            }
            spider.draw(canvas);

            // A killed sprite is drawn one last time and then removed; the i-- keeps the element
            // that slides into index i from being skipped.
            for (int i = 0; i < objs.size(); i++) {
                objs.get(i).draw(canvas);
                if (objs.get(i).kill) {
                    objs.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Current aranha velocity in pixels per tick: positive values sink it, negative values raise
     * it.
     */
    float spiderSpeed = spiderAcel;

    float alpha = 0;

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Adds 0.05 per tick, so the scene fades in over about 20 ticks; once alpha passes 1
            // it is clamped to exactly 1 and fully opaque, and at exactly 1 neither branch runs.
            if (alpha < 1) {
                alpha += 0.05f;
                masterPaint.setAlpha((int) (alpha * 255));
                teiaPaint.setAlpha(masterPaint.getAlpha());
            } else if (alpha > 1) {
                alpha = 1;
                masterPaint.setAlpha(255);
                teiaPaint.setAlpha(masterPaint.getAlpha());
            }

            // Retract phase: speed starts at 0 and drops by 4 per tick, but nothing moves until
            // its magnitude exceeds 60, which gives a pause of 15 ticks; at tick 16 the speed is
            // -64 and the sprite rises by half of it, 32 px, then 34, 36 and so on.
            if (spiderMove == 1) {
                spiderSpeed -= 4f;
                if (Math.abs(spiderSpeed) > 60) {
                    spiderY += (spiderSpeed - spiderSpeed  / 2);
                    // Overshooting the rest position snaps the sprite back to spiderY0 and
                    // restarts the descent from spiderAcel.
                    if (spiderY < spiderY0) {
                        spiderY = spiderY0;
                        spiderMove = 0;
                        spiderSpeed = spiderAcel;
                    }
                    spider.move(spiderX, spiderY);
                }
            } else {
                if (spiderSpeed >= 0) {
                    // Speed grows by spiderAcel per tick until the bottom passes the teia height
                    // plus one sprite height, then shrinks by the same step; when it falls below
                    // 0, the retract phase begins.
                    if (spiderY > teiaRectDst.height() + spider.getHeight()){
                        spiderSpeed -= spiderAcel;
                    } else {
                        spiderSpeed += spiderAcel;
                    }
                    // The compound assignment truncates the sum back to int, so the sprite stays
                    // put until the speed reaches about 1 (roughly 5 ticks), and fractional parts
                    // are dropped on every tick.
                    spiderY += spiderSpeed;
                    spider.move(spiderX, spiderY);
                } else {
                    spiderMove = 1;
                    spiderSpeed = 0;
                }
            }

            // objs also holds the sprite added in onSurfaceTextureAvailable, so spawning pauses
            // while three bats are alive.
            if(nextBat >= 0 && objs.size() < 4){
                nextBat --;
                if(nextBat <= 0) {
                    int y = (int) (Math.random() * getHeight());
                    // Bats starting in the lower half head up (-1); the others head down.
                    int yDirection = y > getHeight()/2 ? -1 : 1;

                    int x = 0;
                    // The horizontal factor lies in [1, 3), which means 10 to 30 px per tick; half
                    // the time the bat starts at the right edge and flies left.
                    double xDirection = (Math.random()*2 + 1);
                    if(Math.random() > 0.5){
                        x = getWidth();
                        xDirection *= -1;
                    }

                    DrawObj bat = new Bat(2, 0, y, 0.15f, xDirection, yDirection, R.drawable.bat1, R.drawable.bat2, R.drawable.bat3, R.drawable.bat2);
                    // Shifts the start one sprite width away from the view; with a 1080 px view
                    // and a 60 px bat, x is -60 for a left start or 1140 for a right start.
                    bat.move((int) (x - xDirection/Math.abs(xDirection)*bat.getWidth()), y);
                    objs.add(bat);
                    nextBat = (int) (Math.random() * FPS * 3);
                }
            }

            Canvas canvas;
            try {
                // Exceptions from locking, drawing or posting are printed and the tick ends;
                // drawCanvas itself ignores a null canvas.
                canvas = lockCanvas();
                drawCanvas(canvas);
                unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Empty override, so a background set on this view is dropped instead of reaching TextureView.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The teia rect and the spider's rest position are computed only for the first surface;
        // later size changes go through onSurfaceTextureSizeChanged.
        if(teiaRectDst == null) {
            int h = (int) Utils.dpToPx(100);
            // Keeps the teia aspect ratio at 100 dp high, multiplying before dividing; for
            // example, a 300 x 200 bitmap with h 275 gives w 412.
            int w = h * teiaRectSrc.width() / teiaRectSrc.height();

            teiaRectDst = new Rect(width - w, 0, width , h);
            // Centres the aranha under the teia; spiderY0 puts its top edge at half the teia
            // height.
            spiderX = width - w / 2  - spider.getWidth() / 2;
            spiderY = spiderY0 = h / 2  + spider.getHeight()/2;
            spider.move(spiderX, spiderY);
        }

        if(objs.size() == 0){
            // Added once: two frames swapped every 20 draws, placed 8 dp from the left with its
            // bottom 6 dp below the view's bottom edge; it never sets kill, so it stays.
            objs.add(new DrawObj(20, (int) Utils.dpToPx(8), (int) (height + Utils.dpToPx(6)), 0.4f, R.drawable.abroba2, R.drawable.abroba));
        }

        available = true;
        // Unlike start(), this does not re-randomize nextBat, so a first deferred start still has
        // 0 and spawns a bat on the first tick.
        if(shouldStart){
            if(thread != null){
                thread.kill();
            }
            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
            shouldStart = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // h does not depend on the size, so spiderY0 and spiderY stay valid; only the horizontal
        // positions follow the new width.
        int h = (int) Utils.dpToPx(100);
        int w = h * teiaRectSrc.width() / teiaRectSrc.height();
        teiaRectDst = new Rect(width - w, 0, width, h);
        spiderX = width - w / 2  - spider.getWidth() / 2;
        spider.move(spiderX, spiderY);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stop();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
