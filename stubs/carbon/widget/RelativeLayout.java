// Stand-in for carbon.widget.RelativeLayout of the Carbon UI library, which no registry here serves.
// An android.widget.RelativeLayout (its LayoutParams and constants are inherited) plus the Carbon member
// the app calls: setCornerRadius.
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RelativeLayout extends android.widget.RelativeLayout {
    public RelativeLayout(Context context) {
        super(context);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setCornerRadius(float cornerRadius) {
        CornerOutline.setCornerRadius(this, cornerRadius);
    }
}
