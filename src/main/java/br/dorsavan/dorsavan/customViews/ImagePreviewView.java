/*
 * Shows a product over a blurred snapshot of another view, with its title, its image and an
 * optional discount badge, fading in as it appears. Tapping the blurred backdrop closes it;
 * tapping the add button first hands the product to listener and then closes it.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import jp.wasabeef.blurry.Blurry;

public class ImagePreviewView extends RelativeLayout implements View.OnClickListener {

    private ImageView image;
    private ImageView blurView;
    private TextView discount;
    private TextView title;

    private Product product;

    public ImagePreviewViewListener listener;

    public ImagePreviewView(Context context) {
        super(context);
        configure();
    }

    public ImagePreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ImagePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImagePreviewView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        inflate(getContext(), R.layout.view_image_preview, this);
        image = findViewById(R.id.image);
        // The backdrop and the add button are the only views wired to onClick, which tells them
        // apart by id.
        blurView = findViewById(R.id.blur_view); blurView.setOnClickListener(this);
        discount = findViewById(R.id.discount);
        title = findViewById(R.id.title);
        findViewById(R.id.add_button).setOnClickListener(this);
    }

    public void show(View view, Product product){
        this.product = product;
        // Captures the passed view, blurs it and sets the result on blurView as the backdrop.
        Blurry.with(getContext()).capture(view).into(blurView);
        title.setText(product.title);
        // The badge only appears for a positive discount; for example, 15 is shown as 15%.
        if(product.getDiscount() > 0){
            discount.setVisibility(View.VISIBLE);
            discount.setText(String.format("%d%%", product.getDiscount()));

        }else{
            discount.setVisibility(View.GONE);
        }
        ImageHelper.loadImageForView(image, product.imagePath, product.imageDomain);
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        setVisibility(VISIBLE);
    }

    public void dismiss(){
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.blur_view) {
            dismiss();
        }else{
            if (listener != null) {
                listener.addProductPressed(product);
            }
            dismiss();
        }
    }

    /**
     * Callback for the add button, receiving the product currently shown.
     */
    public interface ImagePreviewViewListener {
        void addProductPressed(Product product);
    }
}
