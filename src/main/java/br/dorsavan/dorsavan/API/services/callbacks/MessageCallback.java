/*
 * Receives a String message on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface MessageCallback {

    void onSuccess(String message);

    void onFailure(ApiError apiError);

}
