/*
 * Wraps a saved card from JSON and keeps the source object in json; isDebit is always false when
 * built here.
 */
package br.dorsavan.dorsavan.API.models;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePaymentMethod {

    public long    id;
    public String  maskedNumber;
    public String  token;
    public String  brand;
    public String  name;
    public long    brandId;
    public boolean expired;

    public boolean isDebit;

    public JSONObject json;
    public OnlinePaymentMethod(JSONObject json) throws JSONException
    {
        this.json = json;
        id = json.getLong("id");
        maskedNumber = json.getString("maskedCreditCardNumber");
        token = json.getString("instantBuyKey");
        brand = json.getString("creditCardBrand");
        expired = json.getInt("isExpiredCreditCard") == 1;
        brandId = json.getLong("creditCardBrandId");
        isDebit = false;

        if(json.has("name") && !json.isNull("name")) name = json.getString("name");
        // A missing, JSON null or empty name all end up as null, which fullName relies on.
        if(name != null && name.length() == 0) name = null;
    }

    /**
     * Returns "name - maskedNumber" when a name exists, for example "Work - **** 1234", and only
     * the masked number otherwise.
     */
    public String fullName()
    {
        if(name != null) return String.format("%s - %s", name, maskedNumber);
        else return maskedNumber;
    }

    public String simpleName()
    {
        return maskedNumber;
    }
}
