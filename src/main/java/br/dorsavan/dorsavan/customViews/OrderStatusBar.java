/*
 * Draws a three-segment progress bar for a stage value and animates a white highlight sweeping
 * across its filled part. setStage records the stage, shows or hides the view, and replaces any
 * running LoopingThread with one that repeatedly runs updateRunnable. That runnable advances the
 * shared volatile percent and requests a redraw, and onDraw reads stage and percent to paint.
 * Detaching stops the thread and remembers to restart it, and reattaching calls setStage again
 * with the stored stage.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

public class OrderStatusBar extends View {

    public OrderStatusBar(Context context) {
        super(context);
        configure();
    }

    public OrderStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public OrderStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public OrderStatusBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private Paint greenPaint;
    private Paint barPaint;
    private Paint gradientPaint;

    private LoopingThread thread;
    private int stage;
    private RectF rect;
    /**
     * Written by the loop thread through updateRunnable and read by onDraw on the UI thread; it
     * cycles between -0.2 and 1.2, so the highlight starts and ends partly outside the fill.
     */
    private volatile double percent;
    private boolean resumeLoop;

    private void configure() {
        greenPaint = new Paint();
        greenPaint.setColor(ContextCompat.getColor(getContext(), R.color.appGreen));
        greenPaint.setStyle(Paint.Style.FILL);

        barPaint = new Paint();
        barPaint.setColor(ContextCompat.getColor(getContext(), R.color.backgroundDark));
        barPaint.setStyle(Paint.Style.FILL);

        gradientPaint = new Paint();

        rect = new RectF();
    }

    public int getStage() {
        return stage;
    }

	public void setStage(int stage) {
        this.stage = stage;
        // Stage 4 or above hides the bar and stops the animation; stages below 4, including 0,
        // show it and start a loop even though stage 0 draws no highlight.
        if (stage >= 4) {
			setVisibility(GONE);
            if (thread != null) {
                thread.kill();
                thread = null;
            }
        } else {
			setVisibility(VISIBLE);
            // Killing the old loop before creating the new one keeps at most one thread from this
            // view running updateRunnable, even when setStage is called repeatedly with the same
            // stage.
            if (thread != null) {
                thread.kill();
                thread = null;
            }

            thread = new LoopingThread(30, updateRunnable);
            thread.start();
        }

        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // resumeLoop is set only when a loop was running at detach, so a bar hidden at stage 4 or
        // above is not restarted; setStage also reapplies visibility.
        if (resumeLoop) {
            setStage(stage);
        }
        resumeLoop = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (thread != null) {
            thread.kill();
            thread = null;
            resumeLoop = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        int width = getWidth();
        int margin = (int)Utils.dpToPx(6);
        // Three equal segments separated by two margins: with a width of 300 and a margin of 12,
        // barWidth is 92 and the segments span 0-92, 104-196 and 208-300.
        int barWidth = (width - margin * 2) / 3;
        int height = getHeight();

        int green = 0;

        rect.set(0, 0, barWidth, height);
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), barPaint);

        int offset = barWidth + margin;
        rect.set(offset, 0, offset + barWidth, height);
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), barPaint);

        offset = offset * 2;
        rect.set(offset, 0, offset + barWidth, height);
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), barPaint);

        // The green fill is one rounded rect from the left edge, so stage 2 (196 in the example)
        // also covers the gap between the first two segments; stage 0 leaves green at 0.
        if (stage == 1) {
            green = barWidth;
        } else if (stage == 2) {
            green = barWidth + margin + barWidth;
        } else if (stage == 3) {
            green = width;
        }

        rect.set(0, 0, green, height);
        canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), greenPaint);

        if (stage > 0 && stage < 4) {
            // moving highlight over the completed part of the bar
            int left = (int)((double)green * percent);
            // The highlight is half a segment wide and its left edge runs from 20% before the fill
            // to 20% past it; for example, green 92 and percent 0.5 give 46-92.
            int right = left + barWidth / 2;

            int morphColors[] = { Color.argb(0, 1, 1, 1), Color.WHITE, Color.argb(0, 1, 1, 1) };
            LinearGradient gradient = new LinearGradient(left, 0, right, 0, morphColors, new float[] { 0f, .5f, 1f}, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);

            rect.set(left, 0, right, height);
            canvas.drawRect(rect, gradientPaint);

            // Repainting the unfilled segments after the highlight covers any part of it that ran
            // past the green fill onto them.
            if (stage < 2) {
                offset = barWidth + margin;
                rect.set(offset, 0, offset + barWidth, height);
                canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), barPaint);
            }

            if (stage < 3) {
                offset = (barWidth + margin) * 2;
                rect.set(offset, 0, offset + barWidth, height);
                canvas.drawRoundRect(rect, (float)(height / 2), (float)(height / 2), barPaint);
            }
        }
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps shrink as percent nears 1.2: from 0 the step is 0.08, and from 1.1 it is about
            // 0.0067; the 0.005 floor makes sure percent still crosses 1.2 and wraps back to -0.2.
            double gamma = Math.max(Math.abs(1.2 - percent) / 15, .005);
            percent += gamma;

            if (percent > 1.2) {
                percent = -0.2;
            }

            postInvalidate();
        }
    };
}
