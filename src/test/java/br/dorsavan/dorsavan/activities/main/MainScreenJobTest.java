package br.dorsavan.dorsavan.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.SplashActivity;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

/** Steps of the jobs from the app's start to the main tabs: a later start, an address, the device's place, orders, tabs, lists. */
public abstract class MainScreenJobTest extends JobTest {

    /** Answers still on their way land in this test, not in the next one. */
    @After
    public void drain() throws Exception {
        for (int i = 0; i < 15; i++) {
            advance(20);
            Thread.sleep(20);
        }
    }

    protected Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** A later launch (onboarding done) from this intent: the main screen Splash routes to, with the config in. */
    protected MainActivity start(Intent launch) {
        PreferenceData.setFirstEnter();
        MainActivity main = started(open(SplashActivity.class, launch), MainActivity.class);
        assertTrue(until(() -> PreferenceData.getConfiguration("androidVersion") != null));
        return main;
    }

    /** The screen of this type that `from` started (waiting for it, passing over the others it started), opened. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent[] intent = {null};
        until(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent().getClassName().equals(type.getName()));
        assertTrue(type.getSimpleName() + " was not started", intent[0] != null);
        assertEquals(type.getName(), intent[0].getComponent().getClassName());
        return open(type, intent[0]);
    }

    /** A browsing address in Juiz de Fora (the seed's city), as the address screen stores it. */
    protected static void browsingAt(String street, int number, double lat, double lng) throws Exception {
        PreferenceData.setAddressDefault(Address.fromPlace(new JSONObject().put("rua", street).put("numero", number).put("bairro", "Centro")
                .put("cidade", "Juiz de Fora").put("estado", "MG").put("latitude", lat).put("longitude", lng)));
    }

    /** The device's last known position, with the location permission granted. */
    protected void deviceAt(double lat, double lng) {
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** The coupon code the next orders use, if any. */
    protected String coupon;

    /** An order of the logged-in customer at the browsing address, paid in cash, that the store confirms and takes through `actions`. */
    protected void order(long listing, long product, int qty, String... actions) throws Exception {
        Address a = PreferenceData.getAddressDefault();
        JSONObject res = api.call("POST", "orders", new JSONObject().put("token", PreferenceData.getUserToken())
                .put("onlinePayment", new JSONObject().put("couponCode", coupon))
                .put("listing_id", listing).put("pay_method_id", "1").put("address", a.toJSON().put("logradouro", a.logradouro))
                .put("products", new JSONArray().put(new JSONObject().put("product_id", product).put("qty", qty))));
        String uuid = res.getJSONObject("data").getString("uuid");
        api.store(uuid, "confirm", null);
        for (String action : actions) api.store(uuid, action, null);
    }

    /** Taps a tab of the main screen: the view of its page. */
    protected static View tab(MainActivity main, int index) {
        ((TabHost) main.findViewById(R.id.tabHost)).getTabWidget().getChildAt(index).performClick();
        settle();
        return main.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** The visible texts under a view, one per line. */
    protected static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Scrolls a list until a row shows this text, and taps it. */
    protected static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount() && find(list, text) == null; i++) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, 0);
            settle();
        }
        tap(list, text);
    }

    /** The texts of every row of a list, scrolled through from the top. */
    protected static String listed(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, 0);
            frames(2);
            out.append(texts(list));
        }
        return out.toString();
    }

    /** All the texts of the dialog on top, if one is showing. */
    protected static String dialog() {
        Dialog dialog = latestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }
}
