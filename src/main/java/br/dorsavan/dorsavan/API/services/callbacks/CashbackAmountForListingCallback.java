/*
 * Receives a single int amount on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface CashbackAmountForListingCallback {

    void onSuccess(int amount);

    void onFailure(ApiError apiError);

}
