/*
 * Reads an order still waiting for a review: the listing title and image, the order's reference
 * and date, and the order UUID and token from the review object. hasRun marks orders whose
 * shipping type is 1.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewPendent {

    public String listing;
    public String imagePath;
    public String imageDomain;
    public String reference;
    public String orderUUID;
    public Date createdAt;
    public String token;
    public boolean hasRun;

    public ReviewPendent(JSONObject review) throws JSONException {
        JSONObject order = review.getJSONObject("order");
        this.listing = order.getJSONObject("listing").getString("title");
        this.imagePath = order.getJSONObject("listing").getJSONObject("image").getString("path");
        this.imageDomain = order.getJSONObject("listing").getJSONObject("image").getString("domain");
        // toString() accepts the reference whether the JSON holds it as a number or as a string.
        this.reference = order.get("reference").toString();
        this.createdAt = DateUtils.dateFromString(order.getString("createdAt"));
        this.orderUUID = review.getString("orderUuid");
        this.token = review.getString("token");
        // hasRun is false when "shipping_type" is missing and true only when it equals 1.
        if(!review.has("shipping_type")) {
            this.hasRun = false;
        } else {
            this.hasRun = review.getInt("shipping_type") == 1;
        }
    }
}
