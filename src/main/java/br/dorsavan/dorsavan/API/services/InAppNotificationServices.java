/*
 * Asks the server for an in-app notification that applies to an address's city and state, and
 * reports back when a notification has been viewed. getNotification turns a JSON object reply into
 * an InAppNotification and turns an array reply into a null result, so callers must treat null as
 * "nothing to show". saw posts the notification id with authentication and accepts a null
 * callback, while getNotification calls its callback without a null check.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.InAppNotification;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.InAppNotificationCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppNotificationServices {

    /**
     * address must be non-null. Only its cidade and estado are sent, and authentication follows
     * the current login state.
     */
    public static void getNotification(final Context context, Address address, final InAppNotificationCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
        } catch (JSONException e) {
            // Building the parameters failed, so the request is never sent and the caller gets
            // this local error instead.
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "inAppNotification",
                params,
                PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            callback.onSuccess(new InAppNotification(data));
                        } catch (JSONException e) {
                            // A reply that the InAppNotification constructor cannot parse reaches
                            // the caller as the generic ApiError, not as the exception itself.
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    // An array response means there is no notification to show
                    @Override
                    public void onSuccess(JSONArray data) {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Posts to inAppNotification/saw/{id}, always authenticated; for id 42 the path is
     * inAppNotification/saw/42. The reply body is ignored, so either reply shape counts as
     * success.
     */
    public static void saw(final Context context, final InAppNotification notification, final SimpleCallback callback) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.POST,
                String.format("inAppNotification/saw/%d", notification.id),
                null,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray data) {
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null) callback.onFailure(error);
                    }
                });


    }
}
