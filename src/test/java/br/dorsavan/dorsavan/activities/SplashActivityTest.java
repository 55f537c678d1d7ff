/*
 * Builds SplashActivity with Robolectric and checks which activity it starts next. Until
 * PreferenceData.setFirstEnter is called, the launcher intent leads to WelcomeActivity. After
 * that, a link leads to MainActivity with show_splash set to 1 and, when the link names a listing,
 * its id as a long extra.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher intent routes to onboarding once, then to the main screen with the link's extras. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Each call builds and sets up a fresh splash and returns the intent it started, so
     * PreferenceData state carries over from one call to the next.
     */
    private Intent next(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOnboardsThenLaterLaunchesOpenMainWithTheDeepLink() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), next(launcher).getComponent().getClassName());

        // Records the first entry, so later launches skip onboarding.
        PreferenceData.setFirstEnter();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dorsavan://listing/12"));
        Intent main = next(link);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("show_splash", 0));
        assertEquals(12L, main.getLongExtra("listing", 0));

        // A web link with no target, or a listing link with no number, opens the main screen without one.
        assertEquals(MainActivity.class.getName(), next(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/"))).getComponent().getClassName());
        assertFalse(next(new Intent(Intent.ACTION_VIEW, Uri.parse("dorsavan://listing"))).hasExtra("listing"));
    }
}
