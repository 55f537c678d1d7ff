/*
 * Overlays a SnowballView on a NatalView, both filling this layout; the one added later draws on
 * top. start and stop are forwarded to both children in the same order. click asks the NatalView
 * whether the point hits Santa and, only then, adds a snowball at that point.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NatalSnowView extends RelativeLayout {
	private NatalView natalView;
	private SnowballView snowballView;

	public NatalSnowView(Context context) {
		super(context);
		configure();
	}

	public NatalSnowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}

	public NatalSnowView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure();
	}

	public NatalSnowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		configure();
	}

	private void configure() {
		// Add natal into layout
		natalView = new NatalView(getContext());
		RelativeLayout.LayoutParams natalLayout =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		natalView.setLayoutParams(natalLayout);
		addView(natalView);
		natalView.setVisibility(VISIBLE);
		// Add snowball into layout
		snowballView = new SnowballView(getContext());
		RelativeLayout.LayoutParams snowballLayout =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		snowballView.setLayoutParams(snowballLayout);
		addView(snowballView);
		snowballView.setVisibility(VISIBLE);
	}


	public void start() {
		natalView.start();
		snowballView.start();
	}

	public void stop() {
		natalView.stop();
		snowballView.stop();
	}

	/**
	 * Returns true when the touch hit Santa, letting the caller treat the event as consumed. The
	 * coordinates are truncated to ints for the snowball.
	 */
	public boolean click(float x, float y) {
		if (natalView.hitSanta(x, y)) {
			snowballView.addSnowball((int) x, (int) y);
			return true;
		}
		return false;
	}
}
