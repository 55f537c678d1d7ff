/*
 * Builds a sectioned RecyclerView for one listing: a header with name, open status, rating, a
 * coupon or cashback banner and three tabs, then product category sections, a loading indicator,
 * reviews, address, shipping, working hours, payment groups, a collapsible extra-info card and a
 * bottom spacer. The shared int currentOption picks the active tab, and each section's
 * getItemCount returns rows only for its own tab, so a tab change only needs a state update plus
 * dataSetChanged. The constructor adds just the header. setListing supplies the listing and setup
 * adds the other sections. Reviews are fetched only when the reviews tab is first tapped.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.models.ProductCategory;
import br.dorsavan.dorsavan.API.models.UserReview;
import br.dorsavan.dorsavan.API.services.ListingServices;
import br.dorsavan.dorsavan.API.services.callbacks.UserReviewCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.sections.LoadingSection;
import br.dorsavan.dorsavan.adapters.sections.ProductCategorySection;
import br.dorsavan.dorsavan.adapters.sections.SpaceSection;
import br.dorsavan.dorsavan.customViews.StringListView;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.ProductListListener;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also acts as the listener of every ProductCategorySection it creates, forwarding product and
 * image taps to the public listener.
 */
public class ListingDetailAdapter extends SectionedRecyclerViewAdapter implements ProductCategorySection.ProductCategorySectionListener  {

    class ListingDetailHeaderViewHolder extends RecyclerView.ViewHolder{

        /**
         * Java runs these field initializers after the super constructor call, so itemView already
         * holds the inflated header layout when each findViewById runs.
         */
        TextView name = itemView.findViewById(R.id.name);
        TextView status = itemView.findViewById(R.id.status);
        TextView review = itemView.findViewById(R.id.review);
        TextView reviewAmount = itemView.findViewById(R.id.review_amount);
        View reviewLayout = itemView.findViewById(R.id.review_layout);

        View optionsLayout = itemView.findViewById(R.id.options_layout);

        View menu = itemView.findViewById(R.id.menu);
        View reviews = itemView.findViewById(R.id.reviews);
        View info = itemView.findViewById(R.id.info);
        View selector = itemView.findViewById(R.id.selector);

        ImageView image = itemView.findViewById(R.id.image);
        ImageView coin = itemView.findViewById(R.id.coin);

        View searchButton = itemView.findViewById(R.id.search_button);

        TextView cashback = itemView.findViewById(R.id.cashback_special);
        View cashbackLayout = itemView.findViewById(R.id.cashback_layout);

        View infoHeader = itemView.findViewById(R.id.info_head);

        public ListingDetailHeaderViewHolder() {
            // The row is inflated with a null parent, so no parent layout params are applied at
            // inflation.
            super(View.inflate(context, R.layout.row_listing_detail_header, null));
        }
    }

    /**
     * The header section keeps its single view holder in a field. Click listeners are then
     * attached only once, and selectOption can reach the selector bar from a posted Runnable.
     */
    class ListingDetailHeader extends RecyclerViewAdapterSection<ListingDetailHeaderViewHolder> implements View.OnClickListener {

        ListingDetailHeaderViewHolder viewHolder;

        @Override
        public ListingDetailHeaderViewHolder onCreateViewHolder() {
            // The section has at most one row, so the first holder built is returned again on
            // later calls instead of making a new one.
            if(viewHolder == null) {
                viewHolder = new ListingDetailHeaderViewHolder();
                viewHolder.menu.setOnClickListener(this);
                viewHolder.reviews.setOnClickListener(this);
                viewHolder.info.setOnClickListener(this);
                viewHolder.searchButton.setOnClickListener(this);
                viewHolder.infoHeader.setOnClickListener(this);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ListingDetailHeaderViewHolder holder, int position) {
            if(listing != null){

                // A coupon takes precedence over special cashback. Only the coupon branch shows
                // the info header that leads to headerPressed, the cashback branch hides it, and
                // the final branch leaves it as it was.
                if(listing.cupom != null){
                    holder.cashbackLayout.setVisibility(View.VISIBLE);
                    holder.coin.setImageResource(R.drawable.cupom_listing);

                    String cashbackValue = Utils.stringForMoneyInCents(listing.cupom.valueInCents);

                    SpannableStringBuilder builder =
                            new SpannableStringBuilder(String.format("Você possui um cupom no valor de %s neste estabelecimento", cashbackValue));
                    // Index 33 is the length of the literal text before %s, so the bold span
                    // covers exactly the money string; a 7-character value is bolded from 33 to
                    // 40.
                    builder.setSpan(
                            new CustomTypefaceSpan(RobinApplication.bold),
                            33,
                            33 + cashbackValue.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.cashback.setText(builder);
                    holder.infoHeader.setVisibility(View.VISIBLE);
                }else if(listing.cashbackSpecialAmountInCents > 0){
                    holder.cashbackLayout.setVisibility(View.VISIBLE);
                    holder.coin.setImageResource(R.drawable.coin);

                    String cashbackValue = Utils.stringForMoneyInCents(listing.cashbackSpecialAmountInCents);

                    SpannableStringBuilder builder =
                            new SpannableStringBuilder(String.format("Você possui %s de Cashback Especial neste estabelecimento", cashbackValue));
                    // Here the prefix "Você possui " is 12 characters, so the bold span runs from
                    // 12 to 12 plus the value length.
                    builder.setSpan(
                            new CustomTypefaceSpan(RobinApplication.bold),
                            12,
                            12 + cashbackValue.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.cashback.setText(builder);
                    holder.infoHeader.setVisibility(View.GONE);
                }else{
                    holder.cashbackLayout.setVisibility(View.GONE);
                }

                holder.name.setText(listing.title);

                if(listing.deliveryOpen){
                    holder.status.setText("Aberto");
                    holder.status.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
                }else{
                    holder.status.setText("Fechado");
                    holder.status.setTextColor(ContextCompat.getColor(context, R.color.appRed));
                }

                if(listing.rankQuantity > 0){
                    holder.reviewLayout.setVisibility(View.VISIBLE);
                    // The score is formatted with one decimal through the default locale, so the
                    // decimal separator follows the device settings.
                    holder.review.setText(String.format("%.1f", listing.totalScore));

                    // Counts above 999 collapse to a fixed "+999" label, and exactly 1 uses the
                    // singular word.
                    if(listing.rankQuantity > 999){
                        holder.reviewAmount.setText("+999 avaliações");
                    }else{
                        holder.reviewAmount.setText(String.format("%s %s", listing.rankQuantity,
                                listing.rankQuantity == 1 ? "avaliação" : "avaliações"));
                    }

                }else{
                    holder.reviewLayout.setVisibility(View.GONE);
                }

                ImageHelper.loadImageForView(holder.image, listing.imagePath, listing.imageDomain);

                // currentOption starts at -1, so the first bind selects tab 0, which sets
                // currentOption and shows the products. Later binds pass the current tab again,
                // which only repositions the selector.
                if(currentOption <= 0){
                    selectOption(holder.menu, 0);
                }
                if(currentOption == 1){
                    selectOption(holder.reviews, 1);
                }
                if(currentOption == 2){
                    selectOption(holder.info, 2);
                }

            }else{
                holder.cashbackLayout.setVisibility(View.GONE);
                holder.reviewLayout.setVisibility(View.GONE);
                holder.image.setImageResource(R.drawable.clear_box);
            }

            // The tabs and the search button appear only after setup has supplied categories.
            if(categories != null){
                holder.optionsLayout.setVisibility(View.VISIBLE);
                holder.searchButton.setVisibility(View.VISIBLE);
            }else{
                holder.optionsLayout.setVisibility(View.GONE);
                holder.searchButton.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // The header has no row until setListing provides a listing.
            if(listing != null) {
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.menu){
                selectOption(v, 0);
                if(listener != null){
                    listener.didChangedTab(0);
                }
            }else if(v.getId() == R.id.reviews){
                selectOption(v, 1);
                // reviews is still null before the first successful load and after a failed one,
                // so tapping the tab again retries the fetch.
                if(reviews == null) {
                    loadReviews();
                }
                if(listener != null){
                    listener.didChangedTab(1);
                }
            }else if(v.getId() == R.id.info){
                selectOption(v, 2);
                if(listener != null){
                    listener.didChangedTab(2);
                }
            }else if(v.getId() == R.id.search_button){
                if(listener != null){
                    listener.searchPressed();
                }
            }else if(v.getId() == R.id.info_head){
                if(listener != null){
                    listener.headerPressed();
                }
            }
        }

        /**
         * Work is posted to the tab view so that getLeft and getWidth are read after the pending
         * layout pass; at first bind they can still be zero.
         */
        public void selectOption(final View view, final int option){
            view.post(new Runnable() {
                @Override
                public void run() {
                    if(viewHolder != null){
                        // The selector is aligned with the tab's left edge relative to the root,
                        // shifted back by 12dp. A tab at 100px with dpToPx(12) returning 36 gives
                        // an x of 64.
                        viewHolder.selector.setX(getRelativeLeft(view) - (int) Utils.dpToPx(12));
                        ViewGroup.LayoutParams layoutParams = viewHolder.selector.getLayoutParams();
                        layoutParams.width = view.getWidth();
                        viewHolder.selector.setLayoutParams(layoutParams);
                    }

                    // Only a real tab change updates state and refreshes the list. Reselecting the
                    // same tab just moves and resizes the selector.
                    if(option != currentOption){
                        currentOption = option;

                        if(loadingSection != null) {
                            // The loading row is visible only while a review request is in flight
                            // and the reviews tab is active. Switching away hides it even though
                            // the request goes on.
                            if (currentOption == 1 && loadingReview) {
                                loadingSection.setVisible(true);
                            } else {
                                loadingSection.setVisible(false);
                            }
                        }

                        // Product category sections are shown only on tab 0.
                        if (productSections != null) {
                            boolean show = currentOption == 0;
                            for (int i = 0; i < productSections.size(); i++) {
                                productSections.get(i).setShow(show);
                            }
                        }

                        dataSetChanged();
                    }
                }
            });
        }

        /**
         * Adds getLeft up the parent chain until the parent is the root view. A view at 20 inside
         * a parent at 40 that sits directly under the root yields 60.
         */
        private int getRelativeLeft(View myView) {
            if (myView.getParent() == myView.getRootView())
                return myView.getLeft();
            else
                return myView.getLeft() + getRelativeLeft((View) myView.getParent());
        }
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder{
        TextView user = itemView.findViewById(R.id.user);
        TextView grade = itemView.findViewById(R.id.grade);
        TextView date = itemView.findViewById(R.id.date);
        TextView message = itemView.findViewById(R.id.message);
        TextView reply = itemView.findViewById(R.id.reply);

        public ReviewViewHolder() {
            super(View.inflate(context, R.layout.row_review, null));
        }
    }

    /**
     * Lists the loaded reviews on tab 1 and has a header only when at least one review row exists.
     */
    class ReviewsSection extends RecyclerViewAdapterSection<ReviewViewHolder> {

        @Override
        public ReviewViewHolder onCreateViewHolder() {
            return new ReviewViewHolder();
        }

        @Override
        public void onBindViewHolder(ReviewViewHolder holder, int position) {
            // position indexes reviews directly. This is valid because getItemCount returns
            // reviews.size() only when reviews is non-null.
            UserReview userReview = reviews.get(position);

            holder.user.setText(userReview.userName);
            holder.grade.setText(String.format("%.1f", userReview.score));
            holder.date.setText(DateUtils.stringFromDate(userReview.reviewDate));

            // Visibility is set in both branches because holders are reused. A null or empty
            // review or reply text hides its view.
            if(userReview.review != null && userReview.review.length() > 0) {
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(userReview.review);
            }else{
                holder.message.setVisibility(View.GONE);
            }

            if(userReview.reply != null && userReview.reply.length() > 0) {
                holder.reply.setVisibility(View.VISIBLE);
                holder.reply.setText(userReview.reply);
            }else{
                holder.reply.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            if(currentOption == 1 && reviews != null) {
                return reviews.size();
            }else{
                return 0;
            }
        }

        @Override
        public boolean hasHeader() {
            return getItemCount() > 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            ((TextView)view.findViewById(R.id.title)).setText("Avaliações");
            TextView subtitle = view.findViewById(R.id.subtitle);
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText("Avaliações dos últimos 3 meses");
        }
    }

    class InfoViewHolder extends RecyclerView.ViewHolder{
        TextView info = itemView.findViewById(R.id.info);

        public InfoViewHolder() {
            super(View.inflate(context, R.layout.row_listing_info, null));
        }
    }

    class CardInfoViewHolder extends RecyclerView.ViewHolder{
        TextView info = itemView.findViewById(R.id.info);

        public CardInfoViewHolder() {
            super(View.inflate(context, R.layout.row_listing_card_info, null));
        }
    }

    /**
     * Shows the listing address as a single row on tab 2 whenever a listing is set.
     */
    class AddressSection extends RecyclerViewAdapterSection<InfoViewHolder> {

        @Override
        public InfoViewHolder onCreateViewHolder() {
            return new InfoViewHolder();
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            // listing is non-null here, because getItemCount reports this row only when a listing
            // is set.
            holder.info.setText(listing.address);
        }

        @Override
        public int getItemCount() {
            if(currentOption == 2 && listing != null) {
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public boolean hasHeader() {
            return getItemCount() > 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            ((TextView)view.findViewById(R.id.title)).setText("Endereço");
        }
    }

    /**
     * On tab 2 the shipping price, delivery-time range and the default address are shown in the
     * header, and the one row stays empty. The row exists only if a default address is stored and
     * shippingValue is not -1.
     */
    class ShippingSection extends RecyclerViewAdapterSection<InfoViewHolder> {

        @Override
        public InfoViewHolder onCreateViewHolder() {
            return new InfoViewHolder();
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {
            // The row's text view is hidden, so the row carries no visible content of its own.
            holder.info.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            if(currentOption == 2 && listing != null && PreferenceData.getAddressDefault() != null && listing.shippingValue != -1) {
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            TextView title = view.findViewById(R.id.title);

            SpannableString str;
            // A zero value shows "Grátis", whose 6 characters get green medium text. The rest gets
            // light, small, normal-weight text. shippingTime 30 renders "Grátis : 30 - 45 min",
            // since the upper bound is always shippingTime plus 15.
            if(listing.shippingValue == 0){
                str = new SpannableString(String.format("Grátis : %d - %d min", listing.shippingTime, listing.shippingTime + 15));
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.appGreen)), 0, 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.text_medium)), 0, 6,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textLight)), 6, str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.text_small)), 6, str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new CustomTypefaceSpan(RobinApplication.normal), 6, str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                // For a paid delivery the styling split falls at the length of the formatted money
                // string, so the price is dark and medium-sized and the time range after it is
                // light and small.
                String shippingValue = Utils.stringForMoneyInCents(listing.shippingValue);
                str = new SpannableString(String.format("%s : %d - %d min", shippingValue, listing.shippingTime, listing.shippingTime + 15));
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textDark)), 0, shippingValue.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.text_medium)), 0, shippingValue.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textLight)), shippingValue.length(), str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(R.dimen.text_small)), shippingValue.length(), str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new CustomTypefaceSpan(RobinApplication.normal), shippingValue.length(), str.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            title.setText(str);

            ImageView imageView = view.findViewById(R.id.left_image);
            imageView.setImageResource(R.drawable.delivery);
            imageView.setVisibility(View.VISIBLE);

            TextView subtitle = view.findViewById(R.id.subtitle);
            subtitle.setVisibility(View.VISIBLE);
            // The subtitle reads the default address again; getItemCount only admits the row when
            // that address is non-null.
            subtitle.setText(String.format("- %s -", PreferenceData.getAddressDefault().completeLine()));
            subtitle.setTypeface(RobinApplication.normal);
        }

        @Override
        public boolean hasHeader() {
            return true;
        }

    }

    class WorkingTimeViewHolder extends RecyclerView.ViewHolder{
        TextView day = itemView.findViewById(R.id.day);
        TextView time = itemView.findViewById(R.id.time);

        public WorkingTimeViewHolder() {
            super(View.inflate(context, R.layout.row_working_time, null));
        }
    }

    /**
     * Lists the listing's working hours on tab 2 and highlights the entry whose weekDay equals
     * today's Calendar.DAY_OF_WEEK.
     */
    class WorkingTimeSection extends RecyclerViewAdapterSection<WorkingTimeViewHolder> {

        int weekDay;

        public WorkingTimeSection(){
            // The weekday is read once, when setup constructs the section, and bound rows are
            // compared against that stored value.
            weekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        }

        @Override
        public WorkingTimeViewHolder onCreateViewHolder() {
            return new WorkingTimeViewHolder();
        }

        @Override
        public void onBindViewHolder(WorkingTimeViewHolder holder, int position) {
            holder.day.setText(listing.workingTimes.get(position).dayString);
            holder.time.setText(listing.workingTimes.get(position).workingString);
            // Both the day and time text colors are set in each branch so reused holders don't
            // keep a previous highlight.
            if(weekDay == listing.workingTimes.get(position).weekDay){
                holder.day.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
                holder.time.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
            }else{
                holder.day.setTextColor(ContextCompat.getColor(context, R.color.textLight));
                holder.time.setTextColor(ContextCompat.getColor(context, R.color.textLight));
            }
        }

        @Override
        public int getItemCount() {
            // Once a listing is set, its workingTimes list must be non-null, because its size is
            // read here.
            if(currentOption == 2 && listing != null) {
                return listing.workingTimes.size();
            }else{
                return 0;
            }
        }

        @Override
        public boolean hasHeader() {
            return getItemCount() > 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            ((TextView)view.findViewById(R.id.title)).setText("Horário de Funcionamento");
        }
    }

    /**
     * Groups the payment methods into titled rows for tab 2, in the order app, debit card, credit
     * card, others. Groups with no entries are left out.
     */
    class PaymentSection extends RecyclerViewAdapterSection<PaymentViewHolder> {

        class PaymentSectionList{
            String title;
            String[] array;
            String[] images;

            /**
             * Flattens the varargs extras and then the list into parallel name and image arrays.
             * Pix plus two online methods gives arrays of length 3, with Pix at index 0. A null
             * list yields only the extras.
             */
            public PaymentSectionList(String title, ArrayList<PaymentMethod> paymentMethods, PaymentMethod ... paymentsToAdd){
                this.title = title;
                int extras = paymentsToAdd.length;
                if(paymentMethods != null){
                    extras += paymentMethods.size();
                }
                array = new String[extras];
                images = new String[extras];
                for(int i = 0; i < paymentsToAdd.length; i++){
                    array[i] = paymentsToAdd[i].name;
                    images[i] = paymentsToAdd[i].imageUrl;
                }
                if(paymentMethods != null) {
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        array[paymentsToAdd.length + i] = paymentMethods.get(i).name;
                        images[paymentsToAdd.length + i] = paymentMethods.get(i).imageUrl;
                    }
                }
            }
        }

        /**
         * This list is filled once, in the constructor, from the adapter's payment fields as they
         * stood when setup created this section.
         */
        ArrayList<PaymentSectionList> payments = new ArrayList<>();

        public PaymentSection(){
            // onlineMethods, debitMethods, creditMethods and otherMethods must be non-null here,
            // because size() is called on each directly. Only PaymentSectionList itself tolerates
            // a null list.
            if(onlineMethods.size() > 0 || hasPix) {
                // When Pix is enabled it is listed first in the app-payment group, even if there
                // are no online methods.
                if(hasPix){
                    payments.add(new PaymentSectionList("Pagar pelo app", onlineMethods, PaymentMethod.pix()));
                }else {
                    payments.add(new PaymentSectionList("Pagar pelo app", onlineMethods));
                }
            }
            if(debitMethods.size() > 0){
                payments.add(new PaymentSectionList("Cartão de Débito (Máquina)", debitMethods));
            }
            if(creditMethods.size() > 0){
                payments.add(new PaymentSectionList("Cartão de Crédito (Máquina)", creditMethods));
            }
            if(otherMethods.size() > 0 || money != null){
                // The cash method, when present, is listed first in the "Outros" group.
                if(money != null) {
                    payments.add(new PaymentSectionList("Outros", otherMethods, money));
                }else{
                    payments.add(new PaymentSectionList("Outros", otherMethods));
                }
            }
        }

        @Override
        public PaymentViewHolder onCreateViewHolder() {
            return new PaymentViewHolder();
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder holder, int position) {
            // Each row gets its group title, and the StringListView receives the parallel image
            // and name arrays built for that group.
            holder.type.setText(payments.get(position).title);
            holder.text.showImages(payments.get(position).images);
            holder.text.showText(payments.get(position).array);
        }

        @Override
        public int getItemCount() {
            if(currentOption == 2) {
                return payments.size();
            }else{
                return 0;
            }
        }

        @Override
        public boolean hasHeader() {
            return getItemCount() > 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            ((TextView)view.findViewById(R.id.title)).setText("Formas de pagamento");
            TextView subtitle = view.findViewById(R.id.subtitle);

            // A positive minOrder is shown as a red subtitle. The size is passed as
            // COMPLEX_UNIT_PX because getDimensionPixelSize already returns pixels.
            if(listing.minOrder > 0){
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_medium));
                subtitle.setTextColor(ContextCompat.getColor(context, R.color.appRed));
                subtitle.setText(String.format("- Pedido mínimo de %s -", Utils.stringForMoneyInCents(listing.minOrder)));
            }else{
                subtitle.setVisibility(View.GONE);
            }

        }
    }

    class PaymentViewHolder extends RecyclerView.ViewHolder{
        TextView type = itemView.findViewById(R.id.type);
        StringListView text = itemView.findViewById(R.id.text);

        public PaymentViewHolder() {
            super(View.inflate(context, R.layout.row_payment_method, null));
        }
    }

    /**
     * A collapsible "more info" card on tab 2. The open flag is toggled by tapping the header and
     * starts closed.
     */
    class InfoSection extends RecyclerViewAdapterSection<CardInfoViewHolder> {

        private boolean open = false;

        @Override
        public CardInfoViewHolder onCreateViewHolder() {
            return new CardInfoViewHolder();
        }

        @Override
        public void onBindViewHolder(CardInfoViewHolder holder, int position) {
            holder.info.setText(listing.getInfoText());

            // The row is counted whenever info text exists. Collapsing hides the item view with
            // GONE instead of removing the row from the count.
            if(open){
                holder.itemView.setVisibility(View.VISIBLE);
            }else{
                holder.itemView.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            if(currentOption == 2 && listing != null && listing.getInfoText() != null) {
                return 1;
            }else{
                return 0;
            }
        }

        @Override
        public boolean hasHeader() {
            return getItemCount() > 0;
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_section;
        }

        @Override
        public void onBindHeaderView(View view) {
            ((TextView)view.findViewById(R.id.title)).setText("Mais informações");
            ImageView imageView = view.findViewById(R.id.image);
            // The header arrow shows whether tapping will expand or collapse the card.
            if(!open){
                imageView.setImageResource(R.drawable.expand_more);
            }else{
                imageView.setImageResource(R.drawable.expand_less);
            }
            imageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHeaderClick(float x, float y) {
            // Toggling needs a full refresh so that both the header icon and the row's visibility
            // are bound again.
            open = !open;
            notifyDataSetChanged();
        }
    }

    /**
     * Used by every inner view holder to inflate its layout and by the binders to resolve colors
     * and dimensions.
     */
    private Context context;
    private Listing listing;
    private ArrayList<ProductCategory> categories;
    /**
     * Null until a review request succeeds. A non-null value stops further fetches from the
     * header.
     */
    private ArrayList<UserReview> reviews;
    /**
     * Blocks overlapping review requests and drives the loading row's visibility on tab changes.
     */
    private boolean loadingReview;

    private ListingDetailHeader header;
    private LoadingSection loadingSection;
    /**
     * Kept so a tab change can switch every product section's visibility at once.
     */
    private ArrayList<ProductCategorySection> productSections;

    /**
     * May be null. Every forwarding call checks it first.
     */
    public ProductListListener listener;
    /**
     * These payment fields are read only when setup constructs PaymentSection. Changing them
     * afterwards does not alter the groups already built.
     */
    public PaymentMethod money;
    public ArrayList<PaymentMethod> debitMethods;
    public ArrayList<PaymentMethod> creditMethods;
    public ArrayList<PaymentMethod> onlineMethods;
    public ArrayList<PaymentMethod> otherMethods;
    public boolean hasPix;

    /**
     * -1 before the header's first bind. 0 means products, 1 reviews and 2 info, and every
     * section's getItemCount reads it.
     */
    private int currentOption = -1;

    /**
     * Only the header section is added here. Sticky headers are turned off for the whole adapter.
     */
    public ListingDetailAdapter(Context context) {
        this.context = context;
        header = new ListingDetailHeader();
        addSection(header);
        setStickHeader(false);
    }

    /**
     * Setting the listing gives the header its one row, and the refresh makes it appear.
     */
    public void setListing(Listing listing){
        this.listing = listing;
        dataSetChanged();
    }

    /**
     * Sections are added in display order: products, loading indicator, reviews, info sections and
     * a trailing spacer. categories must be non-null, since its size is read directly.
     */
    public void setup(ArrayList<ProductCategory> categories, PaymentMethod money, ArrayList<PaymentMethod> debitMethods, ArrayList<PaymentMethod> creditMethods, ArrayList<PaymentMethod> onlineMethods, ArrayList<PaymentMethod> otherMethods, boolean hasPix){
        this.categories = categories;
        this.money = money;
        this.debitMethods = debitMethods;
        this.creditMethods = creditMethods;
        this.onlineMethods = onlineMethods;
        this.otherMethods = otherMethods;
        // Pix is enabled only when both the argument and the stored preference allow it.
        this.hasPix = hasPix &&  PreferenceData.hasPix();

        productSections = new ArrayList<>();

        for(int i = 0; i < categories.size(); i++){
            // One section per category, in list order, each reporting taps back to this adapter.
            ProductCategorySection section = new ProductCategorySection(context, categories.get(i), this);
            productSections.add(section);
            addSection(section);
        }

        // The loading section sits between the products and the reviews, so its indicator shows
        // above the review list.
        loadingSection = new LoadingSection(context);
        addSection(loadingSection);
        addSection(new ReviewsSection());
        addSection(new AddressSection());
        addSection(new ShippingSection());
        addSection(new WorkingTimeSection());
        addSection(new PaymentSection());
        addSection(new InfoSection());
        // A fixed 52dp spacer ends the list.
        addSection(new SpaceSection(context, (int) Utils.dpToPx(52)));

        dataSetChanged();
    }

    /**
     * Starts one review fetch for the current listing's id, so a listing must be set first. A
     * request already running turns later calls into no-ops.
     */
    private void loadReviews(){
        if(!loadingReview){
            loadingReview = true;
            loadingSection.setVisible(true);

            ListingServices.getListingReviews(context, listing.id, 1, new UserReviewCallback() {
                @Override
                public void onSuccess(ArrayList<UserReview> response) {
                    loadingSection.setVisible(false);
                    reviews = response;

                    // Refreshes immediately only if the reviews tab is still active. Otherwise the
                    // stored reviews appear when that tab is next selected, since the tab change
                    // triggers dataSetChanged.
                    if(currentOption == 1){
                        dataSetChanged();
                    }

                    loadingReview = false;
                }

                @Override
                public void onFailure(ApiError error) {
                    // On failure reviews stays null, so the list shows no reviews and the next tap
                    // on the tab tries again.
                    loadingSection.setVisible(false);
                    loadingReview = false;

                    if(currentOption == 1) {
                        dataSetChanged();
                    }
                }
            });

        }
    }

    @Override
    public void productSelected(Product product) {
        if(listener != null) {
            listener.didSelectProduct(product);
        }
    }

    @Override
    public void imageSelected(Product product) {
        // Forwards a tap on a product's image to the listener, if one is set.
        if(listener != null){
            listener.didPressedProductImage(product);
        }
    }

    /**
     * Searches categories in order and, within each, products in order, returning the first
     * product with a matching id. It throws a plain Exception when none matches, and needs setup
     * to have set categories first.
     */
    public Product productById(long id) throws Exception{
        for(int categoryIndex = 0; categoryIndex < categories.size(); categoryIndex++){
            for(int productIndex = 0; productIndex < categories.get(categoryIndex).products.size(); productIndex++){
                if(categories.get(categoryIndex).products.get(productIndex).id == id){
                    return categories.get(categoryIndex).products.get(productIndex);
                }
            }
        }
        throw new Exception("Product not found");
    }
}
