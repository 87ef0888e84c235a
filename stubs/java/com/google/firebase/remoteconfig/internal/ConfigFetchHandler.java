// Stand-in for Firebase Remote Config's ConfigFetchHandler (see a_2): only its default interval.
package com.google.firebase.remoteconfig.internal;

public class ConfigFetchHandler {
    /** Twelve hours, as in Firebase Remote Config. */
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 43200L;
}
