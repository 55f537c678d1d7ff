/*
 * Static calls to the review endpoints of the app's API, each passing true as the connector's
 * final flag and reporting through a typed callback. The two list methods expect a JSON array and
 * build one model per element. The send and delete methods treat any successful body, object or
 * array, as success.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewComplete;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ReviewCompleteCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ReviewPendentCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewServices {

    /**
     * Lists reviews still to be written; no parameters are sent.
     */
    public static void getPendentReviews(Context context, ReviewPendentCallback callback)
    {
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "reviews/pendent", null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject object) {

            }

            @Override
            public void onSuccess(JSONArray array) {
                try
                {
                    ArrayList<ReviewPendent> reviews = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject revJson = array.getJSONObject(i);
                        // A parse error on any element drops the whole list and reports the
                        // exception message.
                        reviews.add(new ReviewPendent(revJson));
                    }
                    callback.onSuccess(reviews);
                }
                catch (JSONException e)
                {
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Same flow as getPendentReviews, for reviews already written, fetched one page at a time.
     */
    public static void getCompleteReviews(Context context, int page, ReviewCompleteCallback callback)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("page", page);
        }
        catch (JSONException e)
        {
            callback.onFailure(new ApiError("Parametros inv\u00e1lidos"));
            return;
        }
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "reviews", params,true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject object) {

            }

            @Override
            public void onSuccess(JSONArray array) {
                try
                {
                    ArrayList<ReviewComplete> reviews = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject revJson = array.getJSONObject(i);
                        reviews.add(new ReviewComplete(revJson));
                    }
                    callback.onSuccess(reviews);
                }
                catch (JSONException e)
                {
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    public static void sendReview(Context mContext, ReviewPendent review, String reviewText, int score, String shippingReview, int shippingScore, SimpleCallback callback)
    {
        // Null texts become empty strings because org.json's put with a null value removes the key
        // instead of storing it, so both text keys are always sent.
        if (reviewText == null)
        {
            reviewText = "";
        }
        if (shippingReview == null)
        {
            shippingReview = "";
        }
        JSONObject params = new JSONObject();
        try
        {
            // review must be non-null; its token and order UUID identify what is being reviewed.
            params.put("reviewToken", review.token);
            params.put("orderUuid", review.orderUUID);
            params.put("score", score);
            // The review text is nested as {review: text}, while the shipping text stays at the
            // top level next to its score.
            JSONObject reviewObject = new JSONObject();
            reviewObject.put("review", reviewText);
            params.put("review", reviewObject);
            params.put("shipping", shippingScore);
            params.put("shippingReview", shippingReview);
        }
        catch (JSONException e)
        {
            callback.onFailure(new ApiError(e.getMessage()));
            return;
        }
        ApiConnector.connectWithMethod(mContext, ApiConnector.ConnectionMethod.POST, "reviews", params, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess();
            }

            @Override
            public void onSuccess(JSONArray array) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    public static void deleteReview(Context mContext, String id, SimpleCallback callback)
    {
        // The id is appended to the path, so id 42 targets reviews/42.
        ApiConnector.connectWithMethod(mContext, ApiConnector.ConnectionMethod.DELETE, "reviews/" + id, null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                // The body is not read; reaching either success handler counts as a completed
                // delete.
                callback.onSuccess();
            }

            @Override
            public void onSuccess(JSONArray array) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }
}
