/*
 * Shows a single delivery-address row on an order screen, present only while PreferenceData
 * reports a logged-in user. setAddress stores the title, address and optional value, then redraws.
 * With no address, the row falls back to a red prompt asking the user to choose one. A tap on the
 * row goes to the OrderAddressSectionListener.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

public class OrderAddressSection extends RecyclerViewAdapterSection<OrderAddressSection.OrderAddressViewHolder> {
    private Context context;
    private OrderAddressSectionListener listener;
    private String address;
    private String title;
    private String value;

    public OrderAddressSection(Context context){
        this.context = context;
    }

    public void setListener(OrderAddressSectionListener listener){
        this.listener = listener;
    }

    /**
     * A null address makes the next bind show the placeholder prompt, whatever title and value
     * hold.
     */
    public void setAddress(String title, String address, String value){
        this.title = title;
        this.address = address;
        this.value = value;
        notifyDataSetChanged();
    }

    @Override
    public OrderAddressViewHolder onCreateViewHolder() {
        return new OrderAddressViewHolder();
    }

    @Override
    public void onBindViewHolder(OrderAddressViewHolder holder, int position) {
        // The description colour is set in both branches, so a recycled row never keeps the red
        // prompt colour.
        if(address != null){
            holder.title.setText(title);
            holder.description.setText(address);
            holder.description.setTextColor(ContextCompat.getColor(context,R.color.textLight));
            if(value != null){
                holder.value.setText(value);
                holder.value.setVisibility(View.VISIBLE);
            }else{
                holder.value.setVisibility(View.GONE);
            }

        }else{
            holder.title.setText("Endereço de entrega");
            holder.description.setText("Escolha o endereço de entrega");
            holder.description.setTextColor(ContextCompat.getColor(context, R.color.appRed));
            // Only the text is emptied here; the value view keeps whatever visibility the last
            // bind gave it.
            holder.value.setText("");
        }
    }

    @Override
    public int getItemCount() {

        // Read on every call, so a change in login state shows up on the next notify rather than
        // on its own.
        return PreferenceData.isUserLogedIn() ? 1 : 0;
    }

    @Override
    public void onItemClick(int pos) {
        // A tap with no listener set is ignored.
        if(listener != null){
            listener.didSelectAddress();
        }
    }

    class OrderAddressViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;
        TextView value;

        public OrderAddressViewHolder() {
            super(View.inflate(context, R.layout.row_order_address,null));
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.description = (TextView) itemView.findViewById(R.id.description);
            this.value = (TextView) itemView.findViewById(R.id.value);
        }
    }


    public interface OrderAddressSectionListener{
        public void didSelectAddress();
    }
}
