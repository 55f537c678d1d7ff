/*
 * Drives a search screen with two tabs, listings and products. The tabs share one search field,
 * loader, empty view and history list. The listing recycler's visibility holds the tab state:
 * every handler checks it to choose which adapter gets the query and which loading callbacks may
 * touch the shared loader and empty view. Typed or picked queries go to the visible adapter, which
 * reports progress back through the listener callbacks, and non-empty typed queries are also saved
 * to that tab's history. Selecting a result sets static fields on ListingDetailActivity before
 * launching it, and a local broadcast keeps the cart view current.
 */
package br.dorsavan.dorsavan.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.OldSearchAdapter;
import br.dorsavan.dorsavan.adapters.PromotionAdapter;
import br.dorsavan.dorsavan.adapters.SearchListingAdapter;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PromotionAdapterListener;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

/**
 * Acts as the listener for all three adapters it creates, so their callbacks arrive here and are
 * then filtered by the tab currently shown.
 */
public class SearchListingActivity extends DorsaVanActivity implements ListingListAdapterListener, PromotionAdapterListener, OldSearchAdapter.OldSearchAdapterListener {
    private EditText search;
    private EmptyView emptyView;
    private LoadingListView loader;
    private CartView cartView;
    private View listingButton;
    private View productButton;
    private TextView listingText;
    private TextView productText;
    private SearchListingAdapter adapter;
    private PromotionAdapter productAdapter;
    private RecyclerView recyclerView;
    private RecyclerView oldSearchRecycler;
    private OldSearchAdapter searchAdapter;
    private RecyclerView productRecyclerView;
    /**
     * Registered in configureView for the cart-changed broadcast and unregistered in onDestroy;
     * each broadcast only redraws the cart view.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCart();
        }
    };
    // Shows the previous searches only while the keyboard is open
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (Utils.isKeyboardOpen(search)) {
                oldSearchRecycler.setVisibility(View.VISIBLE);
            } else {
                oldSearchRecycler.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Undoes both registrations made in configureView, so neither the local broadcast manager nor
     * the search field's view tree keeps calling into this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if (search != null) {
            search.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        super.onDestroy();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_search_listing;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        search = findViewById(R.id.search);

        search.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        // Any editor action, whatever its id, runs the search; returning true tells the field the
        // action was consumed.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchPressed(null);
                return true;
            }
        });

        emptyView = findViewById(R.id.empty_view);
        loader = findViewById(R.id.loader);
        cartView = findViewById(R.id.cart_view);
        // The cart opens only when it holds items, with openCart set so the detail screen shows
        // the cart for the cart's listing.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Cart.isEmpty()) {
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");
                    ListingDetailActivity.listing = Cart.getListing();
                    ListingDetailActivity.openCart = true;
                    ListingDetailActivity.source = "search";
                    callNewActivity(ListingDetailActivity.class, null);
                }
            }
        });

        listingButton = findViewById(R.id.listing_button);
        listingText = findViewById(R.id.listing_text);
        productButton = findViewById(R.id.product_button);
        productText = findViewById(R.id.product_text);

        oldSearchRecycler = findViewById(R.id.old_search_recycler);
        oldSearchRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchAdapter = new OldSearchAdapter(this, this);
        oldSearchRecycler.setAdapter(searchAdapter);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchListingAdapter(this, this);
        recyclerView.setAdapter(adapter);

        productRecyclerView = findViewById(R.id.recycler_product);
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        // Every item takes one of the two spans, so products fill both grid columns side by side.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        productRecyclerView.setLayoutManager(manager);
        productAdapter = new PromotionAdapter(this, this, true);
        // 12 dp is converted to pixels for the adapter's top spacing.
        productAdapter.setTopHeight((int)Utils.dpToPx(12));
        productRecyclerView.setAdapter(productAdapter);

        // The prompt is shown only when there is no history to display in its place.
        if (searchAdapter.getItemCount() > 0) {
            emptyView.dismiss();
        } else {
            emptyView.show("Digite o nome do estabelecimento que deseja encontrar");
        }
        checkCart();

        // Registered after checkCart, so the view starts current and later cart changes arrive
        // through the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));

        // Selecting the listing tab last means the hint, history list, empty view and loader are
        // set up after all adapters exist.
        Utils.beginEdit(search);
        listingPressed(null);
    }

    private void checkCart() {
        cartView.update();
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    /**
     * Hands the text to the visible tab's adapter even when it is empty, then updates either the
     * empty view or the history.
     */
    public void searchPressed(View v) {
        Utils.closeKeyboard(this);
        String currentSearch = search.getText().toString();
        if (recyclerView.getVisibility() == View.VISIBLE) {
            adapter.setSearch(currentSearch);
        } else {
            productAdapter.setSearch(currentSearch);
        }
        // For an empty query, any stored history takes the place of the prompt; without history,
        // the prompt matches the tab shown.
        if (currentSearch.length() == 0) {
            if (searchAdapter.getItemCount() > 0) {
                emptyView.dismiss();
            } else if (recyclerView.getVisibility() == View.VISIBLE) {
                emptyView.show("Digite o nome do estabelecimento que deseja encontrar");
            } else {
                emptyView.show("Digite o nome do produto que deseja encontrar");
            }
        } else {
            // Only non-empty queries are stored, each tab in its own history, and the list is
            // reloaded so the new entry shows at once.
            if (recyclerView.getVisibility() == View.VISIBLE) {
                PreferenceData.addOldSearch(currentSearch);
                searchAdapter.setArray(PreferenceData.getOldSearch());
            } else {
                PreferenceData.addOldSearchProduct(currentSearch);
                searchAdapter.setArray(PreferenceData.getOldSearchProduct());
            }
        }
    }

    /**
     * Ignored while the product tab is shown. The loader appears only when the list is empty, so a
     * reload over existing results keeps them visible without a spinner.
     */
    @Override
    public void didStartLoadingListings() {
        if (recyclerView.getVisibility() == View.VISIBLE) {
            emptyView.dismiss();
            if (adapter.getListingCount() == 0) {
                loader.show();
            }
        }
    }

    /**
     * The detail screen reads these static fields, so they are set before callNewActivity starts
     * it.
     */
    @Override
    public void didSelectListing(Listing listing) {
        AnalyticsUtils.logListingView(listing, "search_listing");
        ListingDetailActivity.listing = listing;
        ListingDetailActivity.source = "search_listing";
        callNewActivity(ListingDetailActivity.class, null);
    }

    /**
     * Ignored on the product tab. With no results, the empty view carries the error message or the
     * not-found text; with results still shown, an error appears as a dialog so the list stays.
     */
    @Override
    public void didEndLoadingListings(ApiError apiError) {
        if (recyclerView.getVisibility() == View.VISIBLE) {
            loader.dismiss();
            if (adapter.getListingCount() == 0) {
                if (apiError != null) {
                    emptyView.show(apiError.getMessage());
                } else {
                    emptyView.show("Nenhum estabelecimento encontrado com o nome digitado");
                }
            } else {
                if (apiError != null) {
                    DialogBuilder.dialogWithMessage(this, apiError.getMessage());
                }
            }
        }
    }

    /**
     * Product counterpart of didStartLoadingListings, acting only when the listing recycler is
     * hidden and the product grid is empty.
     */
    @Override
    public void didStartLoading() {
        if (recyclerView.getVisibility() != View.VISIBLE) {
            emptyView.dismiss();
            if (productAdapter.getPromotionCount() == 0) {
                loader.show();
            }
        }
    }

    /**
     * Sets product rather than listing on the detail screen, while the analytics event logs the
     * product's listing.
     */
    @Override
    public void didSelectProduct(Product product) {
        AnalyticsUtils.logListingView(product.listing, "search_product");
        ListingDetailActivity.product = product;
        ListingDetailActivity.source = "search_product";
        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didSelectProductImage(Product product) {

    }

    /**
     * Product counterpart of didEndLoadingListings: with an empty grid the empty view gets the
     * error or not-found text, otherwise an error goes to a dialog.
     */
    @Override
    public void didEndLoading(ApiError apiError) {
        if (recyclerView.getVisibility() != View.VISIBLE) {
            loader.dismiss();
            if (productAdapter.getPromotionCount() == 0) {
                if (apiError != null) {
                    emptyView.show(apiError.getMessage());
                } else {
                    emptyView.show("Nenhum produto encontrado com o nome digitado");
                }
            } else {
                if (apiError != null) {
                    DialogBuilder.dialogWithMessage(this, apiError.getMessage());
                }
            }
        }
    }

    /**
     * Fills the field with the picked history entry and searches on the visible tab; unlike
     * searchPressed, it neither adds to the history nor touches the empty view.
     */
    @Override
    public void didSelectSearch(String search) {
        Utils.closeKeyboard(this);
        this.search.setText(search);
        if (recyclerView.getVisibility() == View.VISIBLE) {
            adapter.setSearch(search);
        } else {
            productAdapter.setSearch(search);
        }
    }

    /**
     * Switches to the listing tab by styling both buttons and swapping recycler visibility, which
     * every other method reads as the tab state. It then loads the listing history into the shared
     * list.
     */
    public void listingPressed(View v) {
        listingButton.setBackgroundResource(R.color.appGreen);
        listingText.setTextColor(Color.WHITE);
        productButton.setBackgroundColor(Color.WHITE);
        productText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        recyclerView.setVisibility(View.VISIBLE);
        productRecyclerView.setVisibility(View.GONE);
        search.setHint("Procurar estabelecimento");
        searchAdapter.setArray(PreferenceData.getOldSearch());
        // With no listing results, any history stands in for the prompt; with results, the empty
        // view is hidden.
        if (adapter.getListingCount() == 0) {
            if (searchAdapter.getItemCount() > 0) {
                emptyView.dismiss();
            } else {
                emptyView.show("Digite o nome do estabelecimento que deseja encontrar");
            }
        } else {
            emptyView.dismiss();
        }
        // This replays the adapter's current loading state through the callbacks, so the loader
        // matches the tab just shown. When no load is running, only the loader is hidden and the
        // empty-view message set above stays.
        if (adapter.isLoading()) {
            didStartLoadingListings();
        } else {
            loader.dismiss();
        }
    }

    /**
     * Product mirror of listingPressed, showing the grid and reading history from the product
     * store instead.
     */
    public void productPressed(View v) {
        productButton.setBackgroundResource(R.color.appGreen);
        productText.setTextColor(Color.WHITE);
        listingButton.setBackgroundColor(Color.WHITE);
        listingText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        productRecyclerView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        search.setHint("Procurar produto");
        searchAdapter.setArray(PreferenceData.getOldSearchProduct());
        // With no product results, any history stands in for the prompt; with results, the empty
        // view is hidden.
        if (productAdapter.getPromotionCount() == 0) {
            if (searchAdapter.getItemCount() > 0) {
                emptyView.dismiss();
            } else {
                emptyView.show("Digite o nome do produto que deseja encontrar");
            }
        } else {
            emptyView.dismiss();
        }
        // This mirrors listingPressed: the product adapter's loading state is replayed, and with
        // no load running only the loader is hidden.
        if (productAdapter.isLoading()) {
            didStartLoading();
        } else {
            loader.dismiss();
        }
    }
}
