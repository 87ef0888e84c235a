// Stand-in for the Google Places SDK (only 6.x is served, and it does not pass aapt beside the
// AndroidX versions here). The Places service cannot be reached from here, so Places is never
// initialized and the app takes its "not supported" path.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static PlacesClient createClient(Context context) {
        throw new IllegalStateException("Places must be initialized first.");
    }
}
