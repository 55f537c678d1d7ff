/*
 * Lists choices for picking an address in one of two modes. In saved-address mode, row 0 is a
 * "Próximo a mim" GPS entry and the following rows are the user's addresses fetched from the
 * server. In place mode, the rows are exactly the results given through setPlaces. onClick reads
 * the row position from the view tag and calls the listener method that matches the current mode
 * and row; every data or mode change refreshes the whole list.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.RobinPlace;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

public class SelectAddressAdapter extends RecyclerView.Adapter<SelectAddressAdapter.SelectAddressViewHolder> implements View.OnClickListener{

    private Context context;
    private SelectAddressAdapterListener listener;

    private ArrayList<RobinPlace> places;
    private ArrayList<Address> addresses;
    /**
     * Selects the mode; getItemCount, onBindViewHolder and onClick all branch on it, so they must
     * stay in agreement.
     */
    private boolean showPlaces;
    /**
     * May be null; the GPS row then shows an empty second line and the listener receives null.
     */
    private RobinPlace gpsPlace;

    public SelectAddressAdapter(Context context, SelectAddressAdapterListener listener) {
        this.places = new ArrayList<>();
        this.addresses = new ArrayList<>();
        this.showPlaces = false;

        this.context = context;
        this.listener = listener;
    }

    public void loadAddresses() {
        // Without a login no request is made and only the GPS row shows.
        if (PreferenceData.isUserLogedIn()) {
            AddressServices.getAddresses(context, new AddressCallback() {
                @Override
                public void onSuccess(ArrayList<Address> result) {
                    // Replaces the list reference on success; failures are ignored, leaving any
                    // earlier addresses in place.
                    addresses = result;
                    notifyDataSetChanged();
                }

                @Override
                public void onSuccess(Address result) {
                }

                @Override
                public void onFailure(ApiError error) {
                }
            });
        }
    }

    public void setPlaces(ArrayList<RobinPlace> robinPlaces) {
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not shown until setPlaces is called again.
        places.clear();
        places.addAll(robinPlaces);
        notifyDataSetChanged();
    }

    @Override
    public SelectAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectAddressViewHolder holder = new SelectAddressViewHolder();
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(SelectAddressViewHolder holder, int position) {
        if (showPlaces) {
            holder.icon.setImageResource(R.drawable.location);
            holder.firstLine.setText(places.get(position).text);
            holder.secondLine.setText(places.get(position).subText);
        } else {
            // Row 0 is reserved for the GPS entry, so saved address rows are offset by one.
            if (position == 0) {
                holder.icon.setImageResource(R.drawable.gps);
                holder.firstLine.setText("Próximo a mim");
                if (gpsPlace != null) {
                    holder.secondLine.setText(gpsPlace.text + ", " + gpsPlace.subText);
                } else {
                    holder.secondLine.setText("");
                }
            } else {
                holder.icon.setImageResource(R.drawable.gps);
                holder.firstLine.setText(addresses.get(position - 1).firstLine());
                holder.secondLine.setText(addresses.get(position - 1).secondLine());
            }
        }

        // onClick reads this tag to find the row; it is the adapter position, so address rows need
        // the same minus one there.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        if (showPlaces) {
            return places.size();
        } else {
            // Example: 3 saved addresses give 4 rows, the GPS row plus addresses 0 to 2 at rows 1
            // to 3.
            return addresses.size() + 1;
        }
    }

    public void setShowPlaces(boolean show) {
        showPlaces = show;
        // Leaving place mode drops the old results so they don't reappear on return.
        if (!show) {
            places.clear();
        }
        notifyDataSetChanged();
    }

    public void setGpsPlace(RobinPlace place) {
        this.gpsPlace = place;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        if (showPlaces) {
            listener.didSelectPlace(places.get(position));
        } else {
            if (position == 0) {
                listener.didSelectGPS(gpsPlace);
            } else {
                listener.didSelectAddress(addresses.get(position - 1));
            }
        }
    }

    class SelectAddressViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView firstLine;
        TextView secondLine;

        public SelectAddressViewHolder() {
            // Inflated with no parent view, using the adapter's context.
            super(View.inflate(context, R.layout.row_select_address, null));

            icon = itemView.findViewById(R.id.icon);
            firstLine = itemView.findViewById(R.id.first_line);
            secondLine = itemView.findViewById(R.id.second_line);
        }
    }

    /**
     * Receives the selection; one method fires per click, chosen by mode and row.
     */
    public interface SelectAddressAdapterListener {
        void didSelectGPS(RobinPlace place);
        void didSelectAddress(Address address);
        void didSelectPlace(RobinPlace place);
    }
}
