/*
 * Holds a cashback statement row inflated from row_cashback_statement and exposes its text,
 * amount, date, images, overlay, clock and click target for an adapter to fill and wire. Each
 * field is looked up in an initializer, which runs after the super constructor has set itemView,
 * so every lookup sees the inflated row.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;

public class CashbackStatementViewHolder extends RecyclerView.ViewHolder {

    public TextView text = itemView.findViewById(R.id.text);
    public TextView amount = itemView.findViewById(R.id.amount);
    public TextView date = itemView.findViewById(R.id.date);
    public ImageView image = itemView.findViewById(R.id.image);
    public ImageView listingImage = itemView.findViewById(R.id.listing_image);
    public View listingImageFilter = itemView.findViewById(R.id.listing_image_filter);
    public View top = itemView.findViewById(R.id.top);
    public View clickView = itemView.findViewById(R.id.click_view);
    public View clock = itemView.findViewById(R.id.clock);

    public CashbackStatementViewHolder(Context context){
        super(View.inflate(context, R.layout.row_cashback_statement, null));
    }

}
