/*
 * Exercises a listing's menu and product screens through their own buttons, checking each outcome
 * in the on-screen lists, in Cart or on the server. A helper asks the server whether a listing is
 * a favorite so the toggle can be polled. One test walks the menu's category jump, search,
 * reviews, info, favorite and share; one covers the dialogs that stop a product choice when the
 * store is closed or the cart holds another listing's items; one steps a burger through its extras
 * groups, price, quantity and note into the cart, then edits that line.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;

/** A listing's menu, its tabs, search, favorite and share; a product with extras into the cart, and a cart line edited. */
public class ListingAndProductJobsTest extends ShopJobTest {

    /** Whether the server keeps the listing among the customer's favorites. */
    private boolean favorite(long listing) {
        // Checked exceptions become an AssertionError so the call can sit inside the until lambda
        // and any failure fails the test.
        try {
            JSONObject answer = api.call("GET", "favorites/check/" + listing, new JSONObject().put("token", PreferenceData.getUserToken()));
            // Only a value of 1 counts as favorite; any other value reads as not.
            return answer.getJSONObject("data").getInt("favorite") == 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listingMenuJumpsToACategorySearchesShowsReviewsAndInfoAndTogglesFavorite() throws Exception {
        customerAt("Rua Halfeld", -21.7620, -43.3490);
        ListingDetailActivity screen = openListing(1);
        RecyclerView menu = screen.findViewById(R.id.recycler);

        // The category selector lists the menu's sections and jumps to the one picked.
        assertNull(find(menu, "Refrigerante 2 L"));
        // The drink is absent before the jump and present after it, showing the selector moved the
        // menu to the Bebidas section.
        screen.categoryListPressed(null);
        RecyclerView choices = screen.findViewById(R.id.list_selector_view).findViewById(R.id.recycler);
        settle();
        rowWith(choices, "Bebidas").performClick();
        settle();
        assertNotNull(find(menu, "Refrigerante 2 L"));

        // Search inside the menu.
        menu.scrollToPosition(0);
        // The search, reviews and info buttons are looked up inside the menu list, so the list is
        // scrolled back to its first row, where they sit, before each is used.
        settle();
        menu.findViewById(R.id.search_button).performClick();
        ((FormView) screen.findViewById(R.id.search_form)).setText("suco");
        settle();
        RecyclerView found = screen.findViewById(R.id.search_recycler);
        // The query "suco" keeps the juice and drops the pizza, so the search filters the menu.
        assertNotNull(find(found, "Suco natural 500 ml"));
        assertNull(find(found, "Pizza grande"));
        screen.closeSearch(null);

        // Reviews and info tabs.
        menu.scrollToPosition(0);
        settle();
        menu.findViewById(R.id.reviews).performClick();
        settle();
        // Reviews and info load into the same menu list as the products, hence the waits.
        assertTrue(until(() -> find(menu, "Boa, mas demorou.") != null));
        menu.findViewById(R.id.info).performClick();
        settle();
        assertTrue(until(() -> find(menu, "Rua Halfeld, 500 - Centro") != null));

        // Favorite on and off, kept by the server.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.favorite).getVisibility());
        // Each press changes the server's state asynchronously, so the check is polled until it
        // matches; the second press leaves the listing not favorite again.
        screen.favoritePressed(null);
        assertTrue(until(() -> favorite(1)));
        screen.favoritePressed(null);
        assertTrue(until(() -> !favorite(1)));

        // Share sends the listing's page.
        screen.sharePressed(null);
        // The share goes out through a chooser whose wrapped intent carries the text; the
        // listing's uuid in that text identifies its page.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("5b0c1d2e-0001-4a1b-9c01-000000000001"));
    }

    @Test
    public void aClosedListingAndACartFromAnotherListingStopTheChoiceWithADialog() throws Exception {
        customerAt("Rua Halfeld", -21.7620, -43.3490);
        // Listing 3 shows as closed; tapping one of its products only raises the closed notice and
        // starts no screen.
        ListingDetailActivity closed = openListing(3);
        assertNotNull(find(closed.findViewById(R.id.recycler), "Fechado"));
        rowWith(closed.findViewById(R.id.recycler), "Combinado 20 peças").performClick();
        assertTrue(message().startsWith("O estabelecimento está fechado neste momento."));
        assertNull(shadowOf(closed).getNextStartedActivity());
        closed.finish();

        ListingDetailActivity snacks = openListing(5);
        // Adding a product from listing 5 ties the cart to that listing.
        add(snacks, "Coxinha");
        assertEquals(5, Cart.getListing().id);
        snacks.finish();

        ListingDetailActivity burgers = openListing(2);
        rowWith(burgers.findViewById(R.id.recycler), "Batata frita").performClick();
        assertTrue(message().startsWith("Seu carrinho possui itens de outro estabelecimento."));
        // Confirming the warning empties the cart and then opens the product tapped, so the choice
        // goes on.
        dialogButton(R.id.confirm_button);
        assertTrue(Cart.isEmpty());
        assertEquals("Batata frita", next(burgers, ProductDetailActivity.class).<TextView>findViewById(R.id.product_name).getText().toString());
    }

    @Test
    public void aProductsExtrasAreCheckedAgainstTheirLimitsPricedAndAddedThenTheCartLineIsEdited() throws Exception {
        customerAt("Rua Halfeld", -21.7620, -43.3490);
        ListingDetailActivity burgers = openListing(2);
        rowWith(burgers.findViewById(R.id.recycler), "Porto Burger").performClick();
        ProductDetailActivity detail = next(burgers, ProductDetailActivity.class);
        // The same first extras panel shows each group in turn, and the continue button moves from
        // group to group and then to the detail.
        View extras = detail.findViewById(R.id.extra_1), button = detail.findViewById(R.id.continue_button);

        // "Adicionais": up to 3 in all, optional.
        RecyclerView rows = extras.findViewById(R.id.recycler);
        // Four presses on Bacon stop at the group's limit of three; one press on minus then leaves
        // two, the two extras priced later.
        for (int i = 0; i < 4; i++) rowWith(rows, "Bacon").findViewById(R.id.plus).performClick();
        assertEquals("3/3", ((TextView) extras.findViewById(R.id.amount)).getText().toString());
        rowWith(rows, "Bacon").findViewById(R.id.minus).performClick();
        assertNotNull(find(button, "Continuar"));
        button.performClick();
        settle();

        // "Ponto da carne": exactly one.
        assertEquals("Ponto da carne", ((TextView) extras.findViewById(R.id.title)).getText().toString());
        // In a group that needs exactly one choice the button names what is missing, and pressing
        // it leaves the group on screen.
        assertNotNull(find(button, "Selecione 1 item"));
        button.performClick();
        settle();
        assertEquals(View.VISIBLE, extras.getVisibility());
        rowWith(rows, "Ao ponto").performClick();
        button.performClick();
        settle();

        // The detail: 28,90 + 2 x 5,00, times two, with an observation.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_layout).getVisibility());
        assertEquals("R$38,90", ((TextView) detail.findViewById(R.id.total_value)).getText().toString());
        detail.findViewById(R.id.plus).performClick();
        // Plus takes the quantity to two and doubles the whole line, 38,90 to 77,80, so the extras
        // count once per unit.
        assertEquals("R$77,80", ((TextView) detail.findViewById(R.id.total_value)).getText().toString());
        detail.findViewById(R.id.obs).performClick();
        settle();
        ((EditText) detail.findViewById(R.id.obs_edit)).setText("Sem cebola");
        detail.findViewById(R.id.obs_confirm).performClick();
        // This press adds the line and finishes the screen; Cart.subTotal is in cents, so R$77,80
        // reads 7780.
        button.performClick();
        settle();
        assertTrue(detail.isFinishing());
        assertEquals(1, Cart.productCount());
        assertEquals(7780, Cart.subTotal());
        assertEquals("Sem cebola", Cart.productAt(0).obs);

        // A promotion price allows one per order.
        rowWith(burgers.findViewById(R.id.recycler), "Smash duplo").performClick();
        ProductDetailActivity smash = next(burgers, ProductDetailActivity.class);
        // Plus leaves the quantity at 1 and the label reads "1 por pedido", the promotion's limit.
        smash.findViewById(R.id.plus).performClick();
        assertEquals("1", ((TextView) smash.findViewById(R.id.quantity)).getText().toString());
        assertEquals("1 por pedido", ((TextView) smash.findViewById(R.id.max_itens)).getText().toString());
        smash.finish();

        // Editing the line from the cart keeps it one line.
        CartActivity cart = openCart(burgers);
        rowWith(cart.findViewById(R.id.recycler), "Porto Burger").performClick();
        ProductDetailActivity edit = next(cart, ProductDetailActivity.class);
        assertEquals("R$77,80", ((TextView) edit.findViewById(R.id.total_value)).getText().toString());
        edit.findViewById(R.id.minus).performClick();
        edit.findViewById(R.id.continue_button).performClick();
        settle();
        assertEquals(1, Cart.productCount());
        assertEquals(1, Cart.productAt(0).qtd);
        assertEquals("R$38,90", line(cart, R.id.subtotal));
    }
}
