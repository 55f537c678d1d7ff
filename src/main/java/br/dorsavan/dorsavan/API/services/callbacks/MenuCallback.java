/*
 * Receives a Listing with its ProductCategory menu and several payment-method groups in one call,
 * or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.ProductCategory;

import java.util.ArrayList;

public interface MenuCallback {

    /**
     * Four parameters share the type ArrayList<PaymentMethod>, so swapped arguments still compile;
     * keep the order exact.
     */
    void onSuccess(Listing listing, ArrayList<ProductCategory> menu, PaymentMethod pagamento, ArrayList<PaymentMethod> pagamentosEntrega, ArrayList<PaymentMethod> pagamentosViagem, ArrayList<PaymentMethod> pedido, ArrayList<PaymentMethod> promotionPaymentMethods);

    void onFailure(ApiError apiError);

}
