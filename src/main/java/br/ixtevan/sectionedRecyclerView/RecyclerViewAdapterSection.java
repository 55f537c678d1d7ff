package br.ixtevan.sectionedRecyclerView;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a SectionedRecyclerViewAdapter: its rows, and an optional header that the adapter
 * draws above the section's first row. Positions given to the section are row indexes within it.
 */
public abstract class RecyclerViewAdapterSection<VH extends RecyclerView.ViewHolder> {

    /**
     * Set by addSection; null until the section is added.
     */
    SectionedRecyclerViewAdapter adapter;
    HeaderContainer headerContainer;

    public RecyclerViewAdapterSection() {
    }

    public abstract VH onCreateViewHolder();

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    /**
     * A header is shown only while the section has rows.
     */
    public boolean hasHeader() {
        return false;
    }

    public int getHeaderLayout() {
        return 0;
    }

    public void onBindHeaderView(View headerView) {
    }

    /**
     * x and y are relative to the header's top-left corner.
     */
    public void onHeaderClick(float x, float y) {
    }

    public void onItemClick(int position) {
    }

    /**
     * Refreshes the whole adapter the section belongs to; does nothing before addSection.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.dataSetChanged();
        }
    }
}
