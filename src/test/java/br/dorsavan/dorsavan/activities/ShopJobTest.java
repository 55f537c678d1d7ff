package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.AddressServices;
import br.dorsavan.dorsavan.API.services.GeneralServices;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the shop jobs: a customer logged in with a default address, screens followed as the app opens them. */
abstract class ShopJobTest extends JobTest {

    protected final Context app = RuntimeEnvironment.getApplication();

    /** The screens a test opened; destroyed after it, so that their receivers leave the process-wide LocalBroadcastManager. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Frames come only when settle() moves the clock: the app's looping loaders would keep idle() busy forever. */
    @Before
    public void freshScreens() throws Exception {
        ShadowChoreographer.setPaused(true);
        asInANewProcess();
    }

    @After
    public void closeScreens() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        opened.clear();
        asInANewProcess();
    }

    /**
     * Empties the screens' hand-off statics and the LocalBroadcastManager, as a new process would start them:
     * Robolectric keeps app statics between tests (screens left open by another test would still get this test's
     * broadcasts), and its Activity.onBackPressed never reaches the screens' finish() that clears the statics.
     */
    private static void asInANewProcess() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ListingDetailActivity.listingId = -1;
        ListingDetailActivity.listing = null;
        ListingDetailActivity.product = null;
        ListingDetailActivity.openCart = false;
        ListingDetailActivity.redoOrder = null;
        ProductDetailActivity.product = null;
        ProductDetailActivity.orderProduct = null;
        BannerActivity.banner = null;
        BannerCupomActivity.banner = null;
    }

    /** Creates and shows a screen as the system would for this intent. */
    protected static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The seed's customer logs in, the config loads, and an address saved on the server becomes the default. */
    protected Address customerAt(String street, double lat, double lng) throws Exception {
        boolean[] in = {false};
        AccountServices.loginWithEmail(app, "demo@dorsavan.example", "123456", "32999999999", new LoginCallback() {
            @Override public void onSuccess() { in[0] = true; }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        GeneralServices.loadConfigurations(app);
        assertTrue(until(() -> in[0] && PreferenceData.getConfiguration("pixOn") != null));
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
        ListingDetailActivity screen = show(ListingDetailActivity.class, null);
        View button = screen.findViewById(R.id.category_list_button);
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        settle();
        return screen;
    }

    /** The screen the app started from `from`, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(dialog() == null || !dialog().isShowing() ? "nothing started" : "a dialog: " + dialogText(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = show(type, intent);
        settle();
        return screen;
    }

    /** As idleUntil, moving the clock a frame at a time so that layout passes (and the messages queued behind them) run. */
    protected static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Lets posted work, animations and layout passes finish. */
    protected static void settle() {
        frames(100);
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.text)).getText().toString();
    }

    protected static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        settle();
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

    protected static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
