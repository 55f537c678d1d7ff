/*
 * Holds a row inflated from row_add and exposes its text view; the view is looked up after the
 * super constructor has set itemView.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;

public class AddViewHolder extends RecyclerView.ViewHolder {

    public TextView text = itemView.findViewById(R.id.text);

    public AddViewHolder(Context context){
        super(View.inflate(context, R.layout.row_add, null));
    }

}
