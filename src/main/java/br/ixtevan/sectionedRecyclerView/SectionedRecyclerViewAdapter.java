package br.ixtevan.sectionedRecyclerView;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter made of sections, shown in the order they were added. The view type of a row is the
 * index of its section. Headers are not rows: a decoration reserves room above the first row (the
 * first grid line, in a grid) of a section with a header and draws the header view there. With
 * setStickHeader(true) the header of the topmost section also stays pinned at the top.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<RecyclerViewAdapterSection> sections = new ArrayList<>();
    /**
     * starts[i] is the first position of section i and the last entry is the row count. Counts are
     * read from the sections only in dataSetChanged, so they match what the RecyclerView was told.
     */
    private int[] starts = {0};
    private boolean stickHeader = true;
    private final Headers headers = new Headers();

    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sections.get((int) v.getTag(R.id.ROW_SECTION)).onItemClick((int) v.getTag(R.id.ROW_POSITION));
        }
    };

    public SectionedRecyclerViewAdapter() {
    }

    public void addSection(RecyclerViewAdapterSection<?> section) {
        section.adapter = this;
        sections.add(section);
        dataSetChanged();
    }

    public void setStickHeader(boolean stick) {
        stickHeader = stick;
    }

    public void dataSetChanged() {
        starts = new int[sections.size() + 1];
        for (int i = 0; i < sections.size(); i++) {
            starts[i + 1] = starts[i] + sections.get(i).getItemCount();
        }
        notifyDataSetChanged();
    }

    public void clear() {
        sections.clear();
        dataSetChanged();
    }

    /**
     * An empty section starts where the next one does.
     */
    public int firstPositionForSection(int section) {
        return starts[section];
    }

    private int sectionForPosition(int position) {
        int section = 0;
        while (position >= starts[section + 1]) {
            section++;
        }
        return section;
    }

    @Override
    public int getItemCount() {
        return starts[starts.length - 1];
    }

    @Override
    public int getItemViewType(int position) {
        return sectionForPosition(position);
    }

    /**
     * Each row is a frame that holds the section's own holder view, so a section that always hands
     * back the same holder still works: its view moves into whichever row is bound.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(frame);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionForPosition(position);
        int row = position - starts[section];
        RowHolder rowHolder = (RowHolder) holder;

        if (rowHolder.section != sections.get(section)) {
            rowHolder.section = sections.get(section);
            rowHolder.sectionHolder = rowHolder.section.onCreateViewHolder();
        }

        View view = rowHolder.sectionHolder.itemView;
        if (view.getParent() != rowHolder.itemView) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ((ViewGroup) rowHolder.itemView).addView(view);
        }

        // Set before the section binds, so a section may still turn the row's clicks off.
        view.setTag(R.id.ROW_SECTION, section);
        view.setTag(R.id.ROW_POSITION, row);
        view.setOnClickListener(rowClick);

        rowHolder.section.onBindViewHolder(rowHolder.sectionHolder, row);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(headers);
        recyclerView.addOnItemTouchListener(headers);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(headers);
        recyclerView.removeOnItemTouchListener(headers);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RecyclerViewAdapterSection section;
        RecyclerView.ViewHolder sectionHolder;

        RowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lays out, draws and hit-tests the section headers. Header rects are in RecyclerView
     * coordinates and are emptied at each draw, so only headers on screen take taps.
     */
    private class Headers extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

        private RecyclerViewAdapterSection touched;
        private float downX, downY;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int section = sectionAboveRow(parent, parent.getChildLayoutPosition(view));
            outRect.set(0, section < 0 ? 0 : header(parent, section).getHeight(), 0, 0);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            for (RecyclerViewAdapterSection section : sections) {
                if (section.headerContainer != null) {
                    section.headerContainer.setHeaderRect(0, 0, 0, 0);
                }
            }
            if (parent.getChildCount() == 0) {
                return;
            }

            int pinTop = parent.getPaddingTop();
            int pinned = -1;
            int nextHeaderTop = Integer.MAX_VALUE;
            int firstPosition = parent.getChildLayoutPosition(parent.getChildAt(0));
            if (stickHeader && firstPosition >= 0 && firstPosition < getItemCount()
                    && sections.get(sectionForPosition(firstPosition)).hasHeader()) {
                pinned = sectionForPosition(firstPosition);
            }

            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildLayoutPosition(child);
                if (position < 0 || position >= getItemCount()) {
                    continue;
                }
                int section = sectionForPosition(position);
                if (position != starts[section] || !sections.get(section).hasHeader()) {
                    continue;
                }
                int top = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin
                        - header(parent, section).getHeight() + Math.round(child.getTranslationY());
                draw(c, parent, section, top);
                if (section == pinned && top >= pinTop) {
                    pinned = -1; // its own header is already in place
                } else if (pinned >= 0 && section > pinned) {
                    nextHeaderTop = Math.min(nextHeaderTop, top);
                }
            }

            if (pinned >= 0) {
                // The next section's header pushes the pinned one up.
                draw(c, parent, pinned, Math.min(pinTop, nextHeaderTop - header(parent, pinned).getHeight()));
            }
        }

        /**
         * The section whose header goes above the row (grid line) of position, or -1.
         */
        private int sectionAboveRow(RecyclerView parent, int position) {
            if (position < 0 || position >= getItemCount()) {
                return -1;
            }
            int from = position;
            int to = position;
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
                GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
                int line = lookup.getSpanGroupIndex(position, grid.getSpanCount());
                while (from > 0 && lookup.getSpanGroupIndex(from - 1, grid.getSpanCount()) == line) {
                    from--;
                }
                while (to < getItemCount() - 1 && lookup.getSpanGroupIndex(to + 1, grid.getSpanCount()) == line) {
                    to++;
                }
            }
            for (int p = from; p <= to; p++) {
                int section = sectionForPosition(p);
                if (p == starts[section] && sections.get(section).hasHeader()) {
                    return section;
                }
            }
            return -1;
        }

        /**
         * The section's header view, bound and laid out at the list's inner width.
         */
        private View header(RecyclerView parent, int section) {
            RecyclerViewAdapterSection s = sections.get(section);
            if (s.headerContainer == null) {
                s.headerContainer = new HeaderContainer(
                        LayoutInflater.from(parent.getContext()).inflate(s.getHeaderLayout(), parent, false));
            }
            View header = s.headerContainer.getHeaderView();
            s.onBindHeaderView(header);

            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int width = Math.max(0, layoutManager.getWidth() - layoutManager.getPaddingLeft() - layoutManager.getPaddingRight());
            ViewGroup.LayoutParams params = header.getLayoutParams();
            header.measure(
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, params.width),
                    ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0, params.height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            return header;
        }

        private void draw(Canvas c, RecyclerView parent, int section, int top) {
            HeaderContainer container = sections.get(section).headerContainer;
            View header = container.getHeaderView();
            int left = parent.getPaddingLeft();
            c.save();
            c.translate(left, top);
            header.draw(c);
            c.restore();
            container.setHeaderRect(left, top, left + header.getWidth(), top + header.getHeight());
        }

        /**
         * A tap (down and up within the touch slop, both on the same header) goes to the header's
         * section and is kept from the rows under it; drags go on to the list.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touched = null;
                for (RecyclerViewAdapterSection section : sections) {
                    if (section.headerContainer != null && section.headerContainer.getHeaderRect().contains(x, y)) {
                        touched = section;
                    }
                }
                downX = e.getX();
                downY = e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && touched != null) {
                RecyclerViewAdapterSection section = touched;
                touched = null;
                Rect rect = section.headerContainer.getHeaderRect();
                int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                if (rect.contains(x, y) && Math.abs(e.getX() - downX) < slop && Math.abs(e.getY() - downY) < slop) {
                    section.onHeaderClick(e.getX() - rect.left, e.getY() - rect.top);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
