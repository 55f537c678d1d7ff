/*
 * Shows the user's favorite listings in a swipe-to-refresh list and keeps the address header and
 * the cart view current through two local broadcasts. configureView finds the views, builds the
 * FavoriteAdapter with this activity as its listener, registers both receivers, and starts the
 * first load through updateLocation. onDestroy unregisters the receivers. The adapter reports when
 * a load starts and ends through the listener methods, which pick the full-screen loader, the
 * empty view or an error dialog depending on whether listings are already shown. Opening a listing
 * hands it to ListingDetailActivity through that class's static fields before starting it.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.FavoriteAdapter;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

public class FavoriteActivity extends DorsaVanActivity implements ListingListAdapterListener {

    private SwipeRefreshLayout refreshLayout;
    private LoadingListView loader;
    private FavoriteAdapter adapter;
    private CartView cartView;
    private TextView location;
    private EmptyView emptyView;
    /**
     * Reloads the header address and the list whenever the default-address broadcast arrives.
     */
    private BroadcastReceiver addressChangedReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { updateLocation(); } };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            checkCart();
        }
    };

    @Override
    protected void onDestroy() {
        // Both receivers stay registered for the activity's whole life, so they are removed here
        // to stop broadcasts reaching the views of a destroyed activity.
        if (addressChangedReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(addressChangedReceiver);
        if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_favorite;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // The spinner is cleared in didEndLoadingListings, which the adapter calls when
                // this reload finishes or fails.
                adapter.refresh();
            }
        });
        loader = findViewById(R.id.loader);
        RecyclerView rvListings = findViewById(R.id.recycler);
        rvListings.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before updateLocation runs at the end of this method, because
        // updateLocation calls adapter.refresh.
        adapter = new FavoriteAdapter(this, this);
        rvListings.setAdapter(adapter);

        cartView = findViewById(R.id.cart_view);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty cart the tap does nothing. ListingDetailActivity reads its input
                // from static fields, so all three are set before it starts; openCart asks it to
                // open with the cart shown.
                if (!Cart.isEmpty()) {
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");
                    ListingDetailActivity.listing = Cart.getListing();
                    ListingDetailActivity.source = "favorite";
                    ListingDetailActivity.openCart = true;
                    callNewActivity(ListingDetailActivity.class, null);
                }
            }
        });

        location = findViewById(R.id.address);
        emptyView = findViewById(R.id.empty_view);

        // The receivers are registered only after every view field is assigned, because their
        // callbacks use location, cartView and adapter.
        LocalBroadcastManager.getInstance(this).registerReceiver
                (addressChangedReceiver, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_ADDRESS_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver
                (receiver, new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));

        checkCart();
        updateLocation();
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    public void addressPressed(View view) {
        callNewActivity(SelectAddressActivity.class, null);
    }

    @Override
    public void didStartLoadingListings() {
        emptyView.dismiss();
        // The full-screen loader appears only when the list is empty; during a reload, the rows
        // already on screen stay visible.
        if (adapter.getListingCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectListing(Listing listing) {
        AnalyticsUtils.logListingView(listing, "favorite");
        ListingDetailActivity.listing = listing;
        ListingDetailActivity.source = "favorite";
        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didEndLoadingListings(ApiError e) {
        refreshLayout.setRefreshing(false);
        loader.dismiss();
        // If the load fails with no listings, the empty view shows the error text in place of the
        // list. If listings are already shown, they stay and the error appears in a dialog. A
        // successful load that returns nothing shows a fixed no-results message.
        if (e != null) {
            if (adapter.getListingCount() == 0) {
                emptyView.show(e.getMessage());
            } else {
                DialogBuilder.dialogWithMessage(this, e.getMessage());
            }
        } else if (adapter.getListingCount() == 0) {
            emptyView.show("Nenhuma empresa encontrada");
        }
    }

    private void checkCart() {
        cartView.update();
    }

    private void updateLocation() {
        // The default address comes from stored preferences, and each change also reloads the
        // favorites.
        Address address = PreferenceData.getAddressDefault();
        location.setText(address.addressLine());
        adapter.refresh();
    }
}
