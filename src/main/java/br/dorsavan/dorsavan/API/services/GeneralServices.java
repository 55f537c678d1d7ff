/*
 * Fetches the server's "config" object and copies each of its top-level keys and values into
 * PreferenceData through setConfiguration. It then announces the change with a local broadcast, so
 * listeners can reread the stored settings. The request is authenticated only when PreferenceData
 * reports a logged-in user.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralServices {

    /**
     * The caller gets no callback and learns of new values through the broadcast. Keys are stored
     * one at a time, so a key whose value fails to read is skipped while the others are still
     * saved.
     */
    public static void loadConfigurations(final Context context) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "config",
                null,
                PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Iterator<String> iterator = data.keys();
                        while (iterator.hasNext()) {
                            String  key = iterator.next();
                            try {
                                PreferenceData.setConfiguration(key, data.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The broadcast is sent after the loop, so receivers see every readable
                        // key already stored. The action name comes from the
                        // BROADCAST_CONFIGURATION_CHANGED string resource.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.BROADCAST_CONFIGURATION_CHANGED)));
                    }

                    @Override
                    public void onFailure(ApiError error) {

                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }
                }
        );
    }

}
