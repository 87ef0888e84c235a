// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not served here). Nothing is
// fetched: the values are the defaults the app sets.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import app.remoteconfig.ConfigValue;
import app.remoteconfig.RemoteConfigSettings;

public class FirebaseRemoteConfig {
    /** A value's source: static when no value is set, else the defaults. */
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;

    private final Map<String, String> defaults = new HashMap<>();

    /**
     * Settings are ignored here, while Firebase applies their fetch timeout and minimum fetch
     * interval.
     */
    public Task<Void> setConfigSettingsAsync(RemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultValues) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** There is nothing to fetch, so no value changes. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * Nothing was fetched, so there is no config to activate and the answer is false.
     */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /** No update ever comes. */
    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
    }

    public synchronized ConfigValue getValue(String key) {
        // Only defaults are read here, while Firebase would prefer activated remote values and
        // report them as a remote source.
        final String value = defaults.get(key);
        return new ConfigValue() {
            @Override
            public long asLong() {
                if (value == null) {
                    return 0L;
                }
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
                }
            }

            @Override
            public int getSource() {
                return value == null ? VALUE_SOURCE_STATIC : VALUE_SOURCE_DEFAULT;
            }
        };
    }

    public synchronized boolean getBoolean(String key) {
        String value = defaults.get(key);
        return value != null && value.trim().matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        String value;
        synchronized (this) {
            value = defaults.get(key);
        }
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
