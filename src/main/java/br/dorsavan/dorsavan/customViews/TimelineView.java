/*
 * A RelativeLayout that inflates view_timeline into itself and exposes setters for its label and
 * value text. setR shows exactly one of two dot views: the right one when the flag is true, the
 * left one otherwise.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.dorsavan.dorsavan.R;

public class TimelineView extends RelativeLayout {

    private TextView label;
    private View dotL;
    private View dotR;
    private TextView value;

    public TimelineView(Context context) {
        super(context);

        configure();
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        configure();
    }

    public TimelineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    private void configure() {

        // Inflates with this view as the parent, so the findViewById calls below search the
        // inflated children.
        inflate(getContext(), R.layout.view_timeline, this);

        label = (TextView) findViewById(R.id.label);
        value = (TextView) findViewById(R.id.value);
        dotL = findViewById(R.id.dotl);
        dotR = findViewById(R.id.dotr);

    }

    public void setLabel(String lbl) {
        label.setText(lbl);
    }

    public void setValue(String v) {
        value.setText(v);
    }

    /**
     * Always shows one dot and removes the other from layout using GONE, so only the visible dot
     * takes space.
     */
    public void setR(boolean flag) {
        if (flag) {
            dotR.setVisibility(View.VISIBLE);
            dotL.setVisibility(View.GONE);
        }
        else {
            dotR.setVisibility(View.GONE);
            dotL.setVisibility(View.VISIBLE);
        }
    }
}
