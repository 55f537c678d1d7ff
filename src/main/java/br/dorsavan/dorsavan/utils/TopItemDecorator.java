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
        // indexOfChild is the position among attached child views, so the margin follows whichever
        // view is currently the first child.
        if(parent.indexOfChild(view) == 0){
            outRect.top = margin;
        } else {
            outRect.top = 0;
        }
    }
}
