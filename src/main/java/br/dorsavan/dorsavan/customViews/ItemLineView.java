/*
 * Displays a row made of an optional icon, a title and a text, styled as one: typeface, colour and
 * size are applied to both texts, and colour and size to the icon as well. The XML attributes
 * bold, imageTitle, textColor, title and textSize set these at inflation, and each one is applied
 * only when present. With no AttributeSet, the row falls back to the normal typeface and the
 * textLight colour.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.RobinApplication;

import carbon.view.View;

public class ItemLineView extends RelativeLayout {

    private TextView title;
    private TextView text;
    private ImageView imageTitle;

    public ItemLineView(Context context) {
        super(context);
        configure(null);
    }

    public ItemLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public ItemLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ItemLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(@Nullable AttributeSet attrs) {
        // Inflates view_item_line into this layout; the three child lookups below depend on its
        // ids.
        View.inflate(getContext(), R.layout.view_item_line, this);
        title = findViewById(R.id.title);
        text = findViewById(R.id.text);
        imageTitle = findViewById(R.id.image_title);

        if(attrs != null) {
            // defStyleAttr and defStyleRes are passed as 0, so styles given to the constructors do
            // not affect these attributes.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.ItemLineView, 0, 0);

            // bold=true picks RobinApplication.bold and an explicit false picks normal; when the
            // attribute is absent, the layout's own typeface stays.
            if(a.hasValue(R.styleable.ItemLineView_bold)){
                if(a.getBoolean(R.styleable.ItemLineView_bold, false)){
                    setTypeface(RobinApplication.bold);
                }else{
                    setTypeface(RobinApplication.normal);
                }
            }

            if(a.hasValue(R.styleable.ItemLineView_imageTitle)) {
                // A resource id of 0 here hides the icon.
                setImageTitle(a.getResourceId(R.styleable.ItemLineView_imageTitle, 0));
            }

            if(a.hasValue(R.styleable.ItemLineView_android_textColor)) {
                setTextColor(a.getColor(R.styleable.ItemLineView_android_textColor, ContextCompat.getColor(getContext(), R.color.textLight)));
            }

            if(a.hasValue(R.styleable.ItemLineView_title)) {
                setTitle(a.getString(R.styleable.ItemLineView_title));
            }

            // Read as a pixel size and applied in px, so a value given in sp arrives already
            // scaled.
            if(a.hasValue(R.styleable.ItemLineView_android_textSize)){
                int value = a.getDimensionPixelSize(R.styleable.ItemLineView_android_textSize, getResources().getDimensionPixelSize(R.dimen.text_medium));
                setTextSize(value);
            }
            // Returns the TypedArray to the pool; it must not be read after this call.
            a.recycle();

        }else{
            // Only the one-argument constructor reaches this branch.
            setTypeface(RobinApplication.normal);
            setTextColor(ContextCompat.getColor(getContext(), R.color.textLight));
        }

    }

    /**
     * textSize is in pixels, and the icon is made square at the same size, so 42 px text gives a
     * 42 x 42 icon.
     */
    public void setTextSize(float textSize){
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        RelativeLayout.LayoutParams params = (LayoutParams) imageTitle.getLayoutParams();
        params.height = params.width =  (int) textSize;
        imageTitle.setLayoutParams(params);
    }


    public void setTypeface(Typeface typeface){
        title.setTypeface(typeface);
        text.setTypeface(typeface);
    }

    public void setTextColor(int color){
        title.setTextColor(color);
        text.setTextColor(color);
        // The icon is tinted with the same colour through a colour filter.
        imageTitle.setColorFilter(color);
    }

    public void setTitle(String title){
        this.title.setText(title);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    /**
     * Returns the live TextView, so callers can style it beyond these setters.
     */
    public TextView getTitle() {
        return title;
    }

    public TextView getText() {
        return text;
    }

    public void setImageTitle(int resourceId){
        // 0 means no icon: the view is hidden instead of loading resource 0.
        if(resourceId == 0){
            imageTitle.setVisibility(GONE);
        }else{
            imageTitle.setVisibility(VISIBLE);
            imageTitle.setImageResource(resourceId);
        }
    }
}
