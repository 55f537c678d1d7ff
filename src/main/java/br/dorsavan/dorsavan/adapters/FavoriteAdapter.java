/*
 * Builds a sectioned list of favourite listings for the default address: a 12dp spacer, an
 * untitled open section, a "Fechados" section for closed ones, and a loading row at the end.
 * refresh empties both listing sections, resets paging and calls load. Each successful page
 * arrives split into open and closed, highlighted open listings are moved to the front of that
 * page's batch, and both parts are handed to their sections. Binding the loading row calls
 * loadingSectionDidBindData, which loads the next page while one is expected, and a generation
 * counter discards replies that arrive after a newer refresh.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;

import androidx.annotation.NonNull;

import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.services.FavoriteServices;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.adapters.sections.ListingSection;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class FavoriteAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener {

    private Context context;
    private ListingListAdapterListener listener;

    private boolean loading;
    private boolean needsLoadMore;
    private int page;
    /**
     * Incremented by refresh; a callback whose captured value differs is ignored.
     */
    private int generation;

    private ListingSection open;
    private ListingSection closed;
    private LoadingSection loadingSection;

    public FavoriteAdapter(@NonNull Context context, @NonNull ListingListAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        addSection(new SpaceSection(context, (int) Utils.dpToPx(12.0F)));

        open = new ListingSection(context, null, listener);
        addSection(open);
        closed = new ListingSection(context, "Fechados", listener);
        addSection(closed);
        loadingSection = new LoadingSection(context);
        loadingSection.listener = this;
        addSection(loadingSection);

        setStickHeader(false);
    }

    //Gets

    public int getListingCount() {
        // Sums the rows of the two listing sections only, leaving out the spacer and the loading
        // row.
        return open.getItemCount()+ closed.getItemCount();
    }

    //LoadingSection

    @Override
    public void loadingSectionDidBindData() {
        // Binding the loading row drives paging as the list reaches its end; load ignores the call
        // while a request is in flight.
        if (needsLoadMore) {
            load();
        }
    }

    //Load

    public void refresh() {
        open.clear();
        closed.clear();

        page = 1;
        needsLoadMore = false;
        loading = false;
        generation++;
        load();
    }

    private void load() {
        // load is private and reached only through refresh or this bind callback, so page is
        // already 1 when the first request goes out.
        if (loading) return;
        loading = true;
        final int requestGeneration = generation;

        listener.didStartLoadingListings();

        FavoriteServices.getFavoriteWithAddress(context, PreferenceData.getAddressDefault(), page, new ListingCallback() {
            @Override
            public void onSuccess(@NonNull ArrayList<Listing> open, @NonNull ArrayList<Listing> closed) {
                if (requestGeneration != generation) return;
                int total = open.size() + closed.size();
                if (total > 0)
                    page++;

                // Open and closed rows count together toward the threshold: 15 open plus 5 closed
                // keeps paging and shows the loading row, while 12 in total hides it.
                if (total >= 20) {
                    needsLoadMore = true;
                    loadingSection.setVisible(true);
                }else {
                    needsLoadMore = false;
                    loadingSection.setVisible(false);
                }

                //Separate highlights
                final ArrayList<Listing> highlights = new ArrayList<>();
                // Removing at i shifts the next element into slot i, so i is stepped back to check
                // it. Example: [A, H1, H2, B] yields highlights [H1, H2] and leaves open as [A,
                // B].
                for (int i = 0; i < open.size(); i++) {
                    Listing listing = open.get(i);
                    if (listing.highlight) {
                        highlights.add(open.remove(i));
                        i--;
                    }
                }
                // The highlighted listings go back in at the top of the open ones.
                open.addAll(0, highlights);

                // The callback's parameters shadow the section fields, hence the qualified names.
                FavoriteAdapter.this.open.addListings(open);
                FavoriteAdapter.this.closed.addListings(closed);

                loading = false;
                listener.didEndLoadingListings(null);
            }

            @Override
            public void onFailure(@NonNull ApiError error) {
                if (requestGeneration != generation) return;
                listener.didEndLoadingListings(error);
                loading = false;
            }
        });
    }




}
