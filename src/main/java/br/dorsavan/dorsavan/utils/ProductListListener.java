/*
 * Callbacks a product list raises for product or image selection, header and search presses, and
 * tab changes.
 */
package br.dorsavan.dorsavan.utils;

import br.dorsavan.dorsavan.API.models.Product;

public interface ProductListListener {
    void didSelectProduct(Product product);
    void didPressedProductImage(Product product);
    void headerPressed();
    void searchPressed();
    void didChangedTab(int tab);
}
