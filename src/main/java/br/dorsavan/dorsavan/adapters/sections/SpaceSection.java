/*
 * Adds one blank row of a chosen height to a sectioned RecyclerView and keeps the holder it last
 * created, so setHeight can resize that row without a rebind.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.adapters.viewholders.EmptyViewHolder;

public class SpaceSection extends RecyclerViewAdapterSection<EmptyViewHolder> {
    private EmptyViewHolder viewHolder;
    private int height;
    private Context mContext;

    public SpaceSection(Context context, int height) {
        this.mContext = context;
        this.height = height;
    }

    @Override
    public EmptyViewHolder onCreateViewHolder() {
        this.viewHolder = new EmptyViewHolder(mContext, this.height);
        return this.viewHolder;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Before a holder exists the new height is only stored for creation; afterwards it is also
     * applied as the row's minimum height.
     */
    public void setHeight(int height) {
        this.height = height;

        if (this.viewHolder != null)
            this.viewHolder.itemView.setMinimumHeight(height);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public void onBindViewHolder(EmptyViewHolder viewHolder, int position) {

    }

}
