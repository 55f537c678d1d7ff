/*
 * Draws a placeholder list of bars on a TextureView, with a gradient band sweeping across them,
 * from a background thread. show makes the view visible and posts randomize. randomize builds one
 * bar length per row that fits the current height and starts a LoopingThread that runs
 * updateRunnable. On each tick, updateRunnable advances percent, locks the canvas and calls
 * drawCanvas to paint the background, the bars and the band. lines is shared between the UI thread
 * and the drawing thread, so every access synchronizes on the list. dismiss hides the view,
 * empties lines and kills the thread.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LoopingThread;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class LoadingListView extends TextureView {
	private Paint linePaint, gradientPaint;
	private LinearGradient gradient;
	/**
	 * Bar length in pixels for each row. A value of 0 gives a zero-width rectangle, so that row
	 * shows no bar.
	 */
	private ArrayList<Integer> lines;
	private int height, width, margin, backColor;
	/**
	 * Position of the band as a fraction of the view width. It runs from -0.2 to 1.2, so the band
	 * starts left of the view and leaves past the right edge.
	 */
	private double percent;
	private boolean full;
	private LoopingThread thread;
	/**
	 * Reused on every frame so that drawing allocates no new matrix.
	 */
	private Matrix m = new Matrix();

	public LoadingListView(Context context) {
		super(context);
		lines = new ArrayList<>();
		configure();
	}

	public LoadingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		lines = new ArrayList<>();
		configure();
	}

	public LoadingListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		lines = new ArrayList<>();
		configure();
	}

	public LoadingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		lines = new ArrayList<>();
		configure();
	}

	private void configure() {
		setClickable(true);
		backColor = ContextCompat.getColor(getContext(), R.color.background);
		linePaint = new Paint();
		linePaint.setColor(ContextCompat.getColor(getContext(), R.color.backgroundDark));
		linePaint.setStyle(Paint.Style.FILL);
		height = (int) Utils.dpToPx(20.0f);
		width = (int) Utils.dpToPx(80.0f);
		margin = (int) Utils.dpToPx(6.0f);
	}

	/**
	 * Rebuilds the bars at once only while visible; otherwise the new mode applies on the next
	 * show.
	 */
	public void setFull(boolean full) {
		this.full = full;
		if (getVisibility() == VISIBLE) {
			randomize();
		}
	}

	/**
	 * randomize is deferred with post because it reads getWidth and getHeight, which are zero
	 * until the view has a size.
	 */
	public void show() {
		if (getVisibility() == GONE) {
			setVisibility(VISIBLE);
			post(new Runnable() {
				@Override
				public void run() {
					randomize();
				}
			});
		}
	}

	/**
	 * The thread is killed even when the view was already gone, so a leftover loop cannot keep
	 * drawing.
	 */
	public void dismiss() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
			synchronized (lines) {
				lines.clear();
			}
		}
		if (thread != null) {
			thread.kill();
			thread = null;
		}
	}

	/**
	 * Adds one row every margin+height pixels, starting at margin, while the row start stays below
	 * getHeight.
	 */
	private void randomize() {
		synchronized (lines) {
			lines.clear();
			int small = (int) Utils.dpToPx(100);
			int big = (int) (getWidth() - Utils.dpToPx(24));
			for (int i = margin; i < getHeight(); i = i + margin + height) {
				int value;
				// In full mode every length falls between small and big. Otherwise the length is
				// big·r1 − small·r2/2. For example, with big=300, small=100, r1=0.2 and r2=0.5
				// this gives 60−25=35, and any value below small becomes 0, leaving an empty row.
				if (full)
					value = (int) (small + ((big - small) * Math.random()));
				else
					value = (int) ((big * Math.random()) - (small * Math.random() / 2));
				if (value >= small)
					lines.add(value);
				else
					lines.add(0);
			}
		}
		// Replaces any running thread so that only one loop draws at a time.
		if (thread != null)
			thread.kill();
		thread = new LoopingThread(30, updateRunnable);
		thread.start();
		postInvalidate();
	}

	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// The step is a fifteenth of the distance left to 1.2, so the band is fast at first
			// and slows down. From -0.2 the first step is 1.4/15≈0.093. The 0.005 floor guarantees
			// it passes 1.2 and wraps back to -0.2.
			double distance = Math.max(Math.abs(1.2 - percent) / 15, 0.005);
			percent += distance;
			if (percent > 1.2)
				percent = -0.2;
			Canvas canvas = null;
			try {
				canvas = lockCanvas();
				drawCanvas(canvas);
			} catch (Exception ignored) {
			}
			// Posts only a canvas that was actually locked. Failures in either phase are ignored,
			// so that frame is skipped.
			try {
				if (canvas != null)
					unlockCanvasAndPost(canvas);
			} catch (Exception ignored) {
			}
		}
	};

	private void drawCanvas(Canvas canvas) {
		if (canvas == null)
			return;
		// The shader is built once, on the first frame. At 180°, cos is -1 and sin truncates to 0,
		// so the gradient runs horizontally from transparent at x=0 to backColor at -width/2 and
		// is mirrored beyond that.
		if (gradientPaint == null) {
			gradientPaint = new Paint();
			double angle = Math.toRadians(180);
			int tx0 = (int) (width * Math.cos(angle) / 2);
			int tx1 = (int) (getHeight() * Math.sin(angle) / 2);
			gradient = new LinearGradient(0, 0, tx0, tx1, Color.argb(0, 0, 0, 0), backColor, Shader.TileMode.MIRROR);
			gradientPaint.setShader(gradient);
		}
		canvas.drawColor(backColor);
		synchronized (lines) {
			if (lines.size() > 0) {
				int small = (int) Utils.dpToPx(12.0f);
				for (int i = 0; i < lines.size(); i++) {
					// Row i spans top = margin+(margin+height)·i to top+height, and every bar
					// starts 12dp from the left.
					float top = margin + (margin + height) * i;
					float right = small + lines.get(i);
					float bottom = (margin + height) * i + margin + height;
					canvas.drawRect(small, top, right, bottom, linePaint);
				}
			}
		}
		// Moves the shader together with the band rectangle so that the gradient travels with it
		// instead of staying fixed to the canvas.
		m.reset();
		m.postTranslate((float) (percent * getWidth()), 0f);
		gradient.setLocalMatrix(m);
		canvas.drawRect((float) (percent * getWidth()), 0f, (float) (percent * getWidth()) + width, getHeight(), gradientPaint);
	}
}
