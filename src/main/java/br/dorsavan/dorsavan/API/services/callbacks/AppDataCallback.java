/*
 * Receives a response as a JSON object or a JSON array through separate overloads, or an ApiError
 * on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AppDataCallback {

    void onSuccess(JSONObject response);

    void onSuccess(JSONArray response);

    void onFailure(ApiError apiError);

}
