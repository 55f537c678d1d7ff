/*
 * Pairs a header View with a mutable Rect for its bounds, which setHeaderRect overwrites in place.
 */
package br.ixtevan.sectionedRecyclerView;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class HeaderContainer {
    private View headerView;
    private Rect headerRect;

    public HeaderContainer(View headerView) {
        this.headerView = headerView;
        // Starts as (-1, -1, -2, -2), since WRAP_CONTENT is -2.
        headerRect = new Rect(-1, -1, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * Returns the stored Rect itself, so a caller's edits change this container's bounds.
     */
    public Rect getHeaderRect() {
        return headerRect;
    }

    public void setHeaderRect(int left, int top, int right, int bottom) {
        if(headerRect != null)
            headerRect.set(left, top, right, bottom);
        else
            headerRect = new Rect(left, top, right, bottom);

    }
}
