/*
 * Exercises the cart screen end to end. Each test places a customer or a guest at an address,
 * fills the cart through the shared helpers, and then drives the cart and its address, payment and
 * dialog screens. Totals are checked as formatted currency strings through line(), against the
 * static Cart state, and sometimes against the server. Each check depends on the earlier steps of
 * the same test having been applied in order. Activity results that Robolectric does not pass
 * between the built screens are handed back with receiveResult.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.OnlinePaymentMethodServices;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.ItemLineView;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The cart: its lines and totals, the login gate, the minimum order, cashback and coupons, address or pickup, payment. */
public class CartJobsTest extends ShopJobTest {

    @Test
    public void theCartTotalsItsLinesDropsARemovedOneAndAsksAGuestToLogInFirst() throws Exception {
        guestAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        CartActivity cart = cartAt(5, "Coxinha", "Pão de queijo");
        // The lines add up: R$15,50 subtotal, plus R$3,00 shipping, plus R$0,99 extra tax, gives
        // R$19,49.
        assertEquals("R$15,50", line(cart, R.id.subtotal));
        assertEquals("R$3,00", line(cart, R.id.shipping));
        assertEquals("R$0,99", line(cart, R.id.extra_tax));
        assertEquals("R$19,49", line(cart, R.id.total));

        RecyclerView lines = cart.findViewById(R.id.recycler);
        rowWith(lines, "Coxinha").findViewById(R.id.remove_button).performClick();
        settle();
        assertEquals(1, Cart.productCount());
        // Removing the coxinha line drops R$6,50 and leaves R$9,00; the fixed charges stay, so the
        // total is 9,00 + 3,00 + 0,99 = R$12,99.
        assertEquals("R$9,00", line(cart, R.id.subtotal));
        assertEquals("R$12,99", line(cart, R.id.total));

        // Logged out, the confirm button leads to the login screen; once logged in the cart offers payment.
        View confirm = cart.findViewById(R.id.continue_button);
        // A guest sees the login label on the button and a login row in the list.
        assertNotNull(find(confirm, "Entrar no Robin Food"));
        assertNotNull(rowWith(lines, "Entrar").findViewById(R.id.login_button));
        confirm.performClick();
        Intent login = shadowOf(cart).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        logInDemo();
        // Hands the login screen's OK result back by hand after logging in; the button and the
        // list then switch to confirming the order and choosing payment.
        shadowOf(cart).receiveResult(login, Activity.RESULT_OK, new Intent());
        settle();
        assertNotNull(find(confirm, "Confirmar pedido"));
        assertNotNull(rowWith(lines, "Escolha um método de pagamento"));
    }

    /** Pizza broto at listing 1: one flavour, and 2 per order at the promotion price. */
    private static void pizza(ListingDetailActivity menu, String flavour, int units) {
        // Picks the flavour in the first extras list and continues, then raises the count with
        // plus from one unit; a second continue closes the screen.
        rowWith(menu.findViewById(R.id.recycler), "Pizza broto").performClick();
        ProductDetailActivity detail = next(menu, ProductDetailActivity.class);
        rowWith(detail.findViewById(R.id.extra_1).findViewById(R.id.recycler), flavour).performClick();
        detail.findViewById(R.id.continue_button).performClick();
        settle();
        for (int i = 1; i < units; i++) detail.findViewById(R.id.plus).performClick();
        detail.findViewById(R.id.continue_button).performClick();
        settle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unitsOverThePromotionLimitMoveIntoAFreedSlotAndKeepTheirExtras() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        ListingDetailActivity menu = openListing(1);
        // Two mussarela and three calabresa pizzas, with at most two units per order at the
        // promotion price, so removing the mussarela line frees a slot.
        pizza(menu, "Mussarela", 2);
        pizza(menu, "Calabresa", 3);
        CartActivity cart = openCart(menu);
        rowWith(cart.findViewById(R.id.recycler), "Mussarela").findViewById(R.id.remove_button).performClick();
        settle();
        int calabresa = 0;
        // Every remaining line must still hold key 3107 in its first selection group, and the
        // units must add back up to three, so units were moved without losing their extras.
        for (OrderProduct line : Cart.getProducts()) {
            assertTrue(line.selectionArray.get(0).containsKey(3107L));
            calabresa += line.qtd;
        }
        assertEquals(3, calabresa);
        assertEquals("R$94,70", line(cart, R.id.subtotal));
    }

    @Test
    public void anOrderBelowTheListingsMinimumIsNotSent() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        CartActivity cart = cartAt(1, "Suco natural 500 ml");
        View confirm = cart.findViewById(R.id.continue_button);
        // One juice is below the R$20,00 minimum, and the button shows this before it is pressed.
        assertNotNull(find(confirm, "O valor mínimo é de R$20,00"));
        confirm.performClick();
        settle();
        assertEquals("O valor mínimo é de R$20,00", message());
        // The server must hold no orders for the user afterwards.
        JSONObject orders = api.call("GET", "orders", new JSONObject().put("token", PreferenceData.getUserToken()));
        assertEquals(0, orders.getJSONArray("data").length());
    }

    /** A concluded order of 5 x R$ 12,00 at listing 1 (R$ 64,50 paid): 5% cashback and 3% special cashback there. */
    private void earnCashbackAtListing1(long addressId) throws Exception {
        // Builds the order body directly, with a saved address id and the pay method set to 1; the
        // store then confirms and concludes the order.
        JSONObject order = new JSONObject().put("token", PreferenceData.getUserToken()).put("listing_id", 1).put("address_id", addressId)
                .put("pay_method_id", "1").put("shipping_type", "shipping")
                .put("products", new JSONArray().put(new JSONObject().put("product_id", 1103).put("qty", 5)));
        String uuid = api.call("POST", "orders", order).getJSONObject("data").getString("uuid");
        api.store(uuid, "confirm", null);
        api.store(uuid, "conclude", null);
    }

    private static void typeAndConfirm(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        press(dialog, R.id.confirm_button);
        // Waits until the latest dialog has no loader or has closed, that is, until the server's
        // answer to the confirm has arrived.
        assertTrue(until(() -> latestDialog().findViewById(R.id.loader) == null || !latestDialog().isShowing()));
    }

    @Test
    public void cashbackIsCappedByTheBalanceAndCouponsAreTriedOnTheServer() throws Exception {
        earnCashbackAtListing1(customerAt("Rua Marechal Deodoro", -21.7620, -43.3490).id);
        CartActivity cart = cartAt(1, "Refrigerante 2 L", "Refrigerante 2 L", "Suco natural 500 ml");
        RecyclerView lines = cart.findViewById(R.id.recycler);
        // The balances R$3,22 and R$1,93 are 5% and 3% of the R$64,50 paid, cut to whole cents.
        assertTrue(until(() -> shows(lines, "R$3,22") && shows(lines, "R$1,93")));
        assertEquals("R$38,00", line(cart, R.id.total));

        // Cashback Robin: an emptied amount uses none, more than the balance is cut down to it; the special one is used in full.
        rowWith(lines, "Cashback Robin").findViewById(R.id.cashback_robin).performClick();
        Dialog robin = latestDialog();
        ((EditText) robin.findViewById(R.id.amount)).setText("");
        press(robin, R.id.confirm_button);
        assertEquals(0, Cart.getCashbackRobin());
        rowWith(lines, "Cashback Robin").findViewById(R.id.cashback_robin).performClick();
        ((EditText) robin.findViewById(R.id.amount)).setText("R$99,99");
        // The field caps what is typed at the balance, so R$99,99 becomes R$3,22.
        assertEquals("R$3,22", ((EditText) robin.findViewById(R.id.amount)).getText().toString());
        press(robin, R.id.confirm_button);
        assertEquals("-R$3,22", line(cart, R.id.cashback_robin));
        rowWith(lines, "Cashback Especial").findViewById(R.id.cashback_special).performClick();
        // The special balance is taken whole with the use-all button.
        dialogButton(R.id.use_all_button);
        assertEquals("-R$1,93", line(cart, R.id.cashback_special));

        // A coupon code: an unknown one is refused by the server, a known one discounts.
        rowWith(lines, "Cupom desconto").findViewById(R.id.cupom).performClick();
        Dialog coupon = latestDialog();
        // Each try waits for the server, so the message read after it is that try's answer.
        typeAndConfirm(coupon, R.id.code, "nada");
        assertEquals("Cupom inválido ou expirado", message());
        typeAndConfirm(coupon, R.id.code, "dorsa5");
        assertEquals("-R$5,00", line(cart, R.id.cupom));
        // Once a coupon code applies, the cart shows its no-cashback layout.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.no_cashback_layout).getVisibility());

        // The listing's own coupon.
        rowWith(lines, "Cupom Estabelecimento").findViewById(R.id.cupom_listing).performClick();
        assertTrue(until(() -> "-R$10,00".equals(line(cart, R.id.cupom_listing))));
        // R$17,85 is R$38,00 less 3,22, 1,93, 5,00 and 10,00.
        assertEquals("R$17,85", line(cart, R.id.total));

        // Below its minimum the server answers 310 and the app shows the coupon's rules.
        rowWith(lines, "Suco natural 500 ml").findViewById(R.id.remove_button).performClick();
        settle();
        // Removing the juice takes the order below the listing coupon's minimum, and the applied
        // coupon is removed.
        assertNull(line(cart, R.id.cupom_listing));
        rowWith(lines, "Cupom Estabelecimento").findViewById(R.id.cupom_listing).performClick();
        // On a second try the app waits for the server, then shows a dialog with the coupon's
        // rules, including the R$25,00 minimum.
        assertTrue(until(() -> latestDialog().findViewById(R.id.rules) != null));
        assertEquals("Você não pode usar este cupom neste pedido", message());
        assertTrue(((TextView) latestDialog().findViewById(R.id.rules)).getText().toString().contains("- Pedido mínimo de R$ 25,00"));
    }

    /**
     * A row counts as selected when its selection mark is visible.
     */
    private static boolean selected(RecyclerView rows, String text) {
        return rowWith(rows, text).findViewById(R.id.selection).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theOrderGoesToAServedSavedAddressOrIsPickedUpOrGoesToANewAddress() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        saveAddress("Estrada do Salvaterra", -21.7000, -43.4500);
        CartActivity cart = cartAt(1, "Refrigerante 2 L");
        RecyclerView lines = cart.findViewById(R.id.recycler);
        // R$4,50 is the listing's fee at the customer's first address.
        assertEquals("R$4,50", line(cart, R.id.shipping));

        // Saved addresses with the listing's fee there; one beyond its reach can't be chosen; pickup is offered.
        rowWith(lines, "Endereço de entrega").performClick();
        CartAddressActivity where = next(cart, CartAddressActivity.class);
        RecyclerView rows = where.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(rows, "Não atendido")));
        assertNotNull(find(rowWith(rows, "Rua Marechal Deodoro"), "R$4,50"));
        assertTrue(selected(rows, "Rua Marechal Deodoro"));
        rowWith(rows, "Estrada do Salvaterra").performClick();
        // The far address is marked as not served, and clicking it leaves it unselected.
        assertFalse(selected(rows, "Estrada do Salvaterra"));
        rowWith(rows, "Retirada no local").performClick();
        assertTrue(selected(rows, "Retirada no local"));
        where.confirmPressed(null);
        settle();
        assertEquals(Cart.ShippingType.Pickup, Cart.getShippingType());
        assertEquals("Retirada", ((ItemLineView) cart.findViewById(R.id.bottom_view).findViewById(R.id.shipping)).getTitle().getText().toString());
        // With pickup chosen, the bottom line is retitled and the total loses its shipping,
        // falling to R$12,99.
        assertEquals("R$12,99", line(cart, R.id.total));

        // A new address, found on the map and saved, comes back chosen.
        rowWith(lines, "Retirada no local").performClick();
        where = next(cart, CartAddressActivity.class);
        RecyclerView again = where.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(again, "Novo endereço")));
        rowWith(again, "Novo endereço").performClick();
        // Peeks at the create intent before next() consumes it, because the result has to be
        // delivered against that same intent.
        Intent create = shadowOf(where).peekNextStartedActivity();
        SelectAddressActivity map = next(where, SelectAddressActivity.class);
        ((EditText) map.findViewById(R.id.search_text)).setText("Santo Antonio 1000");
        settle();
        rowWith(map.findViewById(R.id.recycler), "Rua Santo Antônio, 1000").performClick();
        assertTrue(until(() -> map.findViewById(R.id.complete_layout).getVisibility() == View.VISIBLE));
        map.confirmPressed(null);
        assertTrue(until(map::isFinishing));
        // Passes the map screen's result back to the address list by hand, as Robolectric does not
        // route it between these built activities.
        shadowOf(where).receiveResult(create, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertTrue(until(() -> shows(again, "Rua Santo Antônio") && selected(again, "Rua Santo Antônio")));
        where.confirmPressed(null);
        settle();
        assertEquals("Rua Santo Antônio", Cart.getAddress().logradouro);
        // The new address gets the same R$4,50 fee.
        assertEquals("R$4,50", line(cart, R.id.shipping));
    }

    /**
     * Saves a card through the service with a fixed expiry, code, holder and document, fails on
     * error and waits for success.
     */
    private void saveCard(String number, String brand, String nickname) {
        boolean[] saved = {false};
        OnlinePaymentMethodServices.createOnlinePaymentMethod(app, number, brand, 12, 35, "123", "CLIENTE DEMO", "52998224725", nickname, new SimpleCallback() {
            @Override public void onSuccess() { saved[0] = true; }
            @Override public void onFailure(ApiError e) { throw new AssertionError(e.getMessage()); }
        });
        assertTrue(until(() -> saved[0]));
    }

    @Test
    public void paymentOffersTheCardsTheListingTakesPixWithADocumentAndMethodsPaidOnDelivery() throws Exception {
        customerAt("Rua Marechal Deodoro", -21.7620, -43.3490);
        saveCard("4111111111111111", "Visa", "Pessoal");
        saveCard("378282246310005", "Amex", "Empresa");
        CartActivity cart = cartAt(1, "Refrigerante 2 L");
        RecyclerView lines = cart.findViewById(R.id.recycler);

        // Saved cards: the listing takes Visa online but not Amex.
        CartPaymentActivity pay = payment(cart);
        RecyclerView cards = pay.findViewById(R.id.recycler);
        assertTrue(until(() -> shows(cards, "Pessoal")));
        // The card whose brand the listing does not take shows no selection control, and clicking
        // it does not select it.
        assertEquals(View.GONE, rowWith(cards, "Empresa").findViewById(R.id.selection_layout).getVisibility());
        rowWith(cards, "Empresa").performClick();
        assertFalse(selected(cards, "Empresa"));
        rowWith(cards, "Pessoal").performClick();
        pay.confirmPressed(null);
        settle();
        assertEquals(PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline, Cart.getPaymentMethod().type);
        // The cart line shows the chosen card masked down to its last four digits.
        assertTrue(shows(lines, "Pagar pelo app - **** **** **** 1111"));

        // Pix asks for a valid CPF or CNPJ.
        pay = payment(cart);
        pay.pixSelected(null);
        // Choosing Pix raises a dialog that is confirmed first; the document is then asked for
        // when payment is confirmed.
        dialogButton(R.id.confirm_button);
        pay.confirmPressed(null);
        Dialog document = latestDialog();
        typeAndConfirm(document, R.id.document, "123");
        // Three digits are neither a CPF nor a CNPJ, so the document is refused.
        assertEquals("Digite um CPF ou CNPJ válido", message());
        typeAndConfirm(document, R.id.document, "52998224725");
        assertEquals(PaymentMethod.PaymentMethodType.PaymentMethodTypePix, Cart.getPaymentMethod().type);
        assertEquals("52998224725", Cart.getDocument());

        // Cash: change must be given, for more than the total.
        pay = payment(cart);
        pay.payShippingPressed(null);
        rowWith(pay.findViewById(R.id.recycler), "Dinheiro").performClick();
        pay.confirmPressed(null);
        // Cash asks whether change is needed, and confirming opens the amount dialog.
        assertEquals("Precisa de troco?", message());
        dialogButton(R.id.confirm_button);
        Dialog change = latestDialog();
        typeAndConfirm(change, R.id.change, "");
        // An empty amount keeps the dialog open.
        assertTrue(change.isShowing());
        typeAndConfirm(change, R.id.change, "R$10,00");
        // R$10,00 does not exceed the order total, so it is refused.
        assertEquals("O troco deve ser maior que o valor do pedido.", message());
        typeAndConfirm(change, R.id.change, "R$50,00");
        // Change is held in cents, so R$50,00 is stored as 5000.
        assertEquals(5000, Cart.getChange());
        assertTrue(shows(lines, "Pagar na entrega - Dinheiro, Troco para R$50,00"));

        // A card machine on delivery: the group's methods are listed to pick from.
        pay = payment(cart);
        pay.payShippingPressed(null);
        rowWith(pay.findViewById(R.id.recycler), "Cartão de Débito (Máquina)").performClick();
        // The card-machine option opens a list of its group's methods, and the pick sets the debit
        // type.
        rowWith(pay.findViewById(R.id.list_selector_view).findViewById(R.id.recycler), "Visa (débito)").performClick();
        pay.confirmPressed(null);
        settle();
        assertEquals(PaymentMethod.PaymentMethodType.PaymentMethodTypeDebit, Cart.getPaymentMethod().type);
        assertTrue(shows(lines, "Pagar na entrega - Visa (débito)"));
    }
}
