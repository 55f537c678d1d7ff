/*
 * Represents one line of an order: a Product, a quantity, an observation and the chosen extras,
 * held in selectionArray as one map of extra id to quantity per entry. calculateValue reads
 * selectionArray by index against product.extraCategories, so entries must line up with the
 * product's categories, with no more entries than categories. Instances come from server order
 * JSON, from a new selection, by remapping an existing line onto another Product, or from the JSON
 * written by json(). All but the first recompute unitValue and extraDescription through
 * calculateValue.
 */
package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProduct {

    public Long identifier;
    public Product product;
    public int qtd;
    public int unitValue;
    public String extraDescription;
    /**
     * Entry i maps extra id to quantity for one category slot; an empty map means nothing was
     * chosen there.
     */
    public ArrayList<Map<Long, Integer>> selectionArray;
    public boolean promotionOff;
    public String obs;

    private OrderProduct() {}

    /**
     * Here unitValue comes from Product.getFullValue rather than calculateValue, and
     * extraDescription from the product's extraString, replaced by an empty string when null.
     */
    public OrderProduct(JSONObject product) throws JSONException {

        this.qtd = product.getInt("qty");
        this.obs = product.getString("observation");
        this.product = new Product(product.getJSONObject("product"), product.getJSONArray("orderExtras"));
        this.unitValue = this.product.getFullValue();
        this.extraDescription = this.product.extraString;
        JSONArray orderExtras = product.getJSONArray("orderExtras");

        this.selectionArray = new ArrayList<>();

        // Extras are grouped by category id, and each group becomes one selectionArray entry in
        // HashMap iteration order; a repeated extra id within one category keeps the last
        // quantity.
        Map<Long, HashMap<Long, Integer>> tempSelectionArray = new HashMap<>();
        for (int i = 0; i < orderExtras.length(); i++) {
            JSONObject extra = orderExtras.getJSONObject(i);
            ExtraProduct extraProduct = new ExtraProduct(extra.getJSONObject("productExtra"));
            ExtraCategory extraCategory = new ExtraCategory(extra.getJSONObject("productExtra").getJSONObject("productExtraCategory"));
            HashMap<Long, Integer> selectedExtra;
            if (tempSelectionArray.containsKey(extraCategory.id)){
            	selectedExtra = tempSelectionArray.get(extraCategory.id);
            }else{
	            selectedExtra = new HashMap<>();
	            tempSelectionArray.put(extraCategory.id, selectedExtra );
            }

            selectedExtra.put(extraProduct.id, extra.getInt("qty"));
        }

		for (long key : tempSelectionArray.keySet()){
			selectionArray.add(tempSelectionArray.get(key));
		}

	    if (extraDescription == null)
			extraDescription = "";
    }

    /**
     * Keeps the given selectionArray as is and prices it at once, so it must already be aligned
     * with product.extraCategories.
     */
    public OrderProduct(Product product, int qtd, ArrayList<Map<Long, Integer>> selectionArray, String obs) {

        this.product = product;
        this.qtd = qtd;
        this.selectionArray = selectionArray;
        this.obs = obs;

        this.calculateValue();
    }

	/**
	 * Rebuilds the selection against a possibly different Product, throwing when a selected extra
	 * belongs to none of its categories.
	 */
	public OrderProduct(Product product, OrderProduct orderProduct) throws Exception {

        this.product = product;
        this.qtd = orderProduct.qtd;
        this.obs = orderProduct.obs;
        Map<Long, Map<Long, Integer>> extraSelection = new HashMap<>();
        for (int i = 0; i < orderProduct.selectionArray.size(); i++) {
            Map<Long, Integer> extra = orderProduct.selectionArray.get(i);
            // the category is looked up by the first selected extra only
            Iterator<Long> keyIterator = extra.keySet().iterator();
            if (keyIterator.hasNext()) {
                // The whole map is filed under that one category even if its extras span several,
                // a later map for the same category replaces an earlier one, and empty maps are
                // skipped.
                ExtraCategory category = product.extraCategoryByExtraId(keyIterator.next());
                if (category == null) {
                    throw new Exception("Category not found");
                }
                extraSelection.put(category.id, extra);
            }
        }

        this.selectionArray = new ArrayList<>();
        // The output follows product.extraCategories order; categories with no match get an empty
        // map, so indexes stay aligned for calculateValue.
        for (int i = 0; i < product.extraCategories.size(); i++) {
            if (extraSelection.containsKey(product.extraCategories.get(i).id)) {
                // For split categories only one unit of the first extra is taken, and the map
                // shared with the source line is decremented in place. Example: {7:2} yields a new
                // {7:1} and the source becomes {7:1}; at quantity 1 the key is removed.
                if (product.extraCategories.get(i).split > 1) {
                    Map<Long, Integer> extra = extraSelection.get(product.extraCategories.get(i).id);
                    Iterator<Long> iterator = extra.keySet().iterator();
                    if (iterator.hasNext()) {
                        Long key = iterator.next();
                        Map<Long, Integer> newExtra = new HashMap<>();
                        int qtd = extra.get(key);
                        newExtra.put(key, 1);
                        this.selectionArray.add(newExtra);
                        qtd--;
                        if (qtd <= 0) {
                            extra.remove(key);
                        } else {
                            extra.put(key, qtd);
                        }
                    } else {
                        this.selectionArray.add(new HashMap<Long, Integer>());
                    }
                } else {
                    // Non-split categories reuse the source line's map instance, not a copy.
                    this.selectionArray.add(extraSelection.get(product.extraCategories.get(i).id));
                }
            } else {
                this.selectionArray.add(new HashMap<Long, Integer>());
            }
        }

        this.calculateValue();
    }

    /**
     * Sets unitValue to the base price plus the extras and rebuilds extraDescription as
     * newline-separated lines such as "2x Title".
     */
    public void calculateValue() {


	    this.unitValue = this.product.value;
        // promotionOff switches the base price from product.value to product.valueExtra.
        if (this.promotionOff)
            this.unitValue = this.product.valueExtra;

        Map<Long, Double> extraGreaterValue = new HashMap<>();
        StringBuilder extraDescription = new StringBuilder();
        for (int i = 0; i < selectionArray.size(); i++) {
            Map<Long, Integer> category = selectionArray.get(i);
            Iterator<Long> i1 = category.keySet().iterator();
            ExtraCategory extraCategory = product.extraCategories.get(i);
            // A split of 0 is treated as 1; SPLIT_BIGGER prices each extra at its full value,
            // while other split types divide by split.
            int split = extraCategory.split == 0 ? 1 : extraCategory.split;
            int virtualSplit = extraCategory.splitType == ExtraCategory.SplitType.SPLIT_BIGGER ? 1 : split;
            double greatestValueExtra = 0;
            while (i1.hasNext()) {
				long extraID = i1.next();
                ExtraProduct extraProduct = extraCategory.productById(extraID);
                int qtd = category.get(extraID);
                double extraValue = extraProduct.value * qtd / virtualSplit;
                greatestValueExtra += extraValue;
                if (extraDescription.length() > 0)
                    extraDescription.append("\n");
                extraDescription.append(String.format("%dx %s",
                        qtd, extraProduct.title));
            }

            // Entries sharing a category id are merged: SPLIT_BIGGER keeps the highest entry and
            // other types add them up. Example: split 2 with extras worth 3000 and 2000 in two
            // entries gives 3000 for SPLIT_BIGGER, otherwise 1500 + 1000 = 2500.
            if (extraGreaterValue.containsKey(extraCategory.id)) {
                if (extraCategory.splitType == ExtraCategory.SplitType.SPLIT_BIGGER) {
                    if (extraGreaterValue.get(extraCategory.id) < greatestValueExtra)
                        extraGreaterValue.put(extraCategory.id, greatestValueExtra);
                } else
                    extraGreaterValue.put(extraCategory.id, greatestValueExtra + extraGreaterValue.get(extraCategory.id));
            } else
                extraGreaterValue.put(extraCategory.id, greatestValueExtra);
        }

        //Sum of all greatest Values
        for (long key : extraGreaterValue.keySet()) {
            // The compound assignment narrows the double sum to int, dropping any fraction.
            this.unitValue += extraGreaterValue.get(key);
        }
        this.extraDescription = extraDescription.toString();
    }

    /**
     * Line total: unit price times quantity.
     */
    public int value() {

        return this.unitValue * this.qtd;
    }

    /**
     * Writes the line in the form fromJson reads. A null identifier is dropped by put. Extras with
     * quantity 0 or less are skipped, while empty entries are kept so the indexes stay aligned.
     */
    public JSONObject json() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", this.identifier);
        jsonObject.put("qtd", this.qtd);
        if (this.obs != null)
            jsonObject.put("obs", this.obs);
        jsonObject.put("product", this.product.productJson);
        jsonObject.put("promotionOff", this.promotionOff);

        JSONArray jsonSelection = new JSONArray();
        for (int i = 0; i < selectionArray.size(); i++) {
            JSONObject jsonObject1 = new JSONObject();
            for (Long key : this.selectionArray.get(i).keySet()) {
                int extraQTD = this.selectionArray.get(i).get(key);
                if (extraQTD <= 0)
                    continue;
                jsonObject1.put(key.toString(), this.selectionArray.get(i).get(key));
            }
            jsonSelection.put(jsonObject1);
        }
        jsonObject.put("selection", jsonSelection);

        return jsonObject;
    }

    /**
     * Restores a line from json() output. identifier and obs are optional. Prices are recomputed
     * rather than read, so the product JSON must yield the categories that the selection indexes
     * point to.
     */
    public static OrderProduct fromJson(JSONObject jsonObject) throws JSONException {

        OrderProduct orderProduct = new OrderProduct();
        if (jsonObject.has("identifier"))
            orderProduct.identifier = jsonObject.getLong("identifier");
        orderProduct.product = new Product(jsonObject.getJSONObject("product"));
        orderProduct.qtd = jsonObject.getInt("qtd");
        if (jsonObject.has("obs"))
            orderProduct.obs = jsonObject.getString("obs");
        orderProduct.promotionOff = jsonObject.getBoolean("promotionOff");

        JSONArray jsonSelection = jsonObject.getJSONArray("selection");
        orderProduct.selectionArray = new ArrayList<>();
        for (int i = 0; i < jsonSelection.length(); i++) {
            Map<Long, Integer> category = new HashMap<>();
            orderProduct.selectionArray.add(category);
            JSONObject extra = jsonSelection.getJSONObject(i);
            Iterator<String> iterator = extra.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                category.put(Long.valueOf(key), extra.getInt(key));
            }
        }
        orderProduct.calculateValue();

        return orderProduct;
    }
}
