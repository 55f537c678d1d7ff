/*
 * Logs every message at error level with an "RF_" prefix; the Throwable variant can also print the
 * stack trace.
 */
package br.dorsavan.dorsavan.utils;

import android.util.Log;

public class LogUtil {
    public static void log(final String tag, String msg) {
        Log.e(tag, "RF_" + msg);
    }

    public static void log(final String tag, Throwable error, boolean printThrow) {
        Log.e(tag, "RF_" + error);
        if (printThrow) {
            error.printStackTrace();
        }
    }
}
