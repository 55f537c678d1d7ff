/*
 * Runs a paged listing search and shows the results in a sectioned list. The list holds a top
 * spacer, an untitled section for open listings, a "Fechados" section for inactive ones, and a
 * loading row at the end. setSearch resets the state and requests page 1. Each response appends to
 * the two sections and, when it held 20 or more listings, shows the loading row, whose binding
 * calls back here for the next page. A generation counter lets replies to an earlier search be
 * dropped.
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
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class SearchListingAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener {

    private Context context;
    private ListingListAdapterListener listener;

    private ListingSection open;
    private ListingSection closed;
    private LoadingSection loadingSection;

    /**
     * Next page to request; setSearch sets it to 1, and it advances only after a response with at
     * least one listing.
     */
    private int page;
    private boolean loading;
    private boolean needsLoadMore;
    private String search;
    /**
     * Bumped by every setSearch; each request captures it so its reply can tell whether the search
     * changed meanwhile.
     */
    private int searchGeneration;

    public SearchListingAdapter(Context context, ListingListAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        addSection(new SpaceSection(context, (int) Utils.dpToPx(12)));

        open = new ListingSection(context, null, listener);
        addSection(open);

        closed = new ListingSection(context, "Fechados", listener);
        addSection(closed);

        loadingSection = new LoadingSection(context);
        loadingSection.listener = this;
        addSection(loadingSection);

        setStickHeader(false);
    }

    public boolean isLoading() {
        return loading;
    }

    public int getListingCount() {
        return open.getItemCount() + closed.getItemCount();
    }

    public void setSearch(String text) {
        this.search = text;

        page = 1;
        searchGeneration++;
        // Clearing the flag lets the new search start at once even while a request for the old
        // text is still out.
        loading = false;
        needsLoadMore = false;

        open.clear();
        closed.clear();

        dataSetChanged();

        // Null or empty text leaves both sections empty and sends no request.
        if (text != null && text.length() > 0) {
            load();
        }
    }

    private void load() {
        // Keeps one request in flight; binds of the loading row while waiting do nothing.
        if (loading) {
            return;
        }
        loading = true;
        listener.didStartLoadingListings();
        final int generation = searchGeneration;

        ListingServices.getListingsWithAddress(context, PreferenceData.getAddressDefault(), page, search, false, null, new ListingCallback() {
            @Override
            public void onSuccess(ArrayList<Listing> listings, ArrayList<Listing> inactive) {
                // Stale reply. If no newer request is running, loading is false and the listener
                // still gets its end signal; otherwise the newer request sends it when it
                // finishes.
                if (generation != searchGeneration) {
                    if (!loading) {
                        listener.didEndLoadingListings(null);
                    }
                    return;
                }
                open.addListings(listings);
                closed.addListings(inactive);

                int loadCount = listings.size() + inactive.size();
                if (loadCount > 0) {
                    page++;
                }

                // Example: 15 open plus 5 inactive gives 20, so another page is expected and the
                // loading row shows; 19 in total hides it and stops paging.
                if (loadCount >= 20) {
                    needsLoadMore = true;
                    loadingSection.setVisible(true);
                } else {
                    needsLoadMore = false;
                    loadingSection.setVisible(false);
                }

                loading = false;
                listener.didEndLoadingListings(null);
            }

            @Override
            public void onFailure(ApiError error) {
                if (generation != searchGeneration) {
                    if (!loading) {
                        listener.didEndLoadingListings(null);
                    }
                    return;
                }
                loading = false;
                listener.didEndLoadingListings(error);
            }
        });
    }

    @Override
    public void loadingSectionDidBindData() {
        // Binding the loading row is what drives paging, so the next page is requested only while
        // the last response was full.
        if (needsLoadMore) {
            load();
        }
    }
}
