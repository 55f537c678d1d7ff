/*
 * Wraps a bare View with the given minimum height and the tag "empty", to give blank space in a
 * list.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(Context context, int height) {
        super(new View(context));

        this.itemView.setMinimumHeight(height);
        this.itemView.setTag("empty");
    }

}
