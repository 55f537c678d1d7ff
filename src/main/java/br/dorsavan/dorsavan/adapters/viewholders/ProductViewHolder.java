/*
 * Binds one product row from row_product. showProduct copies title, description, image, price and
 * per-order limit onto the views, and setHide collapses the card.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

public class ProductViewHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView description;
    public TextView price;
    public TextView maxItens;
    public ImageView image;

    private View card;

    private Context context;

    public ProductViewHolder(Context context){
        super(View.inflate(context, R.layout.row_product, null));
        this.context = context;

        this.title = itemView.findViewById(R.id.title);
        this.description = itemView.findViewById(R.id.description);
        this.price = itemView.findViewById(R.id.price);
        this.image = itemView.findViewById(R.id.image);
        this.card = itemView.findViewById(R.id.card);
        this.maxItens = itemView.findViewById(R.id.max_itens);
    }

    /**
     * GONE rather than INVISIBLE, so the card takes no space; only the card is hidden, and
     * itemView itself stays in the list.
     */
    public void setHide(boolean hide){
        if(hide){
            this.card.setVisibility(View.GONE);
        } else {
            this.card.setVisibility(View.VISIBLE);
        }
    }

    public void showProduct(Product product){
        this.title.setText(product.title);
        this.description.setText(product.productDescription);

        // Rows without an image path collapse the image view instead of loading one.
        if (product.imagePath != null) {
            ImageHelper.loadImageForView(this.image, product.imagePath, product.imageDomain);
            this.image.setVisibility(View.VISIBLE);
        } else {
            this.image.setVisibility(View.GONE);
        }

        product.setTextForValue(this.price);

        // The limit shows only when Cart allows a promotion and it is positive, e.g. 2 reads "2
        // por pedido". Otherwise it is hidden, so a recycled row never keeps an old limit.
        if (Cart.canHavePromotion(product) && product.maxItens > 0) {
            this.maxItens.setVisibility(View.VISIBLE);
            this.maxItens.setText(String.format("%d por pedido", product.maxItens));
        } else {
            this.maxItens.setVisibility(View.GONE);
        }
    }
}
