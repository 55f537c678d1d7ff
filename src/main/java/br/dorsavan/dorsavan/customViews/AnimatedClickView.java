/*
 * Wraps whatever background this layout receives in a RippleDrawable coloured by the shared
 * RobinApplication.pressEffect, which gives touch feedback. The ripple is skipped when the view is
 * marked disabled or drawn in the layout editor. The unwrapped drawable is remembered, so
 * setDisabled can switch between the ripple and plain forms by passing it through setBackground
 * again.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import br.dorsavan.dorsavan.utils.RobinApplication;

import carbon.widget.RelativeLayout;

public class AnimatedClickView extends RelativeLayout {
    private Drawable back;
    private boolean disabled;

    public AnimatedClickView(Context context) {
        super(context);
        configure();
    }

    public AnimatedClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public AnimatedClickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public AnimatedClickView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        disabled = false;
    }

    @Override
    public void setBackground(Drawable background) {
        if (!isInEditMode()) {
            // Keeps the raw drawable rather than the ripple, so a later toggle wraps it once
            // instead of nesting ripples.
            this.back = background;
            if (!disabled)
                super.setBackground(new RippleDrawable(RobinApplication.pressEffect, background, null));
            else
                super.setBackground(background);
        }
        else
            super.setBackground(background);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        setBackground(back);
    }
}
