// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, an analytics
// service outside this build): a plain stand-in that accepts the calls the app makes and sends
// nothing. The Param and Event names the app uses are plain values.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CURRENCY = "currency";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ORIGIN = "origin";
        public static final String VALUE = "value";
        public static final String SHIPPING = "shipping";
        public static final String ITEMS = "items";
        public static final String COUPON = "coupon";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String ADD_TO_CART = "add_to_cart";
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
        public static final String VIEW_CART = "view_cart";
        public static final String PURCHASE = "purchase";
    }
}
