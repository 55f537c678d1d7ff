/*
 * Shows the home list of listings for the user's default address, with a sliding header, a banner
 * section and a bar of quick filters above a RecyclerView whose adapter does the loading. Filter
 * choices are kept as a JSON object that maps each header key to an object of filter id to filter
 * name. Quick edits build up in tempMap and are saved through PreferenceData after a 500 ms
 * Handler delay, then the list reloads. configureLayout must run before the lifecycle and
 * broadcast callbacks, because they use the views and the adapter it creates. The loader is hidden
 * only once both the listings and the banners have finished, which the two sides track through
 * bannerOk and adapter.isLoading().
 */
package br.dorsavan.dorsavan.activities.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Filter;
import br.dorsavan.dorsavan.API.models.FilterHeader;
import br.dorsavan.dorsavan.API.models.InAppNotification;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.services.BannerServices;
import br.dorsavan.dorsavan.API.services.FilterServices;
import br.dorsavan.dorsavan.API.services.InAppNotificationServices;
import br.dorsavan.dorsavan.API.services.callbacks.BannerCallback;
import br.dorsavan.dorsavan.API.services.callbacks.FastFilterCallback;
import br.dorsavan.dorsavan.API.services.callbacks.InAppNotificationCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.BannerActivity;
import br.dorsavan.dorsavan.activities.BannerCupomActivity;
import br.dorsavan.dorsavan.activities.FavoriteActivity;
import br.dorsavan.dorsavan.activities.FilterActivity;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.SearchListingActivity;
import br.dorsavan.dorsavan.activities.SelectAddressActivity;
import br.dorsavan.dorsavan.adapters.ListingListAdapter;
import br.dorsavan.dorsavan.customViews.BannerSectionView;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.CustomButtonView;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.ListSelectorView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.customViews.StringListView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.BannerViewListener;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.ListingListAdapterListener;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanFragment;
import br.dorsavan.dorsavan.utils.RobinLocationManager;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import carbon.widget.HorizontalScrollView;
import carbon.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callbacks for the adapter, the banner section, the location manager, the popup
 * list selector and the list of active filter names, so all of them report back to this fragment.
 */
public class ListingListFragment extends DorsaVanFragment implements ListingListAdapterListener, BannerViewListener, RobinLocationManager.RobinLocationManagerListener, ListSelectorView.ListelectorViewListener, StringListView.StringListViewListener {

    /**
     * Label that reads "Filtros", or "Filtros (n)" when n filter values are active.
     */
    private TextView filterText;
    /**
     * Last device position from the location manager, or null until didFoundLocation runs;
     * checkFar compares it with the default address.
     */
    private LatLng lastLocation;
    private View favoriteButton;
    private EmptyView emptyView;
    /**
     * Filter edits not yet saved, in the same header key → {id → name} shape as the stored filter.
     * Null means no edit is pending; the first edit fills it from PreferenceData.getFilter(), and
     * each flush sets it back to null.
     */
    private JSONObject tempMap;
    private BannerSectionView bannerSectionView;
    /**
     * Overlay shown when the device is farther than Utils.MAX_DISTANCE() from the default address;
     * tapping it fades it out.
     */
    private View farView;
    private RobinLocationManager locationManager;
    private LinearLayout filterLayout;
    private StringListView filterList;
    /**
     * Quick filter buttons indexed by header key. For multi-select headers the inner keys are
     * filter ids; a single-select header has one entry, stored under its own header key.
     * updateFilter and didSelectItem depend on that layout.
     */
    private Map<String,Map<String,CustomButtonView>> filterButtons;
    /**
     * One listener is shared by every quick filter button and acts on the button's tag. A
     * BannerSearch opens the banner, a Filter toggles that value, and a FilterHeader opens the
     * popup selector.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object data = v.getTag();
            if (data instanceof BannerSearch) {
                didPressedBanner((BannerSearch) data);
            }else if (data instanceof Filter) {
                try {
                    Filter filter = (Filter) data;
                    CustomButtonView button = (CustomButtonView)v;
                    JSONObject map;
                    // Pending edits start from the saved filter, so a toggle adds to the current
                    // selection instead of replacing it.
                    if (tempMap == null) {
                        tempMap = PreferenceData.getFilter();
                        if (tempMap == null) {
                            tempMap = new JSONObject();
                        }
                    }
                    if (tempMap.has(filter.header)) {
                        map = tempMap.getJSONObject(filter.header);
                    }else{
                        map = new JSONObject();
                        tempMap.put(filter.header,map);
                    }
                    // Toggles the value: a saved id is removed and the button goes back to white,
                    // while a new id is stored with its display name and the button turns green.
                    if (map.has(filter.id)) {
                        map.remove(filter.id);
                        button.setBackgroundColor(Color.WHITE);
                        button.setTextColor(ContextCompat.getColor(mActivity,R.color.textDark));
                    }else{
                        map.put(filter.id,filter.name);
                        button.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.appGreen));
                        button.setTextColor(Color.WHITE);
                    }
                    // A header left with no ids is dropped, so no empty groups are saved or
                    // counted later.
                    if (map.length() == 0) {
                        tempMap.remove(filter.header);
                    }

                    // Debounce: every tap restarts the 500 ms timer, so taps at 0, 200 and 400 ms
                    // lead to one save at 900 ms. A queued refreshAdapter is cancelled as well,
                    // because filterUpdate reloads the adapter itself.
                    filterHandler.removeCallbacks(filterUpdate);
                    filterHandler.removeCallbacks(refreshAdapter);
                    filterHandler.postDelayed(filterUpdate,500);
                }catch (JSONException e) {
                    // A JSON failure is rethrown unchecked instead of being swallowed.
                    throw new RuntimeException(e);
                }
            } else if (data instanceof FilterHeader) {
                // Remembers the header, so that didSelectItem and getItemName index its filter
                // list, then opens the shared popup with this fragment as its listener.
                selectedHeader = (FilterHeader) data;
                mActivity.listSelectorView.listener = ListingListFragment.this;
                mActivity.listSelectorView.show(selectedHeader.name,selectedHeader.filters);
            }
        }
    };
    /**
     * Saves the pending edits once the debounce delay ends. The null check covers a run after
     * another path has already flushed and cleared tempMap.
     */
    private Runnable filterUpdate = new Runnable() {
        @Override
        public void run() {
            if (tempMap != null) {
                updateFilterTemp();
            }
        }
    };
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * fragment; both delayed runnables go through it.
     */
    private Handler filterHandler = new Handler();
    /**
     * When the default address changes, updateLocation reloads listings, banners and the distance
     * check.
     */
    private BroadcastReceiver addressChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocation();
        }
    };
    /**
     * Keeps the initial loads in onStart to the first start of this instance.
     */
    private boolean started;
    /**
     * Time the last listing load ended; onResume uses it to decide on a full reload.
     */
    private Date lastQuery;
    private ListingListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView location;
    private RecyclerView recycler;
    /**
     * amountScrolled is clamped to 0..maxScroll and moves the header, while totalScrolled is only
     * floored at 0 and moves the banner section and controls the filter bar.
     */
    private int amountScrolled = 0;
    private int totalScrolled = 0;
    /**
     * Header height plus banner section height, measured after layout.
     */
    private int maxScroll;
    private View header;
    private LoadingListView loader;
    private CartView cartView;
    private FilterHeader selectedHeader;

    /**
     * Passes the layout resource to the base fragment.
     */
    public ListingListFragment(){
        super(R.layout.fragment_listing_list);

    }

    /**
     * Unregisters the three receivers that configureLayout registered, before the base class
     * detaches.
     */
    @Override
    public void onDetach() {
        if (addressChangedReceiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(addressChangedReceiver);
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiver);
        }
        if (loginChanged != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(loginChanged);
        }
        super.onDetach();
    }

    @Override
    public void configureLayout(View fragmentView) {
        location = (TextView) findViewById(R.id.location);
        findViewById(R.id.location_view).setOnClickListener((view) -> {
            locationPressed();
        });

        findViewById(R.id.search_layout).setOnClickListener((view) -> {
            callNewActivity(SearchListingActivity.class,null);
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull to refresh resets the banner offset and reloads banners and listings. The spinner
        // stops in didEndLoadingListings.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                totalScrolled = 0;
                loadBanners();
                adapter.refresh();
            }
        });
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new ListingListAdapter(mActivity,this,this);
        recycler.setAdapter(adapter);
        // The banner section sits behind the list, and the adapter's "empty" placeholder row keeps
        // it visible.
        recycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener(){
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View view = rv.findChildViewUnder(e.getX(),e.getY());
                if (view != null) {
                    Object tag = view.getTag();
                    // Touches on the "empty" placeholder row are forwarded to the banner section behind it
                    if (tag instanceof String && "empty".compareTo((String)tag) == 0) {
                        // Moves a copy of the event into banner coordinates: with the banner
                        // translated to y = -100, a touch at y = 300 arrives at 400. Returning
                        // false lets the list handle the original event as well.
                        MotionEvent clonedEvent = MotionEvent.obtain(e);
                        Matrix matrix = new Matrix();
                        matrix.setTranslate(0,-bannerSectionView.getY());
                        clonedEvent.transform(matrix);
                        bannerSectionView.dispatchTouchEvent(clonedEvent);
                        return false;
                    }
                }

                return super.onInterceptTouchEvent(rv, e);

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                LogUtil.log("++RE++","TOUCH RECYCLER");
                super.onTouchEvent(rv, e);
            }
        });
        header = findViewById(R.id.header);
        // Heights are known only after layout, so the measurement is posted to run later.
        header.post(new Runnable() {
            @Override
            public void run() {
                updateMaxScroll();
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.computeVerticalScrollOffset();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example with maxScroll 400: amountScrolled 380 plus dy 50 is clamped to 400 and
                // the header is fully hidden. A later dy of -30 gives 370, so the header comes
                // back by 30 px at once, even when totalScrolled is much larger.
                amountScrolled += dy;
                totalScrolled += dy;
                if (amountScrolled <= 0) {
                    amountScrolled = 0;
                }
                else if (amountScrolled > maxScroll) {
                    amountScrolled = maxScroll;
                }
                if (totalScrolled <= 0) {
                    totalScrolled = 0;
                }
                updateScroll();
            }
        });
        loader = (LoadingListView) findViewById(R.id.loader);
        // The loader covers the whole screen while the first results load.
        loader.setFull(true);
        cartView = (CartView) findViewById(R.id.cart);
        cartView.setFloating(true);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty cart does nothing. Otherwise the cart's listing and flags are set in
                // static fields of ListingDetailActivity, which is how the detail screen gets
                // them.
                if (!Cart.isEmpty()) {
                    //Tracking
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");

                    ListingDetailActivity.listing = Cart.getListing();
                    ListingDetailActivity.openCart = true;
                    ListingDetailActivity.source = "organic";
                    callNewActivity(ListingDetailActivity.class,null);
                }
            }
        });
        findViewById(R.id.filter_button).setOnClickListener((view) -> {
            // After the full filter screen returns RESULT_OK, the saved filter is painted onto the
            // buttons again, the list reloads and the scroll offsets reset. Any other result
            // changes nothing.
            callNewActivityForResult(FilterActivity.class,null, new ActivityResultListener() {
                @Override
                public void onResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        ListingListFragment.this.updateFilter();
                        adapter.refresh();
                        resetScroll();
                    }
                }
            });
        });
        filterText = (TextView) findViewById(R.id.filter_text);
        // Shows the names of the active filters; tapping one removes it through
        // didSelectStringListViewItem.
        filterList = (StringListView) findViewById(R.id.filter_list);
        filterList.listener = this;
        filterList.setRightImage(R.drawable.close);
        filterList.setSelectionColor(ContextCompat.getColor(mActivity,R.color.appRed));
        filterList.setTextColor(Color.WHITE);
        farView = findViewById(R.id.far_view);
        farView.setOnClickListener((v) -> {
            farView.setVisibility(View.GONE);
            farView.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.fade_out));
        });

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        favoriteButton = findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener((view) -> {
            callNewActivity(FavoriteActivity.class,null);
        });
        bannerSectionView = (BannerSectionView) findViewById(R.id.banner_section_view);
        bannerSectionView.listener = this;
        // Favorites show only for logged-in users; the loginChanged receiver keeps this in step
        // later.
        if (PreferenceData.isUserLogedIn() == false) {
            favoriteButton.setVisibility(View.GONE);
        }
        filterLayout = (LinearLayout) findViewById(R.id.filter_layout);
        filterButtons = new HashMap<>();
        // These three registrations match the unregistrations in onDetach.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(addressChangedReceiver,
                new IntentFilter(getString(R.string.BROADCAST_DEFAULT_ADDRESS_CHANGED)));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver,
                new IntentFilter(getString(R.string.BROADCAST_CART_CHANGED)));
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(loginChanged,
                new IntentFilter(getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));

        // One location fix is requested; the result arrives in didFoundLocation, which runs
        // checkFar.
        locationManager = RobinLocationManager.newManager(mActivity,this);
        locationManager.singleLocation();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads location, cart and quick filters on the first start only; later starts rely on
        // broadcasts and the onResume timeout.
        if(started == false) {
            updateLocation();
            checkCart();
            loadFilter();
            started = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //If last query was 30 min for ago, then force new query
        if (lastQuery != null) {
            // Integer minutes: 1,860,000 ms gives 31, which is over 30, so banners and listings
            // reload. A gap of 30 min 59 s truncates to 30 and does not reload.
            long diffInMillisec = new Date().getTime() - lastQuery.getTime();
            long diffInMin = diffInMillisec / (60 * 1000);
            long fullRefreshTime = 30;
            if (diffInMin > fullRefreshTime) {
                loadBanners();
                adapter.refresh();
            }
        }

        if (bannerSectionView != null) {
            bannerSectionView.setPaused(false);
        }
        // Raises the floating cart by 6 dp while an order is active, and sets the margin back to 0
        // otherwise.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cartView.getLayoutParams();
        if (PreferenceData.activeOrder() != null) {
            params.bottomMargin = (int)Utils.dpToPx(6);
        } else {
            params.bottomMargin = 0;
        }

    }





    @Override
    public void onPause() {
        // Banner playback pauses while the fragment is paused and resumes in onResume.
        super.onPause();
        if (bannerSectionView != null) {
            bannerSectionView.setPaused(true);
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        if (bannerSectionView != null) {
            bannerSectionView.setPaused(false);
        }
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (bannerSectionView != null) {
            bannerSectionView.setPaused(true);
        }
    }

    //==========================================================================
    //region Top Selection
    private void updateMaxScroll() {
        // With a 120 px header and a 480 px banner section this gives 600. The same value goes to
        // the adapter, and updateScroll compares against it to decide when the filter bar shows.
        maxScroll = header.getHeight() + bannerSectionView.getHeight();
        adapter.setTopHeight(maxScroll);
    }

    //endregion

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkCart();
        }
    };

    /**
     * Shows or hides the favorites button to match the current login state.
     */
    private final BroadcastReceiver loginChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceData.isUserLogedIn() == true) {
                favoriteButton.setVisibility(View.VISIBLE);
            }else {
                favoriteButton.setVisibility(View.GONE);

            }
        }
    };

    private void checkCart() {
        cartView.update();
    }


    /**
     * Zeroes both offsets and applies them, so the header and banners return to their starting
     * places after a reload.
     */
    private void resetScroll() {
        totalScrolled = 0;
        amountScrolled = 0;
        updateScroll();
    }

    /**
     * The header moves up by the clamped amount and the banners by the full amount. The filter bar
     * slides in once totalScrolled passes the adapter's top height, and leaves below it. The
     * visibility checks make each animation play only on a change of state.
     */
    private void updateScroll() {
        header.setTranslationY(-amountScrolled);
        bannerSectionView.setTranslationY(-totalScrolled);
        if (totalScrolled > adapter.getTopHeight() ) {
            if (filterLayout.getVisibility() == View.GONE) {
                filterLayout.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.enter_from_top));
                filterLayout.setVisibility(View.VISIBLE);
            }
        }else {
            if (filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.exit_to_top));
                filterLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a default address the user is sent to choose one. With one, the label, analytics
     * city, listings, banners, distance check, scroll and in-app notification all refresh for it.
     */
    private void updateLocation() {
        Address address = PreferenceData.getAddressDefault();
        if (address == null) {
            locationPressed();
        }else{
            location.setText(address.addressLine());
            AnalyticsUtils.setCidade(address);
            adapter.refresh();
            loadBanners();
            checkFar();
            resetScroll();
            checkInAppNotification(address);
        }
    }

    /**
     * Builds the quick filter bar from the service. A null result or a failure leaves the bar as
     * it is.
     */
    private void loadFilter() {
        FilterServices.getFastFilter(this.mActivity, new FastFilterCallback() {
            @Override
            public void onSuccess(ArrayList<Map<String, FilterHeader>> serviceResult) {
                if (serviceResult != null) {
                    setupFilters(serviceResult);
                }
            }

            @Override
            public void onFailure(ApiError error) {
            }
        });
    }

    /**
     * Rebuilds the bar from scratch: each map in the result becomes one horizontally scrolling
     * row, and each header in it adds its buttons to that row.
     */
    private void setupFilters(ArrayList<Map<String, FilterHeader>> serviceResult) {
        filterButtons.clear();
        filterLayout.removeAllViews();
        int bottomMargin = (int) Utils.dpToPx(12);
        for (Map<String, FilterHeader> row : serviceResult) {
            HorizontalScrollView scrollView = new HorizontalScrollView(mActivity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = bottomMargin;
            scrollView.setLayoutParams(layoutParams);
            LinearLayout container = new LinearLayout(mActivity);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(container);

            CustomButtonView button = null;
            for (String key : row.keySet()) {
                FilterHeader filterHeader = row.get(key);
                // A quantity of 0 means multi-select: one toggle button for each filter value.
                if (filterHeader.quantity == 0) {
                    //Generate multiple selection buttons
                    Map<String,CustomButtonView> subButtons = new HashMap<>();
                    filterButtons.put(filterHeader.key,subButtons);
                    for (Filter filter : filterHeader.filters) {
                        button = new CustomButtonView(mActivity);
                        button.setSmall(true);
                        button.setText(filter.name);
                        button.setBackgroundColor(Color.WHITE);
                        button.setTextColor(ContextCompat.getColor(mActivity,R.color.textDark));
                        //Check if header contains banner
                        if (filterHeader.banner) {
                            CustomButtonView finalButton = button;
                            ImageHelper.downloadImage(filter.bannerSearch.iconUrl, new ImageHelper.ImageHelperListener() {
                                @Override
                                public void didDownloadImage(Bitmap image, String url) {
                                    finalButton.setImageBitmap(image);
                                }
                            });
                            button.setTag(filter.bannerSearch);

                        }else {
                            button.setTag(filter);
                        }
                        button.setOnClickListener(filterClickListener);
                        subButtons.put(filter.id,button);
                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams.leftMargin = bottomMargin;
                        button.setLayoutParams(layoutParams);
                        container.addView(button);
                    }
                }else {
                    //Generate selection buttons

                    Map<String,CustomButtonView> subButtons = new HashMap<>();
                    filterButtons.put(filterHeader.key,subButtons);

                    ArrayList<Filter> filters = filterHeader.filters;
                    // Adds a "Cancelar filtro" entry with id "-1" at the front of the header's own
                    // filter list, so the popup shows it first. Its header is set so didSelectItem
                    // can use it as the tempMap key.
                    filters.add(0,new Filter("-1","Cancelar filtro"));
                    filters.get(0).header = filterHeader.key;



                    // Single-select headers get one red dropdown button tagged with the
                    // FilterHeader. The right image marks it as a dropdown, and clearFilterButtons
                    // checks for that image.
                    button = new CustomButtonView(mActivity);
                    button.setSmall(true);
                    button.setText(filterHeader.name);
                    button.setTag(filterHeader);
                    button.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.appRed));
                    button.setTextColor(Color.WHITE);
                    button.setRightImageResource(R.drawable.expand_more);
                    button.setOnClickListener(filterClickListener);
                    layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams.leftMargin = bottomMargin;
                    button.setLayoutParams(layoutParams);
                    container.addView(button);
                    subButtons.put(filterHeader.key,button);
                }
            }
            // layoutParams is now the object attached to the last button created, so this gives
            // the row a right margin that matches the left margins.
            if (button != null) {
                layoutParams.rightMargin = bottomMargin;
                button.setLayoutParams(layoutParams);
            }
            // Rows that produced no buttons are not added.
            if (container.getChildCount() > 0) {
                filterLayout.addView(scrollView);
            }
        }
    }

    /**
     * Paints the saved filter onto the buttons, fills the active-names list, updates the count
     * label, then measures the height again.
     */
    private void updateFilter() {
        JSONObject filter = PreferenceData.getFilter();
        int activeColor = ContextCompat.getColor(mActivity,R.color.appGreen);

        int activeFilters = 0;
        // Resets every button first, so values no longer saved go back to their default look.
        clearFilterButtons();
        if (filter != null) {
            try {
                ArrayList<String> names = new ArrayList<>();
                //Ok existem filtros

                //Itera na lista

                Iterator<String> iterator = filter.keys();
                while (iterator.hasNext()) {
                    String headerKey = iterator.next();
                    JSONObject subFilter = filter.getJSONObject(headerKey);
                    Iterator<String> subIterator = subFilter.keys();
                    while (subIterator.hasNext()) {
                        String subKey = subIterator.next();
                        // A single-select header keeps its button under the header key, so that
                        // button shows the chosen name. A multi-select button is found by filter
                        // id and turns green. The name is counted even when no matching button
                        // exists.
                        if (filterButtons.containsKey(headerKey) ){
                            if (filterButtons.get(headerKey).containsKey(headerKey)) {
                                    CustomButtonView button = filterButtons.get(headerKey).get(headerKey);
                                    button.setText(subFilter.getString(subKey));
                            }else if (filterButtons.get(headerKey).containsKey(subKey)) {
                                CustomButtonView button = filterButtons.get(headerKey).get(subKey);
                                button.setTextColor(Color.WHITE);
                                button.setBackgroundColor(activeColor);
                            }



                        }

                        names.add(subFilter.getString(subKey));
                        activeFilters++;
                    }
                }
                String[] fnames = names.toArray(new String[0]);
                this.filterList.showText(fnames);
                this.filterList.setVisibility(View.VISIBLE);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Example: {"a":{"1":"X","2":"Y"},"b":{"5":"Z"}} gives three names and "Filtros (3)". With
        // no saved values the list hides and the label reads "Filtros".
        if (activeFilters == 0) {
            this.filterList.showText(null);

            this.filterList.setVisibility(View.GONE);
            this.filterText.setText("Filtros");
        }else {
            this.filterText.setText(String.format("Filtros (%d)",activeFilters));

        }
        // Showing or hiding the names list changes the header height, so maxScroll is measured
        // again after layout.
        header.post(new Runnable() {
            @Override
            public void run() {
                updateMaxScroll();
            }
        });
    }

    /**
     * Only dropdown buttons have a right image, and their tag is a FilterHeader, so their text
     * goes back to the header name. Toggle buttons go back to white with dark text.
     */
    private void clearFilterButtons() {
        for (String key : filterButtons.keySet()) {
            Map<String,CustomButtonView> subButtons = filterButtons.get(key);
            for (String subKey : subButtons.keySet()) {
                CustomButtonView button = subButtons.get(subKey);
                if(button.hasRightImage()) {
                    FilterHeader header = (FilterHeader) button.getTag();
                    button.setText(header.name);
                }else {
                    button.setTextColor(ContextCompat.getColor(mActivity,R.color.textDark));
                    button.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Opens address selection; updateLocation also calls it when there is no default address.
     */
    public void locationPressed() {
        callNewActivity(SelectAddressActivity.class,null);
    }

    /**
     * Clears the banners and sets bannerOk to false until bannersRead runs or the request fails. A
     * failure counts as finished and hides the loader if the listings are already done.
     */
    private void loadBanners() {
        bannerOk = false;
        bannerSectionView.clear();
        BannerServices.getBanners(this.mActivity, PreferenceData.getAddressDefault(), new BannerCallback() {

            @Override
            public void onSuccess(ArrayList<BannerSearch> foodBanners, ArrayList<BannerSearch> marketBanners) {
                bannerSectionView.setBanners(foodBanners,marketBanners);
            }

            @Override
            public void onFailure(ApiError error) {
                LogUtil.log("ListingListFragment",error.getMessage());
                bannerOk = true;
                if (adapter.isLoading() == false) {
                    loader.dismiss();
                }
            }
        });
    }

    /**
     * Shows the in-app notification dialog for this address if the service returns one; failures
     * are ignored.
     */
    private void checkInAppNotification(Address address) {
        InAppNotificationServices.getNotification(this.mActivity, address, new InAppNotificationCallback() {
            @Override
            public void onSuccess(InAppNotification serviceResult) {
                if (serviceResult != null) {
                    serviceResult.getDialog(mActivity).show();
                }
            }

            @Override
            public void onFailure(ApiError error) {

            }
        });
    }

    /**
     * Saves the pending edits, repaints, reloads and resets the scroll. Clearing tempMap makes the
     * next edit start again from the saved filter.
     */
    private void updateFilterTemp() {
        PreferenceData.setFilter(tempMap);
        updateFilter();
        adapter.refresh();
        resetScroll();
        tempMap = null;
    }



    //==========================================================================
    //region Listing List
    @Override
    public void didStartLoadingListings() {
        // The loader shows only when the list is empty, so a refresh of a filled list keeps its
        // rows visible.
        emptyView.dismiss();
        if (adapter.getListingCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectListing(Listing listing) {

        //Tracking
        AnalyticsUtils.logListingView(listing,"list");

        ListingDetailActivity.listing = listing;
        ListingDetailActivity.source = "organic";
        callNewActivity(ListingDetailActivity.class,null);
    }

    /**
     * Records the load time and stops the refresh spinner. An empty result shows the error or a
     * default message in the empty view; an error with results already shown opens a dialog
     * instead.
     */
    @Override
    public void didEndLoadingListings(ApiError apiError) {
        lastQuery = new Date();
        refreshLayout.setRefreshing(false);
        if (adapter.getListingCount() == 0) {
            if (apiError != null) {
                emptyView.show(apiError.getMessage());
            }else {
                emptyView.show("Nenhuma empresa encontrada no endereço selecionado");
            }
        }else {
            if (apiError != null) {
                DialogBuilder.dialogWithMessage(mActivity,apiError.getMessage());
            }
        }
        // If the banners are done too, this side hides the loader and starts the first banner
        // video; otherwise bannersRead does it later.
        if(bannerOk) {
            bannerSectionView.bannerVideoView.playVideo(0);
            loader.dismiss();
        }
    }
    //endregion

    //==========================================================================
    //region Banner
    private boolean bannerOk;

    @Override
    public void bannersRead() {
        if (adapter.isLoading() == false) {
            loader.dismiss();
            if (!bannerOk) {
                bannerSectionView.bannerVideoView.playVideo(0);
            }
        }
        bannerOk = true;
        bannerSectionView.post(new Runnable() {
            @Override
            public void run() {
                updateMaxScroll();
            }
        });
    }

    @Override
    public void didPressedBanner(BannerSearch banner) {
        AnalyticsUtils.fromBanner = banner;
        if (banner.listingCupom) {
            BannerCupomActivity.banner = banner;
            callNewActivity(BannerCupomActivity.class, null);
        }else {
            BannerActivity.banner = banner;
            callNewActivity(BannerActivity.class, null);
        }
    }

    //endregion

    private void checkFar() {
        if (this.lastLocation != null && PreferenceData.getAddressDefault() != null) {
            Location locS = new Location("");
            locS.setLatitude(lastLocation.latitude);
            locS.setLongitude(lastLocation.longitude);
            Location locE = new Location("");
            locE.setLatitude(PreferenceData.getAddressDefault().location.latitude);
            locE.setLongitude(PreferenceData.getAddressDefault().location.longitude);

            float distanceInMeters = locS.distanceTo(locE);

            if (distanceInMeters > Utils.MAX_DISTANCE()) {
                if (farView.getVisibility() == View.GONE) {
                    farView.setVisibility(View.VISIBLE);
                    farView.startAnimation(AnimationUtils.loadAnimation(mActivity,R.anim.fade_in));
                }
            }
        }else {
            farView.setVisibility(View.GONE);
        }
    }


    @Override
    public void didSelectItem(int position) {
        try {
            Filter filter = selectedHeader.filters.get(position);
            if (tempMap == null) {
                tempMap = PreferenceData.getFilter();
                if (tempMap == null) {
                    tempMap = new JSONObject();
                }
            }
            JSONObject subfilter = new JSONObject();
            tempMap.put(filter.header,subfilter);
            // Single-select buttons are stored under their own header key in setupFilters.
            CustomButtonView button = filterButtons.get(selectedHeader.key).get(selectedHeader.key);
            if (filter.id.compareTo("-1") == 0) {
                button.setText(selectedHeader.name);
                tempMap.remove(filter.header);
            }else {

                button.setText(filter.name);
                subfilter.put(filter.id,filter.name);
            }
            // Saves at once instead of waiting. Cancelling the queued run first stops the same
            // edits from being saved twice.
            filterHandler.removeCallbacks(filterUpdate);
            filterUpdate.run();
        }catch (Exception e) {

        }
    }

    @Override
    public String getItemName(int position) {

        return selectedHeader.filters.get(position).name;
    }

    @Override
    public void didSelectStringListViewItem(String value) {
        try {
            JSONObject filter = tempMap != null ? tempMap : PreferenceData.getFilter();
            if (filter == null) {
                filter = new JSONObject();
            }
            Iterator<String> iterator = filter.keys();
            String headerKey = null;

            while (iterator.hasNext()) {
                String headerTmp = iterator.next();
                JSONObject subFilter = filter.getJSONObject(headerTmp);
                Iterator<String> subiterator = subFilter.keys();
                while (subiterator.hasNext()) {
                    String filterKey = subiterator.next();
                    String filterName = subFilter.getString(filterKey);
                    if (filterName.compareTo(value) == 0) {
                        subFilter.remove(filterKey);
                        headerKey = headerTmp;
                        break;
                    }
                }
                if (subFilter.length() == 0) {
                    filter.remove(headerTmp);
                }
                if (headerKey != null) {
                    break;
                }
            }

            if (filter.length() == 0) {
                filter = null;
            }
            if (headerKey != null) {
                PreferenceData.setFilter(filter);
                updateFilter();
                // The repaint happens now, but the reload is debounced by 500 ms, so quick
                // removals lead to one refresh.
                filterHandler.removeCallbacks(refreshAdapter);
                filterHandler.postDelayed(refreshAdapter,500);
            }

        }catch (Exception e) {

        }
    }

    /**
     * Reloads the list, resets the scroll and discards pending edits after a removal from the
     * names list.
     */
    private Runnable refreshAdapter = new Runnable() {
        @Override
        public void run() {
            adapter.refresh();
            resetScroll();
            tempMap = null;
        }
    };


    @Override
    public void getImage(ImageView imageView, int position) {

    }

    @Override
    public void needPermission(String[] permissions) {

    }

    @Override
    public void didFailFoundingLocation(String message) {

    }

    @Override
    public void didFoundLocation(LatLng location) {
        this.lastLocation = location;
        checkFar();
    }
}
