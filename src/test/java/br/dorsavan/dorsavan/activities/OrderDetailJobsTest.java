/*
 * Follows orders on the order screen while the test server plays the store and the payment gateway
 * and pushes changes live. Helpers read a line from either a TextView or an ItemLineView, poll the
 * status text's start, save a card, and build the card payment fragment that order(...) takes. The
 * tests cover a card payment confirmed live up to the finish banner and pending review, a live
 * cancel, Pix copy and QR with a refused change to cash, a declined card resent then paid in cash,
 * a total cut down to the service fee, and contact routes for a store with no chat.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.customViews.OrderStatusBar;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Following an order on its screen: live status over Pusher, Pix, paying again, contacts, the end-of-order offers. */
public class OrderDetailJobsTest extends AfterOrderJobTest {

    /**
     * ItemLineView.getText() returns its inner TextView, so both kinds of line read through the
     * same final getText().
     */
    private static String text(OrderDetailActivity screen, int id) {
        View v = screen.findViewById(id);
        return (v instanceof ItemLineView ? ((ItemLineView) v).getText() : (TextView) v).getText().toString();
    }

    /**
     * Matches only the start because the status text goes on with varying detail after it, such as
     * the part after "Aguardando confirmação (".
     */
    private boolean shows(OrderDetailActivity screen, String start) {
        return until(() -> text(screen, R.id.status).startsWith(start));
    }

    /** A card saved on the server; its id. A number ending in 0002 is declined by the gateway stand-in. */
    private long card(String number) throws Exception {
        // The card just saved is taken as the last entry of the account's card list.
        api.call("POST", "accounts/cards", new JSONObject("{\"creditCardBrand\":\"Visa\",\"creditCardNumber\":\"" + number + "\","
                + "\"creditCardExpMonth\":12,\"creditCardExpYear\":40,\"creditCardSecurityCode\":\"123\",\"creditCardHolderName\":\"CLIENTE DEMO\","
                + "\"CPF\":\"52998224725\"}").put("token", PreferenceData.getUserToken()));
        org.json.JSONArray cards = api.call("GET", "accounts/cards", new JSONObject().put("token", PreferenceData.getUserToken())).getJSONArray("data");
        return cards.getJSONObject(cards.length() - 1).getLong("id");
    }

    private static String byCard(long id) {
        // A JSON fragment without braces that order(...) takes as the payment part, in the same
        // place as CASH and PIX.
        return "\"pay_method_id\":\"20\",\"onlinePayment\":{\"accountCreditCardId\":" + id + ",\"isDebit\":0}";
    }

    @Test
    public void paymentAndConfirmationArriveLiveThenTheFinishBannerAndThePendingReview() throws Exception {
        logInDemo();
        String earlier = concluded(order(5, 1501, 4, "pickup", CASH));
        // An 8000 ms gateway delay keeps the card payment unsettled when the screen opens, so the
        // first status is the wait for payment.
        api.gatewayDelayMs = 8000;
        String uuid = order(1, 1103, 2, "pickup", byCard(card("4111111111080001")));
        OrderDetailActivity screen = openOrder(uuid, true);
        assertTrue(shows(screen, "Aguardando confirmação do pagamento"));

        // Once the screen listens on the order's channel, the payment result arrives live and the
        // status moves on to waiting for the store.
        assertTrue(until(() -> pusher.hasSubscriber(uuid)));
        assertTrue(shows(screen, "Aguardando confirmação ("));
        api.store(uuid, "confirm", null);
        assertTrue(shows(screen, "Confirmado\nPrevisão de retirada"));
        // Advancing the clock by 1500 ms lets the status bar reach stage 4 after the confirmation.
        advance(1500);
        assertEquals(4, ((OrderStatusBar) screen.findViewById(R.id.status_bar)).getStage());

        // After confirmation a banner dialog appears and the list grows to three rows; the third
        // row, reached by scrolling, names the earlier concluded order's listing.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.banner_image) != null));
        RecyclerView recycler = screen.findViewById(R.id.order_detail_recycler);
        assertTrue(until(() -> recycler.getAdapter().getItemCount() == 3));
        recycler.scrollToPosition(2);
        assertTrue(until(() -> find(recycler, "Lanchonete Central") != null));
        // Pressing the status opens the log with the confirmation entry.
        screen.statusPressed(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_log).getVisibility());
        tap(recycler, "Lanchonete Central");
        next(screen, ReviewDetailActivity.class);
        // The review opened is for the earlier concluded order, not for the order being followed.
        assertEquals(earlier, ReviewDetailActivity.pendent.orderUUID);
    }

    @Test
    public void theStoreCancellingShowsTheReasonLive() throws Exception {
        logInDemo();
        String uuid = order(5, 1501, 4, "pickup", CASH);
        OrderDetailActivity screen = openOrder(uuid, false);
        // Waiting for the subscription first means the store's cancel reaches a screen already
        // listening.
        assertTrue(until(() -> pusher.hasSubscriber(uuid)));
        api.store(uuid, "cancel", "Acabou a massa");
        assertTrue(shows(screen, "Pedido cancelado"));
        // The store's reason is shown after "Motivo: ", and the cancel entry appears in the log.
        assertEquals("Motivo: Acabou a massa", text(screen, R.id.ask_cancel));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cancel_log).getVisibility());
    }

    @Test
    public void pixIsCopiedShownAsQrAndItsPaymentArrivesLive() throws Exception {
        logInDemo();
        String uuid = order(5, 1501, 4, "pickup", PIX);
        OrderDetailActivity screen = openOrder(uuid, false);
        assertTrue(shows(screen, "Aguardando pagamento do PIX"));
        // The copy button lives in the Pix dialog; the clipboard must then hold exactly the
        // order's qr text.
        View pix = ShadowDialog.getLatestDialog().findViewById(R.id.copy_button);
        pix.performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(OrderDetailActivity.order.qr, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(OrderDetailActivity.order.qr.startsWith("000201"));
        ((View) pix.getParent()).findViewById(R.id.qr_button).performClick();
        assertEquals("Pix DorsaVan pedido #" + OrderDetailActivity.order.reference, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pix_text)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.pix_image)).getDrawable()).getBitmap());

        // A change to cash with no change amount goes back to the field, one with change money under the total is refused,
        // and the Pix stays as it was: its payment still arrives.
        screen.changePaymentPressed(screen.findViewById(R.id.change_payment_button));
        assertTrue(until(() -> screen.findViewById(R.id.payment_selector).getVisibility() == View.VISIBLE));
        screen.payShippingPressed(null);
        advance(100);
        tap(screen.findViewById(R.id.payment_recycler), "Dinheiro");
        screen.confirmPaymentPressed(null);
        // Confirm here answers yes to the change question, which opens the change field used next.
        dialogButton(R.id.confirm_button);
        EditText change = latestDialog().findViewById(R.id.change);
        change.setText("");
        dialogButton(R.id.confirm_button);
        change.setText("R$1,00");
        dialogButton(R.id.confirm_button);
        assertTrue(until(() -> message().equals("O troco deve ser maior que o valor do pedido.")));

        // The refused change leaves the payment as Pix, so the store's Pix event still moves the
        // status.
        assertTrue(until(() -> pusher.hasSubscriber(uuid)));
        api.store(uuid, "pix", null);
        assertTrue(shows(screen, "Aguardando confirmação ("));
    }

    @Test
    public void aDeclinedCardIsRetriedThenPaidInCashInstead() throws Exception {
        logInDemo();
        String uuid = order(1, 1103, 2, "pickup", byCard(card("4111111111070002")));
        OrderDetailActivity screen = openOrder(uuid, false);
        View resend = screen.findViewById(R.id.resend_button);
        // A declined card shows the resend button once the result arrives.
        assertTrue(until(() -> resend.getVisibility() == View.VISIBLE));
        String first = OrderDetailActivity.order.reference;

        // Resending creates a new order: the screen's uuid changes and the reference is the old
        // one plus one, so reference 1005 would read "Pedido\n#1006".
        screen.resendPressed(resend);
        assertTrue(until(() -> !uuid.equals(OrderDetailActivity.orderUuid)));
        assertEquals("Pedido\n#" + (Integer.parseInt(first) + 1), text(screen, R.id.reference));

        View change = screen.findViewById(R.id.change_payment_button);
        assertTrue(until(() -> change.getVisibility() == View.VISIBLE));
        screen.changePaymentPressed(change);
        assertTrue(until(() -> screen.findViewById(R.id.payment_selector).getVisibility() == View.VISIBLE));
        screen.payShippingPressed(null);
        advance(100);
        tap(screen.findViewById(R.id.payment_recycler), "Dinheiro");
        // Cash asks whether change is needed; cancel answers no, so the order goes on to wait for
        // the store with Dinheiro as its payment.
        screen.confirmPaymentPressed(null);
        assertEquals("Precisa de troco?", message());
        dialogButton(R.id.cancel_button);
        assertTrue(shows(screen, "Aguardando confirmação ("));
        assertEquals("Dinheiro", text(screen, R.id.payment));
    }

    @Test
    public void theServiceFeeLeftAfterCouponAndCashbackShowsHowItIsPaid() throws Exception {
        logInDemo();
        concluded(order(1, 1103, 5, "pickup", CASH));
        // R$ 9,50 less the R$ 5,00 coupon and R$ 4,50 of cashback: only the R$ 0,99 service fee is left, paid in cash.
        String uuid = order(1, 1104, 1, "pickup", CASH + ",\"onlinePayment\":{\"couponCode\":\"DORSA5\","
                + "\"cashbackAmountInCents\":300,\"cashbackSpecialAmountInCents\":150}");
        // Cashback of 300 and 150 cents is R$4,50, which with the R$5,00 coupon covers the R$9,50;
        // the total shown is only the fee, and the payment line still shows because that fee is
        // paid in cash.
        OrderDetailActivity screen = openOrder(uuid, false);
        assertEquals("R$0,99", text(screen, R.id.total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.payment).getVisibility());
        assertEquals("Dinheiro", text(screen, R.id.payment));
    }

    @Test
    public void anIntegratedStoreIsReachedByWhatsappCallOrHelp() throws Exception {
        logInDemo();
        String uuid = order(4, 1401, 1, "shipping", CASH);
        api.store(uuid, "confirm", null);
        OrderDetailActivity screen = openOrder(uuid, false);
        // This store has no chat button, so contact goes through WhatsApp, the dialer and help.
        assertEquals(View.GONE, screen.findViewById(R.id.chat_button).getVisibility());
        screen.findViewById(R.id.whatsapp_button).performClick();
        assertEquals("whatsapp://send?phone=5532999990004", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.call).performClick();
        // The call button uses ACTION_DIAL, which opens the dialer with the number filled in
        // rather than placing the call.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:3232150004", call.getDataString());

        screen.helpPressed(null);
        SuportActivity help = next(screen, SuportActivity.class);
        // Reporting no response from help is answered with a notice that names the order's
        // reference.
        help.findViewById(R.id.no_response).performClick();
        assertTrue(until(() -> message() != null && message().startsWith("Recebemos seu aviso sobre o pedido #" + OrderDetailActivity.order.reference)));
    }
}
