/*
 * Receives one Order on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;

public interface OrderCallback {

    void onSuccess(Order order);

    void onFailure(ApiError apiError);

}
