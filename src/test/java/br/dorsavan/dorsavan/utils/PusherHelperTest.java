/*
 * Follows an order's live status end to end. The test logs in the demo account and places a pickup
 * order through the test API. It subscribes a PusherHelper to the order's uuid channel, has the
 * store confirm the order, and expects an order_confirmed event with orderStatus 2 on that
 * channel. Channel and event binding are set before connect. The store acts only after the test
 * Pusher server reports a subscriber.
 */
package br.dorsavan.dorsavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.dorsavan.dorsavan.JobTest;

import com.pusher.client.channel.PusherEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** An order's live status through PusherHelper, as OrderDetailActivity listens for it. */
public class PusherHelperTest extends JobTest {

    @Test
    public void theStoreConfirmingAnOrderReachesItsChannel() throws Exception {
        String token = api.call("POST", "accounts/login", new JSONObject(
                "{\"email\":\"demo@dorsavan.example\",\"password\":\"123456\",\"phone\":\"32999999999\"}"))
                .getJSONObject("data").getString("accessToken");
        String uuid = api.call("POST", "orders", new JSONObject("{\"token\":\"" + token + "\",\"listing_id\":5,"
                + "\"shipping_type\":\"pickup\",\"pay_method_id\":1,\"change\":0,\"address\":{\"logradouro\":\"Rua Halfeld\","
                + "\"numero\":100,\"bairro\":\"Centro\",\"cidade\":\"Juiz de Fora\",\"estado\":\"MG\",\"latitude\":-21.7642,"
                + "\"longitude\":-43.3503},\"products\":[{\"product_id\":1501,\"qty\":2,\"observation\":\"\"}]}"))
                .getJSONObject("data").getString("uuid");

        // The latches let the test wait up to 10 seconds for the helper's connect callback and for
        // the event; the AtomicReference hands the received event to the test thread.
        CountDownLatch connected = new CountDownLatch(1), received = new CountDownLatch(1);
        AtomicReference<PusherEvent> event = new AtomicReference<>();
        PusherHelper helper = new PusherHelper();
        helper.listener = connected::countDown;
        helper.setChannel(uuid);
        helper.bindEvent("order_confirmed", e -> {
            event.set(e);
            received.countDown();
        });
        helper.connect();
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // Being connected is not yet being subscribed, so this polls up to 200 times 25 ms, about
        // 5 seconds. It goes on even if no subscriber shows up, leaving the later await to fail.
        for (int i = 0; i < 200 && !pusher.hasSubscriber(uuid); i++) Thread.sleep(25);

        api.store(uuid, "confirm", null);

        assertTrue(received.await(10, TimeUnit.SECONDS));
        assertEquals(uuid, event.get().getChannelName());
        assertEquals(2, new JSONObject(event.get().getData()).getInt("orderStatus"));
        helper.disconect();
    }
}
