/*
 * Receives two Product lists together, products and selectedProducts, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Product;

import java.util.ArrayList;

public interface PromotionCallback {

    void onSuccess(ArrayList<Product> products, ArrayList<Product> selectedProducts);

    void onFailure(ApiError apiError);

}
