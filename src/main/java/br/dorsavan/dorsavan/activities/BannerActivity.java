/*
 * Shows one banner's content as either a two-column product grid or a single-column listing list,
 * chosen by banner.product. The banner arrives through the static banner field and is cleared in
 * finish. configureView fills the header, wires the cart view, builds the matching adapter and
 * starts its first refresh. The adapter then calls back into the loading and selection methods.
 * Selections record an analytics view and hand data to ListingDetailActivity through its static
 * fields. A local cart-changed broadcast keeps the cart view current from configureView until
 * onDestroy. onResume refreshes the adapter when more than 30 minutes have passed since the last
 * load ended.
 */
package br.dorsavan.dorsavan.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.BannerListingAdapter;
import br.dorsavan.dorsavan.adapters.BannerProductAdapter;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.ImagePreviewView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PromotionAdapterListener;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.TopItemDecorator;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.Date;

public class BannerActivity extends DorsaVanActivity implements BannerListingAdapter.BannerListingAdapterListener, PromotionAdapterListener, ImagePreviewView.ImagePreviewViewListener {

    /**
     * Must be set before the activity starts, because configureView reads it without a null check.
     */
    public static BannerSearch banner;

    /**
     * Only one of productAdapter and listingAdapter is created, depending on banner.product; the
     * other stays null.
     */
    private LoadingListView loader;
    private BannerListingAdapter listingAdapter;
    private BannerProductAdapter productAdapter;
    private ImagePreviewView imagePreview;
    private View contentView;
    private CartView cartView;
    /**
     * Time the last load ended, set by both end-loading callbacks; while it is null, onResume
     * skips the staleness check.
     */
    private Date lastQuery;

    /**
     * Refreshes the cart view whenever a cart-changed broadcast arrives; it is registered in
     * configureView and unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCart();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The static banner is cleared on finish so the next launch cannot reuse it.
        banner = null;
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lastQuery != null) {
            Date now = new Date();
            // Elapsed time is floored to whole minutes. For example, 1,859,000 ms gives 30 and no
            // refresh, while 1,860,000 ms gives 31 and a refresh. The reload needs strictly more
            // than 30 full minutes.
            long diff = now.getTime() - lastQuery.getTime();
            long minutes = diff / 60000;

            if (minutes > 30) {
                // The same flag that chose the adapter in configureView picks which one to
                // refresh, since the other is null.
                if (banner.product) {
                    productAdapter.refresh();
                } else {
                    listingAdapter.refresh();
                }
            }
        }
    }

    @Override
    public int getContentView() {
        return R.layout.activity_banner;
    }

    @Override
    public void configureView(Bundle bundle) {

        TextView title = findViewById(R.id.title);
        title.setText(banner.name);
        TextView description = findViewById(R.id.description);
        if (banner.text != null) {
            description.setText(banner.text);
        } else {
            description.setVisibility(View.GONE);
        }
        TextView address = findViewById(R.id.address);
        // The header shows the default address stored in PreferenceData.
        address.setText(PreferenceData.getAddressDefault().addressLine());

        contentView = findViewById(R.id.content_view);

        loader = findViewById(R.id.loader);
        imagePreview = findViewById(R.id.image_preview);
        imagePreview.listener = this;
        cartView = findViewById(R.id.cart_view);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an empty cart does nothing. Otherwise it opens the cart's listing in
                // ListingDetailActivity with openCart set.
                if (!Cart.isEmpty()) {
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");
                    ListingDetailActivity.listing = Cart.getListing();
                    // The source falls back to a bare "banner_" prefix when banner has been
                    // cleared.
                    if (banner != null) {
                        ListingDetailActivity.source = "banner_" + banner.endpoint;
                    } else {
                        ListingDetailActivity.source = "banner_";
                    }
                    ListingDetailActivity.openCart = true;
                    callNewActivity(ListingDetailActivity.class, null);
                }

            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Items get a 12dp top decoration, converted to pixels and truncated to int.
        recyclerView.addItemDecoration(new TopItemDecorator((int)Utils.dpToPx(12)));

        if (banner.product) {

            GridLayoutManager manager = new GridLayoutManager(this, 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // Every position takes one of the two spans, so products fill the grid two per
                // row.
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
            recyclerView.setLayoutManager(manager);
            productAdapter = new BannerProductAdapter(this, this, banner);
            recyclerView.setAdapter(productAdapter);

            // The first refresh is started here, and the adapter reports progress through
            // didStartLoading and didEndLoading.
            productAdapter.refresh();
        } else {

            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            listingAdapter = new BannerListingAdapter(this, this, banner, 0);
            recyclerView.setAdapter(listingAdapter);
            // Listings use the didStartLoadingListings and didEndLoadingListings callbacks, with
            // an offset of 0.
            listingAdapter.refresh();
        }

        // Broadcasts only report later changes, so checkCart is also called once here to show the
        // cart's current state.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));
        checkCart();
    }

    @Override
    public void onBackPressed() {

        // The analytics banner origin is dropped on any back press made while the cart is empty,
        // including one that only closes the preview.
        if (Cart.isEmpty()) {
            AnalyticsUtils.fromBanner = null;
        }

        // An open image preview is dismissed first; the screen only closes when the preview is
        // hidden.
        if (imagePreview.getVisibility() == View.VISIBLE) {
            imagePreview.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public void didStartLoadingListings() {
        // The full-screen loader only appears while no listings are loaded yet, so loads that add
        // to a filled list keep the rows visible.
        if (listingAdapter.getListingCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectListing(Listing listing) {

        AnalyticsUtils.logListingView(listing, "banner_" + banner.name);

        ListingDetailActivity.listing = listing;
        ListingDetailActivity.source = "banner_" + banner.endpoint;
        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didEndLoadingListings(ApiError error) {
        // The timestamp is recorded whether or not the load failed, so a failed load also restarts
        // the 30-minute window.
        lastQuery = new Date();
        loader.dismiss();
    }

    @Override
    public void didStartLoading() {
        // This is the product-grid version of the same loader rule, keyed on the promotion count.
        if (productAdapter.getPromotionCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectProduct(Product product) {

        AnalyticsUtils.logListingView(product.listing, "banner_" + banner.name);

        ListingDetailActivity.product = product;
        ListingDetailActivity.source = "banner_" + banner.endpoint;
        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didSelectProductImage(Product product) {
        // The preview is shown over contentView for the tapped product.
        imagePreview.show(contentView, product);
    }

    @Override
    public void didEndLoading(ApiError error) {
        lastQuery = new Date();
        loader.dismiss();
    }

    @Override
    public void addProductPressed(Product product) {
        // Pressing add on a product opens its detail screen, the same as selecting it.
        didSelectProduct(product);
    }

    public void checkCart() {
        cartView.update();
    }

    @Override
    public boolean canAdd(Listing listing, int minimumOrder) {
        // Every listing is accepted here, unlike the per-value filtering in BannerCupomActivity.
        return true;
    }
}
