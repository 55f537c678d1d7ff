/*
 * Callbacks for a promotion list: loading start, loading end with an ApiError, and product or
 * image selection.
 */
package br.dorsavan.dorsavan.utils;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Product;

public interface PromotionAdapterListener {
    void didStartLoading();
    void didEndLoading(ApiError error);
    void didSelectProductImage(Product product);
    void didSelectProduct(Product product);
}
