/*
 * A TextView that maps its starting typeface style onto the app's shared fonts. It can also be
 * switched into a badge whose outline is clipped to a pill shape.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import br.dorsavan.dorsavan.utils.RobinApplication;

public class CustomTextView extends TextView {
    private boolean badge;

    /**
     * Shared by every badge. The corner radius is half the current height, so a view 20px tall
     * gets 10px rounded ends and a square view becomes a circle. It reads the size each time the
     * outline is built, so one static instance works for views of any size.
     */
    private static final ViewOutlineProvider badgeClip = new ViewOutlineProvider() {
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view.getHeight() / 2);
        }
    };

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public CustomTextView(Context context) {
        super(context);
        configure();
    }

    /**
     * Public, so callers can apply the font mapping again. The rule is the same: only an exact
     * BOLD or ITALIC style is kept.
     */
    public void configure() {
        if (this.getTypeface() != null) {
            if (this.getTypeface().getStyle() == Typeface.BOLD) {
                this.setTypeface(RobinApplication.bold);
            } else if (this.getTypeface().getStyle() == Typeface.ITALIC) {
                this.setTypeface(RobinApplication.italic);
            } else {
                this.setTypeface(RobinApplication.normal);
            }
        } else {
            this.setTypeface(RobinApplication.normal);
        }
    }

    public void setBadge(boolean badge) {
        this.badge = badge;

        if (badge) {
            setClipToOutline(true);
            setOutlineProvider(badgeClip);
        } else {
            // Clipping stays on when the view is not a badge, and the plain bounds outline then
            // clips it to its rectangle.
            setClipToOutline(true);
            setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }

        // Asks the view to rebuild its outline so the new provider's shape takes effect.
        invalidateOutline();
    }
}
