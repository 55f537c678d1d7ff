/*
 * Shows a paged list of orders by fetching pages from OrderServices.getOrderList and appending
 * each reply to one list. refresh() resets paging and starts the first fetch, and binding the last
 * row while more pages are expected starts the next one, so paging follows scrolling. A generation
 * counter shared by refresh() and the request callbacks drops replies to requests made before the
 * latest refresh. Row taps and the end of each fetch are reported through
 * OrderListAdapterListener.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.services.OrderServices;
import br.dorsavan.dorsavan.API.services.callbacks.OrderListCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.OrderListViewHolder> implements View.OnClickListener {

	private Context context;
	private ArrayList<Order> orders;
	private OrderListAdapterListener listener;
	private int page;
	/**
	 * loading keeps a second fetch from starting while one is in flight; needsLoadMore is true
	 * only after a page that returned 20 or more orders.
	 */
	private boolean loading, needsLoadMore;
	/**
	 * Bumped by every refresh(); each request captures it, and a reply whose captured value no
	 * longer matches is ignored.
	 */
	private int generation;

	public OrderListAdapter(Context context, OrderListAdapterListener listener){
		this.context = context;
		this.listener = listener;
		this.orders = new ArrayList<Order>();
	}

	/**
	 * Clearing loading lets load() start at once even if an older request is still pending; that
	 * older reply then fails the generation check.
	 */
	public void refresh(){
		needsLoadMore = false;
		page = 1;
		generation += 1;
		loading = false;
		orders.clear();
		notifyDataSetChanged();
		load();
	}

	private void load(){

		if(loading){
			return;
		}

		loading = true;
		final int requestGeneration = generation;

		OrderServices.getOrderList(context, page, new OrderListCallback() {
			@Override
			public void onSuccess(ArrayList<Order> ords) {
				if(requestGeneration != generation){
					return;
				}
				orders.addAll(ords);
				// The page number advances only when the reply had orders, so an empty reply
				// leaves the next request on the same page.
				if(ords.size() > 0){
					page += 1;
				}
				// A full page suggests more exist: 20 orders sets needsLoadMore and the next page
				// loads when the last row binds, while 7 orders stops paging.
				if(ords.size() >= 20){
					needsLoadMore = true;
				}
				else{
					needsLoadMore = false;
				}
				loading = false;
				notifyDataSetChanged();
				listener.didEndLoading(null);
			}

			@Override
			public void onFailure(ApiError error) {
				if(requestGeneration != generation){
					return;
				}
				// A failure stops paging, so no further page loads until refresh() is called.
				needsLoadMore = false;
				loading = false;
				notifyDataSetChanged();
				listener.didEndLoading(error);
			}
		});
	}

	@Override
	public OrderListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same layout, so parent and viewType are not needed; the holder
		// inflates its own view.
		OrderListViewHolder viewHolder = new OrderListViewHolder();
		// One click listener serves all rows; it finds the order through the position stored as
		// the view tag in onBindViewHolder.
		viewHolder.itemView.setOnClickListener(this);
		viewHolder.itemView.setClickable(true);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(OrderListViewHolder holder, int position) {

		Order order = orders.get(position);

		ImageHelper.loadImageForView(holder.image, order.listingImagePath, order.listingImageDomain);

		holder.title.setText(order.listingName);
		holder.reference.setText(String.format("#%s", order.reference));
		holder.date.setText(DateUtils.stringFromDateWithHour(order.createdAt));
		// A shipped order that is not a delivery shows a fixed label instead of the status name.
		if (order.status == Order.OrderStatus.ORDER_SHIPPED && !order.isDelivery){
			holder.status.setText("Pronto para retirada".toUpperCase());
		}
		else{
			holder.status.setText(order.status.name.toUpperCase());
		}
		holder.status.setTextColor(ContextCompat.getColor(context, order.status.color));
		if (order.redo){
			holder.redo.setVisibility(View.VISIBLE);
		}
		else{
			holder.redo.setVisibility(View.GONE);
		}

		holder.itemView.setTag(position);

		// The cancel-request marker appears when askCancelAt is set, unless the order is already
		// lost or canceled.
		if (order.askCancelAt != null && order.status != Order.OrderStatus.ORDER_LOST && order.status != Order.OrderStatus.ORDER_CANCELED){
			holder.askCancel.setVisibility(View.VISIBLE);
		}
		else{
			holder.askCancel.setVisibility(View.GONE);
		}

		// Binding the last row with more pages expected starts the next fetch; load() returns
		// early if one is already running.
		if (position == orders.size()-1 && needsLoadMore){
			load();
		}

	}

	@Override
	public int getItemCount() {
		return orders.size();
	}

	@Override
	public void onClick(View v) {
		int position = (Integer)v.getTag();
		listener.didSelectOrder(orders.get(position));
	}



	public interface OrderListAdapterListener {
		void didEndLoading(ApiError error);
		void didSelectOrder(Order order);
	}


	/**
	 * Inner (non-static) class, so its constructor can inflate the row with the adapter's context.
	 */
	class OrderListViewHolder extends RecyclerView.ViewHolder {

		TextView title, reference, date, status, askCancel;
		ImageView image;
		View redo;

		public OrderListViewHolder() {
			super(View.inflate(context, R.layout.row_order, null));

			title = itemView.findViewById(R.id.title);
			reference = itemView.findViewById(R.id.reference);
			date = itemView.findViewById(R.id.date);
			status = itemView.findViewById(R.id.status);
			image = itemView.findViewById(R.id.image);
			askCancel = itemView.findViewById(R.id.ask_cancel);
			redo = itemView.findViewById(R.id.redo);
		}

	}
}
