/*
 * Reads one public review of a listing: the score, the review text, the reviewer's first name, an
 * optional reply and the order date.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReview {

    public double score;
    public String review;
    public String userName;
    public String reply;
    public Date reviewDate;

    public UserReview(JSONObject jsonObject) throws JSONException {
        score = jsonObject.getDouble("score");
        review = jsonObject.getString("review");
        userName = jsonObject.getJSONObject("account").getJSONObject("contact").getString("firstName");
        // reply stays null when the key is missing or holds JSON null.
        if (jsonObject.has("reply") && !jsonObject.isNull("reply")) {
            reply = jsonObject.getString("reply");
        }
        // The date comes from the nested "orderDate" object's "createdAt", not from the review
        // itself.
        reviewDate = DateUtils.dateFromString(jsonObject.getJSONObject("orderDate").getString("createdAt"));
    }
}
