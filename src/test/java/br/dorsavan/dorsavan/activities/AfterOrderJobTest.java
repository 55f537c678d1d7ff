package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the jobs after an order: the seed's customer logged in, orders placed and run by the store. A phone's screen. */
@Config(qualifiers = "w360dp-h640dp")
public abstract class AfterOrderJobTest extends JobTest {

    protected static final String CASH = "\"pay_method_id\":1", PIX = "\"pay_method_id\":\"20\",\"onlinePayment\":{\"isPix\":1,\"document\":\"52998224725\"}";
    protected static final String AT = "{\"logradouro\":\"Rua Halfeld\",\"numero\":100,\"bairro\":\"Centro\",\"cidade\":\"Juiz de Fora\","
            + "\"estado\":\"MG\",\"latitude\":-21.7642,\"longitude\":-43.3503}";
    protected final Context app = RuntimeEnvironment.getApplication();
    private final java.util.List<Activity> opened = new java.util.ArrayList<>();

    /**
     * Each test starts as a fresh install: PreferenceData keeps the first test's preferences and caches in statics for
     * the process, so they are dropped and the cart is read again. Frames come only when the clock moves (advance,
     * until): the app's looping loaders would keep idle() busy forever.
     */
    @Before
    public void freshInstall() throws Exception {
        for (Field f : PreferenceData.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("mContext")) {
                f.setAccessible(true);
                f.set(null, null);
            }
        Cart.initCart(app);
        ShadowChoreographer.setPaused(true);
    }

    /** Screens left open stop their timers and Pusher connections, as leaving them does. */
    @After
    public void closeScreens() {
        for (Activity a : opened) if (!a.isFinishing()) a.finish();
    }

    protected void login() {
        boolean[] in = {false};
        AccountServices.loginWithEmail(app, "demo@dorsavan.example", "123456", "32999999999", new LoginCallback() {
            @Override public void onSuccess() { in[0] = true; }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> in[0]));
    }

    /** The customer's cart sent as an order (the body OrderServices.sendOrder builds); its uuid. */
    protected String order(long listing, long product, int qty, String shipping, String payment) throws Exception {
        JSONObject res = api.call("POST", "orders", new JSONObject("{\"listing_id\":" + listing + ",\"shipping_type\":\"" + shipping
                + "\",\"change\":0,\"address\":" + AT + ",\"products\":[{\"product_id\":" + product + ",\"qty\":" + qty + "}]," + payment + "}")
                .put("token", PreferenceData.getUserToken()));
        assertFalse(String.valueOf(res.opt("error")), res.has("error"));
        return res.getJSONObject("data").getString("uuid");
    }

    /** The store confirms and concludes an order (it then waits for the customer's review). */
    protected String concluded(String uuid) throws Exception {
        api.store(uuid, "confirm", null);
        api.store(uuid, "conclude", null);
        return uuid;
    }

    /** Runs the main looper, its clock moving on, until the condition holds (the stand-ins answer on it); false after 10 s. */
    protected static boolean until(java.util.function.BooleanSupplier condition) {
        return idleUntil(() -> {
            advance(20);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper with its clock moved on by ms. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        opened.add(screen);
        advance(200);
        return screen;
    }

    /** An order's screen as the app opens it (static uuid), loaded. */
    protected OrderDetailActivity openOrder(String uuid, boolean reviewDialog) {
        OrderDetailActivity.orderUuid = uuid;
        OrderDetailActivity.showReviewDialog = reviewDialog;
        OrderDetailActivity screen = open(OrderDetailActivity.class, null);
        assertTrue(until(() -> OrderDetailActivity.order != null && screen.findViewById(R.id.order_data).getVisibility() == View.VISIBLE));
        return screen;
    }

    /** The screen `from` started, checked for its class, built and shown. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Hands a closed screen's result back to the screen that opened it for a result. On a device a back press ends in
     * the screen's own finish(); Robolectric's back press skips it, so it is called here.
     */
    protected static void back(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        child.finish();
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        advance(200);
    }

    /** The text of the message dialog on top (DialogBuilder.dialogWithMessage). */
    protected static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    /** Taps the latest dialog's button (R.id.confirm_button / R.id.cancel_button). */
    protected static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        advance(100);
    }

    /** The shown view under root whose text is label, or null. */
    protected static View find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(label)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), label);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps the shown row or button labelled label under root, as a finger on its text would. */
    protected static void tap(View root, String label) {
        View v = find(root, label);
        assertTrue("no " + label, v != null);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        advance(100);
    }
}
