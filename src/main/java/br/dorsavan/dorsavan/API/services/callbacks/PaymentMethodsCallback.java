/*
 * Receives one PaymentMethod, four PaymentMethod lists, a hasOnlinePayment flag and an
 * OnlinePaymentMethod list together, or an ApiError.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethod;

import java.util.ArrayList;

public interface PaymentMethodsCallback {

    /**
     * Four parameters share the type ArrayList<PaymentMethod>, so the compiler cannot catch
     * swapped arguments; keep this order.
     */
    void onSuccess(PaymentMethod paymentMethod, ArrayList<PaymentMethod> normalPaymentMethods, ArrayList<PaymentMethod> deliveryPaymentMethods, ArrayList<PaymentMethod> takeOutPaymentMethods, ArrayList<PaymentMethod> promotionPaymentMEthods, boolean hasOnlinePayment, ArrayList<OnlinePaymentMethod> onlinePaymentMethods);

    void onFailure(ApiError apiError);

}
