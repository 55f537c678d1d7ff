/*
 * Groups the optional extras of a product with their selection limits and split rule. The JSON
 * constructor builds one ExtraProduct per item of "productsExtras".
 */
package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraCategory {
    public long id;
    public String title;
    public String categoryDescription;
    public int split;
    public SplitType splitType;
    public int minItens;
    public int maxItens;

    public ArrayList<ExtraProduct> extras;

    public ExtraCategory() {
    }

    /**
     * "id", "title", "split", "minItens" and "maxItens" are required. The description defaults to
     * "", and a missing or null product list leaves extras empty but never null.
     */
    public ExtraCategory(JSONObject response) throws JSONException {
        id = response.getLong("id");
        title = response.getString("title");
        if (response.has("description") && !response.isNull("description")) {
            categoryDescription = response.getString("description");
        } else {
            categoryDescription = "";
        }
        split = response.getInt("split");
        if (response.has("splitType")
                && !response.isNull("splitType")) {
            // 0 maps to SPLIT_BIGGER and any other number maps to SPLIT_HALF; a missing or null
            // key also gives SPLIT_BIGGER.
            splitType = response.getInt("splitType") == 0
                    ? SplitType.SPLIT_BIGGER
                    : SplitType.SPLIT_HALF;
        } else {
            splitType = SplitType.SPLIT_BIGGER;
        }
        minItens = response.getInt("minItens");
        maxItens = response.getInt("maxItens");

        extras = new ArrayList<>();
        if (response.has("productsExtras") && !response.isNull("productsExtras")) {
            JSONArray jsonExtras = response.getJSONArray("productsExtras");
            for (int j = 0; j < jsonExtras.length(); j++) {
                extras.add(new ExtraProduct(jsonExtras.getJSONObject(j)));
            }
        }

    }

    /**
     * Shallow copy: the extras list is shared, so adding or removing items through the clone also
     * changes the original.
     */
    @Override
    public ExtraCategory clone() {
        ExtraCategory category = new ExtraCategory();
        category.id = id;
        category.title = title;
        category.categoryDescription = categoryDescription;
        category.split = split;
        category.minItens = minItens;
        category.maxItens = maxItens;
        category.extras = extras;
        category.splitType = splitType;
        return category;
    }

    /**
     * Linear search that returns the first extra with that id, or null when none matches.
     */
    public ExtraProduct productById(long productId) {
        for (int i=0; i<extras.size();i++) {
            if (extras.get(i).id == productId) {
                return extras.get(i);
            }
        }
        return null;
    }

    public enum SplitType {
        SPLIT_BIGGER,
        SPLIT_HALF
    }
}
