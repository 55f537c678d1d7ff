// Stand-in for com.facebook.FacebookSdk of the Facebook SDK (app events are an analytics service
// outside this build): a plain stand-in that accepts the calls the app makes.
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
