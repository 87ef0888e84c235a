// Stand-in for the Lokalise SDK (over-the-air translations, not served here). There is no
// Lokalise project to fetch from: the app's own string resources are the translations, so an
// update is never needed.
package com.lokalise.sdk;

import android.content.Context;

import com.lokalise.sdk.ota.LokaliseOtaUpdateCallback;

import java.util.ArrayList;
import java.util.List;

public final class Lokalise {
    private static final List<LokaliseOtaUpdateCallback> callbacks = new ArrayList<>();

    private Lokalise() {
    }

    public static void init(Context context, String sdkToken, String projectId, LokaliseFallbackStrategy fallbackStrategy) {
    }

    public static void setPreRelease(boolean preRelease) {
    }

    public static synchronized void addCallback(LokaliseOtaUpdateCallback callback) {
        callbacks.add(callback);
    }

    public static synchronized void removeCallback(LokaliseOtaUpdateCallback callback) {
        callbacks.remove(callback);
    }

    /** Tells every registered callback that no update is needed (callbacks may remove themselves). */
    public static void updateTranslations() {
        List<LokaliseOtaUpdateCallback> current;
        synchronized (Lokalise.class) {
            current = new ArrayList<>(callbacks);
        }
        for (LokaliseOtaUpdateCallback callback : current) {
            callback.onUpdateNotNeeded();
        }
    }
}
