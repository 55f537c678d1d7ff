/*
 * Tests how SectionedRecyclerViewAdapter stacks several sections' rows into one list. Each
 * position is mapped to its owning section, which is given back as the view type, and to a row
 * index inside that section. Each row is a FrameLayout hosting the section's own view. A section's
 * notifyDataSetChanged must reach the adapter.
 */
package br.ixtevan.sectionedRecyclerView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    /**
     * Records each bind and click position it gets. count can be changed after adding to simulate
     * new data. A non-null cached makes onCreateViewHolder return that same holder every time.
     */
    class TestSection extends RecyclerViewAdapterSection<RecyclerView.ViewHolder> {
        int count;
        RecyclerView.ViewHolder cached;
        final ArrayList<Integer> bound = new ArrayList<>();
        final ArrayList<Integer> clicked = new ArrayList<>();

        TestSection(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder() {
            return cached != null ? cached : new RecyclerView.ViewHolder(new View(context)) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bound.add(position);
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public void onItemClick(int position) {
            clicked.add(position);
        }
    }

    /**
     * Creates a holder for the position's view type and then binds it, the order RecyclerView
     * uses.
     */
    private RecyclerView.ViewHolder bind(SectionedRecyclerViewAdapter adapter, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void mapsPositionsToSectionAndRow() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        TestSection[] sections = {new TestSection(2), new TestSection(0), new TestSection(3), new TestSection(1)};
        for (TestSection section : sections) {
            adapter.addSection(section);
        }

        // Counts 2+0+3+1 give 6 rows. The empty section 1 owns none, so the types run 0,0,2,2,2,3
        // and section 2 is bound at rows 0 to 2.
        assertEquals(6, adapter.getItemCount());
        int[] types = new int[6];
        for (int position = 0; position < 6; position++) {
            types[position] = adapter.getItemViewType(position);
            // the section's own view sits in the row and takes the row's clicks
            ((FrameLayout) bind(adapter, position).itemView).getChildAt(0).performClick();
        }
        assertArrayEquals(new int[]{0, 0, 2, 2, 2, 3}, types);
        assertEquals("[0, 1]", sections[0].bound.toString());
        assertEquals("[0, 1, 2]", sections[2].bound.toString());
        assertEquals("[0, 1, 2]", sections[2].clicked.toString());
        assertEquals("[0]", sections[3].bound.toString());

        // An empty section reports where the next one starts, so sections 1 and 2 both begin at
        // position 2.
        assertEquals(0, adapter.firstPositionForSection(0));
        assertEquals(2, adapter.firstPositionForSection(1));
        assertEquals(2, adapter.firstPositionForSection(2));
        assertEquals(5, adapter.firstPositionForSection(3));

        // a section's own refresh reaches the adapter
        sections[1].count = 4;
        sections[1].notifyDataSetChanged();
        // Section 1 grows to 4, so the total becomes 10, position 2 now belongs to section 1, and
        // section 2 moves to 2+4=6.
        assertEquals(10, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(6, adapter.firstPositionForSection(2));
    }

    @Test
    public void sectionThatKeepsOneHolderIsShownInTheRowBoundLast() {
        SectionedRecyclerViewAdapter adapter = new SectionedRecyclerViewAdapter();
        TestSection section = new TestSection(1);
        section.cached = new RecyclerView.ViewHolder(new View(context)) {};
        adapter.addSection(section);

        RecyclerView.ViewHolder first = bind(adapter, 0);
        RecyclerView.ViewHolder second = bind(adapter, 0);

        // A view has only one parent, so the single cached view ends up inside the row bound
        // second and the first row's FrameLayout is left with no child.
        assertSame(second.itemView, section.cached.itemView.getParent());
        assertEquals(0, ((FrameLayout) first.itemView).getChildCount());
    }
}
