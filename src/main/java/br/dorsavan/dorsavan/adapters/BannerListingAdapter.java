/*
 * Pages a banner's listings from the server into two sections, open and closed, with an optional
 * top spacer and a trailing loading row. Each fetch sends the current page and the ids of
 * advertised listings already received. On success it appends the results and advances the page,
 * and it shows the loading row only when the page held at least 20 items; binding that row calls
 * load again, which keeps paging going as the user scrolls. When value is set, fetches use the
 * coupon endpoint instead: advertised ids are kept per value, and each listing is filtered through
 * the listener's canAdd. A generation counter, bumped by clear, makes callbacks from older
 * requests return without touching any state.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;

import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.services.BannerServices;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.adapters.sections.ListingSection;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BannerListingAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener {

    private Context context;
    private BannerListingAdapterListener listener;
    private ListingSection open;
    private ListingSection closed;
    private BannerSearch banner;
    private LoadingSection loadingSection;

    private boolean loading;
    private boolean needsLoadMore;
    private boolean firstLoad;
    private int page;
    private int generation;

    /**
     * Ids of advertised open listings received so far in the plain banner flow, sent back on the
     * next page request.
     */
    private Map<Long, String> advertisement = new HashMap<Long, String>();
    /**
     * When non-null, load switches to the coupon flow keyed by this value.
     */
    public Integer value;
    /**
     * Advertised ids for the coupon flow, kept in a separate map for each value so that ids
     * gathered under one value are not sent with another.
     */
    private Map<Integer, Map<Long, String>> advertisementValue = new HashMap<Integer, Map<Long, String>>();

    public BannerListingAdapter(Context context, BannerListingAdapterListener listener, BannerSearch banner, int spaceHeight) {
        this.context = context;
        this.listener = listener;
        this.banner = banner;

        // A height of zero or less adds no spacer section.
        if (spaceHeight > 0)
            addSection(new SpaceSection(context, spaceHeight));

        open = new ListingSection(context, null, listener);
        addSection(open);

        closed = new ListingSection(context, "Fechados", listener);
        addSection(closed);

        loadingSection = new LoadingSection(context);
        loadingSection.listener = this;
        addSection(loadingSection);
        setStickHeader(false);
    }

    public int getListingCount() {
        return open.getItemCount() + closed.getItemCount();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean hasListing(Listing listing) {
        if (open.hasListing(listing))
            return true;
        if (closed.hasListing(listing))
            return true;
        return false;
    }

    public void removeIfHas(Listing listing) {
        open.removeIfHas(listing);
        closed.removeIfHas(listing);
        this.dataSetChanged();
    }

    /**
     * The first load runs once until the next clear. A repeat call fetches nothing and only
     * reports the end of loading with no error.
     */
    public void firstLoad() {
        if (this.firstLoad) {
            this.listener.didEndLoadingListings(null);
        } else {
            // clear resets firstLoad to false, so the flag has to be set after it, not before.
            this.clear();
            this.firstLoad = true;
            this.load();
        }
    }

    @Override
    public void clear() {
        open.clear();
        closed.clear();
        advertisement.clear();
        advertisementValue.clear();
        page = 1;
        // Bumping the generation makes any request still in flight discard its result. Clearing
        // loading lets the next load start at once instead of waiting for that stale request.
        generation++;
        needsLoadMore = false;
        loading = false;
        firstLoad = false;
        dataSetChanged();
    }

    public void refresh() {
        clear();
        load();
    }

    private void load() {
        // The coupon branch keeps its own loading guard inside loadCupom.
        if (value != null) {
            loadCupom();
        } else {
            if (loading)
                return;
            loading = true;
            listener.didStartLoadingListings();
            // Captured so the callbacks can tell whether clear ran while this request was
            // outstanding.
            final int requestGeneration = generation;
            // The advertised ids gathered so far are joined with commas in map order, so ids 7 and
            // 12 are sent as "7,12" or "12,7".
            BannerServices.getBannerListings(context, banner, PreferenceData.getAddressDefault(), page, String.join(",", advertisement.values()), new ListingCallback() {
                @Override
                public void onSuccess(ArrayList<Listing> open, ArrayList<Listing> close) {
                    if (requestGeneration != generation)
                        return;
                    int count = 0;
                    for (int i = 0; i < open.size(); i++) {
                        BannerListingAdapter.this.open.addListing(open.get(i));
                        count++;
                        if (open.get(i).advertisement == 1)
                            advertisement.put(open.get(i).id, open.get(i).id + "");
                    }
                    for (int i = 0; i < close.size(); i++) {
                        BannerListingAdapter.this.closed.addListing(close.get(i));
                        count++;
                    }

                    dataSetChanged();
                    // The page advances only when something arrived, so an empty response keeps
                    // the same page number for the next attempt.
                    if (count > 0)
                        page++;

                    // Twenty items is the threshold for expecting another page. For example, 15
                    // open plus 5 closed shows the loading row, whose binding fetches the next
                    // page, while 19 hides the row and stops paging.
                    if (count >= 20) {
                        needsLoadMore = true;
                        loadingSection.setVisible(true);
                    } else {
                        needsLoadMore = false;
                        loadingSection.setVisible(false);
                    }
                    loading = false;
                    BannerListingAdapter.this.listener.didEndLoadingListings(null);
                }

                @Override
                public void onFailure(ApiError error) {
                    if (requestGeneration != generation)
                        return;
                    loading = false;
                    BannerListingAdapter.this.listener.didEndLoadingListings(error);
                }
            });
        }
    }

    private void loadCupom() {
        if (loading)
            return;
        loading = true;
        listener.didStartLoadingListings();
        final int requestGeneration = generation;
        Map<Long, String> adv;
        // The per-value map is created on first use, so the put inside the success callback finds
        // it.
        if (!advertisementValue.containsKey(value)) {
            adv = new HashMap<Long, String>();
            advertisementValue.put(value, adv);
        } else {
            adv = advertisementValue.get(value);
        }
        BannerServices.getListingCupomBanner(context, banner, value, PreferenceData.getAddressDefault(), page, String.join(",", adv.values()), new ListingCallback() {
            @Override
            public void onSuccess(ArrayList<Listing> open, ArrayList<Listing> close) {
                if (requestGeneration != generation)
                    return;
                int count = 0;
                // received counts everything the server returned before canAdd filtering, unlike
                // count.
                int received = open.size() + close.size();
                for (int i = 0; i < open.size(); i++) {
                    // Listings rejected by canAdd are not counted. Paging follows the size of the
                    // page as received.
                    if (BannerListingAdapter.this.listener.canAdd(open.get(i), value)) {
                        BannerListingAdapter.this.open.addListing(open.get(i));
                        count++;

                        if (open.get(i).advertisement == 1)
                            advertisementValue.get(value).put(open.get(i).id, open.get(i).id + "");
                    }
                }
                for (int i = 0; i < close.size(); i++) {
                    if (BannerListingAdapter.this.listener.canAdd(close.get(i), value)) {
                        BannerListingAdapter.this.closed.addListing(close.get(i));
                        count++;
                    }
                }
                dataSetChanged();
                if (received > 0)
                    page++;

                if (received >= 20) {
                    needsLoadMore = true;
                    loadingSection.setVisible(true);
                } else {
                    needsLoadMore = false;
                    loadingSection.setVisible(false);
                }
                loading = false;
                BannerListingAdapter.this.listener.didEndLoadingListings(null);
            }

            @Override
            public void onFailure(ApiError error) {
                if (requestGeneration != generation)
                    return;
                // Loading is cleared before the listener is told, so a load started from inside
                // this callback can request.
                loading = false;
                listener.didEndLoadingListings(error);
            }
        });
    }

    @Override
    public void loadingSectionDidBindData() {
        // Runs when the loading row is bound for display. It fetches only when the last page was
        // full, and load's own flag drops repeat calls while a request is pending.
        if (needsLoadMore)
            load();
    }

    public interface BannerListingAdapterListener extends ListingListAdapterListener {
        /**
         * Decides for each listing, given the current coupon value, whether it joins a section; a
         * rejected listing still counts toward the paging threshold.
         */
        boolean canAdd(Listing listing, int value);
    }
}
