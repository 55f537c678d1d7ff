/*
 * Signals success with no payload, or passes an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface SimpleCallback {

    void onSuccess();

    void onFailure(ApiError apiError);

}
