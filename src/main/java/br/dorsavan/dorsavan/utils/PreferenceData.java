/*
 * Keeps the app's persisted settings and session data in the default SharedPreferences, exposed
 * through static methods: user login fields, default address, cart, cashback totals, server
 * configuration, last payment, active order, recent searches, news flags, timeline and extra-tax
 * settings. initialize must store a Context first, because getSharedPreferences opens the store
 * lazily from it and several setters send local broadcasts through it. Some values are also cached
 * in static fields after the first read. setAddressDefault and setDocument refresh their caches,
 * and setConfiguration clears the two caches derived from configuration. Every write uses commit,
 * so it runs synchronously on the calling thread.
 */
package br.dorsavan.dorsavan.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.NewsLetterServices;
import br.dorsavan.dorsavan.R;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceData {

    /**
     * Set on the first getSharedPreferences call; methods that read instance directly instead of
     * going through getSharedPreferences depend on that call having happened first.
     */
    private static SharedPreferences instance;
    /**
     * Application context from initialize, used both to open the store and to send local
     * broadcasts, so it must be set before the first call here.
     */
    private static Context mContext;

    /**
     * In-memory copies of stored values, filled on first read; null means not loaded yet or, for
     * cupomCashbackOff and extraTax, cleared by setConfiguration.
     */
    private static Address addressDefault;
    private static Boolean cupomCashbackOff;
    private static JSONArray oldSearchArray;
    private static JSONArray oldSearchProductArray;
    private static JSONArray oldSearchPromotionArray;
    private static JSONObject cartJson;
    private static JSONObject extraTax;
    private static String document;

    public static void initialize(Context context) {
        // Only stores the context; the store itself opens later, inside getSharedPreferences.
        mContext = context;
    }

    public static SharedPreferences getSharedPreferences() {
        if (instance == null) {
            instance = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        return instance;
    }


    // region Address Default

    public static Address getAddressDefault() {
        // A cached address wins; the stored JSON is parsed only while nothing is cached.
        if (addressDefault != null) {
            return addressDefault;
        }

        String jsonAddress = getSharedPreferences().getString("ADDRESS_DEFAULT", null);
        if (jsonAddress == null) {
            return null;
        }

        try {
            addressDefault = new Address(new JSONObject(jsonAddress));

            // addressDefault is already assigned at this point, but setAddressDefault(null)
            // deletes the stored value and resets the cache to null. That call also clears the
            // cart and sends the address-changed broadcast.
            if (!addressDefault.isEnough()) {
                PreferenceData.setAddressDefault(null);
                return null;
            }
        } catch (JSONException e) {
            // Malformed JSON returns null but leaves the stored string and the empty cache in
            // place, so every later call parses it again.
            return null;
        }

        return addressDefault;
    }

    public static void setAddressDefault(Address address) {
        // Any change, including clearing the address, empties the cart before anything is written.
        Cart.clearCart();

        // If address.toJSON throws, the cart is already cleared, but nothing is stored, cached or
        // broadcast.
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            if (address == null) {
                editor.remove("ADDRESS_DEFAULT");
            } else {
                editor.putString("ADDRESS_DEFAULT", address.toJSON().toString());
            }

            editor.commit();

            addressDefault = address;

            // Sent only after the store and the cache agree, so receivers that call
            // getAddressDefault see the new value.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_DEFAULT_ADDRESS_CHANGED)));

        } catch (JSONException e) {}
    }

    // endregion

    // region User Information

    public static void loginUser(JSONObject json, Context context) throws JSONException {
        // Fields are committed one at a time. getString throws JSONException for a missing
        // required key (accessToken, uuid, phone, contact.fullName, affiliate_id), and any fields
        // written before it stay stored.
        setUserToken(json.getString("accessToken"));
        setUserUuid(json.getString("uuid"));

        // Email is optional: when it is absent or JSON null, the previously stored email is left
        // unchanged.
        if (json.has("email") && !json.isNull("email")) {
            setUserEmail(json.getString("email"));
        }
        setUserPhoneNumber(json.getString("phone"));
        setUserFullName(json.getJSONObject("contact").getString("fullName"));
        setUserAffiliateID(json.getString("affiliate_id"));

        // Broadcast goes out only after every field is stored; the newsletter service is then
        // called with the stored context.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getResources().getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));

        NewsLetterServices.getOpen(mContext, null);
    }

    public static String getUserToken() {
        // Null means no user is logged in; isUserLogedIn relies on exactly this.
        return getSharedPreferences().getString("USER_TOKEN", null);
    }

    /**
     * The user setters are private, so these fields change only through loginUser and logout.
     * Passing null, as logout does, removes the key under SharedPreferences rules, and the getter
     * then returns its default.
     */
    private static void setUserToken(String token) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_TOKEN", token);
        editor.commit();
    }

    public static String getUserFullName() {
        return getSharedPreferences().getString("USER_FULL_NAME", null);
    }

    private static void setUserFullName(String name) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_FULL_NAME", name);
        editor.commit();
    }

    public static String getUserUuid() {
        return getSharedPreferences().getString("USER_UUID", null);
    }

    private static void setUserUuid(String uuid) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_UUID", uuid);
        editor.commit();
    }

    public static String getUserPhoneNumber() {
        return getSharedPreferences().getString("USER_PHONE", null);
    }

    private static void setUserPhoneNumber(String phone) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_PHONE", phone);
        editor.commit();
    }

    public static String getUserEmail() {
        return getSharedPreferences().getString("USER_EMAIL", null);
    }

    private static void setUserEmail(String email) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_EMAIL", email);
        editor.commit();
    }

    public static String getUserAffiliateID() {
        // Unlike the other user getters, this falls back to a fixed non-null string when nothing
        // is stored.
        return getSharedPreferences().getString("USER_AFFILIATE_ID", "ReFeReNcE");
    }

    private static void setUserAffiliateID(String affiliate_id) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("USER_AFFILIATE_ID", affiliate_id);
        editor.commit();
    }


    public static boolean isUserLogedIn() {
        return getUserToken() != null;
    }

    public static void logout() {
        // The identity fields are cleared first; removing the token is what makes isUserLogedIn
        // return false.
        setUserUuid(null);
        setUserFullName(null);
        setUserToken(null);
        setUserPhoneNumber(null);
        setUserEmail(null);

        // Payment choice, document and news count are cleared as well; setNewsCount(0) also sends
        // the news-count broadcast.
        setLastPaymentMethod(null);
        setLastPaymentPix(false);
        setDocument(null);
        setNewsCount(0);

        // The default address is kept, but its id is set to -1 and rewritten through
        // setAddressDefault, which clears the cart and broadcasts. When there is no address, or
        // its id is already -1, the cart is left untouched.
        Address address = getAddressDefault();
        if (address != null && address.id != -1) {
            address.id = -1;
            setAddressDefault(address);
        }

        // The login-status broadcast is sent last, after all clearing has been committed.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getResources().getString(R.string.BROADCAST_LOGIN_STATUS_CHANGED)));

    }

    public static String getPushToken() {
        return getSharedPreferences().getString("PUSH_TOKEN", null);
    }
    public static void setPushToken(String token, Context context) {
        LogUtil.log("PreferenceData", "save token");

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("PUSH_TOKEN", token);
        editor.commit();

        // The token is committed before the service call, and the server update is requested only
        // while a user token is stored.
        if (PreferenceData.isUserLogedIn()) {
            AccountServices.updatePushToken(context, null);
        }
    }

    public static String getDeviceId() {
        return getSharedPreferences().getString("DEVICE_UDID", null);
    }

    public static void setDeviceId(String uuid) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("DEVICE_UDID", uuid);
        editor.commit();
    }


    // endregion

    // region Cart

    public static void setCart(JSONObject json) {
        // A null cart removes the key; otherwise the object's JSON text replaces the stored one.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (json == null) {
            editor.remove("cart_json");
        } else{
            editor.putString("cart_json", json.toString());
        }
        editor.commit();
    }

    public static JSONObject getCart() {
        // Once loaded, the cached object is returned. Unparsable text is logged and yields null,
        // and the next call tries to parse it again.
        if (cartJson != null) {
            return cartJson;
        }

        String strJson = getSharedPreferences().getString("cart_json", null);
        if (strJson != null) {
            try {
                cartJson = new JSONObject(strJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cartJson;
    }

    // endregion

    // region Cashback

    public static void setCashbackRobin(int cashback) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("cashback_robin", cashback);
        editor.commit();
    }

    public static int getCashbackRobin() {
        // Zero when never stored; the other cashback getters use the same default.
        return getSharedPreferences().getInt("cashback_robin", 0);
    }

    public static void setCashbackPendent(int cashback) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("cashback_pendent", cashback);
        editor.commit();
    }

    public static int getCashbackPendent() {
        return getSharedPreferences().getInt("cashback_pendent", 0);
    }

    public static void setCashbackTotal(int cashback) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("cashback_total", cashback);
        editor.commit();
    }

    public static int getCashbackTotal() {
        return getSharedPreferences().getInt("cashback_total", 0);
    }

    public static void setCashbackSpecial(int cashback) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("cashback_special", cashback);
        editor.commit();
    }

    public static int getCashbackSpecial() {
        return getSharedPreferences().getInt("cashback_special", 0);
    }

    // endregion

    // region Configuration

    public static String getConfiguration(String key) {
        // Configuration keys are namespaced with a config_ prefix; for example, key pixOn is read
        // from config_pixOn.
        return getSharedPreferences().getString(String.format("config_%s", key), null);
    }

    public static void setConfiguration(String key, Object vlr) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (vlr == null) {
            editor.remove(String.format("config_%s", key));
        } else{
            // The value is stored as its toString text, so setConfiguration("pixOn", 1) later
            // reads back as "1".
            editor.putString(String.format("config_%s", key), vlr.toString());
        }
        editor.commit();

        // Changing any key drops the caches derived from configuration, so isCupomCashbackOff and
        // the extra-tax getters re-read their values.
        cupomCashbackOff = null;
        extraTax = null;
    }

    // endregion

    // region Delivery

    public static JSONObject getFilter() {
        String json = getSharedPreferences().getString("DELIVERY_FILTER", null);

        // Each call parses a fresh object; malformed text is logged and returned as null.
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static void setFilter(JSONObject json) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // An empty object is treated like null and removes the filter, so getFilter then returns
        // null.
        if (json == null || json.length() == 0) {
            editor.remove("DELIVERY_FILTER");
        } else {
            editor.putString("DELIVERY_FILTER", json.toString());
        }
        editor.commit();
    }

    // endregion

    // region Last Pament

    public static PaymentMethod lastPaymentMethod() {
        JSONObject json;
        // Reads instance directly, so getSharedPreferences must have run earlier. A stored online
        // method takes precedence; if its JSON fails to parse, the error is logged and the Pix
        // flag is checked next.
        String strPayment = instance.getString("LAST_PAYMENT", null);

        if (strPayment != null) {
            try {
                json = new JSONObject(strPayment);
                OnlinePaymentMethod paymentMethod = new OnlinePaymentMethod(json);

                PaymentMethod payment = new PaymentMethod(paymentMethod);
                return payment;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Pix is returned only when a document is also stored. After logout, the payment, the flag
        // and the document are all cleared, so this returns null.
        if (instance.getBoolean("LAST_PAYMENT_PIX", false)) {
            if (getDocument() != null) {
                return PaymentMethod.pix();
            }
        }
        return null;
    }

    public static void setLastPaymentMethod(OnlinePaymentMethod payment) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (payment == null) {
            editor.remove("LAST_PAYMENT");
        } else {
            editor.putString("LAST_PAYMENT", payment.json.toString());
        }
        editor.commit();
    }

    public static void setLastPaymentPix(boolean pixPayment) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // false removes the key instead of storing false; the reader defaults a missing key to
        // false, so both states read the same.
        if (pixPayment == false) {
            editor.remove("LAST_PAYMENT_PIX");
        } else{
            editor.putBoolean("LAST_PAYMENT_PIX", true);
        }
        editor.commit();
    }

    // endregion

    // region Order

    public static void setActiveOrder(Order order) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // Null removes all five order keys in a single commit, so activeOrder and activeOrderData
        // see either a whole order or none.
        if (order == null) {
            editor.remove("ACTIVE_ORDER");
            editor.remove("ACTIVE_ORDER_DATE");
            editor.remove("ACTIVE_ORDER_LISTING");
            editor.remove("ACTIVE_ORDER_LISTING_PATH");
            editor.remove("ACTIVE_ORDER_LISTING_DOMAIN");
        } else{
            editor.putString("ACTIVE_ORDER", order.id);
            // The creation date is stored as text through DateUtils so activeOrder can compute the
            // order's age later.
            editor.putString("ACTIVE_ORDER_DATE", DateUtils.fullStringFromDate(order.createdAt));
            editor.putString("ACTIVE_ORDER_LISTING", order.listingName);
            editor.putString("ACTIVE_ORDER_LISTING_PATH", order.listingImagePath);
            editor.putString("ACTIVE_ORDER_LISTING_DOMAIN", order.listingImageDomain);
        }

        editor.commit();

        // Sent after the commit for both setting and clearing, including the clears triggered
        // inside activeOrder.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_ACTIVE_ORDER_CHANGED)));
    }

    public static String activeOrder () {
        String orderID = instance.getString("ACTIVE_ORDER", null);
        if (orderID != null) {

            // An order without a listing name is cleared. putString with a null listingName
            // removes the key, so such an order lands here.
            if (instance.getString("ACTIVE_ORDER_LISTING", null) == null) {
                setActiveOrder(null);
                return null;
            }

            // With no stored date, the order is neither returned nor cleared.
            String strDate = instance.getString("ACTIVE_ORDER_DATE", null);
            if (strDate != null) {
                Date orderDate = DateUtils.dateFromString(strDate);
                // Age in whole minutes: elapsed milliseconds divided by 60000, truncated. An order
                // created 179.9 minutes ago gives 179 and is returned; at 180 minutes or more it
                // is cleared and null is returned.
                long diff = (new Date().getTime() - orderDate.getTime()) / (60 * 1000);
                if (diff < 180) {  // 3 horas
                    return orderID;
                } else {
                    setActiveOrder(null);
                }
            }
        }
        return null;
    }

    /**
     * Returns the listing name, image path and image domain in that order, or null when no order
     * ID is stored. Unlike activeOrder it checks neither age nor listing name, so it can return
     * data for an order that activeOrder would clear.
     */
    public static String[] activeOrderData() {
        String orderID = instance.getString("ACTIVE_ORDER", null);

        if (orderID != null) {
            String[] data = new String[3];

            data[0] = instance.getString("ACTIVE_ORDER_LISTING", null);
            data[1] = instance.getString("ACTIVE_ORDER_LISTING_PATH", null);
            data[2] = instance.getString("ACTIVE_ORDER_LISTING_DOMAIN", null);

            return data;
        }

        return null;
    }
    // endregion

    // region Old Search

    public static void setFirstEnter() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // This is the only writer of FIRST_ENTER in this class; firstEnter defaults to true until
        // this runs.
        editor.putBoolean("FIRST_ENTER", false);
        editor.commit();
    }

    public static boolean firstEnter() {
        return instance.getBoolean("FIRST_ENTER", true);
    }

    public static JSONArray getOldSearch() {
        // The cached array is returned by reference. addOldSearch mutates it in place, so any
        // holder of it sees new entries without reloading.
        if (oldSearchArray != null) {
            return oldSearchArray;
        }

        String jsonArray = instance.getString("OLD_SEARCH", null);
        // Missing text and malformed text both start an empty history.
        if (jsonArray == null) {
            oldSearchArray = new JSONArray();
        } else{
            try {
                oldSearchArray = new JSONArray(jsonArray);
            } catch (JSONException e) {
                oldSearchArray = new JSONArray();
            }
        }
        return oldSearchArray;
    }

    public static void addOldSearch(String strSearch) {
        JSONArray array = getOldSearch();
        // Caps the history at 10 by dropping the oldest entry at index 0 before appending: with
        // s1..s10 stored, adding s11 leaves s2..s11. Duplicates are kept.
        if (array.length() == 10) {
            array.remove(0);
        }
        array.put(strSearch);

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // The whole array is rewritten on every addition.
        editor.putString("OLD_SEARCH", array.toString());
        editor.commit();
    }

    /**
     * Same load-once caching as getOldSearch, under its own key and cache for product searches.
     */
    public static JSONArray getOldSearchProduct() {
        if (oldSearchProductArray != null) {
            return oldSearchProductArray;
        }

        String jsonArray = instance.getString("OLD_SEARCH_PRODUCT", null);
        if (jsonArray == null) {
            oldSearchProductArray = new JSONArray();
        } else{
            try {
                oldSearchProductArray = new JSONArray(jsonArray);
            } catch (JSONException e) {
                oldSearchProductArray = new JSONArray();
            }
        }
        return oldSearchProductArray;
    }

    public static void addOldSearchProduct(String strSearch) {
        // Same rolling 10-entry history as addOldSearch, persisted under OLD_SEARCH_PRODUCT.
        JSONArray array = getOldSearchProduct();
        if (array.length() == 10) {
            array.remove(0);
        }
        array.put(strSearch);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("OLD_SEARCH_PRODUCT", array.toString());
        editor.commit();
    }

    /**
     * Same load-once caching as getOldSearch, under its own key and cache for promotion searches.
     */
    public static JSONArray getOldSearchPromotions() {
        if (oldSearchPromotionArray != null) {
            return oldSearchPromotionArray;
        }

        String jsonArray = instance.getString("OLD_SEARCH_PROMOTION", null);
        if (jsonArray == null) {
            oldSearchPromotionArray = new JSONArray();
        } else{
            try {
                oldSearchPromotionArray = new JSONArray(jsonArray);
            } catch (JSONException e) {
                oldSearchPromotionArray = new JSONArray();
            }
        }
        return oldSearchPromotionArray;
    }

    public static void addOldSearchPromotion(String strSearch) {
        // Same rolling 10-entry history as addOldSearch, persisted under OLD_SEARCH_PROMOTION.
        JSONArray array = getOldSearchPromotions();
        if (array.length() == 10) {
            array.remove(0);
        }
        array.put(strSearch);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("OLD_SEARCH_PROMOTION", array.toString());
        editor.commit();
    }

    // endregion

    public static boolean hasPix() {
        // True only when config pixOn parses to 1; any other number means off. A non-numeric value
        // throws NumberFormatException.
        String value = getConfiguration("pixOn");

        return value != null && Integer.valueOf(value) == 1;
    }

    public static boolean sawPix () {
        // Reads and sets the flag in one call: the first call returns false and stores true, and
        // every later call returns true.
        boolean value = instance.getBoolean("SAW_PIX", false);
        if (!value) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putBoolean("SAW_PIX", true);
            editor.commit();
        }

        return value;
    }

    public static boolean isCupomCashbackOff() {
        // Parsed once and cached until setConfiguration clears it. A missing config value gives
        // false; a non-numeric one makes parseInt throw NumberFormatException and leaves the cache
        // null.
        if (cupomCashbackOff == null) {
            String value = getConfiguration("cupomCashbackOff");
            if (value != null) {
                cupomCashbackOff = Integer.parseInt(value) == 1;

            } else{
                cupomCashbackOff = false;
            }
        }

        return cupomCashbackOff;
    }

    // region Document

    public static String getDocument() {
        // While the cache is null, every call reads the store again; a stored document is read
        // only once.
        if (document == null) {
            document = instance.getString("DOCUMENT", null);
        }
        return document;
    }

    public static void setDocument(String doc) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        if (doc == null) {
            editor.remove("DOCUMENT");
        } else{
            editor.putString("DOCUMENT", doc);
        }
        editor.commit();

        // The cache mirrors the stored value, including null after removal.
        document = doc;
    }

    // endregion

    // region Newsletter

    public static int getNewsCount() {
        // Reads instance directly; defaults to 0 when no count is stored.
        return instance.getInt("NEWS_COUNT", 0);
    }

    public static void setNewsCount(int count) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt("NEWS_COUNT", count);
        editor.commit();

        // Every count change, including logout's reset to 0, sends the news-count broadcast.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_NEWS_COUNT)));
    }

    public static boolean isNewsNew(long newsId) {
        // One boolean key per news id, e.g. id 42 uses NEWS_42; an id never passed to setNewsOld
        // counts as new.
        return instance.getBoolean(String.format("NEWS_%d", newsId), true);
    }

    public static void setNewsOld(long newsId) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putBoolean(String.format("NEWS_%d", newsId), false);
        editor.commit();
    }

    // endregion

    // region Timeline
    public static void saveTimeline(JSONObject json) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Null removes the stored timeline; otherwise its JSON text is stored.
        if (json == null) {
            editor.remove("TIMELINE");
        } else{
            editor.putString("TIMELINE", json.toString());
        }
        editor.commit();
    }

    public static JSONObject getTimeline() {
        // Parses a fresh object on each call; returns null when nothing is stored or the text is
        // malformed.
        String json = getSharedPreferences().getString("TIMELINE", null);

        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    // endregion

    // region Max Hits

    public static void setMaxHits(int num) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt("MAX_HITS", num);
        editor.commit();
    }

    public static int getMaxHits() {
        // Reads instance directly; 0 when never set.
        return instance.getInt("MAX_HITS", 0);
    }

    // endregion

    // region Special Cashback

    public static boolean isFullCashbackSpecial() {
        // Same rule as hasPix, for fullCashbackSpecial; this value is not cached.
        String value = getConfiguration("fullCashbackSpecial");

        return value != null && Integer.valueOf(value) == 1;
    }

    private static JSONObject loadExtraTax() {
        // Parsed once from config extra_tax and cached until setConfiguration clears it. Malformed
        // JSON leaves the cache null, so the next call parses it again.
        if (extraTax == null) {
            String data = PreferenceData.getConfiguration("extra_tax");
            if (data != null) {
                try {
                    extraTax = new JSONObject(data);

                } catch (JSONException ignore) {
                }
            }
        }

        return extraTax;
    }

    /**
     * Each extra-tax getter reads one field from the cached object and falls back when the config
     * is absent or the field is missing or not convertible. value, minOrder and maxOrder fall back
     * to 0.
     */
    public static int extraTaxValue() {
        if (loadExtraTax() != null) {
            try {
                return extraTax.getInt("value");

            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    public static String extraTaxTitle() {
        // Falls back to a fixed Portuguese title.
        if (loadExtraTax() != null) {
            try {
                return extraTax.getString("title");

            } catch (JSONException e) {
                return "Taxa de serviço";
            }
        }
        return "Taxa de serviço";
    }

    public static String extraTaxExplain() {
        // Falls back to a fixed Portuguese explanation text.
        if (loadExtraTax() != null) {
            try {
                return extraTax.getString("explain");

            } catch (JSONException e) {
                return "É cobrado uma taxa que nos ajuda a cobrir os custos operacionais e manter a melhor experiência de compra para você.";
            }
        }
        return "É cobrado uma taxa que nos ajuda a cobrir os custos operacionais e manter a melhor experiência de compra para você.";
    }

    public static int extraTaxMin() {
        if (loadExtraTax() != null) {
            try {
                return extraTax.getInt("minOrder");

            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    public static int extraTaxMax() {
        if (loadExtraTax() != null) {
            try {
                return extraTax.getInt("maxOrder");

            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Fixed at 1; no stored setting is consulted.
     */
    public static int daysForSpecialCredit() {
        return 1;
    }

    // endregion
}
