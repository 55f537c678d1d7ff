/*
 * Receives a list of Order objects on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;

import java.util.ArrayList;

public interface OrderListCallback {

    void onSuccess(ArrayList<Order> orders);

    void onFailure(ApiError apiError);

}
