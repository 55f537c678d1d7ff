// Stand-in for com.google.android.libraries.places.api.Places of the Google Places SDK, whose real
// client only talks to Google's servers, which this build cannot reach. The client it makes
// (LocalPlacesClient) answers from the places listed in com/google/android/libraries/places/places.json
// on the class path.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    /** The key is only for Google's servers; the stand-in client does not use it. */
    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    /** As in the SDK, initialize must have run first. */
    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient(context);
    }
}
