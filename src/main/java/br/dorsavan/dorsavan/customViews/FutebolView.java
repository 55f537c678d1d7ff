/*
 * Runs a small keep-up game on a transparent TextureView: the player taps the soccer-ball bitmap
 * to kick it upward, each kick and each touch of the top edge adds to a streak, and reaching the
 * top fires a confetti burst. start() hands updateRunnable to a LoopingThread built with FPS, or
 * defers that until onSurfaceTextureAvailable when no surface exists yet; stop() and surface
 * destruction kill it. Each tick updates ball, scale and score state while holding the view's
 * lock, which onDown also takes, then locks the canvas and draws the score, the rotated ball and
 * the confetti. The best streak is stored through PreferenceData.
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
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class FutebolView extends TextureView implements TextureView.SurfaceTextureListener, GestureDetector.OnGestureListener {

    private static final int FPS = 30;
    private static final double GRAVITY = 0.5;
    private static final double FORCE = 50;
    private static final int FONT_SIZE = 100;

    private int width;
    private int height;
    private int ballSize;
    private int scoreDelay;

    private boolean available = false;
    private boolean shouldStart = false;

    private Paint clearPaint;
    private Rect ballSrc;
    private Rect ballDst;
    private Bitmap ball;
    private Paint paintScore;
    private Paint paintMax;
    private Paint paintConfete;
    private int confeteSize;
    private ArrayList<Confete> confetes;

    private GestureDetectorCompat gestureDetectorCompat;
    private boolean fail;

    private double ballY;
    private double ballAcelY;
    private double ballVelY;

    private double ballX;
    private double ballVelX;
    private double ballAcelX;

    private int hits;
    private int maxHits;
    private double scale;
    private double scaleAcel;

    private float angle;
    private LoopingThread thread;

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Physics runs under the same lock as onDown, so a tap cannot change velocities
            // partway through a step; drawing below happens outside the lock.
            synchronized (FutebolView.this) {

            if (scoreDelay > 0) scoreDelay--;
            // Acceleration itself grows by GRAVITY each tick, so after a kick (velY -50, acel 0)
            // velocity goes -49.5, -48.5, -47 and so on, and the fall speeds up faster than under
            // constant gravity.
            ballAcelY += GRAVITY;
            ballVelY += ballAcelY;
            ballY += ballVelY;

            // Score pulse after a kick: from scale 1 with scaleAcel 0.5 it goes 1.5, then 2.0
            // clamped to 1.6 where it reverses at -0.25, then 1.35, 1.1, 0.85 clamped to 1, where
            // it stops.
            scale += scaleAcel;
            if (scale >= 1.6) {
                scaleAcel = -0.25;
                scale = 1.6;
            } else if (scale <= 1) {
                scaleAcel = 0;
                scale = 1;
            }

            double lastVelX = ballVelX;

            // Horizontal speed only decays while the ball is on the ground, moving ballVelX toward
            // zero by ballAcelX each tick.
            if(ballY >= height - ballSize) {
                if(ballVelX > 0) {
                    ballVelX -= ballAcelX;
                } else if(ballVelX < 0) {
                    ballVelX += ballAcelX;
                }
            }

            // Rotation follows horizontal speed, so a rolling ball spins the way it moves; the
            // angle wraps to 0 beyond plus or minus 360.
            angle += ballVelX;
            if(angle > 360) {
                angle = 0;
            } else if(angle < -360) {
                angle = 0;
            }

            ballX += ballVelX;

            // A decay step that reaches or crosses zero ends the roll, e.g. velX 0.3 minus 0.5
            // gives -0.2, which is zeroed together with the deceleration.
            if((lastVelX > 0 && ballVelX <= 0) || (lastVelX < 0 && ballVelX >= 0)) {
                ballVelX = 0;
                ballAcelX = 0;
            }

            // ballX is the ball's center, so it is kept between ballSize and width-ballSize; a
            // wall bounce reverses the horizontal speed and halves it.
            if(ballX <= ballSize) {
                ballX = ballSize;
                ballVelX *= -0.5;
            } else if(ballX >= width-ballSize) {
                ballX = width - ballSize;
                ballVelX *= -0.5;
            }

            // Touching the ground ends the streak: a new record is saved, a nonzero streak is kept
            // in maxHits and shown for FPS*3/2 = 45 ticks, and the miss flag clears so the ball
            // can be tapped again.
            if(ballY >= height - ballSize) {
                if(hits > PreferenceData.getMaxHits()) {
                    PreferenceData.setMaxHits(hits);
                }
                if(hits > 0) {
                    maxHits = hits;
                    scoreDelay = FPS * 3 / 2;
                }

                hits = 0;
                fail = false;
                ballAcelY = 0;
                // The bounce keeps 15% of the speed, e.g. landing at 20 rebounds at -3; a rebound
                // at or below GRAVITY is zeroed so the ball settles instead of jittering.
                ballVelY *= -0.15;

                if (Math.abs(ballVelY) <= GRAVITY) {
                    ballAcelY = 0;
                    ballVelY = 0;
                }

                ballY = height - ballSize;
            } else if(ballY < ballSize) {
                ballY = ballSize;
                ballVelY = 0;

                hits++;
                playConfete();
            }

            // The destination rect is a square of half-side ballSize around the center, used both
            // for drawing and as the rotation pivot.
            ballDst.set((int) (ballX-ballSize),
                    (int) (ballY-ballSize),
                    (int) (ballX+ballSize),
                    (int) (ballY+ballSize));
            }

            try {
                // lockCanvas can return null when no surface is available; drawCanvas skips a null
                // canvas, and exceptions are caught here instead of escaping run().
                Canvas canvas = lockCanvas();

                drawCanvas(canvas);

                unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public FutebolView(Context context) {
        super(context);
        configure();
    }

    public FutebolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public FutebolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public FutebolView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    /**
     * Loads the ball bitmap, score font and paints once; sizes are given in dp and converted
     * through Utils.dpToPx.
     */
    private void configure() {

        confetes = new ArrayList<>();

        clearPaint = new Paint();
        // CLEAR mode wipes every pixel, leaving the non-opaque view transparent before each frame
        // is drawn.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ball = BitmapFactory.decodeResource(getResources(), R.drawable.futebal);

        ballSrc = new Rect(0, 0, ball.getWidth(), ball.getHeight());
        ballDst = new Rect();

        paintScore = new Paint();
        paintScore.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "scoreboard.otf"));
        paintScore.setTextSize((float) Utils.dpToPx(FONT_SIZE));

        paintMax = new Paint();
        paintMax.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "scoreboard.otf"));
        paintMax.setTextSize((float) Utils.dpToPx(12));
        paintMax.setColor(Color.WHITE);

        paintConfete = new Paint();

        confeteSize = (int) Utils.dpToPx(10);
        ballSize = (int) Utils.dpToPx(25);

        setOpaque(false);
        setSurfaceTextureListener(this);

        gestureDetectorCompat = new GestureDetectorCompat(getContext(), this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Records the size, places the ball on the ground, and starts the loop if start() was
        // called earlier while no surface existed.
        available = true;

        this.width = width;
        this.height = height;

        ballX = width/2 - ballSize/2;
        ballY = height - ballSize;

        if (shouldStart) {
            if (thread != null){
                thread.kill();
            }
            thread = new LoopingThread(FPS, updateRunnable);
            thread.start();
            shouldStart = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        this.width = width;
        this.height = height;

        // Keeps the ball above the new bottom edge after a resize.
        if(ballY > height - ballSize) {
            ballY = height - ballSize;
        }

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells the system to release the SurfaceTexture, after the loop has been
        // stopped.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void start() {
        // Any running thread is killed first so only one loop drives the view; before the surface
        // exists the request is remembered in shouldStart.
        if (available) {
            if (thread != null){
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
        // Clearing shouldStart cancels a start that is still waiting for the surface.
        shouldStart = false;
        thread = null;
    }

    private void drawCanvas(Canvas canvas) {
        if(canvas != null) {

            canvas.drawPaint(clearPaint);

            if (hits > 0 || scoreDelay > 0) {
                drawScore(canvas);
            }

            canvas.save();
            canvas.rotate(angle, ballDst.centerX(), ballDst.centerY());
            canvas.drawBitmap(ball, ballSrc, ballDst, null);
            canvas.restore();

            // Each confetti is advanced during drawing; finished pieces are removed and i is
            // stepped back so the next piece is not skipped.
            for(int i = 0; i < confetes.size(); i++) {
                if (confetes.get(i).update()) {
                    confetes.remove(i);
                    i--;
                } else {
                    confetes.get(i).draw(canvas);
                }
            }
        }
    }

    private void drawScore(Canvas canvas) {
        int margin = (int) Utils.dpToPx(10);
        int radius = (int) Utils.dpToPx(5);

        // Shows the live streak, or the last finished one while it is still on display,
        // zero-padded to two digits, e.g. 7 becomes "07".
        String hitsText = String.format("%02d", Math.max(hits, maxHits));

        // A string of the same length is measured to size the black box and drawn in dark gray
        // beneath the yellow digits.
        StringBuilder hitsBlack = new StringBuilder();

        for (int i = 0; i < hitsText.length(); i++) {
            hitsBlack.append((char) 140);
        }

        int savedMaxHits = PreferenceData.getMaxHits();
        int textMaxWidth = 0;
        int textMaxHeight = 0;
        String textMax = "";

        // The saved record line is added under the digits only once a record exists, widening and
        // heightening the box as needed.
        if (savedMaxHits > 0) {
            textMax = String.format("MAX: %d", PreferenceData.getMaxHits());
            Rect rectMax = new Rect();
            paintMax.getTextBounds(textMax, 0, textMax.length(), rectMax);
            textMaxWidth = rectMax.width();
            textMaxHeight = rectMax.height();
        }

        Rect rectText = new Rect();
        paintScore.getTextBounds(hitsBlack.toString(), 0, hitsBlack.length(), rectText);
        int textWidth = Math.max(rectText.width(), textMaxWidth);
        int textHeight = rectText.height() + textMaxHeight;

        paintScore.setColor(Color.BLACK);
        canvas.drawRoundRect(width/2-textWidth/2-margin,
                height/4+textHeight-textHeight-margin,
                width/2-textWidth/2+textWidth+margin,
                height/4+textHeight+margin, radius, radius, paintScore);

        if (savedMaxHits > 0) {
            canvas.drawText(textMax, width / 2 - textMaxWidth / 2, height / 4 + textHeight, paintMax);
        }

        paintScore.setColor(Color.DKGRAY);
        canvas.drawText(hitsBlack.toString(), width/2-rectText.width()/2, height/4+rectText.height(), paintScore);


        // Pivot for the pulse: x is shifted left by half the scaled width so the scaled digits
        // stay centered, and the baseline moves down with the scale.
        int textScoreWidth = (int) (width/2-rectText.width() * scale/2);
        int textScoreHeight = (int) (height/4 + rectText.height() / 2 + rectText.height()/2 * scale);

        canvas.save();
        canvas.scale((float)scale, (float)scale, textScoreWidth, textScoreHeight);
        paintScore.setColor(Color.YELLOW);
        canvas.drawText(hitsText, textScoreWidth, textScoreHeight, paintScore);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (gestureDetectorCompat.onTouchEvent(event)){
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public synchronized boolean onDown(MotionEvent e) {

        if(!fail) {
            // Hit test around the ball center: within ballSize horizontally, and with the tap y
            // between ballY-3*ballSize and ballY+ballSize.
            if((int) Math.abs(e.getX() - ballX) <= ballSize) {
                if((int) Math.abs(e.getY() + ballSize - ballY) <= ballSize*2) {
                    ballVelY = -FORCE;
                    ballAcelY = 0;

                    // Tapping right of center sends the ball left and vice versa, at FORCE*(0.3 to
                    // 1.0)/2, i.e. 7.5 to 25 per tick; a dead-center tap kicks straight up.
                    if (e.getX() > ballX) {
                        ballAcelX = 0.5;
                        ballVelX = -FORCE*(0.3+Math.random()*0.7)/2;
                    } else if(e.getX() < ballX) {
                        ballAcelX = 0.5;
                        ballVelX = FORCE*(0.3+Math.random()*0.7)/2;
                    } else {
                        ballAcelX = 0;
                        ballVelX = 0;
                    }

                    scale = 1;
                    scaleAcel = 0.5;
                    hits++;
                    // A new kick hides the previous streak so the score shows only the live count.
                    maxHits = 0;
                    return true;
                } else {
                    // A miss blocks further kicks until the ball lands and clears the flag.
                    fail = true;
                }
            } else {
                fail = true;
            }
        }

        // Otherwise the event is consumed only while a streak is running.
        return hits >= 1;
    }

    private void playConfete(){
        // 25 pieces start at the bottom edge at random x, thrown up at 45 to 150 per tick and
        // sideways at plus or minus 12.5.
        for(int i = 0; i < 25; i++) {
            int sig = Math.random() > 0.5 ? 1 : -1;
            confetes.add(new Confete(width*Math.random(), height, -FORCE*3*(0.3+Math.random()*0.7), sig * FORCE/4));
        }
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Confetti square with its own growing gravity; it reads height, confeteSize and paintConfete
     * from the outer view.
     */
    public class Confete {
        double x;
        double y;

        double acelY;
        double velY;
        double velX;

        double size;
        int color;

        public Confete(double x, double y, double velY, double velX) {
            this.x = x;
            this.y = y;

            this.acelY = 0;
            this.velY = velY;
            this.velX = velX;

            if(Math.random() > 0.5) {
                color = ContextCompat.getColor(getContext(), R.color.appGreen);
            } else {
                color = Color.YELLOW;
            }

            // The half-size falls between confeteSize/2 and confeteSize.
            size = confeteSize/2.0 + confeteSize/2.0*Math.random();
        }

        public boolean update(){
            acelY += GRAVITY;
            velY += acelY;

            y += velY;
            x += velX;

            // A piece is finished only once it is below the bottom edge and falling, so pieces
            // spawned at the bottom survive their rise.
            if ((y > height+size) && velY > 0) {
                return true;
            }

            return false;
        }

        public void draw(Canvas canvas) {
            paintConfete.setColor(color);
            canvas.drawRect((float)(x-size), (float)(y-size), (float)(x+size), (float)(y+size), paintConfete);
        }
    }
}
