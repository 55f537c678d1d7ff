/*
 * Lists search strings from a JSONArray in reverse order, with the array's last entry on top, and
 * hands the tapped string to the listener. A null array shows no rows.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.adapters.viewholders.SimpleViewHolder;

import org.json.JSONArray;
import org.json.JSONException;

public class OldSearchAdapter extends RecyclerView.Adapter<SimpleViewHolder> implements View.OnClickListener {

    private Context mContext;
    private JSONArray array;
    private OldSearchAdapterListener listener;

    public interface OldSearchAdapterListener {
        void didSelectSearch(String search);
    }

    public OldSearchAdapter(Context context, OldSearchAdapterListener listener) {

        this.mContext = context;
        this.listener = listener;
    }

    public void setArray(JSONArray array) {

        this.array = array;

        notifyDataSetChanged();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        SimpleViewHolder viewHolder = new SimpleViewHolder(mContext);

        viewHolder.itemView.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {

        // The tag keeps the display position for onClick, which reverses it the same way.
        holder.itemView.setTag(position);

        try {
            // Reverses the order: with 3 entries, position 0 reads index 2 and position 2 reads
            // index 0. A missing entry leaves the row blank.
            String oldSearch = this.array.getString(this.getItemCount() - position - 1);
            holder.text.setText(oldSearch);

        } catch (JSONException e) {
            e.printStackTrace();
            holder.text.setText("");
        }
    }

    @Override
    public int getItemCount() {

        if (this.array != null) {

            return this.array.length();
        }

        return 0;
    }

    @Override
    public void onClick(View v) {

        int index = (Integer) v.getTag();

        try {
            // Uses the same index mapping as onBindViewHolder. On a JSON error the tap does
            // nothing beyond printing the stack trace.
            String oldSearch = this.array.getString(this.getItemCount() - index - 1);
            listener.didSelectSearch(oldSearch);

        } catch (JSONException e) {

            e.printStackTrace();

        }
    }
}
