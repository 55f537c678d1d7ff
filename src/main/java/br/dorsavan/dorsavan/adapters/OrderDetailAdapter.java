/*
 * Shows one order's details as three sections in a fixed order: the address, the ordered products
 * and a review row. The review row appears only after a ReviewPendent is set through setPendent. A
 * tap on it passes that pendent to the listener when one is set.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.sections.OrderAddressSection;
import br.dorsavan.dorsavan.adapters.sections.OrderProductSection;
import br.dorsavan.dorsavan.adapters.viewholders.ReviewViewHolder;
import br.dorsavan.dorsavan.utils.Utils;

public class OrderDetailAdapter extends SectionedRecyclerViewAdapter {

    private Order order;
    /**
     * Public and optional; while it is null, taps on the review row do nothing.
     */
    public OrderDetailAdapterListener listener;
    private ReviewPendent pendent;

    public interface OrderDetailAdapterListener {
        void reviewPressed(ReviewPendent pendent);
    }

    public OrderDetailAdapter(Context context, Order order) {

        this.order = order;

        OrderAddressSection addressSection = new OrderAddressSection(context);

        // Delivery orders show the cart address of the order's address under the delivery label;
        // all others show the listing's address under the pickup label.
        if (order.isDelivery) {
            addressSection.setAddress("Endereço de entrega", order.address.cartAddress(), null);
        } else {
            addressSection.setAddress("Endereço de retirada", order.listingAddress, null);
        }

        this.addSection(addressSection);

        OrderProductSection productSection = new OrderProductSection(context, false);
        productSection.setProducts(order.orderItens);

        this.addSection(productSection);

        this.addSection(new ReviewSection(context));
    }

    public ReviewPendent getPendent() {
        return pendent;
    }

    public void setPendent(ReviewPendent pendent) {

        this.pendent = pendent;

        // Redraws so that the review section's row count, which depends on pendent, is read again.
        dataSetChanged();
    }

    class ReviewSection extends RecyclerViewAdapterSection<ReviewViewHolder> implements View.OnClickListener {

        Context mContext;

        public ReviewSection(Context context) {
            this.mContext = context;
        }

        @Override
        public ReviewViewHolder onCreateViewHolder() {

            // The section passes itself, a View.OnClickListener, to the holder; its onClick passes
            // the current pendent to the listener.
            ReviewViewHolder holder = new ReviewViewHolder(mContext, this);

            holder.top.setVisibility(View.GONE);

            return holder;
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {

            holder.show(pendent);
        }

        @Override
        public int getItemCount() {

            // One row when a pending review exists, none otherwise.
            return pendent != null ? 1 : 0;
        }

        @Override
        public void onClick(View v) {

            if (listener != null) {
                listener.reviewPressed(pendent);
            }
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            TextView text = (TextView) view.findViewById(R.id.title);
            // The header gets 12dp of top padding and a fixed title.
            text.setPadding(0, (int) Utils.dpToPx(12), 0, 0);
            text.setText("Avaliação pendente");
        }

        @Override
        public boolean hasHeader() {
            return true;
        }
    }
}
