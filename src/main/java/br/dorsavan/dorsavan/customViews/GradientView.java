/*
 * Fills the whole view with a left-to-right linear gradient between two colors, taken from the
 * startColor and endColor XML attributes or set later through the setters. Each setter stores its
 * colors and calls postInvalidate, and onDraw builds a new shader from the current width on every
 * draw, so a size change needs no extra handling.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;

public class GradientView extends View{

    private int colorStart;
    private int colorEnd;

    public GradientView(Context context) {
        super(context);
        configure(null);
    }

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public GradientView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    /**
     * Only attributes present in the layout overwrite a color; unset ones stay 0, which is fully
     * transparent. The TypedArray is recycled once read.
     */
    private void configure(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GradientView, 0, 0);

            if (a.hasValue(R.styleable.GradientView_startColor)) {
                setColorStart(a.getColor(R.styleable.GradientView_startColor, Color.WHITE));
            }

            if (a.hasValue(R.styleable.GradientView_endColor)) {
                setColorEnd(a.getColor(R.styleable.GradientView_endColor, Color.BLACK));
            }

            a.recycle();
        }
    }

    public void setColorStart(int startColor) {
        this.colorStart = startColor;
        postInvalidate();
    }

    public void setColorEnd(int endColor) {
        this.colorEnd = endColor;
        postInvalidate();
    }

    public void setColors(int startColor, int endColor) {
        this.colorStart = startColor;
        this.colorEnd = endColor;
        postInvalidate();
    }

    /**
     * Takes color resource ids and resolves them to color values through the context.
     */
    public void setColorsResource(int startColor, int endColor) {
        this.colorStart = ContextCompat.getColor(getContext(), startColor);
        this.colorEnd = ContextCompat.getColor(getContext(), endColor);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The gradient runs from x=0 to the view width, with positions 0 and 1 placing the two
        // colors at the edges; CLAMP repeats the end colors beyond those bounds.
        Shader shader = new LinearGradient(0, 0, getWidth(), 0, new int[] { colorStart, colorEnd }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setShader(shader);

        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
