/*
 * Drives a selectable filter list built from FilterHeader groups, each shown as its own section
 * with a header, after a leading spacer section. Selections live in selectionMap, which maps a
 * header key to the ids chosen in that group. setup restores them from PreferenceData, item taps
 * toggle them through selectFilter, and save writes them back as JSON and returns them in an
 * Intent. The showing value decides which groups list their items, because a section reports zero
 * rows unless its showOn matches it. setup must run before isSectionSingle, save or any lookup by
 * key, since those read the filters list it assigns.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.models.Filter;
import br.dorsavan.dorsavan.API.models.FilterHeader;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FilterAdapter extends SectionedRecyclerViewAdapter {

    private Context context;
    private FilterAdapterListener listener;
    /**
     * Maps a header key to the set of selected filter ids; the Boolean values are only
     * placeholders. A key is dropped as soon as its set empties, so a non-empty map means at least
     * one real selection.
     */
    private Map<String, HashMap<String, Boolean>> selectionMap;
    private ArrayList<FilterHeader> filters;
    /**
     * The display group to list, compared with each FilterSection's showOn. It starts at 0, the
     * group holding every header other than categories and offline_payment_methods.
     */
    private int showing;

    public interface FilterAdapterListener {
        void selectionChanged();
    }

    public FilterAdapter(Context context, FilterAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.selectionMap = new HashMap<>();
        setStickHeader(false);

        // The spacer becomes section 0, which is why section indexes are one ahead of the filters
        // list in isSectionSingle.
        this.addSection(new SpaceSection(context, (int) Utils.dpToPx(27)));
    }

    public void setShowing(int showing) {
        this.showing = showing;
        dataSetChanged();
    }

    public boolean hasSelection() {
        return this.selectionMap.size() > 0;
    }

    public void setup(ArrayList<FilterHeader> filters) {

        this.filters = filters;

        for (int i = 0; i < filters.size(); i++) {

            FilterHeader filter = filters.get(i);

            // Assigns each header to a display group: categories gets 1, offline_payment_methods
            // gets 2 and every other key gets 0, so setShowing chooses which of the three groups
            // is listed.
            int showOn = 0;

            if (filter.key.compareTo("categories") == 0) {

                showOn = 1;

            } else if (filter.key.compareTo("offline_payment_methods") == 0) {

                showOn = 2;
            }

            this.addSection(new FilterSection(filter, showOn));
        }

        try {
            JSONObject savedFilter = PreferenceData.getFilter();

            if (savedFilter != null) {

                // The saved JSON has the shape save writes: one object per header key, whose keys
                // are the selected ids. Keys or ids that are not in the loaded filters are
                // skipped.
                Iterator<String> keys = savedFilter.keys();

                while (keys.hasNext()) {

                    String key = keys.next();

                    JSONObject filterIDs = savedFilter.getJSONObject(key);

                    FilterHeader filterHeader = this.filterByKey(key);

                    if (filterHeader != null) {

                        Iterator<String> filterKeys = filterIDs.keys();

                        while (filterKeys.hasNext()) {

                            String filterID = filterKeys.next();

                            Filter filterSelected = filterHeader.filterById(filterID);

                            if (filterSelected != null) {

                                // selectFilter toggles, so this adds the id while the map does not
                                // yet hold it. The header's quantity cap still applies, so when
                                // more ids were saved than the cap allows, earlier ones are
                                // dropped.
                                this.selectFilter(filterHeader, filterSelected);
                            }
                        }
                    }
                }
            }

            // Both notifications sit inside the try, so if reading the saved JSON throws they are
            // skipped, and any selections restored before the failure stay in the map.
            dataSetChanged();
            listener.selectionChanged();

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Section 0 is the spacer and counts as single. Section n maps to filters index n - 1 and
     * counts as single when its header allows exactly one choice.
     */
    public boolean isSectionSingle(int section) {

        if (section == 0) {

            return true;
        }

        FilterHeader filter = this.filters.get(section - 1);

        return filter.quantity == 1;
    }

    /**
     * Toggles one item in its header's set and creates that set on first use.
     */
    private void selectFilter(FilterHeader filter, Filter item) {

        HashMap<String, Boolean> map = selectionMap.get(filter.key);

        if (map == null) {

            map = new HashMap<>();

            this.selectionMap.put(filter.key, map);
        }

        int maxSelection = filter.quantity;
        int selectionCount = map.size();

        if (isSelected(filter, item)) {

            map.remove(item.id);

        } else {

            // A quantity of 0 means no limit. With quantity 1 and {a} selected, picking b gives 1
            // + 1 > 1, so a is removed before b goes in, and single-choice groups act like radio
            // buttons. The removed id is whichever one the HashMap iterator returns first, which
            // is not necessarily the oldest choice.
            if (maxSelection != 0 && selectionCount + 1 > maxSelection) {

                map.remove(map.keySet().iterator().next());
            }

            map.put(item.id, true);
        }

        // Removing an empty set keeps hasSelection and save's empty check accurate.
        if (map.size() == 0) {

            this.selectionMap.remove(filter.key);
        }
    }

    private boolean isSelected(FilterHeader filter, Filter item) {

        return selectionMap.containsKey(filter.key) && selectionMap.get(filter.key).containsKey(item.id);
    }

    /**
     * Persists the selection and reports it. With nothing selected, the saved filter is set to
     * null and the Intent carries count 0 and an empty filter_string.
     */
    public Intent save() {

        Intent returnIntent = new Intent();

        if (selectionMap.size() == 0) {

            PreferenceData.setFilter(null);

            returnIntent.putExtra("count", 0);
            returnIntent.putExtra("filter_string", "");

            return returnIntent;
        }

        int count = 0;

        StringBuilder string = new StringBuilder();

        JSONObject jsonObject = new JSONObject();
        Iterator<String> iterator = selectionMap.keySet().iterator();

        try {
            while (iterator.hasNext()) {
                String key = iterator.next();

                HashMap<String, Boolean> set = selectionMap.get(key);

                JSONObject filterJSON = new JSONObject();

                Iterator<String> iteratorJson = set.keySet().iterator();

                while (iteratorJson.hasNext()) {
                    String id = iteratorJson.next();

                    Filter filter = this.filterByKey(key).filterById(id);

                    filterJSON.put(id, filter.name);

                    count++;

                    // Each selected id adds one entry. For example, key categories, id 5 and name
                    // Pizza give "categories:5:Pizza;" and raise count by 1.
                    string.append(String.format("%s:%s:%s;", key, id, filter.name));
                }

                if (filterJSON.length() > 0) {
                    jsonObject.put(key, filterJSON);
                }
            }
            // If anything in the loop throws, nothing is saved, but the Intent is still returned
            // with the count and string built up to that point.
            PreferenceData.setFilter(jsonObject);

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        returnIntent.putExtra("count", count);
        returnIntent.putExtra("filter_string", string.toString());

        return returnIntent;
    }

    /**
     * Only empties the selections. The sections and the loaded filters stay, so the list redraws
     * with nothing highlighted.
     */
    @Override
    public void clear() {
        selectionMap.clear();

        dataSetChanged();
        listener.selectionChanged();
    }

    /**
     * Linear search by exact key match; returns null when no header has that key.
     */
    private FilterHeader filterByKey(String key) {

        for (int i = 0; i < filters.size(); i++) {

            if (filters.get(i).key.compareTo(key) == 0) {

                return filters.get(i);
            }
        }

        return null;
    }

    /**
     * One section per FilterHeader, with showOn holding the display group it belongs to.
     */
    class FilterSection extends RecyclerViewAdapterSection<FilterViewHolder> {

        FilterHeader header;
        int showOn;

        public FilterSection(FilterHeader header, int showOn) {

            this.header = header;
            this.showOn = showOn;
        }

        @Override
        public FilterViewHolder onCreateViewHolder() {

            FilterViewHolder viewHolder = new FilterViewHolder();

            viewHolder.card.setBackgroundResource(R.color.background);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {

            Filter filter = header.filters.get(position);

            holder.showFilter(filter, isSelected(header, filter));
        }

        /**
         * A section is hidden by reporting zero rows when its group is not the one being shown.
         */
        @Override
        public int getItemCount() {

            if (showing != showOn) {

                return 0;
            }

            return header.filters.size();
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            TextView text = (TextView) view.findViewById(R.id.title);
            text.setText(header.name);
        }

        /**
         * Toggles the tapped item, redraws every section so the colors update, then tells the
         * listener that the selection changed.
         */
        @Override
        public void onItemClick(int position) {

            selectFilter(this.header, this.header.filters.get(position));

            dataSetChanged();
            listener.selectionChanged();
        }

        @Override
        public boolean hasHeader() {
            return true;
        }
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView filter;
        private View card;

        public FilterViewHolder() {

            super(View.inflate(context, R.layout.row_filter, null));

            card = itemView.findViewById(R.id.card);
            filter = (TextView) itemView.findViewById(R.id.filter);
        }

        /**
         * Selected items get the appGreen background with white text, and unselected ones go back
         * to white with textDark. Both branches are needed because holders are reused.
         */
        public void showFilter(Filter filterObject, boolean isSelected) {

            if (isSelected) {

                card.setBackgroundResource(R.color.appGreen);
                filter.setTextColor(Color.WHITE);

            } else {

                card.setBackgroundColor(Color.WHITE);
                filter.setTextColor(ContextCompat.getColor(context, R.color.textDark));
            }

            filter.setText(filterObject.name);
        }
    }
}
