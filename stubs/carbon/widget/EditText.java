// Stand-in for carbon.widget.EditText of the Carbon UI library, which no registry here serves.
// An android.widget.EditText (the app passes its subclasses on as one) plus the Carbon members the
// app calls: setCornerRadius and setElevationShadowColor.
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setCornerRadius(float cornerRadius) {
        CornerOutline.setCornerRadius(this, cornerRadius);
    }

    public void setElevationShadowColor(int color) {
        CornerOutline.setShadowColor(this, color);
    }
}
