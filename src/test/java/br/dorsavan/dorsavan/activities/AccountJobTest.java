package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Shared steps of the account jobs: the main screen from the launcher, screens followed as the app opens them. */
@Config(shadows = {AccountJobTest.RealTabHost.class, AccountJobTest.RealTabSpec.class})
abstract class AccountJobTest extends JobTest {

    /** Robolectric's own TabHost shadow keeps the tab views out of the TabWidget the app reads its badges from. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    /**
     * Frames come only when the clock moves: the app's looping loaders would keep idle() busy forever. The app keeps
     * its preferences and its broadcast manager (with the receivers of every screen) in static fields that would
     * outlive a test's application: each test starts and leaves without them.
     */
    @Before
    public void freshStart() throws Exception {
        ShadowChoreographer.setPaused(true);
        forgetStaticState();
        PreferenceData.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void forgetStaticState() throws Exception {
        for (Field f : PreferenceData.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** The main screen as the launcher reaches it, with its configuration loaded from the stand-in. */
    protected MainActivity main() {
        PreferenceData.setFirstEnter();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        MainActivity main = show(Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()));
        assertTrue(until(() -> PreferenceData.getConfiguration("inviteMoney") != null));
        return main;
    }

    /** A session opened through the app's service, as an earlier run of the app left it. */
    protected static void logIn(String email, String password) {
        AccountServices.loginWithEmail(RuntimeEnvironment.getApplication(), email, password, null, new LoginCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(ApiError error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(until(PreferenceData::isUserLogedIn));
    }

    /** The view of the main screen's tab that shows that fragment. */
    protected static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Sends a code to the number and types the code the stand-in issued; the screen closes with the phone. */
    protected void validate(ValidadePhoneActivity phone, String number) {
        type(phone, R.id.number, number);
        phone.confirmPressed(null);
        assertTrue(until(() -> api.codeFor(number) != null));
        type(phone, R.id.code, api.codeFor(number));
        phone.confirmCodePressed(null);
        assertTrue(until(phone::isFinishing));
    }

    /** The next screen of that type the app started, set up from the intent it was started with. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(type.getSimpleName() + " was not started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return show(Robolectric.buildActivity(type, intent));
    }

    private <T extends Activity> T show(ActivityController<T> controller) {
        T screen = controller.setup().get();
        screens.put(screen, controller);
        until(() -> screen.getWindow().getDecorView().getWidth() > 0);
        return screen;
    }

    /** Hands the finished screen's result back to the one that started it, which then comes to the front again. */
    protected void back(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(screens.get(finished).getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        screens.get(to).pause().resume();
        until(() -> true);
    }

    protected static void type(Activity screen, int id, String text) {
        type(screen.findViewById(id), text);
    }

    protected static void type(View field, String text) {
        ((TextView) field).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses a button (R.id.confirm_button, R.id.cancel_button) of the dialog shown last. */
    protected static Dialog press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        until(() -> true);
        return dialog;
    }

    /** The text of the message dialog shown last. */
    protected static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.text);
        return text == null ? "" : text.getText().toString();
    }

    /** As idleUntil, moving the clock a frame at a time so that layout passes and animations run; false after 20 s. */
    protected static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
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
}
