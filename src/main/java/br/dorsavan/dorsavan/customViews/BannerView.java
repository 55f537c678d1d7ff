/*
 * Shows one banner as an icon and a name. setBannerSearch loads the icon through ImageHelper when
 * a URL is present, otherwise it clears the image, and then sets the name.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

public class BannerView extends RelativeLayout {

    /**
     * Kept so callers can read back which banner this view shows.
     */
    private BannerSearch bannerSearch;

    private ImageView image;
    private TextView text;

    public BannerView(Context context) {
        super(context);

        configure();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configure();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    private void configure(){
        inflate(getContext(), R.layout.view_banner, this);

        image = (ImageView)findViewById(R.id.banner_image);
        text = (TextView)findViewById(R.id.banner_text);
    }

    public BannerSearch getBannerSearch() {
        return bannerSearch;
    }

    public void setBannerSearch(BannerSearch bannerSearch) {
        this.bannerSearch = bannerSearch;

        // Clearing the bitmap when there is no URL keeps an earlier banner's image from staying
        // visible.
        if (bannerSearch.iconUrl != null){
            ImageHelper.loadImageForViewWithUrl(image, bannerSearch.iconUrl);
        } else {
            image.setImageBitmap(null);
        }

        text.setText(bannerSearch.name);
    }
}
