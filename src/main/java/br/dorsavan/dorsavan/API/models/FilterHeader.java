/*
 * Parses one filter group and its list of Filter entries from JSON, and looks entries up by id.
 * Items come in three shapes: a banner array of full banner objects, a JSON object mapping id to
 * title, or an array of objects with "id" and "title". Each Filter gets this group's key as its
 * header. When cancel is true, a "Cancelar filtro" entry with id "-1" goes first, which shifts
 * every position filterPositionById returns by one.
 */
package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterHeader {
    /**
     * Read from the JSON "name" key, while name comes from "header".
     */
    public String key;
    public String name;
    public int quantity;
    public ArrayList<Filter> filters;
    public boolean banner;

    public FilterHeader(JSONObject filterHeader, boolean cancel)
            throws JSONException {
        key = filterHeader.getString("name");
        name = filterHeader.getString("header");
        quantity = filterHeader.getInt("quantity");

        filters = new ArrayList<>();

        // Added before the items, so it always sits at position 0.
        if (cancel) {
            filters.add(new Filter("-1", "Cancelar filtro"));
        }

        //SE O HEADER SER PARA UM BANNER ELE RETORNA UMA ARRAY DE OBJECTS COM AS PROPRIEDADES
        //normal - {"id": "421", "title": "catanduva"}
        //banner - {"endpoint": "", "name": "Centro", "icon": "", videoUrl: "", product: , header: "", text: "", listingCupom:}

        if (filterHeader.has("banner") && filterHeader.getInt("banner") == 1) {
            banner = true;
            JSONArray jsonFilterItems = filterHeader.getJSONArray("items");
            for (int k = 0; k < jsonFilterItems.length(); k++) {
                Filter filter = new Filter(jsonFilterItems.getJSONObject(k));
                filter.header = key;
                filters.add(filter);
            }
        } else {
            banner = false;
            // Without the banner flag, the runtime type of "items" chooses the parser; anything
            // that is not a JSONObject is cast to JSONArray.
            Object itemsObject = filterHeader.get("items");
            if (itemsObject instanceof JSONObject) {
                JSONObject jsonFilterItems = (JSONObject) itemsObject;
                Iterator<String> iter = jsonFilterItems.keys();

                while (iter.hasNext()) {
                    // This local shadows the field, so the header below uses this.key explicitly.
                    String key = iter.next();
                    Filter filter = new Filter(key, jsonFilterItems.getString(key));
                    filter.header = this.key;
                    filters.add(filter);
                }
            } else {
                JSONArray jsonFilterItems = (JSONArray) itemsObject;
                for (int k = 0; k < jsonFilterItems.length(); k++) {
                    Filter filter = new Filter(
                            jsonFilterItems.getJSONObject(k).getString("id"),
                            jsonFilterItems.getJSONObject(k).getString("title"));
                    filter.header = this.key;
                    filters.add(filter);
                }
            }
        }
    }

    /**
     * Compares ids as strings and returns the first match, or null.
     */
    public Filter filterById(String id) {
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).id.compareTo(id) == 0) {
                return filters.get(i);
            }
        }
        return null;
    }

    /**
     * Returns -1 when no id matches; this is separate from the cancel entry's string id "-1",
     * which is found at position 0.
     */
    public int filterPositionById(String id) {
        for (int i = 0; i < filters.size(); i++) {
            if (filters.get(i).id.compareTo(id) == 0) {
                return i;
            }
        }
        return -1;
    }
}
