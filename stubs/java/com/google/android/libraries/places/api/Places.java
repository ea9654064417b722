// Stand-in for Google Places SDK's com.google.android.libraries.places.api.Places (no Google servers on this host).
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    /** The key is only checked for presence; searches go to android.location.Geocoder. */
    public static void initialize(Context context, String apiKey, Locale locale) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("API key must not be null or empty");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
