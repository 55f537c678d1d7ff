// Stand-in for com.facebook.appevents.AppEventsConstants of the Facebook SDK: the event and
// parameter names the app uses, as plain values.
package com.facebook.appevents;

/**
 * Holds only these ten names; the SDK's class defines many more event and parameter names.
 */
public final class AppEventsConstants {
    private AppEventsConstants() {
    }

    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_CONTENT = "fb_content";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_VALUE_TO_SUM = "_valueToSum";
    public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
    public static final String EVENT_NAME_ADDED_TO_CART = "fb_mobile_add_to_cart";
    public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "fb_mobile_add_payment_info";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
    public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";
}
