package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.GeneralServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.json.JSONObject;

/** Shared steps of the shop jobs: a customer logged in with a default address, a menu, its products and the cart. */
abstract class ShopJobTest extends JobTest {

    /** The seed's customer logs in, the config loads, and an address saved on the server becomes the default. */
    protected Address customerAt(String street, double lat, double lng) throws Exception {
        logInDemo();
        GeneralServices.loadConfigurations(app);
        assertTrue(until(() -> PreferenceData.getConfiguration("pixOn") != null));
        Address saved = saveAddress(street, lat, lng);
        PreferenceData.setAddressDefault(saved);
        return saved;
    }

    /** Someone not logged in who picked an address on the map (kept on the device only). */
    protected void guestAt(String street, double lat, double lng) throws Exception {
        PreferenceData.logout();
        GeneralServices.loadConfigurations(app);
        assertTrue(until(() -> PreferenceData.getConfiguration("pixOn") != null));
        PreferenceData.setAddressDefault(place(street, lat, lng));
    }

    protected static Address place(String street, double lat, double lng) throws Exception {
        return Address.fromPlace(new JSONObject().put("logradouro", street).put("numero", 100).put("bairro", "Centro")
                .put("cidade", "Juiz de Fora").put("estado", "MG").put("latitude", lat).put("longitude", lng));
    }

    protected Address saveAddress(String street, double lat, double lng) throws Exception {
        Address[] saved = {null};
        AddressServices.createAddress(app, place(street, lat, lng), new AddressCallback() {
            @Override public void onSuccess(Address address) { saved[0] = address; }
            @Override public void onSuccess(ArrayList<Address> results) { }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> saved[0] != null));
        return saved[0];
    }

    /** Taps a product without extras on the menu and confirms it on the product screen. */
    protected static void add(ListingDetailActivity menu, String product) {
        rowWith(menu.findViewById(R.id.recycler), product).performClick();
        ProductDetailActivity detail = next(menu, ProductDetailActivity.class);
        detail.findViewById(R.id.continue_button).performClick();
        settle();
        assertTrue(detail.isFinishing());
    }

    /** A listing's menu with these products added, and the cart opened from it. */
    protected CartActivity cartAt(long listing, String... products) {
        ListingDetailActivity menu = openListing(listing);
        for (String product : products) add(menu, product);
        return openCart(menu);
    }

    /** The cart bar at the foot of the menu. */
    protected static CartActivity openCart(ListingDetailActivity menu) {
        menu.findViewById(R.id.cart).findViewById(R.id.master_layout).performClick();
        return next(menu, CartActivity.class);
    }

    /** Opens the payment screen from the cart's payment row and waits for its choices. */
    protected static CartPaymentActivity payment(CartActivity cart) {
        rowWith(cart.findViewById(R.id.recycler), "Pagamento").performClick();
        CartPaymentActivity pay = next(cart, CartPaymentActivity.class);
        assertTrue(until(() -> pay.findViewById(R.id.bottom_view).getVisibility() == View.VISIBLE));
        return pay;
    }

    /** The value shown on one of the cart's total lines. */
    protected static String line(Activity screen, int id) {
        ItemLineView line = screen.findViewById(R.id.bottom_view).findViewById(id);
        return line.getVisibility() == View.VISIBLE ? line.getText().getText().toString() : null;
    }

    /** Opens a listing's menu the way a home row or a link does, and waits for the menu. */
    protected ListingDetailActivity openListing(long id) {
        ListingDetailActivity.listingId = id;
        ListingDetailActivity.source = "organic";
        ListingDetailActivity screen = open(ListingDetailActivity.class, null);
        View button = screen.findViewById(R.id.category_list_button);
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        settle();
        return screen;
    }

    /** The row of a list that shows a text, scrolled to as a user would (in a sectioned list, the section's own row view). */
    protected static View rowWith(RecyclerView list, String text) {
        for (int p = -1; p < list.getAdapter().getItemCount(); p++) {
            if (p >= 0) list.scrollToPosition(p);
            frames(5);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (find(row, text) == null) continue;
                while (!row.hasOnClickListeners() && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() == 1) row = ((ViewGroup) row).getChildAt(0);
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    protected static boolean shows(RecyclerView list, String text) {
        try {
            return rowWith(list, text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }
}
