// Stand-in for com.facebook.LoggingBehavior of the Facebook SDK: the one value the app names.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
