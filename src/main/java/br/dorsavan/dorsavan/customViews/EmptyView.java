/*
 * A placeholder panel that inflates a layout with one text view, fades in with a message and can
 * fade out again.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;

import carbon.view.View;

public class EmptyView extends RelativeLayout {
    private TextView text;

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public EmptyView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        View.inflate(getContext(), R.layout.view_empty, this);

        text = (TextView) findViewById(R.id.text);
    }

    /**
     * The message is always updated, but the fade-in runs only when the view goes from GONE to
     * VISIBLE, so repeated calls don't restart it. An INVISIBLE view gets the new text but stays
     * invisible.
     */
    public void show(String message) {
        text.setText(message);

        if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }

    /**
     * Only a VISIBLE view is hidden and animated, so a second call or a call on an INVISIBLE view
     * does nothing.
     */
    public void dismiss() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        }
    }
}
