/*
 * Holds one selectable search filter, built either from a plain id and name or from banner JSON,
 * which also yields a BannerSearch.
 */
package br.dorsavan.dorsavan.API.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter {
    public String id;
    public String name;
    public BannerSearch bannerSearch;
    public String header;

    public Filter(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Filter(JSONObject response) throws JSONException {
        // Keeps the raw endpoint as id, including any leading slash that BannerSearch strips from
        // its own copy.
        id = response.getString("endpoint");
        name = response.getString("name");

        bannerSearch = new BannerSearch(response);
    }
}
