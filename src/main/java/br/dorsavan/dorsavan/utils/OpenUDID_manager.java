package br.dorsavan.dorsavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * One id per installation: made on the first sync and kept in the app's preferences, so later
 * syncs read the same value back.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    /**
     * The ANDROID_ID that many devices of one old Android release share, so it is not used.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static String openUDID;

    public static void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() < 15 || id.equals(SHARED_ANDROID_ID)) {
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            preferences.edit().putString(PREF_KEY, id).apply();
        }
        openUDID = id;
    }

    public static boolean isInitialized() {
        return openUDID != null;
    }

    /**
     * Null until sync has run.
     */
    public static String getOpenUDID() {
        return openUDID;
    }
}
