/*
 * A toggle built from an inflated layout. Tapping the selection view flips the selected flag; this
 * recolours the track and slides the dot by changing its left margin. The label comes from
 * android:text in XML or from setText().
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

public class SelectionBoxView extends RelativeLayout implements View.OnClickListener {

    private TextView text;
    private View selection, selectionDot;
    /**
     * The toggle state lives here. setSelected does not call the superclass, so isSelected is
     * overridden to read this field.
     */
    private boolean selected;

    public SelectionBoxView(Context context) {
        super(context);
        configure(null);
    }

    public SelectionBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public SelectionBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public SelectionBoxView(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(final AttributeSet attrs) {
        // Attaches the layout's children to this view, so the findViewById calls below must run
        // after it.
        View.inflate(getContext(), R.layout.view_selection_box, this);

        text = (TextView) findViewById(R.id.text);
        selection = findViewById(R.id.selection);
        selection.setClickable(true);
        selection.setOnClickListener(this);
        selectionDot = findViewById(R.id.selection_dot);

        // attrs is null only when the Context-only constructor is used, and then no label is read.
        if (attrs != null) {
            TypedArray a = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.SelectionBoxView, 0, 0);

            try {
                if (a.hasValue(R.styleable.SelectionBoxView_android_text)) {
                    setText(a.getString(R.styleable.SelectionBoxView_android_text));
                }
            } finally {
                // The TypedArray is recycled in finally, so it is released even if reading the
                // text throws.
                a.recycle();
            }
        }
    }

    public void setText(final CharSequence s) {
        text.setText(s);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(final boolean selected) {
        this.selected = selected;

        // The cast only succeeds while selectionDot's parent is a RelativeLayout.
        RelativeLayout.LayoutParams params =
            ((RelativeLayout.LayoutParams) selectionDot.getLayoutParams());

        if (selected) {
            selection.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.appGreen));
            // Selected gives a green track with the dot 13dp from the left; unselected uses 6dp,
            // so the dot slides 7dp.
            params.leftMargin = (int) Utils.dpToPx(13);
        } else {
            selection.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.backgroundDark));
            params.leftMargin = (int) Utils.dpToPx(6);
        }

        // Setting the params again is what applies the new margin to layout.
        selectionDot.setLayoutParams(params);
        postInvalidate();
    }

    @Override
    public void onClick(final View v) {
        // Each tap inverts the state through setSelected, so the colours and dot position stay in
        // step with it.
        setSelected(!selected);
    }
}
