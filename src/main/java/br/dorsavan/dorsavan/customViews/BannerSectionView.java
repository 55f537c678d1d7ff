/*
 * Shows a block of promotional banners: a video carousel from the inflated row_banner layout plus
 * a two-column grid of BannerView tiles built by setBanners. The section registers itself as the
 * video view's listener and stays invisible after clear() until that view reports bannersRead. It
 * then forwards that event, and every banner press from grid tiles or video, to its own public
 * listener. configure() must have found the grid and video view before setBanners or clear runs,
 * which each constructor ensures.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.gridlayout.widget.GridLayout;

import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.BannerViewListener;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class BannerSectionView extends RelativeLayout implements BannerViewListener {
    private GridLayout bannerGrid;
    public BannerVideoView bannerVideoView;

    private ArrayList<BannerView> bannerViews;

    private ArrayList<BannerSearch> banners;
    private ArrayList<BannerSearch> bannersVideo;

    public BannerViewListener listener;

    // Region Methods

    public BannerSectionView(Context context) {
        super(context);
        configure();
    }

    public BannerSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public BannerSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public BannerSectionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        inflate(getContext(), R.layout.row_banner, this);
        bannerGrid = (GridLayout) findViewById(R.id.banner_grid);
        bannerGrid.setClickable(false);
        bannerVideoView = (BannerVideoView) findViewById(R.id.banner_view);
        bannerViews = new ArrayList<>();
        // Routes video-view events through this class, so bannersRead can reveal the section
        // before notifying the outer listener.
        bannerVideoView.listener = this;
    }

    // EndRegion



    // Region Clean

    public void clear() {
        bannersVideo = null;
        banners = null;
        bannerVideoView.clear();
        setVisibility(INVISIBLE);
    }

    public void setPaused(boolean paused) {
        if (bannerVideoView != null) bannerVideoView.setPaused(paused);
    }

    // EndRegion

    public void setBanners(ArrayList<BannerSearch> bannersVideo, ArrayList<BannerSearch> banners) {
        this.bannersVideo = bannersVideo;
        this.banners = banners;

        int margin = (int) Utils.dpToPx(6);

        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the tile's index from setBanners, and it is looked up in the banners
                // field as it stands at click time.
                int i = (int) v.getTag();
                if (listener != null) listener.didPressedBanner(BannerSectionView.this.banners.get(i));
            }
        };

        // Drops tiles from any earlier call, so repeated setBanners calls replace the grid rather
        // than append to it.
        bannerGrid.removeAllViews();
        bannerViews.clear();

        for (int i = 0; i < this.banners.size(); i++){
            BannerView b = new BannerView(getContext());
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            // Zero width combined with a column weight lets the grid split the row's width between
            // the tiles.
            layoutParams.width = 0;
            layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1.0f);

            // Even indices start a row with a right margin and odd ones end it with a left margin,
            // leaving a gutter of two 6dp margins. With 3 banners, indices 0 and 1 share the first
            // row, and index 2, the last even index, spans both columns with no right margin.
            if (i % 2 == 0) {
                if (i == (this.banners.size() - 1)) {
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, 2.0f);
                    layoutParams.rightMargin = 0;
                }
                else {
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f);
                    layoutParams.rightMargin = margin;
                }
            }
            else
                layoutParams.leftMargin = margin;

            layoutParams.bottomMargin = margin * 2;

            b.setLayoutParams(layoutParams);
            bannerViews.add(b);
            bannerGrid.addView(b);
            b.setClickable(true);
            b.setTag(i);
            b.setOnClickListener(onClickListener);

            b.setBannerSearch(this.banners.get(i));
        }

        bannerVideoView.setBanners(bannersVideo);
    }



    // Region BannerViewListener

    @Override
    public void bannersRead() {
        // This is the only place the section becomes visible again after clear() hid it.
        setVisibility(VISIBLE);

        if (listener != null)
            listener.bannersRead();
    }

    @Override
    public void didPressedBanner(BannerSearch b) {
        if (listener != null) listener.didPressedBanner(b);
    }

    // EndRegion
}
