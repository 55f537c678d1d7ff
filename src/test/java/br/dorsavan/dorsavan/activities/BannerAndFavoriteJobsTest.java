/*
 * Tests the favorites list and the banner screens for a customer at a fixed address. Favorites are
 * set and banners are fetched through the services; then the screen under test is opened, with its
 * static banner field set first where it has one. Its rows are checked, and one is followed into a
 * listing's menu. Each part waits with until for server data, and finishes what it opened before
 * the next part starts.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.services.BannerServices;
import br.dorsavan.dorsavan.API.services.FavoriteServices;
import br.dorsavan.dorsavan.API.services.callbacks.BannerCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.junit.Test;

/** The customer's favorite listings, and the screens behind the home banners. */
public class BannerAndFavoriteJobsTest extends ShopJobTest {

    /** The home's banners for the default address, by name. */
    private BannerSearch banner(String name) {
        // Collects the video and still banners into one list and fails on any error; the wait ends
        // as soon as the callback has added at least one banner.
        ArrayList<BannerSearch> all = new ArrayList<>();
        BannerServices.getBanners(app, PreferenceData.getAddressDefault(), new BannerCallback() {
            @Override public void onSuccess(ArrayList<BannerSearch> video, ArrayList<BannerSearch> still) { all.addAll(video); all.addAll(still); }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> !all.isEmpty()));
        // Matches the exact name, and a missing banner fails the test instead of returning null.
        for (BannerSearch b : all) if (b.name.equals(name)) return b;
        throw new AssertionError("no banner " + name);
    }

    /**
     * Follows a row into its listing's menu, then waits until the menu's category button is shown
     * so that rows can be checked.
     */
    private static ListingDetailActivity openFrom(RecyclerView list, String row, android.app.Activity from) {
        rowWith(list, row).performClick();
        ListingDetailActivity menu = next(from, ListingDetailActivity.class);
        assertTrue(until(() -> menu.findViewById(R.id.category_list_button).isShown()));
        return menu;
    }

    @Test
    public void favoritesListTheCustomersListingsForTheAddressAndOpenOne() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        boolean[] done = {false, false};
        // Favorites listings 1 and 5, and each callback sets its own flag: id 1 sets index 0 and
        // id 5 sets index 1.
        for (long id : new long[] {1, 5}) FavoriteServices.setFavorite(app, id, new SimpleCallback() {
            @Override public void onSuccess() { done[id == 1 ? 0 : 1] = true; }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> done[0] && done[1]));
        FavoriteActivity favorites = open(FavoriteActivity.class, null);
        RecyclerView list = favorites.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(list, "Lanchonete Central") && shows(list, "Pizzaria Bella Massa")));
        // A listing that was not favorited must be absent.
        assertFalse(shows(list, "Burger do Porto"));
        ListingDetailActivity menu = openFrom(list, "Lanchonete Central", favorites);
        assertTrue(shows(menu.findViewById(R.id.recycler), "Coxinha"));
    }

    @Test
    public void aBannerShowsItsListingsOrItsProductsAndTheCouponBannerOneTabPerValue() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        // The banner screens read their banner from a static field, so it has to be set before the
        // screen is opened.
        BannerActivity.banner = banner("Noite da pizza");
        BannerActivity pizzas = open(BannerActivity.class, null);
        RecyclerView listings = pizzas.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(listings, "Pizzaria Bella Massa")));
        assertFalse(shows(listings, "Burger do Porto"));
        openFrom(listings, "Pizzaria Bella Massa", pizzas).finish();
        pizzas.finish();

        // A product banner: picking a product opens its listing's menu and then the product.
        BannerActivity.banner = banner("Ofertas do dia");
        BannerActivity offers = open(BannerActivity.class, null);
        RecyclerView products = offers.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(products, "Smash duplo")));
        assertFalse(shows(products, "Porto Burger"));
        ListingDetailActivity burgers = openFrom(products, "Smash duplo", offers);
        // Choosing a product opens its listing's menu, which then starts that product's detail
        // screen.
        assertEquals("Smash duplo", next(burgers, ProductDetailActivity.class).<android.widget.TextView>findViewById(R.id.product_name).getText().toString());
        burgers.finish();
        offers.finish();

        // The coupon banner: a tab per coupon value, each with the listings giving that coupon.
        BannerCupomActivity.banner = banner("Cupons");
        BannerCupomActivity coupons = open(BannerCupomActivity.class, null);
        settle();
        ViewGroup tabs = coupons.findViewById(R.id.selector_layout);
        // Three tabs, each paired with the page at the same index in recycler_layout.
        assertEquals(3, tabs.getChildCount());
        ViewGroup pages = coupons.findViewById(R.id.recycler_layout);
        tabs.getChildAt(1).performClick();
        // Tab 1's page lists only the listings that give that coupon, and min_order shows that
        // coupon's minimum.
        assertTrue(until(() -> shows((RecyclerView) pages.getChildAt(1), "Pizzaria Bella Massa")));
        assertFalse(shows((RecyclerView) pages.getChildAt(1), "Lanchonete Central"));
        assertEquals("Pedido mínimo de R$25", ((android.widget.TextView) coupons.findViewById(R.id.min_order)).getText().toString());
        tabs.getChildAt(2).performClick();
        assertTrue(until(() -> shows((RecyclerView) pages.getChildAt(2), "Lanchonete Central")));
        openFrom((RecyclerView) pages.getChildAt(2), "Lanchonete Central", coupons);
    }
}
