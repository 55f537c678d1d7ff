/*
 * Covers three screens a customer uses after ordering, each test first logging in the demo
 * account. The review test sets up a concluded order, then rates and comments it in
 * ReviewDetailActivity. It checks what the reviews endpoint stored, then deletes the review from
 * the complete tab. The newsletter test compares unread badges with PreferenceData's news count.
 * The support test walks SuportActivity's nested menus, checking the intents it starts for web
 * pages and for emails. The private helpers done, unread, row and email read the server or the
 * screen for these checks.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** After orders: rating them, the newsletters, the support menus. */
public class ReviewsMessagesSupportJobsTest extends AfterOrderJobTest {

    /**
     * Fetches the user's sent reviews with the current token; the review test expects its one
     * review at index 0 and an empty array once it is deleted.
     */
    private JSONArray done() throws Exception {
        return api.call("GET", "reviews", new JSONObject().put("token", PreferenceData.getUserToken())).getJSONArray("data");
    }

    @Test
    public void aPendingReviewIsRatedCommentedAndSentThenDeletedFromTheCompleteTab() throws Exception {
        logInDemo();
        ReviewListActivity none = open(ReviewListActivity.class, null);
        // With no order set up yet, the pending list must show its empty view.
        assertTrue(until(() -> none.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        concluded(order(5, 1501, 4, "shipping", CASH));
        // A fresh list is opened after the order is set up, because the first one loaded while
        // there was nothing to review.
        ReviewListActivity list = open(ReviewListActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.recycler);
        assertTrue(until(() -> find(rows, "Lanchonete Central") != null));
        tap(rows, "Lanchonete Central");

        ReviewDetailActivity review = next(list, ReviewDetailActivity.class);
        // Stars are found by their tag strings inside each star layout: tag "4" sets score and tag
        // "5" sets shippingScore, as the server check below reads them.
        review.findViewById(R.id.star_layout).findViewWithTag("4").performClick();
        review.findViewById(R.id.star_shipping_layout).findViewWithTag("5").performClick();
        // review_button opens the comment editor, and obs_confirm copies the typed text into the
        // review view.
        review.findViewById(R.id.review_button).performClick();
        ((TextView) review.findViewById(R.id.obs_edit)).setText("Coxinha sequinha");
        review.findViewById(R.id.obs_confirm).performClick();
        assertEquals("Coxinha sequinha", ((TextView) review.findViewById(R.id.review)).getText().toString());
        review.findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> "Avaliação enviada com sucesso".equals(message())));
        dialogButton(R.id.confirm_button);
        // The test returns from the detail to the list before reading the server.
        back(list, review);
        JSONObject sent = done().getJSONObject(0);
        assertEquals(4, sent.getInt("score"));
        assertEquals(5, sent.getInt("shippingScore"));
        assertEquals("Coxinha sequinha", sent.getString("review"));

        // completePressed switches the list to reviews already sent, where the same restaurant row
        // appears again.
        list.completePressed(null);
        assertTrue(until(() -> find(rows, "Lanchonete Central") != null));
        tap(rows, "Lanchonete Central");
        ReviewDetailActivity complete = next(list, ReviewDetailActivity.class);
        assertEquals("Coxinha sequinha", ((TextView) complete.findViewById(R.id.review)).getText().toString());
        // Deleting from the sent review asks for confirmation and then finishes the detail; both
        // the server's list and the screen's adapter must then drop to zero.
        tap(complete.findViewById(R.id.button_layout), "Apagar avaliação");
        dialogButton(R.id.confirm_button);
        assertTrue(until(complete::isFinishing));
        back(list, complete);
        assertEquals(0, done().length());
        assertTrue(until(() -> rows.getAdapter().getItemCount() == 0));
    }

    /**
     * Counts only rows attached to the RecyclerView whose new_badge is visible, so callers wait
     * for the child count before calling it.
     */
    private static int unread(RecyclerView rows) {
        int n = 0;
        for (int i = 0; i < rows.getChildCount(); i++) if (rows.getChildAt(i).findViewById(R.id.new_badge).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    /** The row of the list that shows text. */
    private static View row(RecyclerView rows, String text) {
        // find can return a view nested inside a row; walking up the parents until the direct
        // child of the list gives the whole row, so its image or button can be looked up.
        View v = find(rows, text);
        while (v.getParent() != rows) v = (View) v.getParent();
        return v;
    }

    @Test
    public void newslettersShowUnreadUntilSeenResetTheBadgeAndOpenTheirImageAndLink() throws Exception {
        logInDemo();
        // Logging in loads four newsletters into the badge count; showing them on screen must
        // bring the stored count down to zero.
        assertTrue(until(() -> PreferenceData.getNewsCount() == 4));
        MessagesActivity screen = open(MessagesActivity.class, null);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertTrue(until(() -> rows.getChildCount() == 4));
        assertEquals(4, unread(rows));
        assertTrue(until(() -> PreferenceData.getNewsCount() == 0));

        // A row's image opens a dialog holding banner_image, and another row's button starts an
        // ACTION_VIEW intent with that row's link.
        row(rows, "Bem-vindo! Use o cupom BEMVINDO no seu primeiro pedido.").findViewById(R.id.image).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.banner_image));
        row(rows, "Convide amigos e ganhe cashback quando eles pedirem.").findViewById(R.id.button).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("dorsavan://invite", link.getDataString());

        // A second MessagesActivity shows the same four rows with no unread badge, so being seen
        // is kept across screens.
        screen.finish();
        RecyclerView again = open(MessagesActivity.class, null).findViewById(R.id.recycler);
        assertTrue(until(() -> again.getChildCount() == 4));
        assertEquals(0, unread(again));
    }

    /**
     * The support screen sends mail through a chooser; this unwraps the inner intent from
     * EXTRA_INTENT and checks that it targets a bare mailto: URI, returning it so the caller can
     * read the subject and body.
     */
    private static Intent email(SuportActivity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        return mail;
    }

    @Test
    public void supportOpensTheFaqAndTermsAndWritesEmailsWithTheUsersData() throws Exception {
        logInDemo();
        SuportActivity screen = open(SuportActivity.class, null);
        View root = screen.findViewById(android.R.id.content);
        // At the start the no_response view is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.no_response).getVisibility());
        tap(root, "Perguntas frequentes");
        assertEquals("https://help.foodapp.example/hc/pt-br", shadowOf(screen).getNextStartedActivity().getDataString());
        tap(root, "Termos de uso");
        assertEquals("https://www.foodapp.example/termos", shadowOf(screen).getNextStartedActivity().getDataString());

        tap(root, "Anuncie seu estabelecimento");
        // getRootView from one field of the form gives the dialog's whole view tree, in which the
        // other fields are looked up.
        View form = ShadowDialog.getLatestDialog().findViewById(R.id.form_responsavel).getRootView();
        ((TextView) form.findViewById(R.id.form_responsavel)).setText("Ana Lima");
        ((TextView) form.findViewById(R.id.form_name)).setText("Pastelaria da Ana");
        ((TextView) form.findViewById(R.id.form_phone)).setText("32988887777");
        dialogButton(R.id.confirm_button);
        Intent mail = email(screen);
        assertEquals("Anuncie no Food App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the logged-in user's name and email, then a blank line, then the
        // fields typed into the form.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Usuário: Cliente Demo\nE-mail: demo@dorsavan.example\n\nNome: Ana Lima\nEmpresa: Pastelaria da Ana"));

        // These taps go two menu levels deep; the two back presses at the end climb back out to
        // menu1 and then menu0.
        tap(root, "Fale conosco");
        tap(root, "Problemas com um pedido");
        tap(root, "Meu pedido está atrasado");
        assertTrue(message().startsWith("Em caso de atraso do pedido"));
        dialogButton(R.id.confirm_button);
        tap(root, "Outro problema com o pedido");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.order)).setText("1234");
        dialogButton(R.id.confirm_button);
        mail = email(screen);
        assertEquals("Outro problema com o pedido", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The number typed in the dialog ends the body as "Pedido #1234".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nPedido #1234"));

        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu1).getVisibility());
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menu0).getVisibility());
    }
}
