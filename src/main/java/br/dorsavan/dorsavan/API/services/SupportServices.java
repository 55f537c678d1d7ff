/*
 * Sends a support request for an order and returns the server's message text. The order id is
 * posted to support/sendNoContact, and the message field of the object reply goes to
 * MessageCallback.onSuccess.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportServices {

    /**
     * order must be non-null; only its id is sent.
     */
    public static void SendNoContact(Context mContext, Order order, MessageCallback callback)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("order", order.id);
        }
        catch (JSONException e)
        {
            callback.onFailure(new ApiError("Parametros inv\u00e1lidos"));
            return;
        }

        ApiConnector.connectWithMethod(mContext, ApiConnector.ConnectionMethod.POST, "support/sendNoContact", params, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    // A reply without a message string is reported as a failure carrying the
                    // parsing error.
                    callback.onSuccess(object.getString("message"));
                } catch (JSONException e) {
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            // An array reply is ignored, and the callback is not called.
            @Override
            public void onSuccess(JSONArray array) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }
}
