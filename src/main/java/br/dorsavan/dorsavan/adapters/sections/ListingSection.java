/*
 * Feeds one titled block of store listings into a sectioned RecyclerView. Callers fill the
 * internal list through addListing, addListings or removeIfHas. The library then asks getItemCount
 * and onBindViewHolder to draw rows, and onItemClick hands the tapped Listing to the
 * ListingListAdapterListener. Each row is a ListingViewHolder inflated from row_listing, and its
 * showListing sets every badge, price and visibility from one Listing, so a recycled row carries
 * nothing over from its last use. The titled header appears only while the section has rows and
 * showTitle is set.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.CustomTextView;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class ListingSection extends RecyclerViewAdapterSection<ListingSection.ListingViewHolder> {
    /**
     * Used both by the inner view holder to inflate rows and during binding to resolve colours.
     */
    private Context context;
    /**
     * Its order is the row order; positions passed to onBindViewHolder and onItemClick index
     * straight into it.
     */
    private ArrayList<Listing> listings;
    private String title;
    private ListingListAdapterListener listener;
    private boolean showTitle;

    public ListingSection(Context context, String title, ListingListAdapterListener listener) {
        this.context = context;
        this.listings = new ArrayList<>();
        this.title = title;
        this.listener = listener;
        // The header is on by default; setShowTitle can turn it off while keeping the title.
        showTitle = true;
    }

    /**
     * Matches by id rather than by object, so a fresh copy of the same listing counts as present;
     * an empty list returns false.
     */
    public boolean hasListing(Listing listing){
        for(int i = 0; i < listings.size(); i++){
            if(listings.get(i).id == listing.id){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with the same id and stops. Unlike clear and addListings it
     * does not notify, so the visible rows change only after a later notify on this section.
     */
    public void removeIfHas(Listing listing){
        for(int i = 0; i < listings.size(); i++){
            if(listings.get(i).id == listing.id){
                listings.remove(i);
                return;
            }
        }
    }

    public void clear(){
        listings.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying, so many calls can be followed by a single notify. No duplicate
     * check is made; pair it with hasListing if ids must stay unique.
     */
    public void addListing(Listing listing){
        listings.add(listing);
    }

    public void addListings(ArrayList<Listing> listings){
        this.listings.addAll(listings);
        notifyDataSetChanged();
    }

    public void setShowTitle(boolean show){
        showTitle = show;
        notifyDataSetChanged();
    }

    @Override
    public ListingViewHolder onCreateViewHolder() {
        return new ListingViewHolder();
    }

    @Override
    public void onBindViewHolder(ListingViewHolder holder, int position) {
        holder.showListing(listings.get(position));
    }

    @Override
    public int getItemCount() {
        return listings.size();
    }

    @Override
    public boolean hasHeader() {
        // All three conditions must hold, so either a null title or an empty list suppresses the
        // header and an empty section takes no space.
        return showTitle && title != null && listings.size() > 0;
    }

    @Override
    public int getHeaderLayout() {
        return R.layout.header_section;
    }

    @Override
    public void onBindHeaderView(View headerView) {
        TextView textView = (TextView) headerView.findViewById(R.id.title);
        textView.setText(title);
    }

    @Override
    public void onItemClick(int pos) {
        // pos is the row's index within this section, so it maps directly to the listings entry.
        listener.didSelectListing(listings.get(pos));
    }


    /**
     * Not static, so it can use the section's context for inflation and colours.
     */
    class ListingViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        ImageView shippingImage;
        CustomTextView name;
        CustomTextView cashbackAmount;
        CustomTextView cashbackType;
        CustomTextView shippingTime;
        CustomTextView shipping;
        CustomTextView freeShipping;

        View gradeLayout;
        CustomTextView grade;
        View closeFilter;
        View newBadge;

        View cupomBadge;
        CustomTextView cupomValue;

        View advertisementLayout;

        public ListingViewHolder() {
            // Inflated with no parent, so the row's layout params come from the RecyclerView when
            // it attaches the row.
            super(View.inflate(context, R.layout.row_listing,null));

            this.image = (ImageView) itemView.findViewById(R.id.image);
            this.shippingImage = (ImageView) itemView.findViewById(R.id.shipping_image);

            this.name = (CustomTextView) itemView.findViewById(R.id.name);
            this.cashbackAmount = (CustomTextView) itemView.findViewById(R.id.cashback_amount);
            // Set once here because every row draws its cashback text as a badge, whatever the
            // listing.
            this.cashbackAmount.setBadge(true);
            this.cashbackType = (CustomTextView) itemView.findViewById(R.id.cashback_type);
            this.shippingTime = (CustomTextView) itemView.findViewById(R.id.shipping_time);
            this.shipping = (CustomTextView) itemView.findViewById(R.id.shipping);
            this.freeShipping = (CustomTextView) itemView.findViewById(R.id.free_shipping);

            this.gradeLayout = itemView.findViewById(R.id.grade_layout);
            this.grade = (CustomTextView) itemView.findViewById(R.id.grade);
            this.closeFilter = itemView.findViewById(R.id.close_filter);
            this.newBadge = itemView.findViewById(R.id.new_badge);

            this.cupomBadge = itemView.findViewById(R.id.cupom_badge);
            this.cupomValue = (CustomTextView) itemView.findViewById(R.id.cupom_value);

            advertisementLayout = itemView.findViewById(R.id.advertismenet_layout);

        }

        /**
         * Every branch sets each view it touches to a definite state, which keeps a recycled
         * holder from showing the previous listing's badges.
         */
        public void showListing(Listing listing){

            ImageHelper.loadImageForView(image,listing.imagePath, listing.imageDomain);
            name.setText(listing.title);

            //Grade
            if(listing.rankQuantity > 0){
                grade.setText(String.format("%.1f", listing.totalScore));
                gradeLayout.setVisibility(View.VISIBLE);
                newBadge.setVisibility(View.GONE);
            }else{
                if(listing.novo){
                    newBadge.setVisibility(View.VISIBLE);
                }else{
                    newBadge.setVisibility(View.GONE);
                }
                gradeLayout.setVisibility(View.GONE);
            }
            // frete gratis

            if(listing.valueForFreeShiping != -1 && listing.shippingValue > 0){
                freeShipping.setVisibility(View.VISIBLE);
                String moneyString = Utils.stringForMoneyInCentsNoCents(listing.valueForFreeShiping);
                SpannableStringBuilder builder = new SpannableStringBuilder(String.format("+%s = Frete Grátis", moneyString));

                // Shrinks the first two characters of the money text, which starts at index 1,
                // right after the plus sign.
                builder.setSpan(new RelativeSizeSpan(0.8f), 1,3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The text is '+', then the money string of length L, then ' = Frete Grátis' of 15
                // characters. The 12-character phrase therefore runs from L+4 to L+16, the end of
                // the string; with L of 4, the green bold spans cover 8 to 20.
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.appGreen)),moneyString.length() + 4, moneyString.length()+16,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new CustomTypefaceSpan(RobinApplication.bold),moneyString.length() + 4, moneyString.length()+16,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                freeShipping.setText(builder);
            }else{
                freeShipping.setVisibility(View.GONE);
            }

            // shipping time

            shippingTime.setText(String.format("%d - %d min", listing.shippingTime, listing.shippingTime + 15));

            //shipping value
            if(listing.shippingValue == 0){
                shippingImage.setColorFilter(ContextCompat.getColor(context,R.color.appGreen));
                shipping.setText("Frete Grátis");
                shipping.setTypeface(RobinApplication.bold);
                shipping.setTextColor(ContextCompat.getColor(context,R.color.appGreen));
            }else{
                shippingImage.setColorFilter(ContextCompat.getColor(context,R.color.textLight));
                SpannableStringBuilder builder = new SpannableStringBuilder(Utils.stringForMoneyInCents(listing.shippingValue));
                builder.setSpan(new RelativeSizeSpan(0.8f), 0,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                shipping.setText(builder);
                shipping.setTypeface(RobinApplication.normal);
                shipping.setTextColor(ContextCompat.getColor(context,R.color.textLight));
            }

            //casback value
            cashbackAmount.setText(String.format("%.0f%%", listing.totalCashback()));
            // A positive special cashback switches both the badge background and the label to
            // orange.
            if(listing.cashbackSpecial > 0){
                cashbackAmount.setBackgroundColor(ContextCompat.getColor(context, R.color.appOrange));
                cashbackType.setTextColor(ContextCompat.getColor(context, R.color.appOrange));
                cashbackType.setText("Cashback Especial");
            }else{
                cashbackAmount.setBackgroundColor(ContextCompat.getColor(context, R.color.appGreen));
                cashbackType.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
                cashbackType.setText("Cashback Robin");
            }

            //Delivery state
            if(listing.deliveryOpen){
                closeFilter.setVisibility(View.GONE);
            }else{
                closeFilter.setVisibility(View.VISIBLE);
            }

            //Cupom
            if(listing.cupom != null){
                cupomBadge.setVisibility(View.VISIBLE);
                SpannableString spanString = new SpannableString(Utils.stringForMoneyInCentsNoCents(listing.cupom.valueInCents));
                spanString.setSpan(new RelativeSizeSpan(0.8f), 0,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cupomValue.setText(spanString);
            }else{
                cupomBadge.setVisibility(View.GONE);
            }

            // Only the exact value 1 shows the advertisement layout; any other number hides it.
            if(listing.advertisement == 1){
                advertisementLayout.setVisibility(View.VISIBLE);
            }else{
                advertisementLayout.setVisibility(View.GONE);
            }
        }
    }
}
