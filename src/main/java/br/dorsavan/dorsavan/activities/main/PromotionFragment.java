/*
 * Shows a two-column grid of promotions for the saved default address and lets the user narrow it
 * with a search box, a single category picker and toggleable filter chips. User actions only
 * change state on the PromotionAdapter (search text, added or removed filters) and then ask it to
 * refresh; the adapter reports back through didStartLoading and didEndLoading, which drive the
 * loader, empty view and pull-to-refresh spinner. Filters are fetched once on first show, and
 * local broadcasts keep the address label and cart badge in sync while the fragment is attached.
 * configureLayout must run before onShow or onResume, since those use the adapter and views it
 * creates.
 */
package br.dorsavan.dorsavan.activities.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Filter;
import br.dorsavan.dorsavan.API.models.FilterHeader;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.FilterServices;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionFilterCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.SelectAddressActivity;
import br.dorsavan.dorsavan.adapters.OldSearchAdapter;
import br.dorsavan.dorsavan.adapters.PromotionAdapter;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.PromotionAdapterListener;
import br.dorsavan.dorsavan.utils.DorsaVanFragment;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Acts as the listener for three sources: promotion list events from PromotionAdapter, item picks
 * from the activity's shared ListSelectorView, and taps on saved searches from OldSearchAdapter.
 */
public class PromotionFragment extends DorsaVanFragment implements PromotionAdapterListener, ListSelectorView.ListelectorViewListener, OldSearchAdapter.OldSearchAdapterListener {

    private TextView address;
    private View filterList;
    private EditText search;
    private EmptyView emptyView;
    private RecyclerView recycler, oldSearchRecycler;
    private LinearLayout filterLayout;
    private PromotionAdapter adapter;
    private OldSearchAdapter searchAdapter;
    private Map<String, FilterHeader> filterHeader;
    /**
     * Guards the one-time location update and filter download in onShow, so switching back to this
     * fragment does not reload them.
     */
    private boolean firstLoad = false;
    private CartView cartView;
    private Filter categoryFilter;
    /**
     * Time of the last finished load, set in didEndLoading whether or not it failed; onResume
     * compares against it to decide whether results are stale.
     */
    private Date lastQuery;
    private SwipeRefreshLayout refreshLayout;
    private LoadingListView loader;

    /**
     * Filter chip taps post refreshRunnable with a delay and remove any pending one first, so
     * several quick taps end in a single adapter refresh.
     */
    private Handler hander = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.refresh();
        }
    };

    private CustomButtonView categoryButton;

    public PromotionFragment() {
        super(R.layout.fragment_promotion);
    }

    /**
     * Undoes the receiver and layout-listener registrations made in configureLayout, so broadcasts
     * and keyboard checks stop reaching a detached fragment.
     */
    @Override
    public void onDetach() {
        if (this.addressChangedReceiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this.addressChangedReceiver);
        }

        if (this.receiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(this.receiver);
        }

        if(search != null) {
            search.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }

        super.onDetach();
    }

    /**
     * Runs the location update before loadFilter; updateLocation already triggers the first
     * promotion refresh, and filters only add chips once their request returns.
     */
    @Override
    protected void onShow() {
        super.onShow();

        if (!firstLoad) {
            updateLocation();
            loadFilter();
            firstLoad = true;
        }

        checkCart();
    }

    @Override
    public void configureLayout(View view) {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sets the spinner explicitly; didEndLoading clears it when the adapter finishes.
                refreshLayout.setRefreshing(true);
                adapter.refresh();
            }
        });

        address = (TextView) findViewById(R.id.address);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        GridLayoutManager manager = new GridLayoutManager(mActivity, 2);

        // Every item takes one of the two spans, so the grid always shows two cards per row with
        // no full-width rows.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        recycler.setLayoutManager(manager);
        adapter = new PromotionAdapter(mActivity, this);
        adapter.setTopHeight((int) Utils.dpToPx(12));
        recycler.setAdapter(adapter);

        findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressPressed();
            }
        });

        categoryButton = (CustomButtonView) findViewById(R.id.category_button);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryPressed();
            }
        });

        loader = (LoadingListView) findViewById(R.id.loader);

        cartView = (CartView) findViewById(R.id.cart);
        cartView.setFloating(true);
        // Does nothing when the cart is empty; otherwise the static fields on
        // ListingDetailActivity must be set before callNewActivity, since the new screen reads
        // them and is not given the listing through the intent.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!Cart.isEmpty()) {
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");
                    ListingDetailActivity.listing = Cart.getListing();
                    ListingDetailActivity.openCart = true;
                    ListingDetailActivity.source = "promotion";

                    callNewActivity(ListingDetailActivity.class, null);
                }
            }
        });

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        filterList = findViewById(R.id.filter_list);

        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);

        search = (EditText) findViewById(R.id.search);
        // Added here and removed in onDetach with the same listener instance, which is why
        // keyboardListener is a field and not an inline object.
        search.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

        // Returns true for every action id, so any IME action (Search, Done, Enter) runs the
        // search and the editor does not handle it further.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchPressed();
                return true;
            }
        });

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPressed();
            }
        });

        oldSearchRecycler = (RecyclerView) findViewById(R.id.old_search_recycler);
        oldSearchRecycler.setLayoutManager(new LinearLayoutManager(mActivity));

        searchAdapter = new OldSearchAdapter(mActivity, this);
        oldSearchRecycler.setAdapter(searchAdapter);

        // Fills the recent-search list from stored preferences; it stays hidden until
        // keyboardListener sees the keyboard open.
        searchAdapter.setArray(PreferenceData.getOldSearchPromotions());

        // Registered against the local broadcast manager only, so only broadcasts sent through
        // LocalBroadcastManager in this process reach these receivers.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(addressChangedReceiver, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_ADDRESS_CHANGED)));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));
    }

    private BroadcastReceiver addressChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocation();
        }
    };

    /**
     * On a cart change, updates the floating cart view and re-binds the visible cards without a
     * new network request.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCart();
            adapter.dataSetChanged();
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Whole minutes since the last load, truncated: 45 minutes 59 seconds gives 45 and
        // refreshes; exactly 30 minutes does not, because the check is strictly greater than 30.
        // Nothing happens before the first load completes, when lastQuery is null.
        if (lastQuery != null) {
            long totalMinutes = (long)((new Date().getTime() - lastQuery.getTime()) / (1000 * 60));
            if (totalMinutes > 30) {
                adapter.refresh();
            }
        }

        // Adjusts the layout params object in place to lift the cart view 6dp while an order is
        // active.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) cartView.getLayoutParams();
        if(PreferenceData.activeOrder() != null) {
            rlp.bottomMargin = (int) Utils.dpToPx(6);
        } else {
            rlp.bottomMargin = 0;
        }
    }

    /**
     * An empty query is still passed to the adapter, which clears the search, but only non-empty
     * text is saved to history; the history list is re-read afterwards so it shows the updated
     * order.
     */
    public void searchPressed() {
        Utils.closeKeyboard(mActivity);
        String searchString = search.getText().toString();

        adapter.setSearch(searchString);

        if(searchString.length() > 0) {
            PreferenceData.addOldSearchPromotion(searchString);
            searchAdapter.setArray(PreferenceData.getOldSearchPromotions());
        }
    }

    /**
     * Fires on every layout pass of the search field's tree and shows the recent-search list only
     * while the keyboard is open over it.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(Utils.isKeyboardOpen(search)) {
                oldSearchRecycler.setVisibility(View.VISIBLE);
            } else {
                oldSearchRecycler.setVisibility(View.GONE);
            }
        }
    };

    private void checkCart() {
        cartView.update();
    }

    /**
     * The response is kept in filterHeader, which categoryPressed, didSelectItem and getItemName
     * read later.
     */
    private void loadFilter() {
        FilterServices.showPromotionFilters(mActivity, new PromotionFilterCallback() {
            @Override
            public void onSuccess(Map<String, FilterHeader> filterHeaders) {
                filterHeader = filterHeaders;

                if(filterHeader != null) {
                    if(filterHeader.containsKey("categories")) {
                        // Inserts a cancel entry at index 0 of the categories list; didSelectItem
                        // treats position 0 as clearing the category, and all real categories
                        // shift up by one.
                        filterHeader.get("categories").filters.add(0, new Filter("-1", "Cancelar filtro"));
                    }

                    // Chips are built only when a "filter" group exists; without it filterList
                    // keeps its layout visibility.
                    if(filterHeader.containsKey("filter")) {
                        setupFilterList();
                    }
                }
            }

            @Override
            public void onFailure(ApiError error) {
            }
        });
    }

    /**
     * Clears the row and puts categoryButton back first, so the category picker always leads and
     * the chips follow in server order.
     */
    private void setupFilterList() {
        filterLayout.removeAllViews();

        filterLayout.addView(categoryButton);

        ArrayList<Filter> filters = filterHeader.get("filter").filters;

        int padding = (int) Utils.dpToPx(4);
        int separator = (int) Utils.dpToPx(12);

        // Toggles a filter button and refreshes the list after a short delay
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels a refresh queued by an earlier tap; with three taps 300ms apart, only
                // one refresh runs, 1000ms after the third tap.
                hander.removeCallbacks(refreshRunnable);

                CustomButtonView customButtonView = (CustomButtonView)view;

                // The on tag holds 0 or 1 and is set to 0 for every chip at creation, so the
                // unboxing cast always finds an Integer.
                int on = (int) customButtonView.getTag(R.id.promotion_category_on);
                if(on == 0) {
                    customButtonView.setBackgroundResource(R.color.appGreen);
                    customButtonView.setTextColor(Color.WHITE);
                    customButtonView.setTag(R.id.promotion_category_on, 1);
                    adapter.addFilter((Filter) customButtonView.getTag(R.id.promotion_category_item));
                } else {
                    customButtonView.setBackgroundColor(Color.WHITE);
                    customButtonView.setTextColor(ContextCompat.getColor(mActivity, R.color.textLight));
                    customButtonView.setTag(R.id.promotion_category_on, 0);
                    adapter.removeFilter((Filter)customButtonView.getTag(R.id.promotion_category_item));
                }

                hander.postDelayed(refreshRunnable, 1000);
            }
        };

        for (int i = 0; i < filters.size(); i++) {
            CustomButtonView button = new CustomButtonView(mActivity);
            button.setSmall(true);
            button.setText(filters.get(i).name);
            button.setTag(R.id.promotion_category_item, filters.get(i));
            button.setTag(R.id.promotion_category_on, 0);
            button.setPadding(padding, 0, padding, 0);
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(ContextCompat.getColor(mActivity, R.color.textLight));
            button.setOnClickListener(clickListener);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = 0;
            lp.rightMargin = separator;

            // Only the first chip gets a left margin; with every chip's right margin this gives
            // 12dp at both ends of the row and 12dp between chips.
            if (i == 0) {
                lp.leftMargin = separator;
            }

            button.setLayoutParams(lp);
            filterLayout.addView(button);
        }

        filterList.setVisibility(View.VISIBLE);
    }

    /**
     * With no saved default address the label keeps its text and no load starts, so the list stays
     * empty until an address broadcast arrives.
     */
    private void updateLocation() {
        Address address = PreferenceData.getAddressDefault();
        if (address != null) {
            this.address.setText(address.addressLine());
            adapter.refresh();
        }
    }

    public void addressPressed() {
        callNewActivity(SelectAddressActivity.class, null);
    }

    /**
     * The shared selector's listener is switched to this fragment before showing, so its pick
     * reaches didSelectItem; nothing is shown if filters have not loaded.
     */
    public void categoryPressed() {
        mActivity.listSelectorView.listener = this;
        if(filterHeader != null && filterHeader.get("categories") != null) {
            mActivity.listSelectorView.show("Selecione uma categoria", filterHeader.get("categories").filters);
        }
    }

    /**
     * The full loader only appears when no promotions are shown yet; reloading a populated list
     * relies on the swipe spinner instead.
     */
    @Override
    public void didStartLoading() {
        emptyView.dismiss();

        if (adapter.getPromotionCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectProduct(Product product) {
        AnalyticsUtils.logListingView(product.listing, "promotion");

        ListingDetailActivity.product = product;
        ListingDetailActivity.source = "promotion";

        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didSelectProductImage(Product product) {
        mActivity.previewView.show(mActivity.contentView, product);
    }

    /**
     * With no promotions, the error message or a default text fills the empty view; when results
     * already exist, an error is shown as a dialog so the list stays visible.
     */
    @Override
    public void didEndLoading(ApiError error) {
        lastQuery = new Date();
        refreshLayout.setRefreshing(false);
        loader.dismiss();

        if (adapter.getPromotionCount() == 0) {
            if (error != null) {
                emptyView.show(error.getMessage());
            } else {
                emptyView.show("Nenhuma promoção encontrada no endereço selecionado");
            }
        } else {
            if (error != null) {
                DialogBuilder.dialogWithMessage(mActivity, error.getMessage());
            }
        }
    }

    /**
     * Cancels any pending chip refresh, since this method refreshes at once and that refresh
     * already includes the chip filters set so far.
     */
    @Override
    public void didSelectItem(int position) {
        hander.removeCallbacks(refreshRunnable);

        // Position 0 is the cancel entry added in loadFilter, so it clears the category without
        // adding a filter.
        if (position == 0) {
            if(categoryFilter != null) {
                adapter.removeFilter(categoryFilter);
            }

            categoryFilter = null;
            categoryButton.setText("Selecione uma categoria");
        } else {
            // The previous category is removed before the new one is added, so at most one
            // category filter is active; picking position 2 adds the second real category.
            if(categoryFilter != null) adapter.removeFilter(categoryFilter);
            categoryFilter = filterHeader.get("categories").filters.get(position);
            adapter.addFilter(categoryFilter);
            categoryButton.setText(filterHeader.get("categories").filters.get(position).name);
        }

        adapter.refresh();
    }

    @Override
    public String getItemName(int position) {
        // Uses the same list, cancel entry included, that categoryPressed passed to the selector,
        // so positions line up with didSelectItem.
        return filterHeader.get("categories").filters.get(position).name;
    }

    @Override
    public void getImage(ImageView imageView, int position) {

    }

    /**
     * Copies the chosen past search into the box and runs it as a typed search, which also moves
     * it in the saved history.
     */
    @Override
    public void didSelectSearch(String search) {
        this.search.setText(search);
        searchPressed();
    }
}
