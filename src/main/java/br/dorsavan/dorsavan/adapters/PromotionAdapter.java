/*
 * Builds a sectioned product list made of a top spacer, an open section, a "Fechados" section, a
 * loading row and a bottom spacer, in that order. load() fetches one page of either products or
 * filtered promotions, chosen by the product flag, and appends the open and closed items to their
 * sections. The next page is requested when the loading section reports it was bound after a full
 * page, so paging follows scrolling. setSearch and refresh reset paging and bump a generation
 * counter so replies to older requests are dropped. Ids of advertised items are gathered across
 * pages and sent with every later request.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;

import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Filter;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.PromotionServices;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionCallback;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.PromotionSection;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PromotionAdapterListener;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromotionAdapter extends SectionedRecyclerViewAdapter implements LoadingSection.LoadingSectionListener, PromotionSection.PromotionSectionListener {

	private Context context;
	private PromotionAdapterListener listener;
	private ArrayList<Filter> filter;
	private String search;
	private int page;
	private int generation;
	private boolean loading, needsLoadMore;
	/**
	 * True sends requests to getProducts, which takes no filters; false uses getPromotions with
	 * the filter list.
	 */
	private boolean product;
	/**
	 * Keyed by id, so an advertised item returned on several pages is stored once; the values are
	 * joined with commas into each request.
	 */
	private Map<Long, String> advertisement = new HashMap<>();


	private SpaceSection spaceSection;
	private PromotionSection open, closed;
	private LoadingSection loadingSection;

	public PromotionAdapter(Context context, PromotionAdapterListener listener){
		this.context = context;
		this.listener = listener;
		this.filter = new ArrayList<Filter>();
		this.product = false;


		this.spaceSection = new SpaceSection(context, 0);
		addSection(spaceSection);

		this.open = new PromotionSection(context, this, null);
		addSection(this.open);

		this.closed = new PromotionSection(context, this, "Fechados");
		addSection(this.closed);

		this.loadingSection = new LoadingSection(context);
		this.loadingSection.listener = this;
		addSection(this.loadingSection);

		addSection(new SpaceSection(context, (int)Utils.dpToPx(15)));

		setStickHeader(false);
	}



	public PromotionAdapter(Context context, PromotionAdapterListener listener, boolean product){
		this.context = context;
		this.listener = listener;
		this.product = product;

		this.spaceSection = new SpaceSection(context, 0);
		addSection(spaceSection);

		this.open = new PromotionSection(context, this, null);
		addSection(this.open);

		this.closed = new PromotionSection(context, this, "Fechados");
		addSection(this.closed);

		this.loadingSection = new LoadingSection(context);
		this.loadingSection.listener = this;
		addSection(this.loadingSection);

		addSection(new SpaceSection(context, (int)Utils.dpToPx(15)));

		setStickHeader(false);
	}

	/**
	 * Counts only products in the two product sections, not the spacers or the loading row.
	 */
	public int getPromotionCount(){
		return this.open.getItemCount()+this.closed.getItemCount();
	}


	public void setTopHeight(int height){
		this.spaceSection.setHeight(height);
	}

	/**
	 * Filters are read only when load() runs, so a change applies from the next refresh or
	 * setSearch.
	 */
	public void addFilter(Filter filter){
		this.filter.add(filter);
	}

	public void removeFilter(Filter filter){
		this.filter.remove(filter);
	}




	public boolean isLoading(){
		return this.loading;
	}

	/**
	 * Same reset as refresh(), but the new search term is used from the first page on.
	 */
	public void setSearch(String search){
		this.search = search;
		this.generation++;
		this.page = 1;
		this.loading = false;
		this.needsLoadMore = false;
		this.open.clear();
		this.closed.clear();
		// The advertised ids are cleared too, so the first page of the new search is requested
		// with an empty id list.
		this.advertisement.clear();
		dataSetChanged();
		load();
	}

	public void refresh(){
		this.generation++;
		this.page = 1;
		this.needsLoadMore = false;
		this.loading = false;
		this.open.clear();
		this.closed.clear();
		this.advertisement.clear();
		dataSetChanged();
		load();
	}

	private void load(){

		if(this.loading){
			return;
		}

		this.loading = true;
		final int requestGeneration = this.generation;

		// Called for every page, including the ones started by scrolling.
		listener.didStartLoading();

		PromotionCallback promotionCallback = new PromotionCallback() {
			@Override
			public void onSuccess(ArrayList<Product> open, ArrayList<Product> closed) {
				if (requestGeneration != PromotionAdapter.this.generation) return;
				PromotionAdapter.this.open.add(open);
				for (int n= 0; n < open.size(); n++){
					// Only items whose advertisement value is 1 are recorded.
					if (open.get(n).advertisement == 1){
						advertisement.put(open.get(n).id, ""+open.get(n).id);
					}
				}
				PromotionAdapter.this.closed.add(closed);
				// The full-page test uses both sections together: 12 open plus 8 closed makes 20,
				// so the loading row stays visible and another page is expected.
				int count = open.size() + closed.size();
				if(count > 0){
					page += 1;
				}
				if(count >= 20){
					needsLoadMore = true;
					loadingSection.setVisible(true);
				}
				else{
					needsLoadMore = false;
					loadingSection.setVisible(false);
				}
				dataSetChanged();
				loading = false;
				listener.didEndLoading(null);
			}

			@Override
			public void onFailure(ApiError error) {
				if (requestGeneration != PromotionAdapter.this.generation) return;
				// needsLoadMore and the page number stay as they were, so if the loading row is
				// bound again the same page is requested again.
				loading = false;
				listener.didEndLoading(error);
			}
		};

		if (this.product){
			// An empty map joins to an empty string, which is what the first page sends.
			PromotionServices.getProducts(this.context, PreferenceData.getAddressDefault(), this.search, this.page, String.join(",", advertisement.values()), promotionCallback);
		}
		else{
			PromotionServices.getPromotions(this.context, PreferenceData.getAddressDefault(), this.search, this.filter, this.page, String.join(",", advertisement.values()), promotionCallback);
		}


	}



	@Override
	public void loadingSectionDidBindData() {
		if(needsLoadMore){
			load();
		}
	}




	// Listeners
	@Override
	public void didSelectProduct(Product product) {
		// Taps from both product sections are passed on unchanged to the outer listener.
		listener.didSelectProduct(product);
	}

	@Override
	public void didSelectProductImage(Product product) {
		listener.didSelectProductImage(product);
	}

}
