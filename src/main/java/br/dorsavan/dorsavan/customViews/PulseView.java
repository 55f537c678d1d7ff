/*
 * Draws a pulsing disc on a transparent TextureView. A LoopingThread built with FPS runs
 * updateRunnable, which advances percent and redraws through the view's canvas. While percent is
 * below 100 a filled circle grows; above 100 a cleared circle grows inside it and hollows it into
 * a ring until nothing is left at 200, after which percent drops back to 80. A start() made before
 * the surface exists only sets shouldStart, and the surface callbacks start the loop once the
 * surface is available and stop it when the surface is destroyed.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;

public class PulseView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Frame rate handed to every LoopingThread created by start() and onSurfaceTextureAvailable.
     */
    private static final int FPS = 20;

    /**
     * Animation progress: 0 at construction, advanced by updateRunnable and read by drawCanvas,
     * then cycling between 80 and just over 200.
     */
    private float percent;
    /**
     * Set when the SurfaceTexture becomes available; start() checks it before creating a thread
     * that locks the canvas.
     */
    private boolean available;
    /**
     * Records a start() request made before the surface existed, so onSurfaceTextureAvailable can
     * honour it.
     */
    private boolean shouldStart;

    private LoopingThread thread;

    private Paint clearPaint, gradientPaint, gradientPaintReverse;

    public PulseView(Context context) {
        super(context);
        configure();
    }

    public PulseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public PulseView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public PulseView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                     final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        clearPaint = new Paint();
        // CLEAR sets pixels to transparent, so drawPaint with this paint erases the whole previous
        // frame.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Non-opaque, so the cleared areas show whatever lies behind the view.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    // TextureView does not support background drawables, so they are ignored
    @Override
    public void setBackgroundDrawable(final Drawable bg) {
    }

    private void drawCanvas(final Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // Erase the last frame first; otherwise earlier circles would stay on the surface.
        canvas.drawPaint(clearPaint);

        int width = getWidth();
        int height = getHeight();

        // The paints are created on the first draw, which runs on the loop thread, and reused on
        // later frames.
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setColor(
                ContextCompat.getColor(getContext(), R.color.backgroundDark));
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setAntiAlias(true);

            gradientPaintReverse = new Paint();
            gradientPaintReverse.setColor(0x00000000);
            gradientPaintReverse.setStyle(Paint.Style.FILL);
            // Drawn with CLEAR, this circle cuts a transparent hole in the filled disc rather than
            // painting a colour.
            gradientPaintReverse.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            gradientPaintReverse.setAntiAlias(true);
        }

        // Up to 100 percent, the radius scales half the width; above that it stays at the full
        // half-width. Example: width 300 and percent 50 give 150 * 50 / 100 = 75.
        int radius = (percent > 100) ?
            (width / 2) :
            (int) ((width / 2) * percent / 100);
        canvas.drawCircle(width / 2f, height / 2f, radius, gradientPaint);

        // Past 100, a hole of radius half-width * (percent - 100) / 100 is cut. At width 300 and
        // percent 150 the hole is 75, leaving a 75-pixel ring, and at 200 the hole covers the
        // whole disc.
        if (percent > 100) {
            radius = (int) ((width / 2) * (percent - 100) / 100);
            canvas.drawCircle(width / 2f, height / 2f, radius, gradientPaintReverse);
        }
    }

    /**
     * With the surface present, kills any existing thread and starts a new one; otherwise it
     * defers the start until onSurfaceTextureAvailable.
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

    /**
     * Kills the loop thread and drops any deferred start request.
     */
    public void stop() {
        if (thread != null) {
            thread.kill();
        }

        shouldStart = false;
        thread = null;
    }

    /**
     * Both branches start the loop. A deferred request is served directly; otherwise start() runs
     * with available already true, so the pulse begins whenever the surface appears.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture st, final int width,
                                          final int height) {
        available = true;

        if (shouldStart) {
            if (thread != null) {
                thread.kill();
            }

            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();

            shouldStart = false;
        } else {
            start();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture st) {
        // The loop has to end before the surface goes away, because every tick locks this view's
        // canvas.
        stop();
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture st, final int width,
                                            final int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture st) {
    }

    /**
     * Each tick adds one thirtieth of 100 to percent and then redraws, so going from 80 past 200
     * takes about 36 ticks.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            double step = 3.3333333333333335;
            percent += step;

            // Wrapping to 80 instead of 0 restarts the cycle with the disc already four-fifths
            // grown.
            if (percent > 200) {
                percent = 80;
            }

            try {
                // Locking, drawing and posting all run on the loop thread; any exception they
                // throw is printed, not propagated.
                Canvas c = lockCanvas();
                drawCanvas(c);
                unlockCanvasAndPost(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
