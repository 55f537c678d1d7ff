/*
 * Shows a list of addresses in a RecyclerView, under a leading "new address" row. Adapter position
 * 0 is always the add row, and position n maps to addresses[n-1], so getItemCount adds one and
 * every lookup subtracts one. Each bound row, and the menu button of each address row, carries its
 * position as a view tag. The adapter is the single click listener for all of them and turns the
 * tag and the clicked view's id into one of three listener callbacks. No row appears until
 * setAddresses supplies a list, because a null list yields zero items.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.AddViewHolder;
import br.dorsavan.dorsavan.adapters.viewholders.SelectableViewHolder;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

public class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private AddressListAdapterListener listener;
    private ArrayList<Address> addresses;

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    public AddressListAdapter(Context context, AddressListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type comes from getItemViewType, so type 0 is the add row at position 0 and any
        // other type is an address row.
        if (i == 0) {
            AddViewHolder holder = new AddViewHolder(context);
            holder.text.setText("Novo endereço");
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(this);
            return holder;
        } else {
            SelectableViewHolder holder = new SelectableViewHolder(context);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(this);
            holder.menu.setOnClickListener(this);
            holder.other.setVisibility(View.GONE);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Every row, the add row included, stores its adapter position as a tag, which onClick
        // reads back as an int; it is set at bind time because recycled holders move between
        // positions.
        viewHolder.itemView.setTag(i);
        if (viewHolder instanceof SelectableViewHolder) {
            SelectableViewHolder holder = (SelectableViewHolder) viewHolder;
            holder.menu.setTag(i);
            holder.menu.setVisibility(View.VISIBLE);
            // Shift by one because position 0 is the add row, so position 3 shows addresses[2].
            Address address = this.addresses.get(i - 1);
            holder.setEnabled(true);
            // A row is selected only when a default address is stored and its id equals this
            // address's id. Every other case clears the selection explicitly, since a recycled
            // holder may still show an earlier row's state.
            if (PreferenceData.getAddressDefault() != null) {
                if (PreferenceData.getAddressDefault().id == address.id) {
                    holder.setSelected(true);
                } else {
                    holder.setSelected(false);
                }
            } else {
                holder.setSelected(false);
            }
            holder.title.setText(address.firstLine());
            holder.description.setText(address.secondLine());
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the add row. An empty list still shows that row, while a list that
        // was never set shows nothing at all.
        return this.addresses != null ? this.addresses.size() + 1 : 0;
    }

    @Override
    public void onClick(View view) {
        // The row and its menu button carry the same position tag, so the view id is what tells a
        // menu tap from a row tap below.
        int position = (int) view.getTag();
        if (position == 0) {
            this.listener.didSelectNewAddress();
        } else {
            if (view.getId() == R.id.menu) {
                this.listener.didSelectAddressMenu(this.addresses.get(position - 1));
            } else {
                this.listener.didSelectAddress(this.addresses.get(position - 1));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Receives the three kinds of tap; the address passed is the list element at the tapped
     * position minus one.
     */
    public interface AddressListAdapterListener {
        void didSelectAddress(Address address);

        void didSelectNewAddress();

        void didSelectAddressMenu(Address address);
    }
}
