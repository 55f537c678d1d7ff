package br.dorsavan.dorsavan.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import br.dorsavan.dorsavan.JobTest;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONObject;
import org.robolectric.annotation.Config;

/** Steps shared by the jobs after an order: the seed's customer logged in, orders placed and run by the store. A phone's screen. */
@Config(qualifiers = "w360dp-h640dp")
public abstract class AfterOrderJobTest extends JobTest {

    protected static final String CASH = "\"pay_method_id\":1", PIX = "\"pay_method_id\":\"20\",\"onlinePayment\":{\"isPix\":1,\"document\":\"52998224725\"}";
    protected static final String AT = "{\"logradouro\":\"Rua Halfeld\",\"numero\":100,\"bairro\":\"Centro\",\"cidade\":\"Juiz de Fora\","
            + "\"estado\":\"MG\",\"latitude\":-21.7642,\"longitude\":-43.3503}";

    /** The customer's cart sent as an order (the body OrderServices.sendOrder builds); its uuid. */
    protected String order(long listing, long product, int qty, String shipping, String payment) throws Exception {
        JSONObject res = api.call("POST", "orders", new JSONObject("{\"listing_id\":" + listing + ",\"shipping_type\":\"" + shipping
                + "\",\"change\":0,\"address\":" + AT + ",\"products\":[{\"product_id\":" + product + ",\"qty\":" + qty + "}]," + payment + "}")
                .put("token", PreferenceData.getUserToken()));
        assertFalse(String.valueOf(res.opt("error")), res.has("error"));
        return res.getJSONObject("data").getString("uuid");
    }

    /** The store confirms and concludes an order (it then waits for the customer's review). */
    protected String concluded(String uuid) throws Exception {
        api.store(uuid, "confirm", null);
        api.store(uuid, "conclude", null);
        return uuid;
    }

    /** An order's screen as the app opens it (static uuid), loaded. */
    protected OrderDetailActivity openOrder(String uuid, boolean reviewDialog) {
        OrderDetailActivity.orderUuid = uuid;
        OrderDetailActivity.showReviewDialog = reviewDialog;
        OrderDetailActivity screen = open(OrderDetailActivity.class, null);
        assertTrue(until(() -> OrderDetailActivity.order != null && screen.findViewById(R.id.order_data).getVisibility() == View.VISIBLE));
        return screen;
    }
}
