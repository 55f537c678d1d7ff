/*
 * Pages a banner's promoted products into open and closed sections, followed by a loading row.
 * Each request sends the page number and the ids of advertised products already received. A
 * 20-item threshold decides whether the loading row shows, and binding that row fetches the next
 * page. refresh resets everything and starts again from page 1, and a generation counter makes
 * responses to requests issued before the latest refresh return early. Product taps inside the
 * sections come back through this adapter, which forwards them unchanged to the listener.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;

import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.BannerServices;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionCallback;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.PromotionSection;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PromotionAdapterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BannerProductAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener, PromotionSection.PromotionSectionListener {

    private Context context;
    private PromotionAdapterListener listener;
    private PromotionSection open;
    private PromotionSection closed;
    private BannerSearch banner;
    private LoadingSection loadingSection;

    private boolean loading;
    private boolean needsLoadMore;
    private int page;
    private int generation;

    private Map<Long, String> advertisement = new HashMap<Long, String>();

    public BannerProductAdapter(Context context, PromotionAdapterListener listener, BannerSearch banner) {
        this.context = context;
        this.listener = listener;
        this.banner = banner;
        // The adapter passes itself as the section listener, so taps reach didSelectProduct and
        // didSelectProductImage below.
        open = new PromotionSection(context, BannerProductAdapter.this, null);
        addSection(open);
        closed = new PromotionSection(context, BannerProductAdapter.this, "Fechados");
        addSection(closed);
        loadingSection = new LoadingSection(context);
        loadingSection.listener = this;
        addSection(loadingSection);
        setStickHeader(false);
    }

    public int getPromotionCount() {
        return open.getItemCount() + closed.getItemCount();
    }

    public void refresh() {
        // Bumping generation first makes a response to any earlier request return early in its
        // callback. Clearing loading lets the new load start at once.
        generation++;
        page = 1;
        needsLoadMore = false;
        loading = false;
        open.clear();
        closed.clear();
        advertisement.clear();
        dataSetChanged();
        load();
    }

    private void load() {
        if (loading)
            return;
        loading = true;
        final int requestGeneration = generation;
        listener.didStartLoading();
        // Advertised ids gathered so far go out comma-joined, so the response can take them into
        // account.
        BannerServices.getBannerProducts(context, banner, PreferenceData.getAddressDefault(), page, String.join(",", advertisement.values()), new PromotionCallback() {
            @Override
            public void onSuccess(ArrayList<Product> open, ArrayList<Product> close) {
                if (requestGeneration != generation)
                    return;
                // Whole pages are appended without filtering; only open products flagged as
                // advertised have their ids recorded for later requests.
                BannerProductAdapter.this.open.add(open);
                for (int i = 0; i < open.size(); i++) {
                    if (open.get(i).advertisement == 1)
                        advertisement.put(open.get(i).id, open.get(i).id + "");
                }
                BannerProductAdapter.this.closed.add(close);
                // count includes closed products, so 12 open and 8 closed give 20 and keep paging,
                // while 12 and 7 give 19 and stop it.
                int count = open.size() + close.size();
                if (count > 0)
                    page++;
                if (count >= 20) {
                    needsLoadMore = true;
                    BannerProductAdapter.this.loadingSection.setVisible(true);
                } else {
                    needsLoadMore = false;
                    BannerProductAdapter.this.loadingSection.setVisible(false);
                }
                // The sections are refreshed before loading is cleared and the listener is told
                // the load ended.
                dataSetChanged();
                loading = false;
                BannerProductAdapter.this.listener.didEndLoading(null);
            }

            @Override
            public void onFailure(ApiError error) {
                if (requestGeneration != generation)
                    return;
                loading = false;
                BannerProductAdapter.this.listener.didEndLoading(error);
            }
        });
    }

    @Override
    public void loadingSectionDidBindData() {
        // Fetches only when the last page was full; while a request is pending, load returns at
        // once.
        if (needsLoadMore)
            load();
    }

    @Override
    public void didSelectProduct(Product product) {
        listener.didSelectProduct(product);
    }

    @Override
    public void didSelectProductImage(Product product) {
        listener.didSelectProductImage(product);
    }
}
