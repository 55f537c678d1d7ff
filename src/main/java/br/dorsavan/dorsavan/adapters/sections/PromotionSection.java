/*
 * Shows a titled list of promoted products as one section of a sectioned RecyclerView adapter.
 * Callers fill it with clear and add, and onBindViewHolder copies each product's listing, price,
 * discount, shipping, cashback, coupon and ad data onto a reused PromotionViewHolder. Taps go back
 * through PromotionSectionListener: row taps arrive by index in onItemClick, and image taps arrive
 * through one shared listener that reads the row index from the image's tag.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class PromotionSection extends RecyclerViewAdapterSection<PromotionSection.PromotionViewHolder>{

    private Context context;
    /**
     * Rows in display order; every position passed to the bind and click methods indexes this list
     * directly.
     */
    private ArrayList<Product> products;
    private String title;
    private PromotionSectionListener listener;

    public interface PromotionSectionListener {
        void didSelectProduct(Product product);
        void didSelectProductImage(Product product);
    }

    public PromotionSection(Context context, PromotionSectionListener listener, String title){
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.products = new ArrayList<>();
    }

    /**
     * A row outside the list throws IndexOutOfBoundsException from ArrayList.get.
     */
    public void onItemClick(int row) {
        this.listener.didSelectProduct(this.products.get(row));
    }

    public void clear() {
        this.products.clear();
    }

    /**
     * Appends after any current rows and keeps duplicates; a null list throws from addAll.
     */
    public void add(ArrayList<Product> products) {
        this.products.addAll(products);
    }

    @Override
    public boolean hasHeader() {
        // An empty section or a null title gets no header, so an empty section shows nothing at
        // all.
        return title!=null && products.size()>0;
    }

    @Override
    public int getHeaderLayout() {
        return R.layout.header_section;
    }

    @Override
    public void onBindHeaderView(View v) {
        TextView titleTextView = (TextView) v.findViewById(R.id.title);
        titleTextView.setText(title);
    }

    /**
     * One listener is shared by every holder, so it finds its product through the position that
     * onBindViewHolder writes into the image's tag on each bind. This keeps recycled holders
     * reporting their current row.
     */
    private View.OnClickListener imageClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int)v.getTag();
            PromotionSection.this.listener.didSelectProductImage(products.get(index));
        }
    };

    @Override
    public PromotionViewHolder onCreateViewHolder() {
        PromotionViewHolder promotionViewHolder = new PromotionViewHolder();
        promotionViewHolder.image.setClickable(true);

        promotionViewHolder.image.setOnClickListener(this.imageClicker);

        return promotionViewHolder;
    }

    @Override
    public void onBindViewHolder(final PromotionViewHolder holder, int pos) {
        final Product product = products.get(pos);

        holder.image.setTag(pos);

        holder.listing.setText(product.listing.title);

        // The rating appears only once the listing has been ranked. It is printed with one decimal
        // in the default locale, e.g. 4.56 becomes 4.6.
        if (product.listing.rankQuantity > 0){
            holder.rating.setText(String.format("%.1f", product.listing.totalScore));
            holder.rating.setVisibility(View.VISIBLE);
            holder.ratingIcon.setVisibility(View.VISIBLE);
        }else{
            holder.rating.setVisibility(View.GONE);
            holder.ratingIcon.setVisibility(View.GONE);
        }

        // The per-order limit is hidden when it is zero or below or when Cart rejects the product
        // for promotion; a limit of 3 reads "3 por pedido".
        if (product.maxItens <= 0 || !Cart.canHavePromotion(product)){
            holder.maxItens.setVisibility(View.GONE);
        }else{
            holder.maxItens.setVisibility(View.VISIBLE);
            holder.maxItens.setText(String.format("%d por pedido", product.maxItens));
        }


        holder.product.setText(product.title);
        holder.detail.setText(product.productDescription);

        if (product.imagePath != null){
            holder.image.setVisibility(View.VISIBLE);
            // The first bind on a holder posts the sizing so it runs after layout, when getWidth
            // is no longer zero; e.g. a 900 px wide image gets a height of 600 px. After that the
            // squared flag makes later binds load at once into the size already fixed.
            if (!holder.squared) {
                // Size the image to a 3:2 ratio once its width is known
                holder.image.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                        params.width = holder.image.getWidth();
                        params.height = holder.image.getWidth() * 2 / 3;
                        holder.image.setLayoutParams(params);

                        ImageHelper.loadImageForViewWithSize(holder.image, product.imagePath, product.imageDomain, params.width, params.height);
                        holder.squared = true;
                    }
                });
            }else {
                ImageHelper.loadImageForView(holder.image, product.imagePath, product.imageDomain);
            }
        }else{
            holder.image.setVisibility(View.GONE);
        }

        product.setTextForValue(holder.value);
        // A positive original value shows getDiscount as a percent, e.g. 25 gives "25%"; otherwise
        // the badge is hidden.
        if (product.valueOriginal > 0){
            holder.discount.setText(String.format("%d%%", product.getDiscount()));
            holder.discountLayout.setVisibility(View.VISIBLE);
        }else if (product.valueMin > 0){
            holder.discountLayout.setVisibility(View.GONE);
        }else{
            holder.discountLayout.setVisibility(View.GONE);
        }

        // Image visibility is recomputed from both checks. It stays hidden only when there is no
        // image path and no discount badge, so a discounted product keeps the image view visible
        // even without a path.
        if (holder.image.getVisibility() == View.GONE && holder.discountLayout.getVisibility() == View.GONE)
            holder.image.setVisibility(View.GONE);
        else
            holder.image.setVisibility(View.VISIBLE);

        // A threshold of -1 hides the hint, and so does shipping that is 0 or -1; otherwise the
        // text reads "+<amount> = Frete Grátis".
        if (product.listing.valueForFreeShiping != -1 && product.listing.shippingValue > 0){
            holder.freeShipping.setVisibility(View.VISIBLE);

            String freeShipping = Utils.stringForMoneyInCentsNoCents(product.listing.valueForFreeShiping);

            SpannableStringBuilder spannableString = new SpannableStringBuilder(String.format("+%s = Frete Grátis", freeShipping));
            // Indexes 1 to 3 shrink the first two characters after the plus sign. 4 + length to 16
            // + length covers the trailing "Frete Grátis"; e.g. a 5-character amount gives a span
            // from 9 to 21 over a 21-character text.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), 1, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.appGreen)), 4+freeShipping.length(), 16+freeShipping.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new CustomTypefaceSpan(RobinApplication.bold), 4+freeShipping.length(), 16+freeShipping.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.freeShipping.setText(spannableString);
        }else{
            holder.freeShipping.setVisibility(View.GONE);
        }

        // -1 hides shipping. 0 shows a green bold free label, and any other value shows the
        // formatted price in the light color. Both visible branches set typeface and color because
        // a recycled holder may still carry the other branch's style.
        if (product.listing.shippingValue == -1){
            holder.shippingLayout.setVisibility(View.GONE);
        }else if (product.listing.shippingValue == 0){
            holder.shippingLayout.setVisibility(View.VISIBLE);

            holder.shippingImage.setColorFilter(ContextCompat.getColor(context, R.color.appGreen));

            holder.shipping.setText("Frete Grátis");
            holder.shipping.setTypeface(RobinApplication.bold);
            holder.shipping.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
        }else{
            holder.shippingLayout.setVisibility(View.VISIBLE);

            holder.shippingImage.setColorFilter(ContextCompat.getColor(context, R.color.textLight));

            SpannableStringBuilder spannableString = new SpannableStringBuilder(Utils.stringForMoneyInCents(product.listing.shippingValue));
            // Only the first two characters of the formatted amount are drawn at 80% size.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.shipping.setText(spannableString);
            holder.shipping.setTypeface(RobinApplication.normal);
            holder.shipping.setTextColor(ContextCompat.getColor(context, R.color.textLight));
        }

        // Special cashback turns the badge orange instead of green. The total is rounded to a
        // whole percent, e.g. 7.5 shows as "8%".
        if (product.listing.cashbackSpecial > 0){
            holder.cashbackBadge.setBackgroundResource(R.color.appOrange);
        }else {
            holder.cashbackBadge.setBackgroundResource(R.color.appGreen);
        }

        holder.cashbackValue.setText(String.format("%.0f%%", product.listing.totalCashback()));

        if (product.listing.cupom != null){
            holder.cupomBadge.setVisibility(View.VISIBLE);
            holder.cupomValue.setText(Utils.stringForMoneyInCentsNoCents(product.listing.cupom.valueInCents));
        }else{
            holder.cupomBadge.setVisibility(View.GONE);
        }

        if (product.listing.deliveryOpen){
            holder.closeFilter.setVisibility(View.GONE);
        }else{
            holder.closeFilter.setVisibility(View.VISIBLE);
        }

        // Only an advertisement value of exactly 1 shows the ad marker.
        if (product.advertisement == 1) {
            holder.advertisementLayout.setVisibility(View.VISIBLE);
        } else {
            holder.advertisementLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }


    /**
     * As an inner class, it inflates row_promotion with the section's context. Field initializers
     * run after the super constructor, so itemView is already the inflated row when the views are
     * looked up.
     */
    class PromotionViewHolder extends RecyclerView.ViewHolder {

        TextView listing = itemView.findViewById(R.id.listing);
        TextView rating = itemView.findViewById(R.id.rating);
        TextView product = itemView.findViewById(R.id.product);
        TextView detail = itemView.findViewById(R.id.detail);
        TextView value = itemView.findViewById(R.id.value);
        TextView discount = itemView.findViewById(R.id.discount);
        ImageView image = itemView.findViewById(R.id.image);

        View ratingIcon = itemView.findViewById(R.id.rating_icon);
        View closeFilter = itemView.findViewById(R.id.close_filter);

        View discountLayout = itemView.findViewById(R.id.discount_layout);

        /**
         * Belongs to the holder, not to the product. It is set once the posted sizing task has run
         * and is never cleared, so a recycled holder keeps the size from its first bind.
         */
        boolean squared = false;

        TextView shipping = itemView.findViewById(R.id.shipping);
        TextView freeShipping = itemView.findViewById(R.id.free_shipping);
        View shippingLayout = itemView.findViewById(R.id.shipping_layout);
        ImageView shippingImage = itemView.findViewById(R.id.shipping_image);

        View cashbackBadge = itemView.findViewById(R.id.cashback_badge);
        TextView cashbackValue = itemView.findViewById(R.id.cashback_value);

        View cupomBadge = itemView.findViewById(R.id.cupom_badge);
        TextView cupomValue = itemView.findViewById(R.id.cupom_value);

        TextView maxItens = itemView.findViewById(R.id.max_itens);

        View advertisementLayout = itemView.findViewById(R.id.advertismenet_layout);

        public PromotionViewHolder() {
            super(View.inflate(context, R.layout.row_promotion, null));
        }

    }

}
