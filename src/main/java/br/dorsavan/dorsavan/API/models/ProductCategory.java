package br.dorsavan.dorsavan.API.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category of a listing's menu: its title and its products, in the order received.
 */
public class ProductCategory {
    public String title;
    public ArrayList<Product> products;

    public ProductCategory(JSONObject json) throws JSONException {
        title = json.getString("title");

        // A missing or null "products" gives an empty list, and the category is then dropped by
        // ListingServices.
        products = new ArrayList<>();
        if (json.has("products") && !json.isNull("products")) {
            JSONArray jsonProducts = json.getJSONArray("products");
            for (int i = 0; i < jsonProducts.length(); i++) {
                products.add(new Product(jsonProducts.getJSONObject(i)));
            }
        }
    }
}
