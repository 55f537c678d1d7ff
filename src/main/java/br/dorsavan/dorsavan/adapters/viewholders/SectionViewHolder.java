/*
 * Holds a header row inflated from header_section, the same layout PromotionSection uses for its
 * header, and sets its title through setTitle.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;

public class SectionViewHolder extends RecyclerView.ViewHolder {

    private TextView title = itemView.findViewById(R.id.title);

    public SectionViewHolder(Context context){
        super(View.inflate(context, R.layout.header_section, null));
    }


    public void setTitle(String title){
        this.title.setText(title);
    }

}
