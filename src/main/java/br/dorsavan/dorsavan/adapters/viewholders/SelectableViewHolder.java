/*
 * Shows a row that can be picked, inflated from row_selectable. setSquare picks a square or round
 * dark background for the selection area. setEnabled disables the animated click view and hides
 * that area, and setSelected shows or hides the selection mark.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;

public class SelectableViewHolder extends RecyclerView.ViewHolder {

    public AnimatedClickView clickView = itemView.findViewById(R.id.click_view);
    public TextView title = itemView.findViewById(R.id.title);
    public TextView description = itemView.findViewById(R.id.description);
    public TextView other = itemView.findViewById(R.id.other);
    public ImageView menu = itemView.findViewById(R.id.menu);

    private View selectionLayout = itemView.findViewById(R.id.selection_layout);
    private View selection = itemView.findViewById(R.id.selection);

    public SelectableViewHolder(Context context){
        super(View.inflate(context, R.layout.row_selectable, null));
    }

    public void setSquare(boolean square) {
        if (square) {
            this.selectionLayout.setBackgroundResource(R.drawable.square_background_dark);
        } else {
            this.selectionLayout.setBackgroundResource(R.drawable.circle_background_dark);
        }
    }

    /**
     * Disabling also collapses the selection area with GONE, so disabled rows leave no gap for it.
     */
    public void setEnabled(boolean enabled) {
        this.clickView.setDisabled(!enabled);

        if (enabled) {
            this.selectionLayout.setVisibility(View.VISIBLE);
        } else {
            this.selectionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only toggles the mark, so it must be set on every bind or a recycled row may show a stale
     * selection.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            this.selection.setVisibility(View.VISIBLE);
        } else {
            this.selection.setVisibility(View.GONE);
        }
    }

}
