/*
 * Lists the products of an order, one row each, from the list given to setProducts. In editable
 * mode, each row shows a remove button and its click view is enabled. A single shared click
 * listener reads the product from the button's tag, which onBindViewHolder resets on every bind,
 * and reports it to the OrderProductSectionListener. A tap on a row goes to didSelectProduct with
 * the product at that position.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class OrderProductSection extends RecyclerViewAdapterSection<OrderProductSection.OrderProductViewHolder>{
    private ArrayList<OrderProduct> products;
    private Context context;
    private OrderProductSectionListener listener;
    private boolean showRemove;

    /**
     * One listener serves every row; the product comes from the tag set during binding, so a
     * recycled button always reports the product it currently shows.
     */
    private View.OnClickListener removeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null){
                listener.didRemoveProduct((OrderProduct) view.getTag());
            }
        }
    };

    public OrderProductSection(Context context, boolean showRemove){
        this.context = context;
        this.showRemove = showRemove;
    }

    @Override
    public OrderProductViewHolder onCreateViewHolder() {
        return new OrderProductViewHolder();
    }

    /**
     * Does not notify, so rows already on screen keep the old mode until the section is redrawn.
     */
    public void setShowRemove(boolean showRemove) {
        this.showRemove = showRemove;
    }

    @Override
    public void onBindViewHolder(OrderProductViewHolder holder, int position) {
        // The click view is disabled exactly when removal is off, and the background switches
        // between white and transparent to match.
        holder.clickView.setDisabled(!showRemove);

        if(showRemove){
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.clickView.setBackgroundResource(android.R.color.white);
        }else{
            holder.removeButton.setVisibility(View.GONE);
            holder.clickView.setBackgroundResource(android.R.color.transparent);
        }
        holder.removeButton.setOnClickListener(removeListener);

        OrderProduct product = products.get(position);
        holder.removeButton.setTag(product);
        // Appending an empty string turns qtd into its text form.
        holder.quantity.setText(product.qtd + "");
        holder.title.setText(product.product.title);
        holder.description.setText(product.product.productDescription);
        holder.extras.setText(product.extraDescription);
        // The price comes from OrderProduct.value(), in cents, formatted by the shared money
        // helper.
        holder.value.setText(Utils.stringForMoneyInCents(product.value()));

        // A null note and an empty note both hide the notes line.
        if(product.obs != null && product.obs.length() > 0){
            holder.obs.setVisibility(View.VISIBLE);
            holder.obs.setText(product.obs);
        }else{
            holder.obs.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The section has zero rows until setProducts is first called with a list.
        return products != null ? products.size() : 0;
    }

    @Override
    public void onItemClick(int pos) {
        if (listener != null) {
            listener.didSelectProduct(products.get(pos));
        }
    }

    public void setListener(OrderProductSectionListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear after the
     * next notify.
     */
    public void setProducts(ArrayList<OrderProduct> products){
        this.products = products;
        notifyDataSetChanged();
    }

    public interface OrderProductSectionListener {
        public void didSelectProduct(OrderProduct product);
        public void didRemoveProduct(OrderProduct product);
    }

    class OrderProductViewHolder extends RecyclerView.ViewHolder {
        AnimatedClickView clickView;
        TextView quantity;
        TextView title;
        TextView description;
        TextView extras;
        TextView value;
        TextView obs;

        View removeButton;

        public OrderProductViewHolder() {
            super(View.inflate(context, R.layout.row_order_product,null));
            clickView = (AnimatedClickView) itemView.findViewById(R.id.click_view);
            quantity = (TextView) itemView.findViewById(R.id.quantity);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            extras = (TextView) itemView.findViewById(R.id.extras);
            value = (TextView) itemView.findViewById(R.id.value);
            obs = (TextView) itemView.findViewById(R.id.obs);
            removeButton = itemView.findViewById(R.id.remove_button);
        }

    }
}
