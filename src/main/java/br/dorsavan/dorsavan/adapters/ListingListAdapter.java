/*
 * Loads listings page by page and splits each reply into an open and a closed ListingSection,
 * placed between a top spacer, a loading row and a bottom spacer. refresh clears everything and
 * starts again from page 1. Later pages are fetched when the loading row is bound while
 * needsLoadMore is set. A generation counter lets the adapter ignore replies to requests made
 * before the latest refresh, and the ids of advertised listings already received are sent with
 * each request.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;

import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.services.ListingServices;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.adapters.sections.ListingSection;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.utils.BannerViewListener;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListingListAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener {

    private Context context;
    private ListingSection open;
    private ListingSection closed;
    private ListingListAdapterListener listener;
    private SpaceSection emptyTop;
    private int page;
    /**
     * Maps a listing id to the same id as text, filled only from open listings whose advertisement
     * is 1. Keying by id keeps each id once in the comma-joined list.
     */
    private Map < Long, String > advertisement = new HashMap<Long, String>();

    private boolean needsLoadMore;
    private boolean loading;
    /**
     * Raised on each refresh; a reply whose captured value differs from it is discarded.
     */
    private int generation;

    private LoadingSection loadingSection;

    public ListingListAdapter(Context context, ListingListAdapterListener listener, BannerViewListener bannerViewListener) {

        this.context = context;
        this.listener = listener;

        // Top spacer whose height is set from outside through setTopHeight.
        emptyTop = new SpaceSection(context, 0);
        this.addSection(emptyTop);

        this.open = new ListingSection(context, "Abertos", listener);
        this.addSection(this.open);

        this.closed = new ListingSection(context, "Fechados", listener);
        this.addSection(this.closed);

        this.loadingSection = new LoadingSection(context);
        this.loadingSection.listener = this;
        this.addSection(this.loadingSection);

        this.addSection(new SpaceSection(context, (int) Utils.dpToPx(15)));

        setStickHeader(false);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void loadingSectionDidBindData() {

        if (needsLoadMore) {
            load();
        }
    }

    public int getListingCount() {

        return this.open.getItemCount() + this.closed.getItemCount();
    }

    public void setTopHeight(int value) {

        this.emptyTop.setHeight(value);
    }

    public int getTopHeight() {

        return this.emptyTop.getHeight();
    }

    public void refresh() {

        this.open.clear();
        this.closed.clear();

        this.advertisement.clear();

        // loading is reset here so the new request starts even if an older one is still pending.
        // That older reply then fails the generation check and leaves loading alone.
        this.page = 1;
        this.needsLoadMore = false;
        this.loading = false;
        this.generation++;
        this.load();
    }

    private void load() {

        if (this.loading) return;

        this.loading = true;
        final int requestGeneration = this.generation;

        this.listener.didStartLoadingListings();

        // Envia os ids dos anúncios já carregados, separados por vírgula
        ListingServices.getListingsWithAddress(context, PreferenceData.getAddressDefault(), this.page, null, true, String.join(",", this.advertisement.values()), new ListingCallback() {

            @Override
            public void onSuccess(ArrayList<Listing> open, ArrayList<Listing> closed) {

                // Stale replies return before touching the page, the sections or the loading flag.
                if (requestGeneration != ListingListAdapter.this.generation) return;

                int totalListings = open.size() + closed.size();

                // The page advances only when something came back, so an empty reply asks for the
                // same page next time.
                if (totalListings > 0) {

                    page++;
                }

                // 20 or more combined open and closed listings count as a full page. With 20
                // returned, page goes to 2 and the loading row shows; with 12, it hides and no
                // further load is triggered.
                if (totalListings >= 20) {

                    needsLoadMore = true;
                    loadingSection.setVisible(true);

                } else {

                    needsLoadMore = false;
                    loadingSection.setVisible(false);
                }

                ListingListAdapter.this.open.addListings(open);

                for(int i = 0; i < open.size(); i ++) {
                    if(open.get(i).advertisement == 1) {
                        ListingListAdapter.this.advertisement.put(open.get(i).id, "" + open.get(i).id);
                    }
                }

                ListingListAdapter.this.closed.addListings(closed);

                ListingListAdapter.this.open.setShowTitle(true);

                ListingListAdapter.this.loading = false;

                ListingListAdapter.this.listener.didEndLoadingListings(null);
            }

            @Override
            public void onFailure(ApiError error) {

                if (requestGeneration != ListingListAdapter.this.generation) return;

                // On failure, page and needsLoadMore keep their values, so the next load asks for
                // the same page again.
                ListingListAdapter.this.listener.didEndLoadingListings(error);

                ListingListAdapter.this.loading = false;
            }
        });
    }
}
