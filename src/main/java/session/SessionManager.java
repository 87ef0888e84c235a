package session;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MyApplication;

/**
 * Holds the current login session: the API key the server handed out at login or registration
 * (SharedPreferencesManager keeps the stored copy), the FCM token the server has confirmed, and
 * whether the Adjust tracker token still has to be sent. A session is active while it holds an
 * API key.
 */
public class SessionManager {

    private static final String SHARED_PREFS_KEY_SESSION_FCM_TOKEN = "SHARED_PREFS_KEY_SESSION_FCM_TOKEN";
    private static final String SHARED_PREFS_KEY_ADJUST_TRACKER_TOKEN_PENDING = "SHARED_PREFS_KEY_ADJUST_TRACKER_TOKEN_PENDING";

    private static SessionManager instance;

    private final SharedPreferences prefs;
    private String apiKey;

    public SessionManager(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        instance = this;
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager(SharedPreferencesManager.appSettingsPrefs(), MyApplication.getInstance());
        }
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public boolean isLoggedIn() {
        return apiKey != null && !apiKey.isEmpty();
    }

    /**
     * Called once the stored key is gone from the preferences, so the session drops it too.
     */
    public void onApiKeyCleared() {
        apiKey = null;
    }

    public String getFcmToken() {
        return prefs != null ? prefs.getString(SHARED_PREFS_KEY_SESSION_FCM_TOKEN, null) : null;
    }

    public void setFcmToken(String fcmToken) {
        if (prefs != null) {
            prefs.edit().putString(SHARED_PREFS_KEY_SESSION_FCM_TOKEN, fcmToken).apply();
        }
    }

    public void setAdjustTrackerTokenPending(boolean pending) {
        if (prefs != null) {
            prefs.edit().putBoolean(SHARED_PREFS_KEY_ADJUST_TRACKER_TOKEN_PENDING, pending).apply();
        }
    }

    public boolean isAdjustTrackerTokenPending() {
        return prefs != null && prefs.getBoolean(SHARED_PREFS_KEY_ADJUST_TRACKER_TOKEN_PENDING, false);
    }

    /**
     * Forgets the API key and the confirmed FCM token.
     */
    public void clear() {
        apiKey = null;
        if (prefs != null) {
            prefs.edit().remove(SHARED_PREFS_KEY_SESSION_FCM_TOKEN).remove(SHARED_PREFS_KEY_ADJUST_TRACKER_TOKEN_PENDING).apply();
        }
    }
}
