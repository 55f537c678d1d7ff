/*
 * Receives a JSONObject on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

import org.json.JSONObject;

public interface JSONCallback {

    void onSuccess(JSONObject result);

    void onFailure(ApiError apiError);

}
