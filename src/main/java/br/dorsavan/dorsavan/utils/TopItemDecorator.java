package br.dorsavan.dorsavan.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds a top margin above the first child only.
 */
public class TopItemDecorator extends RecyclerView.ItemDecoration {

    private int margin = 0;

    public TopItemDecorator(int margin){
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition is the position in the adapter, so the margin stays with the
        // list's first item regardless of which view is attached first.
        if(parent.getChildAdapterPosition(view) == 0){
            outRect.top = margin;
        } else {
            outRect.top = 0;
        }
    }
}
