/*
 * Animates snowballs that arc from the bottom edge of a transparent TextureView to points passed
 * to addSnowball, then fade out. A LoopingThread started by start() runs updateRunnable, which
 * clears the canvas and, for each ball, draws it and then advances it, dropping balls that have
 * landed and faded. addSnowball and drawCanvas are synchronized on the view, so the list is not
 * changed in the middle of a frame. The loop runs only after start(); a call made before the
 * surface exists is deferred through shouldStart.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class SnowballView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Per-tick change in velocity, applied on both axes despite the name.
     */
    private static final float ACEL_Y = 2f;
    /**
     * The scale shrinks by this much each tick from START_Z until it reaches 1: from 3.8 it is
     * clamped to 1 on the twelfth update.
     */
    private static final float ACEL_Z = .25f;
    private static final float START_SPEED = 40;
    private static final float START_Z = 3.8f;

    private static final float MAX_SNOW_BALL = 10;
    private static final int FPS = 15;

    /**
     * RADIUS and EXTRA_HEIGHT are static pixel sizes computed once, with -1 meaning not yet set;
     * RADIUS is the side of the drawn square.
     */
    private static float RADIUS = -1;
    private static float EXTRA_HEIGHT = -1;

    /**
     * One bitmap shared by every instance, decoded by the first configure() and reused afterwards.
     */
    private static Bitmap snowbit;
    private static Rect snowBitRect;

    private boolean available;
    private boolean shouldStart;

    private LoopingThread thread;

    private ArrayList<Snowball> snowballs;
    private Paint clearPaint, snowPaint;

    public SnowballView(Context context) {
        super(context);

        snowballs = new ArrayList<>();

        configure();
    }

    private void configure() {
        if (RADIUS == -1) {
            RADIUS = (float) Utils.dpToPx(20);
        }

        if (EXTRA_HEIGHT == -1) {
            EXTRA_HEIGHT = (float) Utils.dpToPx(36);
        }

        if (snowbit == null) {
            snowbit = BitmapFactory.decodeResource(getResources(), R.drawable.snow_ball);
            snowBitRect = new Rect(0, 0, snowbit.getWidth(), snowbit.getHeight());
        }

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        snowPaint = new Paint();

        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        available = true;

        // Here the loop starts only if start() was deferred before the surface existed.
        if (shouldStart) {
            if (thread != null) {
                thread.kill();
            }

            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();

            shouldStart = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // The drawing thread is stopped before the surface is released.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    /**
     * Kills any old thread and starts a new one; before the surface exists it only records the
     * request.
     */
    public void start() {
        if (available) {
            if (thread != null) {
                thread.kill();
            }

            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
        } else {
            shouldStart = true;
        }
    }

    public void stop() {
        if (thread != null) {
            thread.kill();
        }

        shouldStart = false;
        thread = null;
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Canvas c = lockCanvas();
                drawCanvas(c);
                unlockCanvasAndPost(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private synchronized void drawCanvas(Canvas c) {
        if (c == null) return;

        c.drawPaint(clearPaint);

        // Each ball is drawn before it is updated. A new ball's positionRect is still empty on its
        // first draw, so it first appears on the next frame.
        for (int i = 0; i < snowballs.size(); i++) {
            Snowball s = snowballs.get(i);
            s.draw(c);

            if (s.update()) {
                snowballs.remove(i);
                // Step back after removing a ball, so the element shifted into slot i is not
                // skipped.
                i--;
            }
        }
    }

    public synchronized void addSnowball(int x, int y) {
        // Caps the list at ten balls; further calls are ignored while ten are in flight.
        if (snowballs.size() < MAX_SNOW_BALL) {
            snowballs.add(new Snowball(x, y));
        }
    }

    /**
     * State of one ball: target (x, y), current centre (cx, cy), velocities, scale z and alpha;
     * time 0 means rising and 1 means falling.
     */
    private class Snowball {

        float x, y;
        float cx, cy;
        float time, z, velY, velX;
        Rect positionRect;
        float alpha;

        public Snowball(int x, int y) {
            this.x = x;
            this.y = y;
            // Starts at the bottom edge, up to a quarter of the view width to a random side of the
            // target, moving toward it at 40 horizontally and 160 upward.
            if (Math.random() > 0.5) {
                this.cx = (float) (x + (Math.random() * getWidth() / 4));
                this.velX = -START_SPEED;
            } else {
                this.cx = (float) (x - (Math.random() * getWidth() / 4));
                this.velX = START_SPEED;
            }
            this.velY = -START_SPEED * 4;
            this.cy = getHeight();
            this.z = START_Z;
            this.time = 0;
            this.alpha = 1f;

            positionRect = new Rect();
        }

        /**
         * Returns true once the ball sits on its target with alpha used up, which tells drawCanvas
         * to remove it.
         */
        public boolean update() {
            z -= ACEL_Z;
            if (z < 1) {
                z = 1;
            }

            // 0 = left of target, 1 = right of target, 2 = already on target
            int direction = 2;
            // Horizontal speed toward the target drops by 2 each tick but never below 2, so the
            // ball keeps closing in: 38, 36, ..., 2, 2.
            if (cx < this.x) {
                velX -= ACEL_Y;
                if (velX < ACEL_Y) {
                    velX = ACEL_Y;
                }
                direction = 0;
            } else if (cx > this.x) {
                velX += ACEL_Y;
                if (velX > -ACEL_Y) {
                    velX = -ACEL_Y;
                }
                direction = 1;
            } else {
                velX = 0;
            }

            cx += velX;

            // Snaps onto the target instead of passing it, so the exact equality checks below can
            // succeed.
            if (direction == 0 && cx > this.x) {
                cx = this.x;
            } else if (direction == 1 && cx < this.x) {
                cx = this.x;
            }

            // Rising phase: the upward speed falls by 2 each tick from 160, never below 2, until
            // the ball is EXTRA_HEIGHT above the target.
            if (time == 0) {
                velY += ACEL_Y;
                if (velY > -ACEL_Y) {
                    velY = -ACEL_Y;
                }
                cy += velY;

                if (cy <= this.y - EXTRA_HEIGHT) {
                    velY = 0;
                    time = 1;
                }
            } else {
                // Once both coordinates match, alpha goes 1, 0.5, 0 over two ticks. Until then the
                // ball falls 2 faster each tick and is clamped to the target height.
                if (cx == this.x && cy == this.y) {
                    alpha -= 0.5F;
                } else {
                    velY += ACEL_Y;
                    cy += velY;
                    if (cy > this.y) {
                        cy = this.y;
                    }
                }
            }

            // A square of side RADIUS centred on (cx, cy), which draw() scales by z.
            positionRect.set((int) (cx - RADIUS / 2), (int) (cy - RADIUS / 2),
                (int) (cx + RADIUS / 2), (int) (cy + RADIUS / 2));

            return cx == this.x && cy == this.y && alpha <= 0;
        }

        public void draw(Canvas canvas) {
            canvas.save();

            // Scaling around the centre enlarges the ball in place, from 3.8 times down to plain
            // size; save and restore keep the scale from affecting the next ball.
            canvas.scale(z, z, cx, cy);
            // snowPaint is shared, so each ball sets its own alpha just before drawing.
            snowPaint.setAlpha((int) (255 * alpha));
            canvas.drawBitmap(snowbit, snowBitRect, positionRect, snowPaint);

            canvas.restore();
        }
    }
}
