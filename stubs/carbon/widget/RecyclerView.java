// Stand-in for carbon.widget.RecyclerView of the Carbon UI library, which no registry here serves.
// The app calls nothing Carbon-specific on it: an androidx RecyclerView with the constructors that
// XML inflation uses (androidx's RecyclerView has no four-argument constructor to pass on to).
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
