/*
 * Builds a title bar from the view_title layout, with a text label and a close button set from XML
 * attributes. When onClose is given, tapping close looks up a public method of that name taking a
 * View on the hosting Activity and invokes it with this TitleView. Lookup or invocation failures
 * are only printed, and a context that is not an Activity makes the tap do nothing. The
 * single-argument constructor passes null attributes, so then neither the title nor a close
 * handler is set.
 */
package br.dorsavan.dorsavan.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TitleView extends RelativeLayout {

    private ImageView closeButton;
    private TextView title;
    private String closeMethod;

    public TitleView(Context context) {
        super(context);
        configure(null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_title, this);

        closeButton = (ImageView) findViewById(R.id.close_button);
        // Clickable is set explicitly so the button takes taps even when no onClose listener is
        // attached.
        closeButton.setClickable(true);
        title = (TextView) findViewById(R.id.title_text);

        if(attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.TitleView,
                    0, 0);

            if(a.hasValue(R.styleable.TitleView_title)) {
                setTitle(a.getString(R.styleable.TitleView_title));
            } else {
                // Without the attribute the text is set to null, which leaves the label empty.
                setTitle(null);
            }

            if (a.hasValue(R.styleable.TitleView_closeIcon)) {
                // clear_box is only the fallback for a value that is not a resource reference;
                // without the attribute, the layout's icon stays.
                setCloseIcon(a.getResourceId(R.styleable.TitleView_closeIcon, R.drawable.clear_box));
            }

            if(a.hasValue(R.styleable.TitleView_onClose)) {
                // The name is copied out before the TypedArray is recycled below, so the listener
                // does not depend on it.
                closeMethod = a.getString(R.styleable.TitleView_onClose);
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // invoke the activity method named by the onClose attribute
                        if (getContext() instanceof Activity) {
                            try {
                                // getMethod finds only public methods, inherited ones included, so
                                // the named handler must be public and take exactly one View.
                                Method m = getContext().getClass().getMethod(closeMethod, View.class);
                                m.invoke(getContext(), TitleView.this);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // The TypedArray must be recycled once all attributes are read.
            a.recycle();
        }
    }

    public void setCloseIcon(int resId) {
        closeButton.setImageResource(resId);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
     */
    public void showCloseButton(boolean show) {
        if(show) {
            closeButton.setVisibility(VISIBLE);
        } else {
            closeButton.setVisibility(GONE);
        }
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }
}
