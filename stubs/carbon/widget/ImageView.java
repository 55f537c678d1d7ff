// Stand-in for carbon.widget.ImageView of the Carbon UI library, which no registry here serves.
// An android.widget.ImageView (the app loads images into it as one) plus the Carbon member
// the app calls: setCornerRadius.
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageView extends android.widget.ImageView {
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setCornerRadius(float cornerRadius) {
        CornerOutline.setCornerRadius(this, cornerRadius);
    }
}
