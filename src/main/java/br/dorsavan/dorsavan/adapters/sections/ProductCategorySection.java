/*
 * Shows one product category as a collapsible block: a header with the category title and an
 * expand/collapse icon, followed by the category's products. Tapping the header flips hide, which
 * cuts the rows down to the first product and redraws. While the block is collapsed, taps on rows
 * and on product images are ignored. A row tap reports productSelected, and an image tap reports
 * imageSelected, with the row position carried in the image's view tag.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.models.ProductCategory;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.ProductViewHolder;

public class ProductCategorySection extends RecyclerViewAdapterSection<ProductViewHolder> implements View.OnClickListener {

    private ProductCategory category;
    private Context context;
    private ProductCategorySectionListener listener;

    /**
     * show removes the whole section, header included, while hide only collapses it to one
     * product.
     */
    private boolean show;
    private boolean hide;



    public ProductCategorySection(Context context, ProductCategory category, ProductCategorySectionListener listener) {
        super();
        this.context = context;
        this.category = category;
        this.listener = listener;
        show = true;
        hide = false;
    }

    @Override
    public ProductViewHolder onCreateViewHolder() {
        ProductViewHolder holder =  new ProductViewHolder(context);
        holder.image.setClickable(true);
        holder.image.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        holder.showProduct(category.products.get(position));
        // The position tag lets the shared onClick find this row's product; it is refreshed on
        // every bind, so recycled images stay correct.
        holder.image.setTag(position);
        holder.setHide(hide);
    }

    /**
     * Does not notify; the new value applies on the next redraw.
     */
    public void setShow(boolean show){
        this.show = show;
    }

    public void setHide(boolean hide){
        this.hide = hide;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if(show && category != null){
            if(hide){
                // min guards an empty category, giving 0 rows instead of 1.
                return Math.min(1, category.products.size());//show the first one
            }
            return category.products.size();
        }
        return 0;
    }

    @Override
    public boolean hasHeader() {
        // A count above zero requires a non-null category, so onBindHeaderView can read
        // category.title without a null check.
        return getItemCount() > 0;
    }

    @Override
    public int getHeaderLayout() {
        return R.layout.header_section;
    }

    @Override
    public void onBindHeaderView(View headerView) {
        TextView textView = (TextView) headerView.findViewById(R.id.title);
        textView.setText(category.title);
        ImageView imageView = (ImageView) headerView.findViewById(R.id.image);
        if(hide){
            imageView.setImageResource(R.drawable.expand_more);
        }else{
            imageView.setImageResource(R.drawable.expand_less);
        }

        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHeaderClick(float x, float y) {
        setHide(!hide);
    }

    @Override
    public void onItemClick(int pos) {
        if(hide) {
            return;
        }
        if(listener != null){
            listener.productSelected(category.products.get(pos));
        }
    }

    @Override
    public void onClick(View v) {
        if(hide) {
            return;
        }
        if(listener != null){
            // Casts the Integer tag set in onBindViewHolder back to the row position.
            listener.imageSelected(category.products.get((int)v.getTag()));
        }
    }



    public interface ProductCategorySectionListener {
        public void productSelected(Product product);
        public void imageSelected(Product product);
    }
}
