/*
 * Drives an order's chat and the order list through their own screens against the test server,
 * with api.store acting for the store as it confirms, writes and concludes an order. chatOf
 * reaches the chat from the order screen and type sends text through the form, so each chat test
 * follows one order from an open chat, through a push-driven reload, to the read-only chat after
 * conclusion, and checks that an empty send is refused. The list test pages through twenty-one
 * orders, opens the concluded one and reorders it into the cart.
 */
package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.MessaginService;
import br.dorsavan.dorsavan.utils.PreferenceData;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Chat about an order from its screen, and the order list with its reorder. */
public class ChatAndOrderListJobsTest extends AfterOrderJobTest {

    /**
     * Set by each chatOf call, so a test can finish the order screen before opening the chat
     * again.
     */
    private OrderDetailActivity detail;

    /**
     * Reaches the chat the way a customer does, from the order screen's chat button, and returns
     * only once the loader is no longer visible, so the first load of messages has ended.
     */
    private ChatActivity chatOf(String uuid) {
        detail = openOrder(uuid, false);
        detail.findViewById(R.id.chat_button).performClick();
        ChatActivity chat = next(detail, ChatActivity.class);
        assertTrue(until(() -> chat.findViewById(R.id.loader).getVisibility() != View.VISIBLE));
        return chat;
    }

    /**
     * Fills the message field and presses send; the empty-message test passes an empty string
     * through here to reach the refusal.
     */
    private static void type(ChatActivity chat, String text) {
        ((TextView) chat.findViewById(R.id.form)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void chatIsOpenWhileTheStoreWorksOnTheOrderAndAChatPushReloadsIt() throws Exception {
        logInDemo();
        String uuid = order(5, 1501, 4, "pickup", CASH);
        // The store confirms and writes first, so the chat opens with a message already there and
        // the input bar shown.
        api.store(uuid, "confirm", null);
        api.store(uuid, "chat", "Seu pedido já está no forno");
        ChatActivity chat = chatOf(uuid);
        RecyclerView list = chat.findViewById(R.id.recycler);
        assertTrue(until(() -> find(list, "Seu pedido já está no forno") != null));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.bottom).getVisibility());

        // The customer's own message must appear in the same list after sending.
        type(chat, "Sem cebola, por favor");
        assertTrue(until(() -> find(list, "Sem cebola, por favor") != null && true));

        api.store(uuid, "chat", "Pode deixar!");
        // A push on the Chat channel whose data names this order's uuid makes the open chat
        // reload, which brings in the reply the store wrote just before.
        Robolectric.buildService(MessaginService.class).create().get().onMessageReceived(new RemoteMessage(Map.of(
                "message", "Nova mensagem do estabelecimento", "channel", "Chat", "data", new JSONObject().put("order", uuid).toString())));
        assertTrue(until(() -> find(list, "Pode deixar!") != null));

        chat.finish();
        detail.finish();
        // Once the order is concluded the chat reopens read-only: the closed notice shows, the
        // bottom input bar is gone, and the earlier messages still load.
        api.store(uuid, "conclude", null);
        ChatActivity closed = chatOf(uuid);
        assertTrue(until(() -> closed.findViewById(R.id.chat_closed).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, closed.findViewById(R.id.bottom).getVisibility());
        assertTrue(until(() -> find(closed.findViewById(R.id.recycler), "Pode deixar!") != null));
    }

    @Test
    public void anEmptyChatMessageIsRefusedWithoutSending() throws Exception {
        logInDemo();
        String uuid = order(5, 1501, 4, "pickup", CASH);
        api.store(uuid, "confirm", null);
        ChatActivity chat = chatOf(uuid);
        type(chat, "");
        assertEquals("Digite uma mensagem", message());
        // Zero messages on the server for this order shows the empty text was never sent.
        assertEquals(0, api.call("GET", "chat/messagesForOrder/" + uuid, new JSONObject().put("token", PreferenceData.getUserToken()))
                .getJSONArray("data").length());
    }

    @Test
    public void theOrderListPagesOpensAnOrderAndRedoFillsTheCartAndOpensIt() throws Exception {
        logInDemo();
        PreferenceData.setAddressDefault(Address.fromPlace(new JSONObject(AT)));
        // One concluded order and twenty more make twenty-one; the first page holds twenty rows,
        // and scrolling to the last row loads the twenty-first.
        concluded(order(5, 1501, 4, "pickup", CASH));
        for (int i = 0; i < 20; i++) order(5, 1502, 2, "pickup", CASH);
        OrderListActivity screen = open(OrderListActivity.class, null);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertTrue(until(() -> rows.getAdapter().getItemCount() == 20));
        rows.scrollToPosition(19);
        assertTrue(until(() -> rows.getAdapter().getItemCount() == 21));
        rows.scrollToPosition(20);
        // The redo below yields four Coxinha, the concluded order's contents, so #1000 is that
        // order, placed before the others and shown only after the second page loads.
        assertTrue(until(() -> find(rows, "#1000") != null));
        assertNotNull(find(rows, "CONCLUIDO"));
        tap(rows, "#1000");

        OrderDetailActivity detail = next(screen, OrderDetailActivity.class);
        View redo = detail.findViewById(R.id.redo_button);
        assertTrue(until(() -> redo.getVisibility() == View.VISIBLE));
        // Redo refills the cart with the concluded order's four units and opens the listing's
        // menu, which then starts the cart screen by itself; the wait is for that start.
        redo.performClick();
        ListingDetailActivity menu = next(detail, ListingDetailActivity.class);
        assertTrue(until(() -> shadowOf(menu).peekNextStartedActivity() != null));
        assertEquals(4, Cart.totalCount());
        assertEquals("Coxinha", Cart.productAt(0).product.title);
        CartActivity cart = next(menu, CartActivity.class);
        assertTrue(until(() -> find(cart.findViewById(R.id.recycler), "Coxinha") != null));
    }
}
