package br.dorsavan.dorsavan;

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
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.ApiClient;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.activities.BannerActivity;
import br.dorsavan.dorsavan.activities.BannerCupomActivity;
import br.dorsavan.dorsavan.activities.ListingDetailActivity;
import br.dorsavan.dorsavan.activities.OrderDetailActivity;
import br.dorsavan.dorsavan.activities.ProductDetailActivity;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import stand.ApiStandIn;
import stand.PusherStandIn;

/**
 * Base of the job tests: the API and Pusher stand-ins run in-process on free ports and the app points at them; each
 * test runs as a new process of the app would, its screens opened and followed as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobTest.RealTabHost.class, JobTest.RealTabSpec.class})
public abstract class JobTest {

    /** Robolectric's own TabHost shadow keeps the tab views out of the TabWidget the main screen reads its badges from. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    protected ApiStandIn api;
    protected PusherStandIn pusher;
    protected final Context app = RuntimeEnvironment.getApplication();

    /** The screens a test opened, in order, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<?>> screens = new LinkedHashMap<>();

    @Before
    public void startStandIns() throws Exception {
        pusher = PusherStandIn.start(0);
        api = ApiStandIn.start(0, pusher);
        System.setProperty("api.url", "http://127.0.0.1:" + api.port() + "/api/v1/");
        System.setProperty("pusher.host", "127.0.0.1");
        System.setProperty("pusher.port", String.valueOf(pusher.port()));
    }

    @After
    public void stopStandIns() throws Exception {
        api.stop();
        pusher.stop();
        System.clearProperty("api.url");
        System.clearProperty("pusher.host");
        System.clearProperty("pusher.port");
    }

    /**
     * Robolectric keeps the app's statics from test to test: PreferenceData's preferences and caches, the
     * LocalBroadcastManager with the receivers of every screen, the screens' hand-offs. Each test starts without them
     * and reads the cart again. Frames come only when the clock moves (until, advance, settle): the app's looping
     * loaders would keep idle() busy forever.
     */
    @Before
    public void freshProcess() throws Exception {
        ShadowChoreographer.setPaused(true);
        forgetStatics();
        PreferenceData.initialize(app);
        Cart.initCart(app);
    }

    /**
     * Screens left open are finished (their own finish() stops timers and Pusher connections and clears their
     * statics) and destroyed, so that their receivers leave; then the statics go, as a new process would start them.
     */
    @After
    public void endProcess() throws Exception {
        List<ActivityController<?>> open = new ArrayList<>(screens.values());
        screens.clear();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (!open.get(i).get().isFinishing()) open.get(i).get().finish();
            try {
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // destroyed by the app itself
            }
        }
        forgetStatics();
    }

    private static void forgetStatics() throws Exception {
        for (Field f : PreferenceData.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        set(LocalBroadcastManager.class, "mInstance", null);
        // The last test's HTTP client still pools connections to the last test's stand-in.
        set(ApiClient.class, "asyncClient", new AsyncHttpClient());
        set(ApiClient.class, "syncClient", new SyncHttpClient());
        set(ApiClient.class, "agentSet", false);
        // Robolectric's back press never reaches the screens' finish() that clears these.
        ListingDetailActivity.listingId = -1;
        ListingDetailActivity.listing = null;
        ListingDetailActivity.product = null;
        ListingDetailActivity.openCart = false;
        ListingDetailActivity.redoOrder = null;
        ProductDetailActivity.product = null;
        ProductDetailActivity.orderProduct = null;
        BannerActivity.banner = null;
        BannerCupomActivity.banner = null;
        OrderDetailActivity.order = null;
        OrderDetailActivity.orderUuid = null;
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The seed's customer logged in through the app's service. */
    protected static void logInDemo() {
        logIn("demo@dorsavan.example", "123456");
    }

    /** A session opened through the app's service, as an earlier run of the app left it. */
    protected static void logIn(String email, String password) {
        boolean[] in = {false};
        AccountServices.loginWithEmail(RuntimeEnvironment.getApplication(), email, password, null, new LoginCallback() {
            @Override public void onSuccess() { in[0] = true; }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> in[0] && PreferenceData.isUserLogedIn()));
    }

    /** Creates and shows a screen as the system would for this intent, and lets it settle. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The screen the app started from `from`, checked for its class, opened. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " was not started" + (message().isEmpty() ? "" : "; a dialog says: " + message()), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Hands the finished screen's result back to the one that started it, which then comes to the front again. On a
     * device a back press ends in the screen's own finish(); Robolectric's back press skips it, so it is called here.
     */
    protected static void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        finished.finish();
        shadowOf(to).receiveResult(screens.get(finished).getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        screens.get(to).pause().resume();
        settle();
    }

    /** Runs the main looper until the condition holds (answers from the stand-ins arrive on it); false after 10 s. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        return poll(400, () -> shadowOf(Looper.getMainLooper()).idle(), condition);
    }

    /** As idleUntil, moving the clock a frame at a time so that layout passes and animations run; false after 20 s. */
    protected static boolean until(BooleanSupplier condition) {
        return poll(800, () -> advance(20), condition);
    }

    private static boolean poll(int times, Runnable step, BooleanSupplier condition) {
        for (int i = 0; i < times; i++) {
            step.run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Runs the main looper with its clock moved on by ms. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++) advance(20);
    }

    /** Lets posted work, animations and layout passes finish. */
    protected static void settle() {
        frames(100);
    }

    /** The shown view under root whose text is this text or, if none is, contains it; or null. */
    protected static View find(View root, String text) {
        View exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static View find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the shown row or button labelled text under root, as a finger on its text would. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners()) {
            assertTrue("nothing to tap at " + text, v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the message dialog on top (DialogBuilder.dialogWithMessage), or "" if none is showing. */
    protected static String message() {
        Dialog d = latestDialog();
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.text);
        return text == null ? "" : text.getText().toString();
    }

    /** Presses a button (R.id.confirm_button, R.id.cancel_button) of the dialog. */
    protected static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        settle();
    }

    /** Presses a button of the dialog shown last. */
    protected static void dialogButton(int button) {
        press(latestDialog(), button);
    }
}
