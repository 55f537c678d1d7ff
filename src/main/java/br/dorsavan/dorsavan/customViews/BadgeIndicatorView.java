/*
 * Draws a small red circle with a centred bold white "!" as an alert marker. Every constructor
 * applies this styling through conf() after the superclass setup. onMeasure ignores the parent's
 * size constraints and always reports a 12dp square.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;

public class BadgeIndicatorView extends CustomTextView {

    public BadgeIndicatorView(Context context) {
        super(context);
        conf();
    }

    public BadgeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        conf();
    }

    public BadgeIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        conf();
    }

    public BadgeIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        conf();
    }

    private void conf() {
        setBackgroundResource(R.drawable.circle_red);
        setText("!");
        setTextColor(Color.WHITE);
        // The dimension is already in pixels, so the PX unit stops setTextSize from scaling it a
        // second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_micro));
        setTypeface(RobinApplication.bold);
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skips super.onMeasure entirely, and the int cast drops any fractional pixel.
        int dim = (int)Utils.dpToPx(12);
        setMeasuredDimension(dim, dim);
    }
}
