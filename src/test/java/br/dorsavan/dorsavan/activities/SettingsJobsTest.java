/*
 * Tests the settings reached from the menu tab of MainActivity: name and phone changes, unbinding
 * other devices, logout, account deletion, saved cards and saved addresses. Every test starts with
 * settings(), which logs in the demo account and keeps the main screen in the main field before
 * opening settings from it. Each change is checked on screen, including on the menu tab of the
 * still-open main screen. It is also checked on the server through api calls made with the token
 * held in PreferenceData.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.activities.main.MenuFragment;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Settings, saved cards and saved addresses, reached from the menu tab of a logged-in customer. */
public class SettingsJobsTest extends AccountJobTest {

    /**
     * The main screen opened by settings(), kept so a test can check its menu tab after a setting
     * changes; each settings() call replaces it.
     */
    private MainActivity main;

    @Test
    public void settingsChangeTheNameAndThePhoneUnbindOtherDevicesAndLogOut() throws Exception {
        SettingsActivity settings = settings();
        settings.namePressed(null);
        Dialog name = ShadowDialog.getLatestDialog();
        // The name dialog opens filled with the current name.
        assertEquals("Cliente Demo", text(name.getWindow().getDecorView(), R.id.name));
        type(name.findViewById(R.id.name), "Cliente Novo");
        dialogButton(R.id.confirm_button);
        assertTrue(until(() -> message().equals("Nome atualizado com sucesso")));
        // The open main screen's menu tab shows the new name without being reopened.
        assertEquals("Cliente Novo", text(tab(main, MenuFragment.class), R.id.name));

        settings.phonePressed(null);
        validate(settings, "32955554444");
        assertTrue(until(() -> message().equals("Telefone atualizado com sucesso")));
        // The phone is shown formatted, so 32955554444 reads (32) 95555-4444.
        assertEquals("(32) 95555-4444", text(tab(main, MenuFragment.class), R.id.phone));

        // The token is kept from before unbinding: afterwards it is refused with 403, while the
        // token now in PreferenceData still reads the cards.
        String oldToken = PreferenceData.getUserToken();
        settings.unbindPressed(null);
        Dialog unbind = ShadowDialog.getLatestDialog();
        // A wrong password leaves the same dialog open with "Senha incorreta", so the correct
        // password is typed into it again.
        type(unbind.findViewById(R.id.password), "errada");
        unbind.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> message().equals("Senha incorreta")));
        type(unbind.findViewById(R.id.password), "123456");
        unbind.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> message().equals("Aparelhos desvinculados com sucesso")));
        assertEquals(403, api.call("GET", "accounts/cards", new JSONObject().put("token", oldToken)).getJSONObject("error").getInt("code"));
        assertTrue(api.call("GET", "accounts/cards", new JSONObject().put("token", PreferenceData.getUserToken())).has("data"));

        settings.logoutPressed(null);
        dialogButton(R.id.confirm_button);
        assertFalse(PreferenceData.isUserLogedIn());
        assertTrue(settings.isFinishing());
        // After logout the menu tab shows its login_view in place of the account.
        assertEquals(View.VISIBLE, tab(main, MenuFragment.class).findViewById(R.id.login_view).getVisibility());
    }

    @Test
    public void deletingTheAccountAsksForTheConfirmationWord() throws Exception {
        SettingsActivity settings = settings();
        settings.deletePressed(null);
        Dialog delete = ShadowDialog.getLatestDialog();
        // "apagar" is refused with a hint to type excluir, while "Excluir" with a capital E is
        // accepted.
        type(delete.findViewById(R.id.delete), "apagar");
        delete.findViewById(R.id.confirm_button).performClick();
        assertEquals("Digite excluir no campo indicado para confirmar.", message());
        type(delete.findViewById(R.id.delete), "Excluir");
        delete.findViewById(R.id.confirm_button).performClick();
        // One more dialog must be confirmed before the login is cleared.
        dialogButton(R.id.confirm_button);
        assertTrue(until(() -> !PreferenceData.isUserLogedIn()));
        assertTrue(settings.isFinishing());
        // Once the account is deleted, the seeded credentials are refused with 401.
        JSONObject login = new JSONObject().put("email", "demo@dorsavan.example").put("password", "123456");
        assertEquals(401, api.call("POST", "accounts/login", login).getJSONObject("error").getInt("code"));
    }

    @Test
    public void aCardIsRegisteredListedAndRemoved() throws Exception {
        SettingsActivity settings = settings();
        settings.cardPressed(null);
        CardListActivity cards = next(settings, CardListActivity.class);
        RecyclerView list = cards.findViewById(R.id.recycler);
        // The list starts with a single row, and tapping it opens RegisterCardActivity, so it is
        // the entry for adding a card.
        assertTrue(until(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();

        RegisterCardActivity register = next(cards, RegisterCardActivity.class);
        type(register, R.id.number_form, "4111111111111111");
        // The number is regrouped in fours as it is typed, and the brand button reads VISA.
        assertEquals("4111 1111 1111 1111", text(register, R.id.number_form));
        assertEquals("VISA", text(register.findViewById(R.id.brand_button), R.id.text));
        type(register, R.id.date_form, "1230");
        // The expiry 1230 is shown as 12/30.
        assertEquals("12/30", text(register, R.id.date_form));
        type(register, R.id.cvv_form, "123");
        type(register, R.id.name_form, "CLIENTE DEMO");
        type(register, R.id.cpf_form, "52998224725");
        type(register, R.id.nickname_form, "Pessoal");
        register.confirmPressed(null);
        assertTrue(until(register::isFinishing));
        back(cards, register);

        assertTrue(until(() -> list.getChildCount() == 2));
        // The new card is the second row, shown as its nickname, then the masked number ending in
        // its last four digits.
        assertEquals("Pessoal - **** **** **** 1111", text(list.getChildAt(1), R.id.number));
        list.getChildAt(1).findViewById(R.id.remove_button).performClick();
        dialogButton(R.id.confirm_button);
        assertTrue(until(() -> list.getChildCount() == 1));
        // Removing the card leaves only the add row on screen and no cards on the server.
        assertEquals(0, api.call("GET", "accounts/cards", new JSONObject().put("token", PreferenceData.getUserToken())).getJSONArray("data").length());
    }

    @Test
    public void aNewAddressFoundBySearchIsSavedAndChosenAsTheDefault() {
        SettingsActivity settings = settings();
        settings.addressPressed(null);
        AddressListAcitivty addresses = next(settings, AddressListAcitivty.class);
        RecyclerView list = addresses.findViewById(R.id.recycler);
        // As with cards, the single starting row is the entry that opens SelectAddressActivity.
        assertTrue(until(() -> list.getChildCount() == 1));
        list.getChildAt(0).performClick();

        SelectAddressActivity select = next(addresses, SelectAddressActivity.class);
        type(select, R.id.search_text, "Rua");
        RecyclerView places = select.findViewById(R.id.recycler);
        assertTrue(until(() -> places.getChildCount() > 0));
        places.getChildAt(0).performClick();
        // Choosing a search result reveals complete_layout, where the complement is typed.
        assertTrue(until(() -> select.findViewById(R.id.complete_layout).getVisibility() == View.VISIBLE));
        type(select, R.id.form_complemento, "Apto 101");
        select.confirmPressed(null);
        assertTrue(until(select::isFinishing));
        back(addresses, select);

        assertTrue(until(() -> list.getChildCount() == 2));
        assertTrue(text(list.getChildAt(1), R.id.title).endsWith(", Apto 101"));
        // Tapping the saved address picks it as the default; settings is finishing afterwards and
        // PreferenceData holds its complement.
        list.getChildAt(1).performClick();
        back(settings, addresses);
        assertTrue(settings.isFinishing());
        assertEquals("Apto 101", PreferenceData.getAddressDefault().complement);
    }

    @Test
    public void aSavedAddressIsEditedAndAnotherDeleted() throws Exception {
        SettingsActivity settings = settings();
        // Two addresses are posted straight to the server, so the list opens with the add row plus
        // these two.
        for (String street : new String[] {"Rua Halfeld", "Avenida Rio Branco"}) {
            api.call("POST", "addresses", new JSONObject().put("token", PreferenceData.getUserToken()).put("logradouro", street)
                    .put("numero", 100).put("bairro", "Centro").put("cidade", "Juiz de Fora").put("estado", "MG")
                    .put("latitude", -21.76).put("longitude", -43.35));
        }
        settings.addressPressed(null);
        AddressListAcitivty addresses = next(settings, AddressListAcitivty.class);
        RecyclerView list = addresses.findViewById(R.id.recycler);
        assertTrue(until(() -> list.getChildCount() == 3));

        // A row's menu button reveals edit_layout; editPressed then opens SelectAddressActivity
        // filled with that address, number 100 included.
        list.getChildAt(1).findViewById(R.id.menu).performClick();
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.edit_layout).getVisibility());
        addresses.editPressed(null);
        SelectAddressActivity edit = next(addresses, SelectAddressActivity.class);
        assertEquals("100", text(edit, R.id.form_number));
        type(edit, R.id.form_complemento, "Casa 2");
        edit.confirmPressed(null);
        assertTrue(until(edit::isFinishing));
        back(addresses, edit);
        // The edited title joins street, number and complement with commas.
        assertTrue(until(() -> list.getChildCount() == 3 && text(list.getChildAt(1), R.id.title).equals("Rua Halfeld, 100, Casa 2")));

        // Deleting the third row after confirming leaves two rows on screen and one address on the
        // server.
        list.getChildAt(2).findViewById(R.id.menu).performClick();
        addresses.deletePressed(null);
        dialogButton(R.id.confirm_button);
        assertTrue(until(() -> list.getChildCount() == 2));
        assertEquals(1, api.call("GET", "addresses", new JSONObject().put("token", PreferenceData.getUserToken())).getJSONArray("data").length());
    }

    /**
     * Logs in, opens the main screen into the main field, taps settings on its menu tab and
     * returns the SettingsActivity it started.
     */
    private SettingsActivity settings() {
        logInDemo();
        main = main();
        tab(main, MenuFragment.class).findViewById(R.id.settings).performClick();
        return next(main, SettingsActivity.class);
    }
}
