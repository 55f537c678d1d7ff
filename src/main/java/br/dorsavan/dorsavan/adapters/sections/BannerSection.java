/*
 * Shows a single row of banners when there are any, made of a video banner view and a grid of
 * image banners in two columns. The section keeps one view holder, reuses it for every bind, and
 * setBanners pushes new data into that holder directly once it exists. setupBanners reuses
 * BannerViews by index, creates views for new indices, and lays out columns so a lone last banner
 * spans both. It removes surplus views from the end. Banner clicks carry the banner index in the
 * view tag and go to the listener.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.BannerVideoView;
import br.dorsavan.dorsavan.customViews.BannerView;
import br.dorsavan.dorsavan.utils.BannerViewListener;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class BannerSection extends RecyclerViewAdapterSection<BannerSection.BannerViewHolder>{

    private Context mContext;
    private BannerViewListener listener;
    private ArrayList<BannerSearch> bannersVideo;
    private ArrayList<BannerSearch> banners;
    /**
     * Created lazily and returned by every onCreateViewHolder call, matching the section's count
     * of at most one item.
     */
    private BannerViewHolder holder;

    public BannerSection(Context context, BannerViewListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    public BannerViewHolder onCreateViewHolder() {
        if (holder == null) {
            holder = new BannerViewHolder(mContext);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BannerViewHolder viewHolder, int position) {
        holder.itemView.setClickable(false);
        holder.bannerVideoView.setBanners(bannersVideo);
        holder.setupBanners(banners);
        holder.bannerVideoView.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The row exists when either list is non-empty; with both null or empty the count is 0 and
        // no bind happens.
        if ((bannersVideo != null && bannersVideo.size() > 0) || (banners != null && banners.size() > 0)) {
            return 1;
        }
        return 0;
    }

    public void clear() {
        // Nulling both lists drops the item count to 0; the holder keeps its grid views, which the
        // next setupBanners reuses.
        bannersVideo = null;
        banners = null;

        if (holder != null) {
            holder.bannerVideoView.clear();
        }
        notifyDataSetChanged();
    }

    public void setBanners(ArrayList<BannerSearch> bannersVideo, ArrayList<BannerSearch> banners) {
        this.bannersVideo = bannersVideo;
        this.banners = banners;

        // Before the first bind there is no holder yet; onBindViewHolder applies the stored lists
        // later.
        if (holder != null) {
            holder.bannerVideoView.setBanners(bannersVideo);
            holder.bannerVideoView.listener = listener;
            holder.setupBanners(banners);
        }

        notifyDataSetChanged();
    }

    public class BannerViewHolder extends RecyclerView.ViewHolder {

        GridLayout bannerGrid;
        BannerVideoView bannerVideoView;
        ArrayList<BannerView> bannerViews = new ArrayList<>();

        public BannerViewHolder(Context context) {
            super(View.inflate(context, R.layout.row_banner, null));
            bannerGrid = itemView.findViewById(R.id.banner_grid);
            bannerVideoView = itemView.findViewById(R.id.banner_view);
        }

        private void setupBanners(ArrayList<BannerSearch> banners) {
            int pixels = (int) Utils.dpToPx(6);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tags are set once, at creation, to the view's index, which stays valid
                    // because views are reused by position.
                    int position = (int) view.getTag();
                    if (listener != null) {
                        listener.didPressedBanner(BannerSection.this.banners.get(position));
                    }
                }
            };

            for (int i=0;i<banners.size();i++) {
                BannerView bannerView;

                // A view already exists for this index: only its column span and side margins are
                // recomputed, while its tag, bottom margin and click listener from creation
                // remain.
                if (bannerViews.size() > i) {
                    bannerView = bannerViews.get(i);

                    GridLayout.LayoutParams params = (GridLayout.LayoutParams) bannerView.getLayoutParams();
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f);

                    // Even indices sit in the left column. Example with 3 banners: index 0 takes
                    // one column with a right gap, index 1 the right column with a left gap, and
                    // index 2 is even and last, so it spans both columns with no right gap.
                    if (i % 2 == 0) {
                        if (i == banners.size() - 1) {
                            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, 2.0f);
                            params.rightMargin = 0;
                        } else {
                            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f);
                            params.rightMargin = pixels;
                        }
                        params.leftMargin = 0;
                    } else {
                        params.leftMargin = pixels;
                        params.rightMargin = 0;
                    }
                    bannerView.setLayoutParams(params);
                } else {

                    bannerView = new BannerView(mContext);

                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    // Width 0 together with the column weight lets the grid split the row width
                    // between the columns.
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1.0f);

                    if (i % 2 == 0) {
                        if (i == banners.size() - 1) {
                            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2, 2.0f);
                            params.rightMargin = 0;
                        } else {
                            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1.0f);
                            params.rightMargin = pixels;
                        }
                    } else {
                        params.leftMargin = pixels;
                    }
                    params.bottomMargin = pixels;

                    bannerView.setLayoutParams(params);

                    bannerViews.add(bannerView);
                    bannerGrid.addView(bannerView);

                    bannerView.setClickable(true);
                    bannerView.setTag(i);
                    bannerView.setOnClickListener(clickListener);
                }

                bannerView.setBannerSearch(banners.get(i));
            }

            // Example: 5 views and 3 banners remove indices 4 then 3, keeping the list and the
            // grid in step.
            if (bannerViews.size() > banners.size()) {
                // remove from the end so every surplus view goes
                for (int i=bannerViews.size() - 1;i>=banners.size();i--) {
                    bannerGrid.removeView(bannerViews.remove(i));
                }
            }
        }
    }
}
