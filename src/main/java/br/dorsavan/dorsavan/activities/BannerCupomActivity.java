/*
 * Shows a coupon banner as a row of tabs, one per coupon value, each with its own listing list and
 * minimum-order figure. The tabs come from the "listingCupomValues" configuration, a
 * comma-separated list of "value:minOrder" pairs with a built-in default. configureSections runs
 * after layout so the min-order bar's height is known. It builds a hidden RecyclerView, a
 * BannerConfig and a tab view for each pair, then selects the first tab. sectionPressed swaps the
 * highlighted tab and the visible list and updates the min-order label; the adapter callbacks
 * drive the shared loader and empty view for the tab tracked by tabNow. canAdd keeps each listing
 * under the right values, and onResume refreshes the visible tab after 30 minutes.
 */
package br.dorsavan.dorsavan.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.BannerListingAdapter;
import br.dorsavan.dorsavan.customViews.AnimatedClickView;
import br.dorsavan.dorsavan.customViews.CartView;
import br.dorsavan.dorsavan.customViews.CustomTextView;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.AnalyticsUtils;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import carbon.widget.LinearLayout;
import carbon.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;

public class BannerCupomActivity extends DorsaVanActivity implements BannerListingAdapter.BannerListingAdapterListener {

    /**
     * Holds one tab's list, adapter, coupon value and minimum order; its index in configs equals
     * the tag of the matching tab view.
     */
    class BannerConfig {
        public RecyclerView recyclerView;
        public BannerListingAdapter adapter;
        public int value;
        public int minOrder;

        /**
         * Splits a "value:minOrder" pair, so "1500:3500" gives value 1500 and minOrder 3500. A
         * pair without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric part
         * throws NumberFormatException. The offset is passed to the adapter unchanged.
         */
        public BannerConfig(RecyclerView recyclerView, String configuration, int offset) {
            this.recyclerView = recyclerView;

            String[] values = configuration.split(":");
            value = Integer.valueOf(values[0]);
            minOrder = Integer.valueOf(values[1]);
            // The adapter receives the static banner, so banner must be set before
            // configureSections runs.
            adapter = new BannerListingAdapter(BannerCupomActivity.this, BannerCupomActivity.this, banner, offset);
            adapter.value = value;
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Set by the launching code before start; configureView reads its name and text without a null
     * check.
     */
    public static BannerSearch banner;

    private ArrayList<AnimatedClickView> sections;
    private ArrayList<BannerConfig> configs;
    private View minOrderLayout;
    private TextView minOrder;

    /**
     * -1 means no tab is selected yet, which lets sectionPressed skip resetting a previous tab on
     * the first selection.
     */
    private int tabNow = -1;

    private RelativeLayout recyclerLayout;

    private LoadingListView loader;
    private EmptyView emptyView;
    private CartView cartView;
    private Date lastQuery;

    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_banner_cupom;
    }

    @Override
    public void configureView(Bundle bundle) {

        sections = new ArrayList<>();
        configs = new ArrayList<>();
        minOrderLayout = findViewById(R.id.min_order_layout);
        minOrder = findViewById(R.id.min_order);
        recyclerLayout = findViewById(R.id.recycler_layout);

        TextView address = findViewById(R.id.address);
        address.setText(PreferenceData.getAddressDefault().addressLine());

        TextView title = findViewById(R.id.title);
        title.setText(banner.name);
        TextView description = findViewById(R.id.description);
        if (banner.text != null) {
            description.setText(banner.text);
        } else {
            description.setVisibility(View.GONE);
        }

        cartView = findViewById(R.id.cart_view);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Cart.isEmpty()) {
                    AnalyticsUtils.logListingView(Cart.getListing(), "cart");
                    ListingDetailActivity.listing = Cart.getListing();
                    ListingDetailActivity.openCart = true;
                    ListingDetailActivity.source = "banner_cupom";
                    callNewActivity(ListingDetailActivity.class, null);
                }

            }
        });

        loader = findViewById(R.id.loader);
        emptyView = findViewById(R.id.empty_view);

        // Deferred with post so that minOrderLayout has been measured when configureSections reads
        // its height.
        minOrderLayout.post(new Runnable() {
            @Override
            public void run() {
                configureSections();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // The analytics banner origin is kept only while the cart has items.
        if (Cart.isEmpty()) {
            AnalyticsUtils.fromBanner = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (lastQuery != null) {
            Date now = new Date();
            long diff = now.getTime() - lastQuery.getTime();
            long minutes = diff / 60000;

            if (minutes > 30) {
                // Only the visible tab reloads now; the other tabs are cleared, and sectionPressed
                // calls firstLoad on them when they are next shown while idle.
                for (int i = 0; i < configs.size(); i++) {
                    if (tabNow == i) {
                        configs.get(i).adapter.refresh();
                    } else {
                        configs.get(i).adapter.clear();
                    }
                }
            }
        }
    }

    private void configureSections() {
        LinearLayout selectorLayout = findViewById(R.id.selector_layout);

        String configString = PreferenceData.getConfiguration("listingCupomValues");

        if (configString == null) {
            // Default when no configuration is stored: three tabs, the first being value 1500 with
            // minOrder 3500.
            configString = "1500:3500,1000:2500,500:2000";
        }

        String[] configValues = configString.split(",");

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sectionPressed(v);
            }
        };

        // Offset is the min-order bar's height plus 27dp. For example, a 100px bar at density 2
        // gives 100 + 54 = 154, and each adapter receives that value.
        int offset = (int) (minOrderLayout.getHeight() + Utils.dpToPx(27));

        for (int i = 0; i < configValues.length; i++) {

            RecyclerView recyclerView = new RecyclerView(this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            recyclerView.setLayoutParams(layoutParams);
            recyclerLayout.addView(recyclerView);
            // Every list starts hidden; sectionPressed makes only the selected tab's list visible.
            recyclerView.setVisibility(View.GONE);


            configs.add(new BannerConfig(recyclerView, configValues[i], offset));


            AnimatedClickView animatedClickView = new AnimatedClickView(this);
            animatedClickView.setOnClickListener(onClickListener);

            animatedClickView.setBackgroundColor(Color.WHITE);
            // The tag is the index into sections and configs that sectionPressed reads back.
            animatedClickView.setTag(i);
            // Weight 1 with MATCH_PARENT gives every tab an equal share of the selector row.
            animatedClickView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            selectorLayout.addView(animatedClickView);
            sections.add(animatedClickView);

            CustomTextView label = new CustomTextView(this);
            label.setTextColor(ContextCompat.getColor(this, R.color.textDark));
            label.setTypeface(RobinApplication.bold);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
            // Each tab's label is its coupon value formatted as money.
            label.setText(Utils.stringForMoneyInCentsNoCents(configs.get(i).value));

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            label.setLayoutParams(relativeParams);

            animatedClickView.addView(label);
        }

        // The first tab is selected once every tab and list exists.
        sectionPressed(sections.get(0));
    }

    public void sectionPressed(View view) {
        // Pressing the current tab again returns early, so it is not reloaded.
        int tag = (int) view.getTag();

        if (tag == tabNow) {
            return;
        }

        if (tabNow != -1) {
            // The previous tab goes back to a white background with dark text, and its list is
            // hidden.
            sections.get(tabNow).setBackgroundColor(Color.WHITE);
            configs.get(tabNow).recyclerView.setVisibility(View.GONE);
            ((TextView)sections.get(tabNow).getChildAt(0)).setTextColor(ContextCompat.getColor(this, R.color.textDark));
        }

        tabNow = tag;

        sections.get(tabNow).setBackgroundResource(R.color.appGreen);
        ((TextView)sections.get(tabNow).getChildAt(0)).setTextColor(Color.WHITE);

        int min = configs.get(tabNow).minOrder;

        // A minimum of 0 hides the min-order bar entirely.
        if (min == 0) {
            minOrderLayout.setVisibility(View.GONE);
        } else {
            minOrderLayout.setVisibility(View.VISIBLE);
            minOrder.setText(String.format("Pedido mínimo de %s", Utils.stringForMoneyInCentsNoCents(min)));
        }

        configs.get(tabNow).recyclerView.setVisibility(View.VISIBLE);

        // If the tab is already loading, the loader only appears while it has no rows. Otherwise
        // the loader is dismissed and firstLoad is called each time the tab is shown.
        if (configs.get(tabNow).adapter.isLoading()) {
            if (configs.get(tabNow).adapter.getListingCount() == 0) {
                loader.show();
            }
        } else {
            loader.dismiss();
            configs.get(tabNow).adapter.firstLoad();
        }
    }

    @Override
    public void didStartLoadingListings() {
        // The empty message is hidden whenever a load starts and is decided again in
        // didEndLoadingListings.
        emptyView.dismiss();

        // Loading callbacks can come from any tab's adapter, but the loader checks only the
        // selected tab.
        if (configs.get(tabNow).adapter.getListingCount() == 0) {
            loader.show();
        }
    }

    @Override
    public void didSelectListing(Listing listing) {
        // The source carries the tab index, so the first tab reports "banner_cupom_0".
        AnalyticsUtils.logListingView(listing, "banner_cupom_" + tabNow);
        ListingDetailActivity.listing = listing;
        ListingDetailActivity.source = "banner_cupom_" + tabNow;
        callNewActivity(ListingDetailActivity.class, null);
    }

    @Override
    public void didEndLoadingListings(ApiError error) {
        lastQuery = new Date();

        // The shared loader and empty view change only when the selected tab's adapter is idle, so
        // a background tab finishing does not hide a loader still in use.
        if (!configs.get(tabNow).adapter.isLoading()) {
            loader.dismiss();

            if (configs.get(tabNow).adapter.getListingCount() == 0) {
                emptyView.show("Nenhum estabelecimento encontrado com o valor do cupom e endereço selecionados");
            } else {
                emptyView.dismiss();
            }
        }

        // A failed load is shown in a dialog whatever tab reported it.
        if (error != null) {
            DialogBuilder.dialogWithMessage(this, error.getMessage());
        }
    }

    /**
     * First, every tab whose value is below minimumOrder drops the listing. Then the method
     * returns false if any tab with a larger value already holds it, and true otherwise. For
     * example, with tabs 1500, 1000 and 500 and a minimumOrder of 1000, the 500 tab drops the
     * listing. The result is false only if the 1500 tab already has it; the 1000 tab is neither
     * pruned nor checked.
     */
    @Override
    public boolean canAdd(Listing listing, int minimumOrder) {
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).value < minimumOrder) {
                configs.get(i).adapter.removeIfHas(listing);
            }
        }

        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).value > minimumOrder) {
                if (configs.get(i).adapter.hasListing(listing)) {
                    return false;
                }
            }
        }

        return true;
    }

}
