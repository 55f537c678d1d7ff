/*
 * Draws an animated holiday overlay on a transparent TextureView: two elliptical garland strings
 * hung with blinking lamps, and a figure that pops in from a random screen edge and then hides
 * again. Calling start() before the surface exists only sets a flag, and onSurfaceTextureAvailable
 * later builds the garland paths and lamps and starts a LoopingThread. On each tick that thread
 * runs updateRunnable, which locks the canvas, clears it, lets Santa and every Light advance their
 * own frame counters while drawing, and posts the frame. hitSanta lets callers test a touch
 * against the figure's current rectangle; stop() and surface destruction kill the thread.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class NatalView extends TextureView implements TextureView.SurfaceTextureListener
{
    /**
     * Upper bound, in frames, of a lamp's on or off period: Light.random picks magnitudes between
     * 30% and 100% of this.
     */
    private static final int MAX_LIGHT = 30;
    private static final int LIGHT_SIZE = 16;
    /**
     * Lamps placed on each of the two garland paths, so the list ends up with 14 entries after one
     * surface setup.
     */
    private static final int LIGHT_AMOUNT = 7;
    /**
     * Passed to LoopingThread as its rate and also used by Santa.delayExtra to scale the hidden
     * period.
     */
    private static final int FPS = 15;

    private Santa santa;

    private ArrayList<Light> lights = new ArrayList<>();
    /**
     * Pairs of lamp images in off/on order, so an even index is an off image and index + 1 is its
     * lit version; Light.color always holds the even index.
     */
    private ArrayList<Bitmap> lampBitmaps;
    private Rect lampSrc;
    private int lightWidth;
    private int lightHeight;

    /**
     * Set when start() is called before the surface exists, so onSurfaceTextureAvailable can start
     * the thread later.
     */
    private boolean shouldStart;
    private LoopingThread thread;
    /**
     * Becomes true only after the paths and lamps are built, so no thread can draw with a null
     * linePath.
     */
    private boolean available;
    private Paint clearPaint;
    private Paint linePaint;
    private Path linePath;
    private PathMeasure pathMeasure;

    private Path linePath2;
    private PathMeasure pathMeasure2;

    /**
     * Work done by each LoopingThread tick; lockCanvas can return null, which drawCanvas ignores,
     * and any exception is caught so it does not propagate out of run.
     */
    private Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Canvas canvas = lockCanvas();
                drawCanvas(canvas);
                unlockCanvasAndPost(canvas);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    public NatalView(Context context)
    {
        super(context);
        configure();
    }

    public NatalView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        configure();
    }

    public NatalView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public NatalView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure()
    {
        clearPaint = new Paint();
        // CLEAR mode wipes every pixel to transparent, so each frame starts empty instead of
        // painting over the previous one on the non-opaque texture.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.appGreenDark));
        linePaint.setStrokeWidth((float) Utils.dpToPx(2));
        linePaint.setStyle(Paint.Style.STROKE);

        lampBitmaps = new ArrayList<>();

        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_yellow_off));
        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_yellow_on));
        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_red_off));
        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_red_on));
        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_green_off));
        lampBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.noel_green_on));
        // Source rectangle taken from the first lamp image and reused for all six, so the lamp
        // images are expected to share one size.
        lampSrc = new Rect(0, 0, lampBitmaps.get(0).getWidth(), lampBitmaps.get(0).getHeight());
        lightWidth = (int) Utils.dpToPx(LIGHT_SIZE);
        // Keeps the lamp's aspect ratio: with a 16dp width of, say, 32px and a 40x60 image, the
        // height is 32 * 60 / 40 = 48px.
        lightHeight = lightWidth * lampBitmaps.get(0).getHeight() / lampBitmaps.get(0).getWidth();

        santa = new Santa();

        // Non-opaque so the cleared areas show the views underneath.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        int offset = (int) Utils.dpToPx(100);

        linePath = new Path();

        float pathHeight = (float) Utils.dpToPx(150);

        // Ellipse spanning x from 0 to twice the width and centred on the top edge, so only its
        // left half falls on screen and its lower arc forms the first garland.
        RectF oval = new RectF(0, -pathHeight / 2, (width - 0) * 2, pathHeight / 2);

        linePath.addOval(oval, Path.Direction.CCW);

        pathMeasure = new PathMeasure(linePath, false);
        float[] pos = new float[]{0, 0};

        int last = -1;

        // Each lamp gets one of the three colours, never the same as the lamp just before it on
        // this string.
        for (int i = 0; i < LIGHT_AMOUNT; i++)
        {
            int random;

            do{
                // Yields 0, 1 or 2 (six images / 2 pairs); doubled below to land on the off image
                // of that pair.
                random = (int) (lampBitmaps.size()/2 * Math.random());
            }
            while (last == random);

            // Positions run from 0.5 to 0.5 + 6 * 0.25 / 7 ≈ 0.714 of the path length, spacing the
            // 7 lamps evenly over just under a quarter of the ellipse.
            pathMeasure.getPosTan(
                    (float) ((i * 0.25) / LIGHT_AMOUNT + 0.5) * pathMeasure.getLength(),
                    pos, null);

            lights.add(new Light((int) pos[0], (int) pos[1], random*2));

            last = random;
        }

        linePath2 = new Path();

        // Second ellipse centred on the top-left corner and taller by the 100dp offset; its lamps
        // use fractions 0.75 to about 0.964 of its length.
        RectF oval2 = new RectF(-width, -(pathHeight + offset) / 2, width, (pathHeight + offset) / 2);

        linePath2.addOval(oval2, Path.Direction.CCW);

        pathMeasure2 = new PathMeasure(linePath2, false);

        // second half
        last = -1;

        for (int i = 0; i < LIGHT_AMOUNT; i++)
        {
            int random;

            do
            {
                random = (int) (lampBitmaps.size()/2 * Math.random());
            }
            while (last == random);

            pathMeasure2.getPosTan(
                    (float) ((i * 0.25) / LIGHT_AMOUNT + 0.75) * pathMeasure2.getLength(),
                    pos, null);

            lights.add(new Light((int) pos[0], (int) pos[1], random*2));

            last = random;
        }

        // Marked available only after both lamp lists are filled, then a pending start request is
        // honoured.
        available = true;

        if (shouldStart)
        {
            if (thread != null)
            {
                thread.kill();
            }
            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
            shouldStart = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // Returning true tells TextureView that nothing will render into this surface any more, so
        // the thread is killed first.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    /**
     * Any running thread is killed before a new one is created, so repeated calls never leave two
     * loops drawing at once.
     */
    public void start()
    {
        if (available)
        {
            if (thread != null)
            {
                thread.kill();
            }
            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
        }
        else
        {
            shouldStart = true;
        }
    }

    /**
     * Also clears a pending start, so a later surface creation will not start drawing on its own.
     */
    public void stop()
    {
        if (thread != null)
        {
            thread.kill();
        }
        shouldStart = false;
        thread = null;
    }

    /**
     * Drawing order sets layering: the figure first, then both garland lines, then the lamps on
     * top of them.
     */
    private void drawCanvas(Canvas canvas)
    {
        if (canvas != null)
        {
            canvas.drawPaint(clearPaint);

            santa.draw(canvas);

            canvas.drawPath(linePath, linePaint);

            canvas.drawPath(linePath2, linePaint);

            for(int i = 0; i < lights.size(); i++)
            {
                lights.get(i).draw(canvas);
            }
        }
    }

    /**
     * Coordinates are truncated to int before the test; returns false while the figure is hidden
     * or only partly out.
     */
    public boolean hitSanta(float x, float y)
    {
        return santa.hit((int) x, (int) y);
    }

    /**
     * One garland lamp; the sign of delay selects its state, negative meaning off and positive
     * meaning lit, counting toward zero by one per frame.
     */
    class Light
    {
        public int x;
        public int y;
        public Rect dst;
        public int color;
        public int delay;

        public Light(int px, int py, int color)
        {
            x = px;
            y = py;
            this.color = color;
            dst = new Rect();
            random(Math.random() > 0.5 ? 1 : -1);
        }

        public void random(int offset)
        {
            // With MAX_LIGHT 30 the magnitude is 21 * random + 9, so between 9 and 30 frames;
            // offset supplies the sign.
            delay = (int) (offset * (MAX_LIGHT*0.7 * Math.random() + MAX_LIGHT*0.3));
        }

        public void draw(Canvas canvas)
        {
            // Lamp is centred horizontally on its path point and hangs from 10 pixels above it.
            dst.set(x - lightWidth/2, y - 10, x + lightWidth/2, y + lightHeight - 10);

            Bitmap bitmap;

            // An off lamp counts up to zero and then gets a positive delay; a lit one counts down
            // to zero and then gets a negative one, so the two states alternate.
            if (delay < 0)
            {
                bitmap = lampBitmaps.get(color);
                if (++delay >= 0)
                {
                    random(1);
                }
            }
            else
            {
                bitmap = lampBitmaps.get(color + 1);
                if (--delay <= 0)
                {
                    random(-1);
                }
            }
            canvas.drawBitmap(bitmap, lampSrc, dst, null);
        }
    }

    /**
     * Pop-up figure animated in frames: delay 0 to 44 is the visible animation, and values of 45
     * and above are a hidden wait that counts down.
     */
    class Santa
    {

        private static final int SANTA_ANIM = 45;
        /**
         * 45 / 5 = 9 frames per phase: the hand rises over 0-9, the body rises over 9-18, holds
         * over 18-27 and sinks over 27-36, and the hand sinks after 36.
         */
        private static final int SANTA_ANIM_PART = SANTA_ANIM / 5;

        private Bitmap mao = BitmapFactory.decodeResource(getResources(), R.drawable.noel_mao);
        private Rect maoSrc = new Rect(0, 0, mao.getWidth(), mao.getHeight());
        private Rect maoDst = new Rect();

        private Bitmap corpo = BitmapFactory.decodeResource(getResources(), R.drawable.noel_corpo);
        private Rect corpoSrc = new Rect(0, 0, corpo.getWidth(), corpo.getHeight());
        private Rect corpoDst = new Rect();

        private int santaHeight = (int) Utils.dpToPx(90);
        /**
         * Width follows the body image's aspect ratio from the 90dp height; the hand uses the same
         * rule from 15dp.
         */
        private int santaWidth = santaHeight * corpo.getWidth() / corpo.getHeight();

        private int handHeight = (int) Utils.dpToPx(15);
        private int handWidth = handHeight * mao.getWidth() / mao.getHeight();

        /**
         * Edge the figure comes from: 0 left, 1 bottom, 2 right, 3 top; percent is its position
         * along that edge.
         */
        public int side;
        public float percent;
        public int delay;

        public Santa()
        {
            random();
            // Starts hidden with a wait of 45 plus half of delayExtra, so the first appearance
            // comes after 60 to about 120 frames.
            delay = SANTA_ANIM + delayExtra()/2;
        }

        public int delayExtra()
        {
            // 30 + 120 * random with FPS 15, so an extra hidden wait of 30 to just under 150
            // frames.
            return (int) (30 + 8 * FPS * Math.random());
        }

        public void random()
        {
            double random = Math.random();

            if (random < 0.25)
            {
                side = 0;
            }
            else if (random < 0.5)
            {
                side = 1;
            }
            else if (random < 0.75)
            {
                side = 2;
            }
            else
            {
                side = 3;
            }

            percent = (float) Math.random();

            delay = 0;
        }

        public void draw(Canvas canvas)
        {
            // Hidden phase: counts down, and on reaching 45 random() picks a new edge and position
            // and resets delay to 0, starting the next appearance.
            if (delay >= SANTA_ANIM)
            {
                delay--;
                if (delay <= SANTA_ANIM)
                {
                    random();
                }
                return;
            }

            int x = 0, y = 0, angle = 0;

            // Each edge gets a rotation so that negative local y points into the screen, letting
            // one set of rectangles serve all four sides.
            if (side == 0)
            {
                x = 0;
                y = (int) (getHeight() * percent);
                angle = 90;
            }
            else if (side == 1)
            {
                x = (int) (getWidth() * percent);
                y = getHeight();
                angle = 0;
            }
            else if (side == 2)
            {
                x = getWidth();
                y = (int) (getHeight() * percent);
                angle = 270;
            }
            else
            {
                x = (int) (getWidth() * percent);
                y = 0;
                angle = 180;
            }

            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(angle);

            // Body height grows from 0 at delay 9 to full at 18 and shrinks after 27; at delay 13
            // it is 4/9 of santaHeight, at 30 it is 6/9.
            if (delay > SANTA_ANIM_PART && delay < SANTA_ANIM_PART * 4)
            {
                int height = Math.min(santaHeight, (int) ((delay - SANTA_ANIM_PART) / ((float) SANTA_ANIM_PART) * santaHeight));
                if (delay > SANTA_ANIM_PART * 3)
                {
                    height -= (santaHeight * (float) (delay - SANTA_ANIM_PART * 3) / SANTA_ANIM_PART);
                }

                // The image keeps full size but is shifted so only height pixels stick out past
                // the edge; the rest lies outside the view.
                corpoDst.set(-santaWidth / 2, -height, santaWidth / 2, santaHeight - height);
                canvas.drawBitmap(corpo, corpoSrc, corpoDst, null);
            }

            // Hand rises with delay / 9 of its height until delay 9, then stays full.
            int handFinalHeight = (int) Math.min(handHeight, (float) delay / SANTA_ANIM_PART * handHeight);

            if (delay > SANTA_ANIM_PART * 4)
            {
                // After delay 36 it sinks three times faster: at 39 the subtraction equals
                // handHeight, and later frames push it further past the edge.
                handFinalHeight -= (handHeight * (float) (delay - SANTA_ANIM_PART * 4) / SANTA_ANIM_PART * 3);
            }

            maoDst.set(-handWidth / 2, -handFinalHeight, handWidth / 2, handHeight - handFinalHeight);
            canvas.drawBitmap(mao, maoSrc, maoDst, null);

            canvas.restore();

            delay++;

            // Reaching 45 ends the animation; adding delayExtra moves delay into the hidden range
            // so the next call starts the countdown.
            if (delay == SANTA_ANIM)
            {
                delay += delayExtra();
            }
        }

        public boolean hit(int hitX, int hitY)
        {
            // Touch counts only while delay is between 9 and 35, which covers the body frames plus
            // frame 9, when the body height is still zero.
            if (delay < SANTA_ANIM_PART || delay >= SANTA_ANIM_PART * 4)
            {
                return false;
            }

            Rect rect;

            if (side == 0)
            {
                int y = (int) (getHeight() * percent);
                rect = new Rect(0, y - santaWidth / 2, santaHeight, y + santaWidth / 2);
            }
            else if (side == 1)
            {
                int x = (int) (getWidth() * percent);
                int y = getHeight();
                rect = new Rect(x - santaWidth / 2, y - santaHeight, x + santaWidth / 2, y);
            }
            else if (side == 2)
            {
                int x = getWidth();
                int y = (int) (getHeight() * percent);
                rect = new Rect(x - santaHeight, y - santaWidth / 2, x, y + santaWidth / 2);
            }
            else
            {
                int x = (int) (getWidth() * percent);
                rect = new Rect(x - santaWidth / 2, 0, x + santaWidth / 2, santaHeight);
            }

            // The rectangle is the full-size body oriented to its edge, even while the body is
            // still rising or sinking.
            return rect.contains(hitX, hitY);
        }
    }
}
