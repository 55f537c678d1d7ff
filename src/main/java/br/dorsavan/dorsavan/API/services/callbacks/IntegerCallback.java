/*
 * Receives a primitive int result, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface IntegerCallback {

    void onSuccess(int result);

    void onFailure(ApiError apiError);

}
