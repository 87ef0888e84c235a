package app.util;

/**
 * Refreshes the cached app data (after logout, a 401, a new user or a new country) and holds the
 * two modes that depend on it. Both modes are off unless switched on.
 */
public class CacheRefresher {

    private static final String TAG = "CacheRefresher";

    private static CacheRefresher instance;

    private boolean enabled;
    private boolean slowAnimationModeEnabled;
    private String country;
    private long lastRefreshMillis;

    public static synchronized CacheRefresher getInstance() {
        if (instance == null) {
            instance = new CacheRefresher();
        }
        return instance;
    }

    public void refresh() {
        lastRefreshMillis = System.currentTimeMillis();
        Logger2.debug(TAG, "refresh() - country = " + country);
    }

    public void refreshForCountry(String countryCode) {
        country = countryCode;
        refresh();
    }

    public void clear() {
        country = null;
        lastRefreshMillis = 0L;
        enabled = false;
        slowAnimationModeEnabled = false;
        Logger2.debug(TAG, "clear()");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSlowAnimationModeEnabled() {
        return slowAnimationModeEnabled;
    }
}
