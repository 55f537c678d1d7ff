/*
 * Receives a list of OnlinePaymentMethod entries on success, or an ApiError describing the
 * failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;

import java.util.ArrayList;

public interface OnlinePaymentMethodCallback {

    void onSuccess(ArrayList<OnlinePaymentMethod> onlinePaymentMethods);

    void onFailure(ApiError apiError);

}
