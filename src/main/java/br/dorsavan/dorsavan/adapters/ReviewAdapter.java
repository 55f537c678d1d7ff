/*
 * Shows one of two review lists in the same RecyclerView: pending reviews, fetched in one request,
 * when showing is 0, or completed reviews, fetched page by page, otherwise. Each list keeps its
 * own loading flag, and a callback only redraws and reports to the listener when its list is the
 * one shown, so the other list can finish loading in the background. firstLoadPendent and
 * firstLoadComplete start a load only for an empty, idle list, while the refresh methods clear and
 * reload. Completed reviews load further pages when their last row is bound after a full page, and
 * a request counter drops replies to superseded requests.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewComplete;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.API.services.ReviewServices;
import br.dorsavan.dorsavan.API.services.callbacks.ReviewCompleteCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ReviewPendentCallback;
import br.dorsavan.dorsavan.adapters.viewholders.ReviewViewHolder;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewViewHolder> implements View.OnClickListener {

	private Context context;
	/**
	 * 0 selects pending reviews; any other value selects completed reviews in binding, counting
	 * and clicks.
	 */
	private int showing;

	private ArrayList<ReviewPendent> pendents;
	private boolean loadingPendents;

	private ArrayList<ReviewComplete> completes;
	private int page;
	private boolean loadingComplete, needsLoadMore;
	/**
	 * Incremented by every completed-review request; a reply is kept only if its captured number
	 * is still the latest.
	 */
	private int completeRequest;

	private ReviewAdapterListener listener;

	public ReviewAdapter(Context context, ReviewAdapterListener listener){
		this.context = context;
		this.listener = listener;
		this.pendents = new ArrayList<ReviewPendent>();
		this.completes = new ArrayList<ReviewComplete>();
	}

	public void firstLoadPendent(){
		// Does nothing when the list already has data or a load is running, so it can be called
		// every time the tab is shown.
		if(pendents.size() == 0 && !loadingPendents){
			refreshPendent();
		}
	}

	public void firstLoadComplete(){
		if(completes.size() == 0 && !loadingComplete){
			refreshComplete();
		}
	}

	public void refreshPendent(){
		pendents.clear();
		// Clearing the flag lets loadPendents start a request at once even if one is still in
		// flight.
		loadingPendents = false;
		loadPendents();
		notifyDataSetChanged();
	}

	private void loadPendents(){
		if(loadingPendents){
			return;
		}
		loadingPendents = true;
		if(showing == 0){
			listener.didStartLoading();
		}
		ReviewServices.getPendentReviews(context, new ReviewPendentCallback() {
			@Override
			public void onSuccess(ArrayList<ReviewPendent> rs) {
				// Results are stored even when the other list is shown; setShowing redraws them
				// later.
				pendents.addAll(rs);
				loadingPendents = false;
				if(showing == 0){
					notifyDataSetChanged();
					listener.didEndLoading(null);
				}
			}

			@Override
			public void onFailure(ApiError error) {
				loadingPendents = false;
				if(showing == 0){
					listener.didEndLoading(error);
				}
			}
		});
	}

	public void refreshComplete(){
		completes.clear();
		loadingComplete = false;
		needsLoadMore = false;
		page = 1;
		loadComplete();
		notifyDataSetChanged();
	}

	private void loadComplete(){
		if(loadingComplete){
			return;
		}

		loadingComplete = true;
		// Each request captures its own number; a refresh raises the counter, so an earlier reply
		// fails the check.
		final int request = ++completeRequest;
		if(showing == 1){
			listener.didStartLoading();
		}

		ReviewServices.getCompleteReviews(context, page, new ReviewCompleteCallback() {
			@Override
			public void onSuccess(ArrayList<ReviewComplete> rs) {
				if(request != completeRequest){
					return;
				}
				completes.addAll(rs);
				// Same paging rule as elsewhere: 20 or more results expect another page, and an
				// empty reply keeps the page number.
				if(rs.size() > 0){
					page += 1;
				}
				if(rs.size() >= 20){
					needsLoadMore = true;
				}
				else{
					needsLoadMore = false;
				}
				loadingComplete = false;
				if(showing == 1){
					notifyDataSetChanged();
					listener.didEndLoading(null);
				}
			}

			@Override
			public void onFailure(ApiError error) {
				if(request != completeRequest){
					return;
				}
				loadingComplete = false;
				if(showing == 1){
					listener.didEndLoading(error);
				}
			}
		});
	}

	public boolean isLoadingPendents(){
		return loadingPendents;
	}

	public boolean isLoadingComplete(){
		return loadingComplete;
	}



	public void setShowing(int showing) {
		// Only redraws with whatever has loaded so far; it does not start a load, which is left to
		// the firstLoad and refresh methods.
		this.showing = showing;
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if(showing == 0){
			// The tag must hold a review of the list currently shown, since the cast depends on
			// showing.
			listener.didSelectReview((ReviewPendent)v.getTag());
		}
		else{
			listener.didSelectReview((ReviewComplete)v.getTag());
		}
	}

	@Override
	public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ReviewViewHolder(context, this);
	}

	@Override
	public void onBindViewHolder(ReviewViewHolder holder, int position) {

		// Only the first row shows the top view; later rows hide it so recycled holders do not
		// keep it.
		if(position == 0){
			holder.top.setVisibility(View.VISIBLE);
		}
		else{
			holder.top.setVisibility(View.GONE);
		}

		if(showing == 0){
			ReviewPendent pendent = pendents.get(position);
			holder.show(pendent);
		}
		else{
			ReviewComplete complete = completes.get(position);
			holder.show(complete);
			// Only completed reviews page: binding their last row after a full page requests the
			// next one, and loadComplete ignores the call if a request is running.
			if(needsLoadMore && position == completes.size() - 1){
				loadComplete();
			}
		}
	}

	@Override
	public int getItemCount() {
		if(showing == 0){
			return pendents.size();
		}
		else{
			return completes.size();
		}
	}



	// LISTENER

	public interface ReviewAdapterListener {
		void didStartLoading();
		void didEndLoading(ApiError error);
		void didSelectReview(ReviewPendent review);
		void didSelectReview(ReviewComplete review);
	}
}
