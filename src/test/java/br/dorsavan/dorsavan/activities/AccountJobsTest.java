/*
 * Drives the account features end to end through the app's own screens: each test starts from the
 * launcher or a link, clicks views and types into fields, then waits with until for the
 * asynchronous server answers before checking views, the shown message, PreferenceData or direct
 * api calls. Screens are chained with next and closed with back, so those calls must follow the
 * order in which the app starts and finishes its activities. Several tests try a refused input and
 * then an accepted one on the same screen, so the refused case must leave that screen open.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.CashbackFragment;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.activities.main.MenuFragment;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, phone validation, sign up, referral, Facebook account move and invite, through the app's screens. */
public class AccountJobsTest extends AccountJobTest {

    @Test
    public void logInFromTheMenuTabValidatesThePhoneAndRefreshesTheTabs() {
        // The cashback tab's login view is held for the whole test so its visibility can be
        // checked both before and after logging in.
        MainActivity main = main();
        View cashbackLogin = tab(main, CashbackFragment.class).findViewById(R.id.login_view);
        cashbackLogin.findViewById(R.id.login_button).performClick();
        // Backing out of the login screen without logging in must leave the cashback tab still
        // asking for login.
        LoginActivity cancelled = next(main, LoginActivity.class);
        cancelled.onBackPressed();
        back(main, cancelled);
        assertEquals(View.VISIBLE, cashbackLogin.getVisibility());

        tab(main, MenuFragment.class).findViewById(R.id.login_button).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        type(login, R.id.email, "demo@dorsavan.example");
        type(login, R.id.password, "123456");
        login.findViewById(R.id.login_button).performClick();

        // Logging in passes through the phone check, so the login screen finishes only after
        // validate has handed the phone back to it.
        validate(login, "32988887777");
        assertTrue(until(login::isFinishing));
        back(main, login);

        // The menu shows the phone formatted: 32988887777 splits into area code 32, then 98888 and
        // 7777, giving (32) 98888-7777.
        assertEquals("Cliente Demo", text(tab(main, MenuFragment.class), R.id.name));
        assertEquals("(32) 98888-7777", text(tab(main, MenuFragment.class), R.id.phone));
        // A single login refreshes both tabs, so the cashback tab drops its login view as well.
        assertEquals(View.GONE, cashbackLogin.getVisibility());
    }

    @Test
    public void forgotPasswordSendsTheRecoveryRequest() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.forget_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.form), "nobody@example.com");
        dialog.findViewById(R.id.confirm_button).performClick();
        // An unknown address gets an error and leaves the dialog open for another try; a known one
        // then gets the check-your-email message and closes the dialog.
        assertTrue(until(() -> message().startsWith("Não encontramos")));
        assertTrue(dialog.isShowing());

        type(dialog.findViewById(R.id.form), "demo@dorsavan.example");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> message().startsWith("Verifique seu email")));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPhoneIsValidatedWithTheCodeTheServerSentAndAWrongCodeIsRefused() {
        LoginActivity login = openLogin();
        // Tapping the phone field on the login screen opens phone validation directly.
        login.findViewById(R.id.phone).performClick();
        ValidadePhoneActivity phone = next(login, ValidadePhoneActivity.class);
        type(phone, R.id.number, "32977776666");
        // The number field formats while it is typed, so 11 digits read back as (32) 97777-6666.
        assertEquals("(32) 97777-6666", text(phone, R.id.number));
        phone.confirmPressed(null);
        assertTrue(until(() -> phone.findViewById(R.id.code_card).getVisibility() == View.VISIBLE));
        // The resend label counts down, and the pattern accepts any value from 50 to 59 in the
        // brackets, so a tick or two may pass before the check.
        assertTrue(until(() -> text(phone.findViewById(R.id.resend_button), R.id.text).matches("Reenviar código\\(5\\d\\)")));
        // Resending keeps the code card visible instead of returning to the number step.
        phone.resendPressed(null);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.code_card).getVisibility());

        String code = api.codeFor("32977776666");
        // Picks a code that is sure to differ from the issued one: 111111 if the server sent
        // 000000, and 000000 otherwise.
        type(phone, R.id.code, code.equals("000000") ? "111111" : "000000");
        phone.confirmCodePressed(null);
        assertTrue(until(() -> message().startsWith("Código incorreto")));
        // A wrong code must not close the screen.
        assertFalse(phone.isFinishing());

        type(phone, R.id.code, code);
        phone.confirmCodePressed(null);
        assertTrue(until(phone::isFinishing));
        // The result carries the bare digits, while the login screen shows them formatted.
        assertEquals("32977776666", shadowOf(phone).getResultIntent().getStringExtra("phone"));
        back(login, phone);
        assertEquals("(32) 97777-6666", text(login, R.id.phone));
    }

    @Test
    public void signUpWithAFriendsCodeCreatesTheAccountAndLogsIn() throws Exception {
        MainActivity main = main();
        tab(main, MenuFragment.class).findViewById(R.id.login_button).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.sign_up).performClick();
        SignupActivity signup = next(login, SignupActivity.class);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.affiliate_layout).getVisibility());

        // The first press opens the referral dialog; once the code is confirmed it fills
        // affiliate_id, and the still empty form then reports the missing name.
        signup.findViewById(R.id.sign_up_button).performClick();
        Dialog referral = ShadowDialog.getLatestDialog();
        type(referral.findViewById(R.id.referal_form), "DEMO10");
        referral.findViewById(R.id.confirm_button).performClick();
        assertEquals("DEMO10", text(signup, R.id.affiliate_id));
        assertEquals("Insira seu nome", message());

        type(signup, R.id.name, "Ana Lima");
        type(signup, R.id.email, "ana@example.com");
        type(signup, R.id.password, "segredo1");
        signup.findViewById(R.id.sign_up_button).performClick();
        // With the form filled, the press goes on to phone validation; back on sign-up, the
        // unchecked terms option still blocks the account.
        validate(signup, "32988887777");
        assertTrue(message().startsWith("Marque a opção"));

        // The terms checkbox is the selection view inside terms_button.
        signup.findViewById(R.id.terms_button).findViewById(R.id.selection).performClick();
        signup.findViewById(R.id.sign_up_button).performClick();
        assertTrue(until(signup::isFinishing));
        back(login, signup);
        // Finishing sign-up also finishes the login screen beneath it, so both are unwound back to
        // main.
        assertTrue(login.isFinishing());
        back(main, login);

        assertEquals("Ana Lima", text(tab(main, MenuFragment.class), R.id.name));
        // Read straight from the server, can_refer is 0 for the new account once the friend's code
        // has been used at sign-up.
        JSONObject config = api.call("GET", "config", new JSONObject().put("token", PreferenceData.getUserToken()));
        assertEquals(0, config.getJSONObject("data").getInt("can_refer"));
    }

    @Test
    public void signUpFromAnInviteLinkBeforeTheConfigArrivesRefusesAShortPassword() {
        PreferenceData.setFirstEnter();
        // The invite link goes through the splash like a cold start, and main then opens sign-up
        // by itself with the code filled in, without the wait for configuration that main() adds.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dorsavan://convite/DEMO10"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        SignupActivity signup = next(main, SignupActivity.class);
        assertEquals("DEMO10", text(signup, R.id.affiliate_id));
        type(signup, R.id.name, "Ana Lima");
        type(signup, R.id.email, "ana@example.com");
        // Five characters, one fewer than the six the message asks for.
        type(signup, R.id.password, "12345");
        signup.findViewById(R.id.sign_up_button).performClick();
        assertEquals("A senha deve ter pelo menos 6 caracteres", message());
        // Drains every activity that sign-up started and checks that none is phone validation, so
        // the short password stops the flow before that step.
        for (Intent i; (i = shadowOf(signup).getNextStartedActivity()) != null; )
            assertNotEquals(ValidadePhoneActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void aReferralCodeEnteredLaterFromTheMenuIsAccepted() throws Exception {
        // The account is created straight on the server with a phone already set and then logged
        // in, so main() starts with that user.
        api.call("POST", "accounts", new JSONObject("{email:'bia@example.com',password:'segredo1',phone:'32911112222',contact:{full_name:'Bia Reis'}}"));
        logIn("bia@example.com", "segredo1");
        MainActivity main = main();
        View referral = tab(main, MenuFragment.class).findViewById(R.id.referal_button);
        // The referral button appears only after the account state has loaded, hence the wait; a
        // valid code then hides it.
        assertTrue(until(() -> referral.getVisibility() == View.VISIBLE));
        referral.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.referal_form), "DEMO10");
        dialog.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> message().equals("Convite validado com sucesso")));
        assertTrue(until(() -> referral.getVisibility() == View.GONE));
    }

    @Test
    public void aFacebookAccountIsMovedToEmailAndPasswordWhenTheServerAsks() throws Exception {
        // Logs in through the service call alone, and any failure fails the test.
        AccountServices.loginWithFacebook(RuntimeEnvironment.getApplication(), "fb-fabio", null, new LoginCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(ApiError error) { throw new AssertionError(error.getMessage()); }
        });
        assertTrue(until(PreferenceData::isUserLogedIn));
        MainActivity main = main();
        View prompt = main.findViewById(R.id.no_facebook_view);
        // When the server asks for this account to move off Facebook, main shows a prompt for an
        // email and a password.
        assertTrue(until(() -> prompt.getVisibility() == View.VISIBLE));

        type(prompt.findViewById(R.id.email), "fabio@example.com");
        type(prompt.findViewById(R.id.password), "segredo1");
        prompt.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> message().equals("Credenciais alteradas com sucesso")));
        assertEquals(View.GONE, prompt.getVisibility());
        // Logging in on the server with the new credentials returns the same contact, so the
        // existing account was moved rather than a new one created.
        JSONObject login = api.call("POST", "accounts/login", new JSONObject().put("email", "fabio@example.com").put("password", "segredo1"));
        assertEquals("Fábio Souza", login.getJSONObject("data").getJSONObject("contact").getString("fullName"));
    }

    @Test
    public void inviteShowsTheConfiguredRewardsAndCopiesAndSharesTheLink() {
        logInDemo();
        MainActivity main = main();
        tab(main, MenuFragment.class).findViewById(R.id.invite_button).performClick();
        InviteActivity invite = next(main, InviteActivity.class);
        // The reward amounts come from the configuration that main() waited for.
        assertTrue(text(invite, R.id.title).contains("R$10,00"));
        assertTrue(text(invite, R.id.info).contains("R$5,00"));
        assertEquals("DEMO10", text(invite, R.id.link));

        invite.linkPressed(null);
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the full invite link on the clipboard, ending in the invite path and the
        // user's code.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/convite/DEMO10"));
        invite.sharePressed(null);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Cliente Demo te convidou") && body.endsWith("/convite/DEMO10"));
    }

    /**
     * Opens the login screen from the menu tab, for the tests that start there.
     */
    private LoginActivity openLogin() {
        MainActivity main = main();
        tab(main, MenuFragment.class).findViewById(R.id.login_button).performClick();
        return next(main, LoginActivity.class);
    }
}
