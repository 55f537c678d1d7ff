/*
 * Draws a thin stroked curve that sweeps from the top left to the middle right, mirrored into a
 * full-height wave and tiled vertically, with a ball bitmap riding on it at a vertical progress
 * value ballY. moveTo records a target step and starts a LoopingThread running the loop Runnable,
 * which advances ballY and, for some steps, the vertical scroll offset move, then posts a redraw.
 * Once both reach their targets, stop() finishes the move on the UI thread and notifies the
 * listener. onDraw and getCoordinates share one mapping from ballY to a point on the path, so
 * callers can predict where the ball is drawn.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

public class TimelineballView extends View {

    private final static int FPS = 30;
    private final static int MIN_MOVE = 60;
    private LoopingThread thread;
    private int moveTo;
    private PathMeasure pathMeasure;
    private int ballY;
    private int ballSize;
    private int move;
    private TimelineballViewListener listener;
    /**
     * Reused output buffer for getPosTan on every draw.
     */
    private float[] aCoordinates = {0f, 0f};
    private Path path;
    private Paint linePaint;
    private Bitmap ballBitmap;
    private Rect ballSrc;
    private Rect ballDst;
    /**
     * Written by stop() and read by the loop thread, so it is volatile; it makes ticks that run
     * after stop() return early.
     */
    private volatile boolean ended;
    private Runnable loop = new Runnable() {
        @Override
        public void run() {
            if(ended) {
                return;
            }
            // target ball position for the requested step
            int to = 0;
            if(moveTo == 1) {
                to = getHeight()/3;
            } else if(moveTo == 2) {
                to = getHeight();
            } else if(moveTo == 3) {
                to = getHeight()/2;
            } else if(moveTo == 4) {
                to = getHeight();
            } else if(moveTo == 5) {
                to = getHeight() + getHeight() / 3;
            } else if(moveTo == 6) {
                to = getHeight()*2/3;
            }

            // The step is a thirtieth of the remaining distance but at least MIN_MOVE, so the ball
            // only moves down. For example, with h = 900 and step 1 from 0, 300/30 = 10 is raised
            // to 60, giving 60, 120, …, 300 in five ticks; the clamp below stops overshoot.
            int moveValue = (to-(ballY))/FPS;
            if(moveValue < MIN_MOVE) {
                moveValue = MIN_MOVE;
            }
            ballY += moveValue;
            if(ballY > to) {
                ballY = to;
            }

            // Steps 2 and 5 scroll the drawing up a full height and steps 4 and 6 scroll it up
            // half a height, each with the same minimum-speed easing as ballY; the move ends only
            // when both values have reached their targets.
            if(moveTo == 2) {
                moveValue = (getHeight()-Math.abs(move))/FPS;
                if(moveValue < MIN_MOVE) {
                    moveValue = MIN_MOVE;
                }
                move -= moveValue;
                if(move < -getHeight()) {
                    move = -getHeight();
                }

                // At ballY = h and move = -h the ball sits on the tile's start point, which is
                // drawn identically at ballY = 0 and move = 0. The reset therefore keeps the
                // values small without a visible jump.
                if(ballY == to && move == -getHeight()) {
                    move = 0;
                    ballY = 0;
                    stop();
                }
            } else if(moveTo == 4) {
                moveValue = (getHeight()/2-Math.abs(move))/FPS;
                if(moveValue < MIN_MOVE) {
                    moveValue = MIN_MOVE;
                }
                move -= moveValue;
                if(move < -getHeight()/2) {
                    move = -getHeight()/2;
                }

                if(ballY == to && move == -getHeight()/2) {
                    stop();
                }
            } else if(moveTo == 5) {
                moveValue = (getHeight()-Math.abs(move))/FPS;
                if(moveValue < MIN_MOVE) {
                    moveValue = MIN_MOVE;
                }
                move -= moveValue;
                if(move < -getHeight()) {
                    move = -getHeight();
                }

                if(ballY == to && move == -getHeight()) {
                    // ballY = 4h/3 with move = -h draws the same point as ballY = h/3 with move =
                    // 0, so this reset is seamless too.
                    move = 0;
                    ballY = getHeight()/3;
                    stop();
                }
            } else if(moveTo == 6) {
                moveValue = (getHeight()/2-Math.abs(move))/FPS;
                if(moveValue < MIN_MOVE) {
                    moveValue = MIN_MOVE;
                }
                move -= moveValue;
                if(move < -getHeight()/2) {
                    move = -getHeight()/2;
                }

                if(ballY == to && move == -getHeight()/2) {
                    stop();
                }
            } else {
                if(ballY == to) {
                    stop();
                }
            }
            postInvalidate();
        }
    };

    public TimelineballView(Context context) {
        super(context);
        config();
    }

    public TimelineballView(Context context, AttributeSet attrs) {
        super(context, attrs);
        config();
    }

    public TimelineballView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config();
    }

    public TimelineballView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        config();
    }

    private void config() {
        setBackgroundColor(Color.TRANSPARENT);
        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#FF9791"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth((float) Utils.dpToPx(2f));
        linePaint.setStyle(Paint.Style.STROKE);
        ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timeline_ball);
        ballSize = (int) Utils.dpToPx(35);
        ballSrc = new Rect(0, 0, ballBitmap.getWidth(), ballBitmap.getHeight());
        ballDst = new Rect();
    }

    /**
     * The listener must be non-null because moveStart is called on it directly; the call replaces
     * any move already running.
     */
    public void moveTo(int step, TimelineballViewListener listener) {
        this.listener = listener;
        this.moveTo = step;
        listener.moveStart();
        start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // The path is built once from the first measured size, so it does not follow later size
        // changes.
        if(path == null) {
            int left = (int) (getPaddingLeft() + linePaint.getStrokeWidth());
            int right = (int) (w - getPaddingRight() - linePaint.getStrokeWidth());

            path = new Path();
            path.moveTo(left, 0);
            // The curve runs from (left, 0) down to the centre at h/4, then to (right, h/2); it
            // covers the top half of a tile.
            path.cubicTo(left, h/4, right/2, h/4, right/2, h/4);
            path.cubicTo(right, h/4, right, h/2, right, h/2);

            pathMeasure = new PathMeasure(path, false);
        }

        // Each tile draws the curve and its copy rotated 180° and mirrored horizontally, which
        // yields a full-height wave. With move = -h/2 tiles are drawn at -h/2 and h/2; with move =
        // 0 only one is drawn.
        for(int i = move; i < h; i += h) {
            canvas.save();
            canvas.translate(0, i);
            canvas.drawPath(path, linePaint);
            canvas.rotate(180, w/2, h/2);
            canvas.scale(-1f, 1f, w/2, h/2);
            canvas.drawPath(path, linePaint);
            canvas.restore();
        }

        canvas.save();
        canvas.translate(0, move);
        // ballY in [0, h/2] walks forward along the path and (h/2, h] walks back along the
        // mirrored copy, while above h it restarts on the next tile, h lower. For example, with h
        // = 600, ballY 150 and 450 both map to length L/2, and 800 maps to 2L/3 shifted down 600.
        float currentLength = pathMeasure.getLength()*ballY/(h/2f);
        float translateY = 0f;
        if(ballY > h) {
            currentLength = pathMeasure.getLength()*(ballY-h)/(h/2f);
            translateY = h;
        } else if(ballY > h/2f) {
            currentLength = pathMeasure.getLength()-(pathMeasure.getLength()*(ballY-(h/2))/(h/2f));
            canvas.rotate(180, w/2, h/2);
            canvas.scale(-1f, 1f, w/2, h/2);
        }
        pathMeasure.getPosTan(currentLength, aCoordinates, null);
        int x = (int) aCoordinates[0];
        int y = ((int) aCoordinates[1]);
        if(translateY > 0f) {
            y += translateY;
        }
        ballDst.set(x-ballSize/2, y-ballSize/2, x+ballSize/2, y+ballSize/2);
        canvas.drawBitmap(ballBitmap, ballSrc, ballDst, null);
        canvas.restore();
    }

    /**
     * Killing the previous thread first keeps a single loop writing ballY and move; ended is
     * cleared so the new loop's ticks run.
     */
    public void start() {
        if (thread != null) {
            thread.kill();
        }
        ended = false;
        thread = new LoopingThread(FPS, loop);
        thread.start();
    }

    public void stop() {
        // Posting runs the kill and moveEnd on the UI thread, whichever thread calls stop. Ticks
        // after stop do nothing until the kill runs, and only the first call for the running move
        // ends it.
        ended = true;
        final LoopingThread ending = thread;
        post(new Runnable() {
            @Override
            public void run() {
                // A post queued before a later start() sees a different thread here and leaves the
                // newer move alone.
                if (ending == null || thread != ending) return;
                if (thread != null) {
                    thread.kill();
                }
                thread = null;
                if(listener != null) {
                    listener.moveEnd();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the loop without calling moveEnd.
        if (thread != null) {
            thread.kill();
            thread = null;
        }
        super.onDetachedFromWindow();
    }

    public int getBallSize() {
        return ballSize;
    }

    public int getBallY() {
        return ballY;
    }

    public int getMove() {
        return move;
    }

    /**
     * Returns the unscrolled point for a given ballY, using the same mapping as onDraw but
     * applying the flip through a Matrix instead of the canvas; add getMove() to get the on-screen
     * position. It needs pathMeasure, so it works only after the first draw.
     */
    public float[] getCoordinates(int ballY) {
        float[] aCoordinates = {0f, 0f};
        float[] bCoordinates = {0f, 0f};

        int h = getHeight();
        float currentLength = pathMeasure.getLength()*ballY/(h/2);
        float translateY = 0f;
        Matrix matrix = new Matrix();
        if(ballY > h) {
            currentLength = pathMeasure.getLength()*(ballY-h)/(h/2f);
            translateY = h;
        } else if(ballY > h/2f) {
            currentLength = pathMeasure.getLength()-(pathMeasure.getLength()*(ballY-(h/2))/(h/2f));
            matrix.setRotate(180, getWidth()/2, h/2);
            matrix.postScale(-1f, 1f, getWidth()/2, h/2);
        }
        pathMeasure.getPosTan(currentLength, aCoordinates, null);
        matrix.mapPoints(bCoordinates, 0, aCoordinates, 0, 1);
        bCoordinates[1] += translateY;

        return bCoordinates;
    }

    public interface TimelineballViewListener {
        void moveStart();
        void moveEnd();
    }
}
