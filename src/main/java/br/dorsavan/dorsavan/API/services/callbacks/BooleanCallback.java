/*
 * Receives a boxed Boolean result, which may be null, or an ApiError.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface BooleanCallback {

    void onSuccess(Boolean result);

    void onFailure(ApiError apiError);

}
