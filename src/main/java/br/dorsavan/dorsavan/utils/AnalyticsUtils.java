/*
 * Mirrors tracked user actions to two analytics back ends: most methods build one Bundle for the
 * Facebook App Events logger and a second for Firebase Analytics, with different parameter keys
 * for the same data. initialize must run first, because both loggers are static fields left null
 * until then and every logging method dereferences them. Money arrives as integers and is divided
 * by 100d and tagged BRL, so 2590 is logged as 25.9. Checkout methods read totals, cashback,
 * coupon and source from the shared Cart state, and fromBanner is a static handoff that other code
 * sets and logPurchase consumes.
 */
package br.dorsavan.dorsavan.utils;

import android.content.Context;
import android.os.Bundle;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.OrderProduct;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.Product;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe para automatizar a adoção de analytics via Facebook e Firebase.
 */
public class AnalyticsUtils {

    /**
     * Both stay null until initialize runs; calling a logging method before that fails on the null
     * logger.
     */
    private static AppEventsLogger facebookLogger;
    private static FirebaseAnalytics firAnalytics;
    /**
     * Set from outside this class; logPurchase attaches its endpoint to the next purchase and then
     * resets it to null, so one banner is credited with at most one purchase.
     */
    public static BannerSearch fromBanner;

    public static void initialize(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
        firAnalytics = FirebaseAnalytics.getInstance(context);

        // Debug builds also switch on the Facebook SDK debug mode and its app-event logging.
        if (Utils.isDebug()) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }

    /**
     * Sets a Firebase user property instead of logging an event, so the city is attached to this
     * user's later Firebase events; address must not be null.
     */
    public static void setCidade(Address address) {
        firAnalytics.setUserProperty("cidade", address.cityString());
    }

    //region Visualização
    public static void logListingView(Listing listing, String source) {
        // Convenience overload that forwards the listing's id and title.
        logListingView(listing.id, listing.title, source);
    }

    /**
     * Método para registrar a visão de um listing(categoria) por parte do usuario
     */
    public static void logListingView(long listingId, String title, String source) {
        // registra no facebook
        Bundle fb = new Bundle();
        // Facebook stores the id as a long while Firebase's ITEM_ID gets it as a string; source
        // goes to fb_mobile_launch_source here and to ORIGIN for Firebase.
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "listing");
        fb.putLong(AppEventsConstants.EVENT_PARAM_CONTENT_ID, listingId);
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT, title);
        fb.putString("fb_mobile_launch_source", source);
        facebookLogger.logEvent("fb_mobile_content_view", fb);

        // registra no firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "listing");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(listingId));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, source);
        // Firebase logs listings and products with the same SELECT_CONTENT event, so CONTENT_TYPE
        // is what tells them apart.
        firAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Visualização de um produto (abertura de seus detalhes)
     */
    public static void logProductView(Product product) {
        Bundle fb = new Bundle();
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        fb.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
        fb.putLong(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.id);
        // Facebook receives the product's whole JSON as the content string, while Firebase gets
        // only the title.
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT, product.productJson.toString());
        fb.putDouble(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, product.value / 100d);
        facebookLogger.logEvent("fb_mobile_content_view", fb);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "BRL");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(product.id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.title);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "product");
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, product.value / 100d);
        firAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
    //endregion

    //region Cart

    public static void addedToCart(OrderProduct orderProduct) {
        // registra no facebook
        Bundle fb = new Bundle();
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        fb.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
        fb.putLong(AppEventsConstants.EVENT_PARAM_CONTENT_ID, orderProduct.product.id);
        fb.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, orderProduct.qtd);
        // The same orderProduct.value() result goes to Facebook as VALUE_TO_SUM and to Firebase as
        // PRICE, both scaled by 100d.
        fb.putDouble(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, orderProduct.value() / 100d);
        // A JSON failure only leaves out the content parameter; the add-to-cart event is still
        // logged.
        try {
            fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT, orderProduct.json().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, fb);

        //registra no firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "BRL");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(orderProduct.product.id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, orderProduct.product.title);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "product");
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, orderProduct.value() / 100d);
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, orderProduct.qtd);
        firAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
    }
    //endregion

    //region Pagamento
    public static void setPaymentInfo(PaymentMethod paymentMethod) {
        Bundle fb = new Bundle();
        // Facebook only gets the method name, used as its content id; Firebase receives the
        // numeric id as a string plus the name.
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, paymentMethod.name);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, fb);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(paymentMethod.id));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, paymentMethod.name);
        firAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, bundle);
    }
    //endregion

    //region Compra
    public static void logStartCheckout() {
        Bundle bundle = new Bundle();
        // The start of checkout is sent as Facebook's INITIATED_CHECKOUT and as Firebase's
        // VIEW_CART, both valued at Cart.totalBrute().
        bundle.putDouble(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, Cart.totalBrute() / 100d);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, bundle);

        Bundle firbundle = new Bundle();
        firbundle.putString(FirebaseAnalytics.Param.CURRENCY, "BRL");
        firbundle.putDouble(FirebaseAnalytics.Param.VALUE, Cart.totalBrute() / 100d);
        firAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_CART, firbundle);
    }

    public static void logDonate() {
        // Custom Facebook event with no parameters; nothing is sent to Firebase.
        facebookLogger.logEvent("donate");
    }

    public static void logPurchase() {
        // facebook
        Bundle fb = new Bundle();
        // firebase
        Bundle bundle = new Bundle();

        // One JSON summary for Facebook's content parameter is built while the same optional
        // fields go into the Firebase bundle; cashback amounts are added only when positive, and
        // coupon, banner and source only when non-null.
        try {
            JSONObject json = new JSONObject();
            json.put("cart", Cart.getProductJSON());
            if (Cart.getCashbackRobin() > 0) {
                json.put("cashbackRobin", Cart.getCashbackRobin());
                bundle.putInt("cashbackRobin", Cart.getCashbackRobin());
            }
            if (Cart.getCashbackSpecial() > 0) {
                json.put("cashbackSpecial", Cart.getCashbackSpecial());
                bundle.putInt("cashbackSpecial", Cart.getCashbackSpecial());
            }
            if (Cart.getCupom() != null) {
                json.put("cupom", Cart.getCupom());
                bundle.putString(FirebaseAnalytics.Param.COUPON, Cart.getCupom());
            }
            if (AnalyticsUtils.fromBanner != null) {
                json.put("fromBanner", AnalyticsUtils.fromBanner.endpoint);
                bundle.putString("fromBanner", AnalyticsUtils.fromBanner.endpoint);
                // Cleared here so the banner attribution is not repeated on a later purchase.
                AnalyticsUtils.fromBanner = null;
            }
            if (Cart.getSource() != null) {
                json.put("order_source", Cart.getSource());
                bundle.putString("order_source", Cart.getSource());
            }

            fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT, json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The total is passed to Facebook as a BigDecimal built from the divided double, so 12345
        // becomes 123.45.
        facebookLogger.logPurchase(new BigDecimal(Cart.totalBrute() / 100d), Currency.getInstance("BRL"), fb);

        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "BRL");
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, Cart.totalBrute() / 100d);
        // Shipping is scaled like the total, and the item array comes ready-made from
        // Cart.productsForFirebase().
        bundle.putDouble(FirebaseAnalytics.Param.SHIPPING, Cart.shipping() / 100d);
        bundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, Cart.productsForFirebase());
        firAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }

    /**
     * Sends one Facebook SPENT_CREDITS event per credit kind with a positive amount, so zero, one
     * or two events; Firebase gets none.
     */
    public static void logUseCredit() {
        if (Cart.getCashbackRobin() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "robin");
            bundle.putDouble(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, Cart.getCashbackRobin() / 100d);
            facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, bundle);
        }

        if (Cart.getCashbackSpecial() > 0) {
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "especial");
            bundle.putDouble(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM, Cart.getCashbackSpecial() / 100d);
            facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, bundle);
        }
    }

    /**
     * The caller's name becomes the event name in both back ends and type becomes the content
     * type.
     */
    public static void trackLink(String name, String type) {
        // facebook e firebase

        Bundle fb = new Bundle();
        fb.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type);
        facebookLogger.logEvent(name, fb);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        firAnalytics.logEvent(name, bundle);
    }
    //endregion

}
