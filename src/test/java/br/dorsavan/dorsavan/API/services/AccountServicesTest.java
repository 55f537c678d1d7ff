package br.dorsavan.dorsavan.API.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.callbacks.BooleanCallback;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sign up, log in and use the session through the app's services, against the API stand-in. */
public class AccountServicesTest extends JobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** What the last callback said: "ok", "true"/"false", or the error as "code message". */
    private String outcome;

    @Test
    public void signUpThenLogInOpensASessionThatKeepsFavorites() {
        AccountServices.createAccount(context, "Ana Lima", "ana@example.com", "segredo1", "32988887777", null, login());
        assertEquals("ok", await());
        // Logging out after sign-up means the checks below show that loginWithEmail opens its own
        // session, not the one createAccount left behind.
        PreferenceData.logout();

        AccountServices.loginWithEmail(context, "ana@example.com", "segredo1", "32988887777", login());
        assertEquals("ok", await());
        assertTrue(PreferenceData.isUserLogedIn());
        assertEquals("Ana Lima", PreferenceData.getUserFullName());

        FavoriteServices.setFavorite(context, 2, simple());
        assertEquals("ok", await());
        // Favorite 2 was just set and 1 was not, so this pair of checks shows that isFavorite
        // answers for each id separately.
        FavoriteServices.isFavorite(context, 2, bool());
        assertEquals("true", await());
        FavoriteServices.isFavorite(context, 1, bool());
        assertEquals("false", await());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() {
        // The demo account logs in with 123456 elsewhere, so this password is refused; the
        // expected text is the server's 401 status and message, joined by fail.
        AccountServices.loginWithEmail(context, "demo@dorsavan.example", "errada1", "32999999999", login());
        assertEquals("401 E-mail ou senha incorretos", await());
        assertFalse(PreferenceData.isUserLogedIn());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsTheUserOut() {
        AccountServices.loginWithEmail(context, "demo@dorsavan.example", "123456", "32999999999", login());
        assertEquals("ok", await());
        AccountServices.deleteAccount(context, simple());
        assertEquals("ok", await());
        // Deleting the account leaves the local session in place; it ends only when the next
        // authorised call is answered with 403.
        assertTrue(PreferenceData.isUserLogedIn());

        FavoriteServices.isFavorite(context, 2, bool());
        assertTrue(await().startsWith("403 "));
        assertFalse(PreferenceData.isUserLogedIn());
    }

    /**
     * Resetting outcome after reading it makes the next await wait for a new callback. If
     * idleUntil's 10 s run out, outcome may still be null, and the caller's assertion then fails
     * on null.
     */
    private String await() {
        idleUntil(() -> outcome != null);
        String result = outcome;
        outcome = null;
        return result;
    }

    private void fail(ApiError error) {
        outcome = error.getErrorCode() + " " + error.getMessage();
    }

    private LoginCallback login() {
        return new LoginCallback() {
            @Override public void onSuccess() { outcome = "ok"; }
            @Override public void onFailure(ApiError error) { fail(error); }
        };
    }

    private SimpleCallback simple() {
        return new SimpleCallback() {
            @Override public void onSuccess() { outcome = "ok"; }
            @Override public void onFailure(ApiError error) { fail(error); }
        };
    }

    private BooleanCallback bool() {
        return new BooleanCallback() {
            @Override public void onSuccess(Boolean result) { outcome = String.valueOf(result); }
            @Override public void onFailure(ApiError error) { fail(error); }
        };
    }
}
