/*
 * Shows a loading indicator that loops a hide animation and a show animation, switching to a
 * different random drawable between them. configure loads both animations and registers this view
 * as their listener. playAnimation starts the hide animation and sets isAnimating. onAnimationEnd
 * then chains hide, new image, show, hide for as long as the flag is set. stopAnimation clears the
 * animation and the flag, which ends the chain. Visibility changes in both methods are posted to
 * the view's queue rather than applied at once.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import br.dorsavan.dorsavan.R;

public class LoadingIndicatorView extends AppCompatImageView implements Animation.AnimationListener {
	private Animation animationShow, animationHide;
	private boolean isAnimating;
	/**
	 * Index of the drawable shown last, 0 to 2. It starts at 0, so the first pick is index 1 or 2.
	 */
	private int lastImage;

	public LoadingIndicatorView(Context context) {
		super(context);
		configure();
	}

	public LoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}

	public LoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		configure();
	}

	@Override
	protected void finalize() throws Throwable {
		stopAnimation();
		super.finalize();
	}

	/**
	 * Draws indexes in 0..2 until one differs from lastImage, so the same drawable never appears
	 * twice in a row. For example, with lastImage 2 only 0 (burguer) or 1 (dindin) can come back.
	 */
	private int getRandomImage() {
		int random;
		do {
			random = (int) (Math.random() * 3);
		} while (random == lastImage);
		lastImage = random;
		switch (random) {
			case 1:
				return R.drawable.tuto_dindin;
			case 2:
				return R.drawable.tuto_garfo;
			default:
				return R.drawable.tuto_burguer;
		}
	}

	private void configure() {
		setImageResource(getRandomImage());
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		animationShow = AnimationUtils.loadAnimation(getContext(), R.anim.mapp_loading_indicator_show);
		animationShow.setAnimationListener(this);
		animationHide = AnimationUtils.loadAnimation(getContext(), R.anim.mapp_loading_indicator_hide);
		animationHide.setAnimationListener(this);
		setBackgroundResource(R.drawable.circle_red);
	}

	/**
	 * Drives the loop: a finished show starts hide, and a finished hide swaps the image and starts
	 * show. Once isAnimating is false, an ending animation starts nothing new.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (isAnimating()) {
			if (animation == animationShow) {
				startAnimation(animationHide);
			} else if (animation == animationHide) {
				setImageResource(getRandomImage());
				startAnimation(animationShow);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * The loop begins with hide, so the current image fades out before the first swap. Calling
	 * this while already running only re-posts the visibility change.
	 */
	public void playAnimation() {
		if (!isAnimating) {
			clearAnimation();
			startAnimation(animationHide);
			isAnimating = true;
		}
		post(new Runnable() {
			@Override
			public void run() {
				setVisibility(VISIBLE);
			}
		});
	}

	public void stopAnimation() {
		if (isAnimating) {
			clearAnimation();
			isAnimating = false;
		}
		post(new Runnable() {
			@Override
			public void run() {
				setVisibility(GONE);
			}
		});
	}

	public boolean isAnimating() {
		return isAnimating;
	}
}
