/*
 * An edit text from the carbon library that swaps whatever typeface it was built with for one of
 * the app's shared fonts and gives itself the clear_box background.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.RobinApplication;

import carbon.widget.EditText;

public class CustomEditTextView extends EditText {
    public CustomEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public CustomEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public CustomEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public CustomEditTextView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        // Only an exact BOLD or ITALIC style is carried over; BOLD_ITALIC, NORMAL and a null
        // typeface all fall back to RobinApplication.normal.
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

        // Set after the typeface. Subclasses such as FormView replace this background in their own
        // configure.
        this.setBackgroundResource(R.drawable.clear_box);
    }
}
