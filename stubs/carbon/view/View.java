// Stand-in for carbon.view.View of the Carbon UI library, which no registry here serves.
// The app only reaches the inherited static View.inflate through it: an android.view.View with
// the constructors that XML inflation uses.
package carbon.view;

import android.content.Context;
import android.util.AttributeSet;

public class View extends android.view.View {
    public View(Context context) {
        super(context);
    }

    public View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
