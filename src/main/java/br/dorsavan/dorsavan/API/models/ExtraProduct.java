/*
 * Holds one extra item read from JSON. Every key is required, and the price passes through
 * Utils.moneyFromDouble into an int.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraProduct {
    public long id;
    public String title;
    public String productDescription;
    /**
     * Id of the owning category, as sent by the server.
     */
    public long category;
    public int value;

    public ExtraProduct(JSONObject response) throws JSONException {
        id = response.getLong("id");
        title = response.getString("title");
        productDescription = response.getString("description");
        value = Utils.moneyFromDouble(response.getDouble("value"));
        category = response.getLong("category");
    }
}
