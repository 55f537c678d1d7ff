/*
 * Builds JSON request bodies and sends them through ApiConnector to the server's orders endpoints,
 * then turns the replies into Order objects, lists of orders, or raw JSON for the caller's
 * callback. tryCoupom and sendOrder read the shared Cart state, falling back to PreferenceData for
 * the address, while retryOrder and changePayment take the payment choice as arguments. The read
 * methods take no body except getOrderList, which sends a page number. sendOrder keeps a static
 * flag set from dispatch until a reply arrives, so a second call in that window is dropped. Errors
 * from ApiConnector are passed straight to the caller's onFailure.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.JSONCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OrderCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OrderListCallback;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers only; the one piece of state is the sendingOrder flag, which is shared by
 * every caller of sendOrder.
 */
public class OrderServices {

    // Set while an order request is in flight, so the same order is not sent twice
    private static boolean sendingOrder;

    /**
     * Posts the current cart to "orders" with "simulate" set to the string "true" and
     * pay_method_id fixed at "1", parsing the reply into an Order. cupom and listingCupom are
     * optional, and a null leaves that key out of onlinePayment.
     */
    public static void tryCoupom(Context context, String cupom, Integer listingCupom, final OrderCallback callback) {

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("simulate", "true");
            Address address = Cart.getAddress();
            // Falls back to the saved default address when the cart has none. If both are null,
            // the caller gets onFailure before any request is made.
            if (address == null) {
                address = PreferenceData.getAddressDefault();
            }

            if (address == null) {
                callback.onFailure(new ApiError(-1, "Selecione o endereço para entrega"));
                return;
            }
            // An id of -1 sends the full address inline, with a null complement or reference sent
            // as an empty string. Any other id sends only address_id.
            if (address.id == -1) {
                JSONObject jsonAddress = new JSONObject();
                jsonAddress.put("logradouro", address.logradouro);
                jsonAddress.put("estado", address.estado);
                jsonAddress.put("numero", address.number);
                if (address.complement != null) {
                    jsonAddress.put("complemento", address.complement);
                }else {
                    jsonAddress.put("complemento", "");
                }
                jsonAddress.put("cidade", address.cidade);
                jsonAddress.put("bairro", address.bairro);
                if (address.reference != null) {
                    jsonAddress.put("reference", address.reference);
                }else {
                    jsonAddress.put("reference", "");
                }
                // location is dereferenced directly, so an inline address must carry one. A
                // NullPointerException here is not caught by the JSONException handler below.
                jsonAddress.put("latitude", address.location.latitude);
                jsonAddress.put("longitude", address.location.longitude);
                jsonParams.put("address", jsonAddress);
            }else {
                jsonParams.put("address_id", address.id);
            }

            // getChange() is treated as cents and sent in currency units, e.g. 2550 becomes 25.5.
            jsonParams.put("change", Cart.getChange()/100.0);
            jsonParams.put("pay_method_id", "1");
            JSONObject onlinePayment = new JSONObject();
            if (cupom != null) {
                onlinePayment.put("couponCode", cupom);
            }

            if (listingCupom != null) {
                onlinePayment.put("listingCupom", listingCupom);
            }

            // onlinePayment is attached even when empty, unlike sendOrder, which attaches it only
            // when it has keys.
            jsonParams.put("onlinePayment", onlinePayment);

            // Cart.getListing() must be non-null here and is read again on the next line.
            jsonParams.put("listing_id", Cart.getListing().id);
            jsonParams.put("shipping_type", Cart.getShippingTypeString());
            jsonParams.put("products", Cart.getProductJSON());
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "orders", jsonParams, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    // A reply that cannot be parsed into an Order is reported as a generic error,
                    // whereas sendOrder and getOrder report onSuccess(null) instead.
                    callback.onFailure(ApiError.genericError());
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });

    }

    /**
     * Places the real order from the Cart state. A call made while a previous send is still
     * pending returns without invoking the callback at all, so the duplicate caller hears nothing
     * back.
     */
    public static void sendOrder(Context context, final OrderCallback callback) {
        if (sendingOrder) {
            LogUtil.log("OrderServices", "DOUBLE ORDER!!");
            return;
        }

        JSONObject jsonParams = new JSONObject();
        try {
            Address address = Cart.getAddress();
            if (address == null) {
                address = PreferenceData.getAddressDefault();
            }

            // This failure returns before sendingOrder is set, so the user can pick an address and
            // call again.
            if (address == null) {
                callback.onFailure(new ApiError(-1, "Selecione o endereço para entrega"));
                return;
            }
            if (address.id == -1) {
                JSONObject jsonAddress = new JSONObject();
                jsonAddress.put("logradouro", address.logradouro);
                jsonAddress.put("estado", address.estado);
                jsonAddress.put("numero", address.number);
                if (address.complement != null) {
                    jsonAddress.put("complemento", address.complement);
                }else {
                    jsonAddress.put("complemento", "");
                }
                jsonAddress.put("cidade", address.cidade);
                jsonAddress.put("bairro", address.bairro);
                if (address.reference != null) {
                    jsonAddress.put("reference", address.reference);
                }else {
                    jsonAddress.put("reference", "");
                }
                jsonAddress.put("latitude", address.location.latitude);
                jsonAddress.put("longitude", address.location.longitude);
                jsonParams.put("address", jsonAddress);
            }else {
                jsonParams.put("address_id", address.id);
            }

            jsonParams.put("change", Cart.getChange()/100.0);

            JSONObject onlinePayment = new JSONObject();
            // When any of the four extras is present, both cashback amounts are always sent, zero
            // or not. For example, a coupon alone yields cashbackAmountInCents 0,
            // cashbackSpecialAmountInCents 0 and couponCode.
            if (Cart.getCashbackRobin() > 0 || Cart.getCupom() != null || Cart.getCashbackSpecial() > 0 || Cart.listingCupomSelected() != null) {
                onlinePayment.put("cashbackAmountInCents", Cart.getCashbackRobin());
                onlinePayment.put("cashbackSpecialAmountInCents", Cart.getCashbackSpecial());
                if (Cart.getCupom() != null) {
                    onlinePayment.put("couponCode", Cart.getCupom());
                }

                if (Cart.listingCupomSelected() != null) {
                    onlinePayment.put("listingCupom", Cart.listingCupomSelected());
                }

            }if (Cart.getPaymentMethod() == null) {
                // When no payment method is chosen, paymentMethodCheck() decides whether the order
                // can still go out as pay_method_id "20" with no card or pix fields. Otherwise the
                // call fails here, before the flag is set.
                if (Cart.paymentMethodCheck()) {
                    jsonParams.put("pay_method_id", "20");
                }else {
                    callback.onFailure(new ApiError("Selecione um método de pagamento"));
                    return;
                }
            } else if (Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline) {
                jsonParams.put("pay_method_id", "20");
                OnlinePaymentMethod onlinePaymentMethod = Cart.getPaymentMethod().card;
                onlinePayment.put("accountCreditCardId", onlinePaymentMethod.id);
                onlinePayment.put("isDebit", onlinePaymentMethod.isDebit ? 1 : 0);
            } else if (Cart.getPaymentMethod().type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                jsonParams.put("pay_method_id", "20");
                onlinePayment.put("isPix", 1);
                onlinePayment.put("document", Cart.getDocument());
            } else {
                jsonParams.put("pay_method_id", Cart.getPaymentMethod().id);
            }

            // onlinePayment is omitted when no cashback, coupon, card or pix key was put into it.
            if (onlinePayment.length() > 0) {
                jsonParams.put("onlinePayment", onlinePayment);
            }


            jsonParams.put("highlight", Cart.getListing().advertisement);
            jsonParams.put("listing_id", Cart.getListing().id);
            jsonParams.put("shipping_type", Cart.getShippingTypeString());

            // The push token is optional and is left out when none is stored.
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null) {
                jsonParams.put("pushToken", pushToken);
            }

            jsonParams.put("products", Cart.getProductJSON());
            // The donate flag is sent as 1 or 0.
            jsonParams.put("cashbackDonate", Cart.isDonate()?1:0);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        // Set only once the body has built without error, so the early returns above never leave
        // the flag stuck. Each of the three reply callbacks clears it, which allows the next
        // sendOrder.
        sendingOrder = true;
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "orders", jsonParams, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                sendingOrder = false;
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    // An unparseable reply still counts as success but with a null Order, so
                    // callers must handle null.
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                // An array reply clears the flag but does not invoke the callback.
                sendingOrder = false;
            }

            @Override
            public void onFailure(ApiError error) {
                sendingOrder = false;
                callback.onFailure(error);
            }
        });
    }

    /**
     * Fetches one order by appending orderId as given to the path, with no body. A parse failure
     * yields onSuccess(null), and array replies are ignored.
     */
    public static void getOrder(Context context, String orderId, final OrderCallback callback) {
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "orders/"+orderId, null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Posts to "orders/retry/" plus orderId with change converted from cents. A null paymentMethod
     * sends only change. The payment mapping matches sendOrder, except that the pix document comes
     * from PreferenceData rather than Cart.
     */
    public static void retryOrder(Context context, String orderId, PaymentMethod paymentMethod, int change, final OrderCallback callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("change", change/100.0);

            if (paymentMethod != null) {
                JSONObject onlinePayment = new JSONObject();

                if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline) {
                    jsonParams.put("pay_method_id", "20");
                    OnlinePaymentMethod onlinePaymentMethod = paymentMethod.card;
                    // card must be set on an online-type method, since its id and isDebit are read
                    // directly.
                    onlinePayment.put("accountCreditCardId", onlinePaymentMethod.id);
                    onlinePayment.put("isDebit", onlinePaymentMethod.isDebit ? 1 : 0);
                } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                    jsonParams.put("pay_method_id", "20");
                    onlinePayment.put("isPix", 1);
                    onlinePayment.put("document", PreferenceData.getDocument());
                } else {
                    jsonParams.put("pay_method_id", paymentMethod.id);
                }

                // onlinePayment is added only for card or pix methods; other types just set
                // pay_method_id.
                if (onlinePayment.length() > 0) {
                    jsonParams.put("onlinePayment", onlinePayment);
                }
            }


        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "orders/retry/"+orderId, jsonParams, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    // Unlike sendOrder, a parse failure is reported as onFailure carrying the
                    // exception message.
                    e.printStackTrace();
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Requests one page of orders with "simple" set to true. The server is expected to reply with
     * a JSON array, and object replies are ignored.
     */
    public static void getOrderList(Context context, int page, final OrderListCallback callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("page", page);
            jsonParams.put("simple", true);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "orders", jsonParams, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                ArrayList<Order> orders = new ArrayList<>();
                try {
                    // Each element must parse as an Order. The first failure stops the loop and
                    // reports onFailure, so no partial list is delivered, while an empty array
                    // delivers an empty list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject orderJson = jsonArray.getJSONObject(i);
                        Order order = new Order(orderJson);
                        orders.add(order);
                    }
                    callback.onSuccess(orders);
                } catch (JSONException e) {
                    callback.onFailure(new ApiError(e.getMessage()));
                    return;
                }
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Same handling as getOrder but for the fixed "orders/active" path. A reply that does not
     * parse as an Order is delivered as onSuccess(null).
     */
    public static void getActiveOrder(Context context, final OrderCallback callback) {
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "orders/active", null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }
        });
    }

    /**
     * Passes the raw reply object through unparsed. An array reply is reported as success with
     * null.
     */
    public static void orderFinish(Context context, final JSONCallback callback) {
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "orders/orderFinish", null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                callback.onSuccess(jsonObject);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Loads the "orders/lastRedo" list with no parameters, parsing it the same way as
     * getOrderList: all elements or onFailure, nothing in between.
     */
    public static void getLastRedo(Context context, final OrderListCallback callback) {
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "orders/lastRedo", null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                ArrayList<Order> orders = new ArrayList<>();
                try {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject orderJson = jsonArray.getJSONObject(i);
                        Order order = new Order(orderJson);
                        orders.add(order);
                    }
                    callback.onSuccess(orders);
                } catch (JSONException e) {
                    callback.onFailure(new ApiError(e.getMessage()));
                    return;
                }
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Builds exactly the same body as retryOrder from the payment argument and change in cents,
     * but posts it to "orders/changePayment/" plus orderId. A null paymentMethod sends change
     * alone.
     */
    public static void changePayment(Context context, String orderId, PaymentMethod paymentMethod, int change, final OrderCallback callback) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("change", change/100.0);

            if (paymentMethod != null) {
                JSONObject onlinePayment = new JSONObject();

                if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline) {
                    jsonParams.put("pay_method_id", "20");
                    OnlinePaymentMethod onlinePaymentMethod = paymentMethod.card;
                    onlinePayment.put("accountCreditCardId", onlinePaymentMethod.id);
                    onlinePayment.put("isDebit", onlinePaymentMethod.isDebit ? 1 : 0);
                } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypePix) {
                    jsonParams.put("pay_method_id", "20");
                    onlinePayment.put("isPix", 1);
                    // The pix document comes from PreferenceData, as in retryOrder.
                    onlinePayment.put("document", PreferenceData.getDocument());
                } else {
                    jsonParams.put("pay_method_id", paymentMethod.id);
                }

                if (onlinePayment.length() > 0) {
                    jsonParams.put("onlinePayment", onlinePayment);
                }
            }


        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "orders/changePayment/"+orderId, jsonParams, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Order order = new Order(jsonObject);
                    callback.onSuccess(order);
                } catch (JSONException e) {
                    // A parse failure is reported as onFailure with the exception message,
                    // matching retryOrder.
                    e.printStackTrace();
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }
}
