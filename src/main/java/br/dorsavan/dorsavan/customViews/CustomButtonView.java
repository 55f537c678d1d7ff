/*
 * A rounded button made by inflating a layout with a label, a left icon and a right icon into an
 * AnimatedClickView, then styling it from XML attributes, or from defaults when it is built in
 * code. Every constructor ends in configure, which looks up the child views before any setter
 * runs, because each setter writes straight to them. The text color also tints the icons:
 * setTextColor tints both icons, except a left icon set from a bitmap, which keeps its own colors
 * until setImageResource turns tinting back on. An android:onClick name from XML is resolved by
 * reflection on the hosting activity each time the button is clicked.
 */
package br.dorsavan.dorsavan.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CustomButtonView extends AnimatedClickView {
    /**
     * Root of the inflated layout; setSmall changes its height and setPadding changes its
     * horizontal padding.
     */
    private View master;
    private TextView text;
    private ImageView image;
    private ImageView rightImage;

    /**
     * Handler name read from android:onClick; it is looked up again on every click rather than
     * kept as a Method.
     */
    private String method;
    /**
     * True while the left icon shows a bitmap, which stops setTextColor from tinting it.
     */
    private boolean bitmapOn;

    public CustomButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    public CustomButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public CustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public CustomButtonView(Context context) {
        super(context);
        configure(null);
    }

    private void configure(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_button, this);
        setClickable(true);
        // 20dp is half of the 40dp height that setSmall(false) gives, so the ends come out fully
        // rounded.
        setCornerRadius((float) Utils.dpToPx(20));

        this.master = findViewById(R.id.master_layout);
        this.text = (TextView) findViewById(R.id.text);
        this.image = (ImageView) findViewById(R.id.image);
        this.rightImage = (ImageView) findViewById(R.id.right_image);

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButtonView, 0, 0);

            // A missing attribute falls back to setText(null) for the text, textDark for the color
            // and backgroundDark for the background, the same defaults as the branch without
            // attributes below.
            if (a.hasValue(R.styleable.CustomButtonView_android_text)) {
                setText(a.getString(R.styleable.CustomButtonView_android_text));
            } else {
                setText(null);
            }

            if (a.hasValue(R.styleable.CustomButtonView_android_textColor)) {
                setTextColor(a.getColor(R.styleable.CustomButtonView_android_textColor, ContextCompat.getColor(getContext(), R.color.textLight)));
            } else {
                setTextColor(ContextCompat.getColor(getContext(), R.color.textDark));
            }

            if (a.hasValue(R.styleable.CustomButtonView_android_onClick)) {
                method = a.getString(R.styleable.CustomButtonView_android_onClick);

                // Invoke the android:onClick handler on the hosting activity by reflection.
                setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Clicks do nothing when the view's context is not an Activity, and a
                        // failed lookup or invocation is only printed, so that click is lost.
                        if (getContext() instanceof Activity) {
                            try {
                                // The field is reached through CustomButtonView.this because the
                                // local variable shadows it. The handler must be a public method
                                // of the activity class that takes a single View, and it receives
                                // this button.
                                Method method = getContext().getClass().getMethod(CustomButtonView.this.method, new Class[]{View.class});
                                method.invoke(getContext(), new Object[]{CustomButtonView.this});
                                return;
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                return;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                return;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                });
            }

            if (a.hasValue(R.styleable.CustomButtonView_android_background)) {
                setBackground(a.getDrawable(R.styleable.CustomButtonView_android_background));
            } else {
                setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.backgroundDark)));
            }

            // Without this attribute the height stays whatever the inflated layout gives.
            if (a.hasValue(R.styleable.CustomButtonView_small)) {
                setSmall(a.getBoolean(R.styleable.CustomButtonView_small, false));
            }

            if (a.hasValue(R.styleable.CustomButtonView_rightImage)) {
                // This runs after setTextColor, so the tint that setTextColor already put on this
                // ImageView stays on it.
                setRightImageResource(a.getResourceId(R.styleable.CustomButtonView_rightImage, R.drawable.clear_box));
            }
            // Recycled only on this branch, once every attribute has been read.
            a.recycle();

        } else {
            setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.backgroundDark)));
            setTextColor(ContextCompat.getColor(getContext(), R.color.textDark));
        }
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setTypeface(Typeface typeface) {
        this.text.setTypeface(typeface);
    }

    /**
     * Sets left and right padding only; top and bottom are forced to zero.
     */
    public void setPadding(int padding) {
        master.setPadding(padding, 0, padding, 0);
    }

    public void setTextColor(int color) {
        this.text.setTextColor(color);

        if (!bitmapOn) {
            this.image.setColorFilter(color);
        }
        this.rightImage.setColorFilter(color);
    }

    /**
     * The corner radius is always half the height: 30dp with a 15dp radius, or 40dp with a 20dp
     * radius. The height is written into the master view's existing layout params.
     */
    public void setSmall(boolean small) {
        if (small) {
            master.getLayoutParams().height = (int) Utils.dpToPx(30);
            setCornerRadius((float) Utils.dpToPx(15));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_small));
        } else {
            master.getLayoutParams().height = (int) Utils.dpToPx(40);
            setCornerRadius((float) Utils.dpToPx(20));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }

    public void setImageBitmap(Bitmap res) {
        // A null bitmap only hides the icon and leaves bitmapOn as it was.
        if (res == null) {
            this.image.setVisibility(GONE);
        } else {
            bitmapOn = true;
            this.image.setImageBitmap(res);
            this.image.setVisibility(VISIBLE);
            // Clearing the filter lets the bitmap keep its own colors, and bitmapOn stops later
            // setTextColor calls from tinting it again.
            this.image.clearColorFilter();
        }
    }

    public void setImageResource(int res) {
        // -1 means no icon here: the view is hidden and bitmapOn is left unchanged.
        if (res == -1) {
            this.image.setVisibility(GONE);
        } else {
            bitmapOn = false;
            this.image.setVisibility(VISIBLE);
            this.image.setImageResource(res);
            // Tints again with the current text color, because an earlier bitmap may have cleared
            // the filter.
            this.image.setColorFilter(text.getCurrentTextColor());
        }
    }

    public void setRightImageResource(int res) {
        // -1 hides the right icon. Other values are not tinted here and rely on the filter that
        // setTextColor set.
        if (res == -1) {
            this.rightImage.setVisibility(GONE);
        } else {
            this.rightImage.setVisibility(VISIBLE);
            this.rightImage.setImageResource(res);
        }
    }

    public boolean hasRightImage() {
        // Reports visibility only, so the result follows the -1 rule of setRightImageResource and
        // the visibility the layout starts with.
        return this.rightImage.getVisibility() == VISIBLE;
    }
}
