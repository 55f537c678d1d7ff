/*
 * Holds a plain row inflated from row_simple and exposes its single text view for an adapter to
 * fill.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;

public class SimpleViewHolder extends RecyclerView.ViewHolder {

    public TextView text = itemView.findViewById(R.id.text);

    public SimpleViewHolder(Context context){
        super(View.inflate(context, R.layout.row_simple, null));
    }

}
