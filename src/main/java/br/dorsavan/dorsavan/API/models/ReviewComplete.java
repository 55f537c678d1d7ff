/*
 * Reads a review the user has already written for an order. It takes the listing title and image
 * and the order's reference and UUID from the nested "order" object, and the score, texts and
 * review uuid from the review itself. A shipping score of -1 means the review has no shipping
 * part.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewComplete {

    public String listing;
    public String imagePath;
    public String imageDomain;
    public long reference;
    public String orderUUID;
    public Date createdAt;
    public int score, shipping;
    public String deleteIdentifier;
    public String review, reply;
    public String shippingReview;
    public String shippingReply;

    public ReviewComplete(JSONObject review) throws JSONException {
        JSONObject order = review.getJSONObject("order");
        this.listing = order.getJSONObject("listing").getString("title");
        this.imagePath = order.getJSONObject("listing").getJSONObject("image").getString("path");
        this.imageDomain = order.getJSONObject("listing").getJSONObject("image").getString("domain");
        this.reference = order.getLong("reference");
        this.createdAt = DateUtils.dateFromString(review.getString("createdAt"));
        this.orderUUID = order.getString("orderUuid");
        this.score = review.getInt("score");

        // The shipping texts are only read when there is a shipping score, and even then each
        // stays null when its key is missing.
        if (review.has("shippingScore")) {
            this.shipping = review.getInt("shippingScore");

            if(review.has("shippingReview")) {
                this.shippingReview = review.getString("shippingReview");
            }

            if(review.has("shippingReply")) {
                this.shippingReply = review.getString("shippingReply");
            }
        } else {
            this.shipping = -1;
            this.shippingReview = null;
            this.shippingReply = null;
        }

        // The review's "uuid" is stored as deleteIdentifier.
        this.deleteIdentifier = review.getString("uuid");

        this.review = review.getString("review");
        this.reply = review.getString("reply");
    }
}
