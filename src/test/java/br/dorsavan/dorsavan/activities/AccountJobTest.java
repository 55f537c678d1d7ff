package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.robolectric.Robolectric;

/** Shared steps of the account jobs: the main screen from the launcher, its tabs, phone validation and typing. */
abstract class AccountJobTest extends JobTest {

    /** The main screen as the launcher reaches it, with its configuration loaded from the stand-in. */
    protected MainActivity main() {
        PreferenceData.setFirstEnter();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        MainActivity main = open(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(until(() -> PreferenceData.getConfiguration("inviteMoney") != null));
        return main;
    }

    /** The view of the main screen's tab that shows that fragment. */
    protected static View tab(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * On the phone screen `from` started, sends a code to the number and types the code the stand-in issued; the
     * screen closes and hands the phone back.
     */
    protected void validate(Activity from, String number) {
        ValidadePhoneActivity phone = next(from, ValidadePhoneActivity.class);
        type(phone, R.id.number, number);
        phone.confirmPressed(null);
        assertTrue(until(() -> api.codeFor(number) != null));
        type(phone, R.id.code, api.codeFor(number));
        phone.confirmCodePressed(null);
        assertTrue(until(phone::isFinishing));
        back(from, phone);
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
}
