/*
 * Drives one order from a customer's cart to the server and back into the app, using the helpers
 * inherited from ShopJobTest. The test sets a saved default address and a last-known phone
 * location far from it. It fills a cart from listing 1, then steps through the cart's dialogs in
 * the order they appear: payment check, address prompt, cashback, donation. It then reads the
 * stored order back from the api with the user's token and checks that MainActivity, given the
 * order id extra, goes on to start OrderDetailActivity for it.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Placing the order from the cart: the checks, the cashback and donation dialogs, the order on the server, the order opened. */
public class PlaceOrderJobsTest extends ShopJobTest {

    @Test
    public void confirmingChecksPaymentAndDistanceShowsCashbackAndDonationSendsTheCartAndOpensTheOrder() throws Exception {
        // customerAt logs in the seeded customer, waits until the configuration holds pixOn, saves
        // this address on the server and makes it the default.
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        // The phone's last fix is in another city.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix carries the current time and is stored as the passive provider's last known
        // location through the LocationManager shadow, after fine location is granted.
        Location away = new Location(LocationManager.PASSIVE_PROVIDER);
        away.setLatitude(-22.5050);
        away.setLongitude(-43.1786);
        away.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, away);

        // The soft drink is added twice and the juice once, yet the order read back has 2
        // orderProducts, so repeats of one product end as a single order line.
        CartActivity cart = cartAt(1, "Refrigerante 2 L", "Refrigerante 2 L", "Suco natural 500 ml");
        View confirm = cart.findViewById(R.id.continue_button);

        // Without a payment method the order is held back.
        confirm.performClick();
        settle();
        // If the first click left no dialog showing after settle, a second click makes sure the
        // missing-payment message is on screen before message() reads it.
        if (latestDialog() == null || !latestDialog().isShowing()) confirm.performClick();
        assertEquals("Escolha um método de pagamento para continuar", message());
        dialogButton(R.id.confirm_button);
        CartPaymentActivity pay = payment(cart);
        pay.payShippingPressed(null);
        rowWith(pay.findViewById(R.id.recycler), "Dinheiro").performClick();
        pay.confirmPressed(null);
        // Once a method is chosen and confirmed, the dialog that follows is closed with its cancel
        // button so the cart is back in front for the next confirm.
        dialogButton(R.id.cancel_button);

        // Far from the address: asked to confirm it; then the cashback this order earns; then the donation offer.
        confirm.performClick();
        assertTrue(message().startsWith("Este endereço está certo?"));
        dialogButton(R.id.confirm_button);
        assertEquals("R$3,04", ((TextView) latestDialog().findViewById(R.id.total_cashback)).getText().toString());
        assertEquals("+R$1,90", ((TextView) latestDialog().findViewById(R.id.cashback_robin)).getText().toString());
        dialogButton(R.id.confirm_button);
        assertEquals("Banco de Alimentos de Juiz de Fora", ((TextView) latestDialog().findViewById(R.id.donate_title)).getText().toString());
        assertEquals("R$1,90", ((TextView) latestDialog().findViewById(R.id.donate_amount)).getText().toString());
        // This button is clicked on the dialog directly rather than through dialogButton; the cart
        // then shows its send_order_dialog while the order is sent.
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.send_order_dialog).getVisibility());

        // The stand-in prices and keeps the order; the cart empties and the main screen opens it.
        assertTrue(until(Cart::isEmpty));
        Intent main = shadowOf(cart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The order's id travels as the "order" string extra of the MainActivity intent; the same
        // id must also be kept as the active order in PreferenceData.
        JSONObject order = api.call("GET", "orders/" + main.getStringExtra("order"), new JSONObject().put("token", PreferenceData.getUserToken())).getJSONObject("data");
        // Subtotal plus shipping must total 38.0, and cashbackDonate is 1 because the donation was
        // accepted.
        assertEquals(38.0, order.getDouble("subtotal") + order.getDouble("shipping"), 0.001);
        assertEquals(1, order.getInt("cashbackDonate"));
        assertEquals(2, order.getJSONArray("orderProducts").length());
        assertEquals(main.getStringExtra("order"), PreferenceData.activeOrder());
        // Opening MainActivity with the intent it was given must start OrderDetailActivity, whose
        // static orderUuid is set to that same id.
        MainActivity home = open(MainActivity.class, main);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(main.getStringExtra("order"), OrderDetailActivity.orderUuid);
    }
}
