/*
 * A styled form field built on CustomEditTextView: white, rounded and raised, with fixed padding
 * and colors, a 40dp default height and an optional tinted left icon. The superclass constructor
 * runs its own configure first, and this class's configure then replaces that background with
 * white. Each class has its own private configure, so neither one overrides the other.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

public class FormView extends CustomEditTextView {
    public FormView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public FormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public FormView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        setBackgroundColor(Color.WHITE);

        // Layout params may not be set yet during construction, so the setLayoutParams override
        // below handles the height once a parent assigns params.
        if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            getLayoutParams().height = (int) Utils.dpToPx(40);
        }

        int padding = (int) Utils.dpToPx(12);
        // Vertical padding is 4dp and horizontal padding is 12dp.
        int halfPadding = (int) Utils.dpToPx(4);
        setPadding(padding, halfPadding, padding, halfPadding);
        setTextColor(ContextCompat.getColor(getContext(), R.color.textDark));
        setHintTextColor(ContextCompat.getColor(getContext(), R.color.textLight));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        setCornerRadius(getResources().getDimensionPixelSize(R.dimen.corner));
        setElevationShadowColor(ContextCompat.getColor(getContext(), R.color.appRed));
        setElevation((float) Utils.dpToPx(10));

        // Replace the text password input type with a plain one plus a password transformation.
        if (getInputType() == 129) {
            setInputType(128);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // A WRAP_CONTENT height is changed to 40dp on the params object that was passed in, before
        // the parent stores it. Explicit heights and MATCH_PARENT pass through unchanged.
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = (int) Utils.dpToPx(40);
        }

        super.setLayoutParams(params);
    }

    public void setIcon(int resId) {
        Bitmap drawable = BitmapFactory.decodeResource(getResources(), resId);
        // The icon is scaled into a 16dp square whatever its own aspect ratio. The bitmap is 12dp
        // wider than that, 28dp by 16dp in all: the icon sits at its left, and the strip left
        // blank on the right forms the gap before the text.
        int iconSize = (int) Utils.dpToPx(16);

        // Draw on a canvas to resize the drawable.

        Bitmap bitmap = Bitmap.createBitmap(
                (int) Utils.dpToPx(12) + iconSize,
                iconSize,
                drawable.getConfig());

        Paint paint = new Paint();
        // SRC_IN keeps each icon pixel's alpha but replaces its color with textLight, so the icon
        // matches the hint color.
        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.textLight), PorterDuff.Mode.SRC_IN));

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(
                drawable,
                new Rect(0, 0, drawable.getWidth(), drawable.getHeight()),
                new Rect(0, 0, iconSize, iconSize),
                paint
        );

        // Only the left slot is filled, and the nulls clear any top, right or bottom drawables
        // that were set before.
        setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(getResources(), bitmap),
                null,
                null,
                null
        );
    }
}
