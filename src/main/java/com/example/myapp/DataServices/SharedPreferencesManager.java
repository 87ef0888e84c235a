/*
 * Persists the app's settings, session data and per-user flags in Android SharedPreferences files,
 * reached through a lazily built singleton. Each file is opened by name through openPrefs, which
 * tries an androidx EncryptedSharedPreferences file under an AES256-GCM master key, falls back to
 * an EncryptedPreferences object on failure, and caches the result per name. While the singleton
 * is first built, it records whether encryption is usable and moves values out of the legacy
 * unencrypted files once. Most accessors act only while MainActivity.getInstance() is non-null and
 * return a fixed default otherwise. Some values are mirrored in a separate backup file and
 * reconciled by taking the larger or the backed-up value.
 */
package com.example.myapp.DataServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import app.data.characteristics.EncryptedPreferences;
import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.WebViewHelper;
import session.SessionManager;

/**
 * Singleton holder. Static helpers reach the instance through getInstance, and the instance fields
 * cache the encryption status, the opened files and three tri-state flags that are read once per
 * process.
 */
public class SharedPreferencesManager {

    /**
     * Main file accessor used by nearly every method below. It returns the cached or freshly
     * opened ENCRYPTED_SHARED_PREFS_MAIN_TITLE file. Because it calls getInstance, using it while
     * the singleton is still being built reenters getInstance on the same thread.
     */
    private static SharedPreferences getMainPrefs() {
        return getInstance().getPrefs(ENCRYPTED_SHARED_PREFS_MAIN_TITLE);
    }

    /**
     * Each static accessor from here on opens one named file the same way, via getPrefs and the
     * per-name cache. Repeated calls therefore return the same SharedPreferences object for as
     * long as its cache entry lives.
     */
    public static SharedPreferences getPlacesPrefs() {
        return getInstance().getPrefs(SHARED_PREFS_KEY_PLACES);
    }

    public static SharedPreferences getMiscPrefs() {
        return getInstance().getPrefs(SHARED_PREFS_KEY_MISC);
    }

    public static SharedPreferences eventsPrefs() {
        SharedPreferences prefs = getInstance().getPrefs(SHARED_PREFS_KEY_EVENTS);
        return prefs;
    }

    public static SharedPreferences catlopDataPrefs() {
        SharedPreferences prefs = getInstance().getPrefs(SHARED_PREFS_KEY_CATLOP_DATA);
        return prefs;
    }

    public static SharedPreferences advertisementsPrefs() {
        SharedPreferences prefs = getInstance().getPrefs(SHARED_PREFS_KEY_ADVERTISEMENTS_TITLE);
        return prefs;
    }

    public static SharedPreferences appSettingsPrefs() {
        SharedPreferences prefs = getInstance().getPrefs(SHARED_PREFS_KEY_APP_SETTINGS_TITLE);
        return prefs;
    }

    public static SharedPreferences casinoPrefs() {
        SharedPreferences prefs = getInstance().getPrefs(SHARED_PREFS_KEY_CASINO_TITLE);
        return prefs;
    }

    private static final String TAG = "SharedPreferencesManager";

    /**
     * Name of the legacy unencrypted main file. Within this class only migrateMainPrefs opens it,
     * and it is cleared after the migration.
     */
    public static final String SHARED_PREFS_KEY_MAIN_TITLE = "SHARED_PREFS_MAIN_TITLE";
    private static final String SHARED_PREFS_KEY_MISC = "ENCRYPTED_SHARED_PREFS_MISC";

    /**
     * Flag written into each target file once its legacy values were copied. Its presence stops a
     * second migration into that file.
     */
    private static final String ENCRYPTED_SHARED_PREFS_MIGRATION_DONE = "ENCRYPTED_SHARED_PREFS_MIGRATION_DONE";

    private static final String SHARED_PREFS_KEY_USER_NAME = "SHARED_PREFS_KEY_USER_NAME";
    private static final String SHARED_PREFS_KEY_PASSWORD = "SHARED_PREFS_KEY_PASSWORD";

    private static final String SHARED_PREFS_KEY_FACEBOOK_ID = "SHARED_PREFS_KEY_FACEBOOK_ID";

    private static final String SHARED_PREFS_KEY_FACEBOOK_TOKEN = "SHARED_PREFS_KEY_FACEBOOK_TOKEN";

    private static final String SHARED_PREFS_KEY_API_KEY = "SHARED_PREFS_KEY_API_KEY";

    //to store current currency data
    private static final String S_P_K_C_U_C_C = "S_P_K_C_U_C_C";
    /**
     * The three S_P_K_C_U_C keys hold DataService's cached key, country code and amount, each
     * passed through Utils.encodeBase64. storeCurrencyData writes them and
     * restoreCurrencyExchangeData reads them back.
     */
    private static final String S_P_K_C_U_C_S = "S_P_K_C_U_C_S";
    private static final String S_P_K_C_U_C_E_R = "S_P_K_C_U_C_E_R";

    //to store current position data
    private static final String SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME = "SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME";
    private static final String SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION = "SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION";

    //the login status of the user
    private static final String SHARED_PREFS_KEY_LOGIN_MODE = "SHARED_PREFS_KEY_LOGIN_MODE";

    //session status of the main user
    private static final String SHARED_PREFS_KEY_SESSION_STATUS = "SHARED_PREFS_KEY_SESSION_STATUS";
    /**
     * Value of the session-status key that markFullyRegistered writes when the API key matches.
     */
    private static final String SHARED_PREFS_VALUE_SESSION_STATUS_FULL_REGISTERED = "SHARED_PREFS_VALUE_SESSION_STATUS_FULL_REGISTERED";

    //if user terms have been accepted
    private static final String SHARED_PREFS_KEY_TERMS_ACCEPTED = "SHARED_PREFS_KEY_TERMS_ACCEPTED";
    /**
     * Prefix for the per-user terms flags: the username is appended, so user abc is stored under
     * SHARED_PREFS_KEY_TERMS_ACCEPTED_abc. This is separate from the global
     * SHARED_PREFS_KEY_TERMS_ACCEPTED flag.
     */
    private static final String SHARED_PREFS_KEY_TERMS_ACCEPTED_USERNAME = "SHARED_PREFS_KEY_TERMS_ACCEPTED_";
    public static final String SHARED_PREFS_KEY_APP_SHOULD_SHOW_WELCOME_TILE = "SHARED_PREFS_KEY_APP_SHOULD_SHOW_WELCOME_TILE";
    public static final String SHARED_PREFS_KEY_APP_SHOULD_SHOW_DAILY_LOGIN_BONUS_TILE = "SHARED_PREFS_KEY_APP_SHOULD_SHOW_DAILY_LOGIN_BONUS_TILE";
    public static final String SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG = "SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG";

    //stores last central time relation of user
    public static final String SHARED_PREFS_KEY_CLIENT_TIME_RELATION = "SHARED_PREFS_KEY_CLIENT_TIME_RELATION";
    //last time change of users birth date
    private static final String SHARED_PREFS_KEY_BIRTH_DATE_CHANGED = "SHARED_PREFS_KEY_BIRTH_DATE_CHANGED";

    /**
     * Page and bonus flags. Five of them (bonus, contacts, conversations, match game, radar)
     * together decide when the welcome tile is switched off.
     */
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_RECEIVED_DAILY_LOGIN_BONUS = "SHARED_PREFS_KEY_HAS_USER_EVER_RECEIVED_DAILY_LOGIN_BONUS";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONTACTS_PAGE = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONTACTS_PAGE";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONVERSATIONS_LIST_PAGE = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONVERSATIONS_LIST_PAGE";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_PAGE = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_PAGE";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_FIRST_RUN_ANIMATION = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_FIRST_RUN_ANIMATION";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_PAGE = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_PAGE";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_FIRST_RUN_ANIMATION = "SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_FIRST_RUN_ANIMATION";
    private static final String SHARED_PREFS_KEY_HAS_USER_EVER_SENT_MESSAGE_YET = "SHARED_PREFS_KEY_HAS_USER_EVER_SENT_MESSAGE_YET";

    //stop condition for never displaying first help dialog notification
    private static final String SHARED_PREFS_KEY_FIRST_HELP_CHAT_MESSAGE_NOTIFICATION_WAS_SUPPRESSED = "SHARED_PREFS_KEY_FIRST_HELP_CHAT_MESSAGE_NOTIFICATION_WAS_SUPPRESSED";
    private static final String SHARED_PREFS_KEY_FIRST_DAILY_LOGIN_BONUS_NOTIFICATION_WAS_SUPPRESSED = "SHARED_PREFS_KEY_FIRST_DAILY_LOGIN_BONUS_NOTIFICATION_WAS_SUPPRESSED";

    private static final String SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_COUNTER = "SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_COUNTER";
    private static final String SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_GLOBAL_COUNTER = "SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_GLOBAL_COUNTER";

    private static final String SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_COUNTER = "SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_COUNTER";
    private static final String SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_COUNTER = "SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_COUNTER";

    private static final String SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_PERMANENTLY = "SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_PERMANENTLY";
    private static final String SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_PERMANENTLY = "SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_PERMANENTLY";

    /**
     * Backing key for the locationToggleState tri-state cache.
     */
    private static final String SHARED_PREFS_KEY_LOCATION_TOGGLE_SWITCH_STATE = "SHARED_PREFS_KEY_LOCATION_TOGGLE_SWITCH_STATE";

    private static final String SHARED_PREFS_KEY_LAST_FULL_REG_DIALOG_CHECKPOINT_EXECUTION = "SHARED_PREFS_KEY_LAST_FULL_REG_DIALOG_CHECKPOINT_EXECUTION";
    //time of last full registration
    private static final String SHARED_PREFS_KEY_LATEST_REG_TIME = "SHARED_PREFS_KEY_LATEST_REG_TIME";

    /**
     * Written together by storeServerTimes and read back one by one; each read defaults to 0.
     */
    private static final String SHARED_PREFS_KEY_SERVER_TIME = "SHARED_PREFS_KEY_SERVER_TIME";
    private static final String SHARED_PREFS_KEY_SERVER_TIME_MATCH = "SHARED_PREFS_KEY_SERVER_TIME_MATCH";
    private static final String SHARED_PREFS_KEY_CLIENT_TIME_MATCH = "SHARED_PREFS_KEY_CLIENT_TIME_MATCH";

    private static final String SHARED_PREFS_KEY_APP_STORE_COUNTRY_CODE = "SHARED_PREFS_KEY_APP_STORE_COUNTRY_CODE";

    private static final String SHARED_PREFS_KEY_CURRENTLY_USED_SLUG = "SHARED_PREFS_KEY_CURRENTLY_USED_SLUG";
    private static final String SHARED_PREFS_KEY_LAST_PAYMENT_METHOD = "SHARED_PREFS_KEY_LAST_PAYMENT_METHOD";

    /**
     * A payment process's JSON lives under this prefix plus its payment ID, e.g.
     * CATLOP_PAYMENT_PROCESS_42. The IDS key holds the open IDs as a comma-terminated list such as
     * 42,57,.
     */
    private static final String CATLOP_PAYMENT_PROCESS_PREFIX = "CATLOP_PAYMENT_PROCESS_";
    private static final String CATLOP_PAYMENT_PROCESS_IDS = "CATLOP_PAYMENT_PROCESS_IDS";

    public static final String SHARED_PREFS_KEY_PROMO_TILE_EVENTS_JSON = "SHARED_PREFS_KEY_PROMO_TILE_EVENTS_JSON";

    private static final String SHARED_PREFS_KEY_BILLING_API_IS_AVAILABLE = "SHARED_PREFS_KEY_BILLING_API_IS_AVAILABLE";

    public static final String SHARED_PREFS_KEY_SPECIAL_EVENT_CODE_SINGLESDAY2020_REDEEMED = "SHARED_PREFS_KEY_SPECIAL_EVENT_CODE_SINGLESDAY2020_REDEEMED";

    private static final String SHARED_PREFS_KEY_UUID = "SHARED_PREFS_KEY_UUID";
    /**
     * Names of the encrypted files handed to openPrefs. Each name gets its own file and its own
     * cache entry.
     */
    private static final String SHARED_PREFS_KEY_EVENTS = "ENCRYPTED_SHARED_PREFS_EVENTS";
    public static final String SHARED_PREFS_KEY_CASINO_TITLE = "ENCRYPTED_SHARED_PREFS_CASINO_TITLE";
    private static final String SHARED_PREFS_KEY_ADVERTISEMENTS_TITLE = "ENCRYPTED_SHARED_PREFS_ADVERTISEMENTS_TITLE";
    private static final String SHARED_PREFS_KEY_CATLOP_DATA = "ENCRYPTED_SHARED_PREFS_CATLOP_DATA";
    private static final String SHARED_PREFS_KEY_PLACES = "ENCRYPTED_SHARED_PREFS_PLACES";
    private static final String SHARED_PREFS_KEY_APP_SETTINGS_TITLE = "ENCRYPTED_SHARED_PREFS_APP_SETTINGS_TITLE";

    /**
     * Name of the current main file, opened through openPrefs like the other ENCRYPTED names and
     * target of migrateMainPrefs.
     */
    public static final String ENCRYPTED_SHARED_PREFS_MAIN_TITLE = "ENCRYPTED_SHARED_PREFS_MAIN_TITLE";

    /**
     * File name for the backup copy. getBackupPrefs opens it directly as EncryptedPreferences,
     * outside openPrefs and its cache.
     */
    private static final String BACKUP_SHARED_PREFS_MAIN_TITLE = "BACKUP_SHARED_PREFS_MAIN_TITLE";

    /**
     * Each of these keys holds a comma-terminated list of int IDs, e.g. 3,17,. The helpers below
     * put a comma in front before searching, so that ,3, cannot match inside ,13,.
     */
    private static final String ALREADY_SHOWN_AS_PUSH_MARKETING_MESSAGE_IDS = "already_shown_as_push_marketing_message_ids";
    private static final String ALREADY_SHOWN_AS_FULLSCREEN_MARKETING_MESSAGE_IDS = "already_shown_as_fullscreen_marketing_message_ids";
    private static final String PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS = "predefined_notification_marketing_message_ids";

    private static final String SHOW_APP_UPDATE_SUCCESS_IAN_KEY = "show_app_update_success_ian";
    private static final String SHARED_PREFS_LAST_APP_UPDATE_INFO = "last_app_update_info";

    /**
     * Per-user login status key prefix. storeLoginStatus appends the user ID, encoded with
     * Utils.encodeBase64.
     */
    private static final String STORED_LOGIN_STATUS_PREFIX = "spkotdrs_";

    private static final String PREF_KEY_CASINO_AUTO_SHOW = "auto_show_casino";

    /**
     * Overall consent flag. A stored category flag takes precedence over it, and
     * setTrackingConsents removes it once any category is allowed.
     */
    private static final String TRACKING_CONSENTED = "tracking_consented";
    private static final String TRACKING_CONSENTED_CATEGORY_MARKETING = "tracking_consented_category_marketing";
    private static final String TRACKING_CONSENTED_CATEGORY_ANALYTICS = "tracking_consented_category_analytics";
    private static final String TRACKING_MARKETING_PERMISSION_REVOKED = "tracking_marketing_permission_revoked";
    private static final String TRACKING_CONSENT_SHEET_SHOW_COUNT = "consent_sheet_show_count";
    /**
     * The timestamp key is global, while the show count key gets a per-user slug prefix.
     */
    private static final String TRACKING_CONSENT_SHEET_SHOW_TIMESTAMP = "consent_sheet_show_timestamp";

    //1: encrypted androidx preferences usable, -1: not usable, 0: not yet checked
    private int encryptionStatus = 0;
    /**
     * Set last inside getInstance, after the migration. Until then every getInstance call goes
     * through the lock.
     */
    private boolean initialized;
    /**
     * volatile lets the unsynchronized first check in getInstance see a fully assigned reference.
     */
    private static volatile SharedPreferencesManager instance = null;
    /**
     * Lazily opened backup file; see getBackupPrefs.
     */
    private SharedPreferences backupPrefs;
    /**
     * Opened files keyed by name, filled by openPrefs on each cache miss. Keys are held weakly, so
     * an entry can disappear once its name string is no longer strongly reachable.
     */
    private WeakHashMap<String, SharedPreferences> prefsCache = new WeakHashMap<>();

    /**
     * Builds the singleton on first use, fixes its encryption status and runs the one-time
     * migration before marking it initialized.
     */
    public static SharedPreferencesManager getInstance() {
        // The lock is also taken while encryptionStatus is still 0 or initialized is false. A
        // thread arriving during construction therefore waits for the migration instead of getting
        // a half-built instance. The building thread reenters here through getMainPrefs; Java
        // monitors are reentrant, and because instance is already non-null the inner block is
        // skipped and the instance is returned to the migration code.
        if (instance==null || instance.encryptionStatus==0 || !instance.initialized) {
            synchronized (SharedPreferencesManager.class) {
                // Only the first caller builds the instance. encryptionStatus is set to 1 or -1
                // here, and openPrefs can only lower it to -1, so the unsynchronized fast path
                // holds once initialized is true.
                if (instance == null) {
                    instance = new SharedPreferencesManager();
                    Logger2.debug(TAG,"sharedPrefsDebug:    SharedPreferencesManager - g()");

                    // The result of WebViewHelper.isEncryptionAvailable decides whether openPrefs
                    // tries the androidx encrypted file (1) or goes straight to the fallback (-1).
                    if (WebViewHelper.isEncryptionAvailable(MyApplication.getInstance())) {
                        instance.encryptionStatus = 1;
                    } else {
                        instance.encryptionStatus = -1;
                    }

                    // The migration runs while the lock is held and before initialized is set, so
                    // other threads calling getInstance reach the files only after the legacy
                    // values were moved in.
                    instance.migrateMainPrefs();

                    instance.initialized=true;
                }
            }
        } 
        return instance;
    }

    /**copies all values of a legacy, unencrypted preference file into its encrypted counterpart, once*/
    private void migrateLegacyPrefs(String legacyName) {
        // Mode 0 is Context.MODE_PRIVATE; the legacy file is opened as plain SharedPreferences.
        SharedPreferences legacyPrefs = MyApplication.getInstance().getSharedPreferences(legacyName, 0);
        SharedPreferences prefs;
        // Only these three legacy names have an encrypted target. Any other name returns without
        // touching anything and never gets a done flag.
        switch (legacyName) {
            case "flirtwiese":
                prefs = appSettingsPrefs();
                break;
            case "CasinoHelpData":
                prefs = casinoPrefs();
                break;
            case "StartingAdsHelpData":
                prefs = advertisementsPrefs();
                break;
            default:
                return;
        }
        prefs.getBoolean(SHARED_PREFS_KEY_FACEBOOK_TOKEN, false);
        // The done flag lives in the target file, so each target migrates once, independently of
        // the others and of the main file.
        if (!prefs.getBoolean(ENCRYPTED_SHARED_PREFS_MIGRATION_DONE, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Values are copied by runtime type and keep their keys. SharedPreferences only stores
            // String, Set<String>, Integer, Long, Float and Boolean, so each legacy entry matches
            // one branch.
            for (Map.Entry<String, ?> entry : legacyPrefs.getAll().entrySet()) {
                Logger2.debug("map values", entry.getKey());
                Object value = entry.getValue();
                String key = entry.getKey();
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                    continue;
                }
                if (value instanceof Set) {
                    // The cast is unchecked because string sets are the only sets
                    // SharedPreferences returns from getAll.
                    editor.putStringSet(key, (Set<String>) value);
                    continue;
                }
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                    continue;
                }
                if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                    continue;
                }
                if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                    continue;
                }
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
            }
            // commit writes the target and its flag synchronously, and the legacy file is cleared
            // only after that call has returned.
            editor.putBoolean(ENCRYPTED_SHARED_PREFS_MIGRATION_DONE, true);
            editor.commit();
            legacyPrefs.edit().clear().commit();
        }
    }

    /**moves the values of the legacy, unencrypted main preference file into the encrypted one, once*/
    private void migrateMainPrefs() {
        SharedPreferences legacyPrefs = MyApplication.getInstance().getSharedPreferences(SHARED_PREFS_KEY_MAIN_TITLE, 0);
        // A fresh install has an empty legacy file, so the count is 0 and only the done flag is
        // written below.
        int legacyEntryCount = legacyPrefs.getAll() != null ? legacyPrefs.getAll().size() : 0;
        // Opening the main file calls getInstance again from inside its synchronized block. The
        // reentrant lock and the already non-null instance let that call return at once.
        SharedPreferences prefs = getMainPrefs();
        // A null file or an existing done flag skips the whole migration, so once the flag is
        // stored this block is never entered again.
        if (prefs != null && !prefs.getBoolean(ENCRYPTED_SHARED_PREFS_MIGRATION_DONE, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Keys are copied one by one from a fixed list rather than by a type loop. Only these
            // keys move across, each with the type used to read it: strings, one long and one
            // boolean.
            if (legacyEntryCount > 0) {
                if (legacyPrefs.contains(SHARED_PREFS_KEY_USER_NAME)) {
                    editor.putString(SHARED_PREFS_KEY_USER_NAME, legacyPrefs.getString(SHARED_PREFS_KEY_USER_NAME, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_PASSWORD)) {
                    editor.putString(SHARED_PREFS_KEY_PASSWORD, legacyPrefs.getString(SHARED_PREFS_KEY_PASSWORD, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_FACEBOOK_ID)) {
                    editor.putString(SHARED_PREFS_KEY_FACEBOOK_ID, legacyPrefs.getString(SHARED_PREFS_KEY_FACEBOOK_ID, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_FACEBOOK_TOKEN)) {
                    editor.putString(SHARED_PREFS_KEY_FACEBOOK_TOKEN, legacyPrefs.getString(SHARED_PREFS_KEY_FACEBOOK_TOKEN, null));
                }
                // When an API key exists, the login mode is written from the current
                // BasicRegistrationInformation status, encoded with Utils.encodeBase64, so the
                // migrated key has a matching mode.
                if (legacyPrefs.contains(SHARED_PREFS_KEY_API_KEY)) {
                    editor.putString(SHARED_PREFS_KEY_API_KEY, legacyPrefs.getString(SHARED_PREFS_KEY_API_KEY, null));
                    editor.putString(SHARED_PREFS_KEY_LOGIN_MODE,
                            Utils.encodeBase64(BasicRegistrationInformation.getInstance().getCurrentLoginStatus().name()));
                }
                // Because this runs after the API key block, a login mode stored in the legacy
                // file replaces the one derived from the current status.
                if (legacyPrefs.contains(SHARED_PREFS_KEY_LOGIN_MODE)) {
                    editor.putString(SHARED_PREFS_KEY_LOGIN_MODE, legacyPrefs.getString(SHARED_PREFS_KEY_LOGIN_MODE, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED)) {
                    editor.putLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED, legacyPrefs.getLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED, 0L));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_LAST_FULL_REG_DIALOG_CHECKPOINT_EXECUTION)) {
                    editor.putString(SHARED_PREFS_KEY_LAST_FULL_REG_DIALOG_CHECKPOINT_EXECUTION,
                            legacyPrefs.getString(SHARED_PREFS_KEY_LAST_FULL_REG_DIALOG_CHECKPOINT_EXECUTION, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG)) {
                    editor.putBoolean(SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG,
                            legacyPrefs.getBoolean(SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG, false));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME)) {
                    editor.putString(SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME,
                            legacyPrefs.getString(SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION)) {
                    editor.putString(SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION,
                            legacyPrefs.getString(SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION, null));
                }
                if (legacyPrefs.contains(S_P_K_C_U_C_E_R)) {
                    editor.putString(S_P_K_C_U_C_E_R, legacyPrefs.getString(S_P_K_C_U_C_E_R, null));
                }
                if (legacyPrefs.contains(S_P_K_C_U_C_C)) {
                    editor.putString(S_P_K_C_U_C_C, legacyPrefs.getString(S_P_K_C_U_C_C, null));
                }
                if (legacyPrefs.contains(S_P_K_C_U_C_S)) {
                    editor.putString(S_P_K_C_U_C_S, legacyPrefs.getString(S_P_K_C_U_C_S, null));
                }
                if (legacyPrefs.contains(SHARED_PREFS_KEY_SESSION_STATUS)) {
                    editor.putString(SHARED_PREFS_KEY_SESSION_STATUS, legacyPrefs.getString(SHARED_PREFS_KEY_SESSION_STATUS, null));
                }
                // The three other legacy files migrate only inside this branch, that is only when
                // the legacy main file had entries. Each writes its own done flag into its own
                // target.
                instance.migrateLegacyPrefs("flirtwiese");
                instance.migrateLegacyPrefs("StartingAdsHelpData");
                instance.migrateLegacyPrefs("CasinoHelpData");
            }
            // The done flag is set even when the legacy file was empty. A fresh install thus marks
            // the migration finished on its first run and never scans again.
            editor.putBoolean(ENCRYPTED_SHARED_PREFS_MIGRATION_DONE, true);
            editor.commit();
            // The legacy file is cleared only after the synchronous commit of the encrypted copy.
            legacyPrefs.edit().clear().commit();
        }
    }


    /**
     * Opens by name with the application context. getEventsPrefs is the only shown caller that
     * passes its own context instead.
     */
    private SharedPreferences getPrefs(String id) {
        return openPrefs(id, MyApplication.getInstance());
    }

    private SharedPreferences openPrefs(String id, Context context) {
        // Lookup is by file name. A hit skips both the encryption attempt and the fallback.
        SharedPreferences prefs = getInstance().prefsCache.get(id);

        boolean shouldCacheFetchedPrefs = false;

        // Only a cache miss leads to the put below, so an existing entry is never replaced here.
        if (prefs!=null) {
            shouldCacheFetchedPrefs = false;

        } else {
            Logger2.debug(TAG,"no cached pref found for "+id);
            shouldCacheFetchedPrefs = true;
        }

        // The androidx encrypted file is tried only on a cache miss while encryption is marked
        // usable (status 1). With status -1 the code goes straight to the fallback.
        if (prefs==null && getInstance().encryptionStatus==1) {
            try {
                // The master key uses the AES256_GCM scheme. The builder creates or loads it in
                // the Android keystore under the library's default alias.
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                // Key names are encrypted with AES256_SIV, which is deterministic so that the same
                // name always maps to the same stored entry, and values are encrypted with
                // AES256_GCM. The getLong read that follows forces the file to be decrypted, so a
                // broken keyset throws inside this try.
                SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                        context,
                        id,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                //init test
                encryptedPrefs.getLong("last_refresh",0);
                // Reached only if creation and the test read both succeeded.
                prefs = encryptedPrefs;
            } catch (Throwable err) {
                // Every failure is reported, but only key or security errors switch encryption off
                // for the rest of the process. Other throwables leave status 1, so the next
                // uncached name tries the encrypted path again.
                ErrorReporter.recordError(err);
                if (err instanceof InvalidKeyException || err instanceof SecurityException) {
                    getInstance().encryptionStatus = -1;
                }
            }
        }

        // Fallback when encryption is off or failed: an EncryptedPreferences object for the same
        // name. This object is what gets cached, so that name keeps the fallback for as long as
        // its cache entry lives.
        if (prefs==null) {
            Logger2.debug(TAG,"androidx pref was null!");
            prefs = new EncryptedPreferences(id);
        }

        // The WeakHashMap can drop the entry once no strong reference to the name string is left;
        // the next call then opens the file again.
        if (shouldCacheFetchedPrefs) {
            getInstance().prefsCache.put(id,prefs);
        }
        return prefs;
    }


    /**
     * Same path as getPrefs, but the caller's context is used for the master key and file creation
     * when the events file is not yet cached. A cached entry is returned whatever context is
     * passed.
     */
    public static SharedPreferences getEventsPrefs(Context context) {
        return getInstance().openPrefs(SHARED_PREFS_KEY_EVENTS, context);
    }

    //following are all shared preference methods

    //getter and setter
    String getUserName() {
        // Requires a live MainActivity. The stored name goes through Utils.decodeBase64, which is
        // also called with null when the key is missing.
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            String userName = getMainPrefs().getString(SHARED_PREFS_KEY_USER_NAME, null);

            //to receive null, if user name did not exist
            return Utils.decodeBase64(userName);
        } else {
            return null;
        }
    }

    /**
     * Same guard and decoding as getUserName, applied to the password key.
     */
    String getPassword() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            return Utils.decodeBase64(getMainPrefs().getString(SHARED_PREFS_KEY_PASSWORD, null));
        }
        return null;
    }

    /**
     * Unlike most setters, this one has no MainActivity guard. The code is stored through
     * Utils.encodeBase64 and read back by getAppStoreCountryCode.
     */
    public void setAppStoreCountryCode(String countryCode) {
        SharedPreferences.Editor editor = getMainPrefs().edit();
        editor.putString(SHARED_PREFS_KEY_APP_STORE_COUNTRY_CODE,Utils.encodeBase64(countryCode));
        editor.apply();
    }

    /**
     * Writes the main file, and also the backup file when isBackupRestore is true.
     * MyApplication.backupDataChanged is called in both cases.
     */
    public void setLatestRegTime(long latestRegTime, boolean isBackupRestore) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            getMainPrefs().edit().putLong(SHARED_PREFS_KEY_LATEST_REG_TIME, latestRegTime).apply();
            if (isBackupRestore) {
                getBackupPrefs().edit().putLong(SHARED_PREFS_KEY_LATEST_REG_TIME,latestRegTime).apply();
            }
            MyApplication.getInstance().backupDataChanged();
        }
    }

    public long getLatestRegTime() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            // A missing main value falls back to the registration time from
            // BasicRegistrationInformation. A missing backup value reads as 0 and so can only win
            // against a negative main value.
            long mainPrefValue = getMainPrefs().getLong(SHARED_PREFS_KEY_LATEST_REG_TIME,BasicRegistrationInformation.getInstance().getRegistrationTime());
            long backupValue = getBackupPrefs().getLong(SHARED_PREFS_KEY_LATEST_REG_TIME,0);
            Logger2.debug("SharedPreferencesManager/MyBackupAgent","getLatestRegTime: "+mainPrefValue+" backed up: "+backupValue);
            // The larger value wins. Example: main 1000 and backup 1500 give 1500, which is also
            // pushed into BasicRegistrationInformation; the main file itself is not rewritten
            // here.
            if (backupValue>mainPrefValue) {
                BasicRegistrationInformation.getInstance().updateRegistrationTime(backupValue,false);
                return backupValue;
            }
            return mainPrefValue;
        } else {
            // Without MainActivity, the in-memory registration time is returned directly.
            return BasicRegistrationInformation.getInstance().getRegistrationTime();
        }
    }


    /**
     * The read needs no MainActivity, but setClientTimeRelation only writes while one exists. An
     * absent value reads as 0.
     */
    public long getClientTimeRelation() {
        long timeRelation = 0;
        if (getMainPrefs()!=null) {
            timeRelation = getMainPrefs().getLong(SHARED_PREFS_KEY_CLIENT_TIME_RELATION,0);
        }
        return timeRelation;
    }

    public void setClientTimeRelation(long timeRelation) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            getMainPrefs().edit().putLong(SHARED_PREFS_KEY_CLIENT_TIME_RELATION, timeRelation).apply();
        }
    }

    /**
     * Like the two getters after it, returns 0 when the main file is null or the key is absent.
     */
    public long getServerTime() {
        if (getMainPrefs()!=null) {
            return getMainPrefs().getLong(SHARED_PREFS_KEY_SERVER_TIME,0l);
        }
        return 0;
    }

    public long getServerTimeMatch() {
        if (getMainPrefs()!=null) {
            return getMainPrefs().getLong(SHARED_PREFS_KEY_SERVER_TIME_MATCH,0l);
        }
        return 0;
    }

    public long getClientTimeMatch() {
        if (getMainPrefs()!=null) {
            return getMainPrefs().getLong(SHARED_PREFS_KEY_CLIENT_TIME_MATCH,0l);
        }
        return 0;
    }

    /**
     * The three longs go into one editor and one apply, so the in-memory map receives all three
     * new values together.
     */
    public void storeServerTimes(long serverTime, long serverTimeMatch, long clientTimeMatch) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            getMainPrefs().edit().putLong(SHARED_PREFS_KEY_SERVER_TIME,serverTime)
                    .putLong(SHARED_PREFS_KEY_SERVER_TIME_MATCH,serverTimeMatch)
                    .putLong(SHARED_PREFS_KEY_CLIENT_TIME_MATCH,clientTimeMatch)
                    .apply();
        }
    }

    /**
     * Stores the API key and the current login mode, both encoded with Utils.encodeBase64. It then
     * removes the stored username, password, FACEBOOK_ID and FACEBOOK_TOKEN keys through a
     * separate editor.
     */
    void storeApiKey(String apiKey) {

        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putString(SHARED_PREFS_KEY_API_KEY, Utils.encodeBase64(apiKey));

            // The mode saved next to the key is taken from BasicRegistrationInformation at call
            // time. restoreApiKeyAndLoginStatus later needs both keys to be present.
            String base64 = Utils.encodeBase64(BasicRegistrationInformation.getInstance().getCurrentLoginStatus().name());

            editor.putString(SHARED_PREFS_KEY_LOGIN_MODE, base64);

            editor.apply();
            // Runs after the apply above, so the credentials are dropped only once the API key is
            // in the in-memory map.
            clearUserCredentials();
        }
    }

    /**
     * Has no null check on the main file. commit writes the removal synchronously before
     * SessionManager is told the key was cleared.
     */
    public void clearApiKey() {
        if (MainActivity.getInstance()!=null) {
            getMainPrefs().edit().remove(SHARED_PREFS_KEY_API_KEY).commit();
            SessionManager.getInstance().onApiKeyCleared();
        }
    }

    /**
     * Removes the four credential keys in one editor; removing a key that is absent does nothing.
     */
    public void clearUserCredentials() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.remove(SHARED_PREFS_KEY_USER_NAME);
            editor.remove(SHARED_PREFS_KEY_PASSWORD);
            editor.remove(SHARED_PREFS_KEY_FACEBOOK_ID);
            editor.remove(SHARED_PREFS_KEY_FACEBOOK_TOKEN);
            editor.apply();
        }
    }

    public void setShowAppUpdateSuccess(boolean doShow) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            getMainPrefs().edit().putBoolean(SHOW_APP_UPDATE_SUCCESS_IAN_KEY,doShow).apply();
        }
    }

    public boolean shouldShowAppUpdateSuccess() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            return getMainPrefs().getBoolean(SHOW_APP_UPDATE_SUCCESS_IAN_KEY, false);
        }
        return false;
    }

    /**
     * Sets the global terms flag on every call. During onboarding it also sets the per-user flag
     * and tracks an analytics event, but only the first time for a given name.
     */
    public void acceptTerms(boolean isOnboarding) {

        SharedPreferences.Editor editor = getMainPrefs().edit();

        if (isOnboarding) {
            String userName = BasicRegistrationInformation.getInstance().getName();
            // The hasAcceptedTerms check makes the event fire once per username. Example: if user
            // abc accepts twice, SHARED_PREFS_KEY_TERMS_ACCEPTED_abc is written and the event
            // tracked on the first call only.
            if (userName!=null && !userName.isEmpty() && !hasAcceptedTerms(userName)) {
                editor.putBoolean(SHARED_PREFS_KEY_TERMS_ACCEPTED_USERNAME+userName,true).apply();
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_ACCEPTED");
            }
        }

        // The same editor is applied a second time here. This apply carries the global flag;
        // during onboarding the per-user flag was already applied above.
        editor.putBoolean(SHARED_PREFS_KEY_TERMS_ACCEPTED,true).apply();

        Logger2.debug(TAG, "acceptTerms. triggerEvent? "+isOnboarding+
                " validatedUsername: "+BasicRegistrationInformation.getInstance().getName());

    }

    /**
     * Writes the full-registered session status only when the given key equals the stored API key
     * after Utils.decodeBase64. The write uses commit and is synchronous; a mismatch changes
     * nothing.
     */
    public void markFullyRegistered(@NonNull String apiKey) {

        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences prefs = getMainPrefs();

            if (apiKey!=null && apiKey.equals(Utils.decodeBase64(prefs.getString(SHARED_PREFS_KEY_API_KEY,null)))) {
                prefs.edit().putString(SHARED_PREFS_KEY_SESSION_STATUS, SHARED_PREFS_VALUE_SESSION_STATUS_FULL_REGISTERED).commit();
            }
        }
    }

    public void markMpUnlocked() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
            if (currentUser!=null) {
                // The flag is kept per profile under mp_unlocked_ plus the current user's slug.
                // With no current user nothing is written, and isMpUnlocked returns false.
                String key = "mp_unlocked_" + currentUser.getSlug();
                getMainPrefs().edit().putBoolean(key, true).apply();
            }
        }
    }

    public boolean isMpUnlocked() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
            if (currentUser!=null) {
                String key = "mp_unlocked_" + currentUser.getSlug();
                return getMainPrefs().getBoolean(key, false);
            }
        }
        return false;
    }

    /**
     * -2 means not set. A value is written only when none is stored yet and the new value is not
     * -2. Example: with -2 stored, setEea(1) stores 1, and a later setEea(0) leaves 1, so the
     * first real value sticks.
     */
    public void setEea(int eea) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            int existingEea = getEeaValue();
            if (eea!=-2 && existingEea==-2) {
                getMainPrefs().edit().putInt("eea",eea).apply();
            }
        }
    }

    /**
     * Returns -2 when the key is absent or MainActivity is gone.
     */
    public int getEeaValue() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            return getMainPrefs().getInt("eea",-2);
        }
        return -2;
    }

    /**
     * Writes only the first of the three currency keys; storeCurrencyData writes all three.
     */
    void storeCurrencyCode() {
        if (MainActivity.getInstance() != null) {
            if (getMainPrefs() != null) {
                SharedPreferences.Editor editor = getMainPrefs().edit();
                editor.putString(S_P_K_C_U_C_C,Utils.encodeBase64(DataService.getInstance().getCachedKey()));
                editor.apply();
            }
        }
    }

    /**
     * This read has no MainActivity guard. Returns null when the key is absent, otherwise the
     * Utils.decodeBase64 result.
     */
    public String getCurrencyCode() {
        if (getMainPrefs()!=null) {
        String encryptedCode = getMainPrefs().getString(S_P_K_C_U_C_C,null);
            if (encryptedCode!=null) {
                return Utils.decodeBase64(encryptedCode);
            }
        }
        return null;
    }

    /**
     * S_P_K_C_U_C_C gets DataService's cached key, S_P_K_C_U_C_S its country code and
     * S_P_K_C_U_C_E_R the amount as text, each passed through Utils.encodeBase64.
     * restoreCurrencyExchangeData reads them back in the same mapping.
     */
    void storeCurrencyData() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putString(S_P_K_C_U_C_C,Utils.encodeBase64(DataService.getInstance().getCachedKey()));
            editor.putString(S_P_K_C_U_C_S,Utils.encodeBase64(DataService.getInstance().getCountryCode()));
            editor.putString(S_P_K_C_U_C_E_R,Utils.encodeBase64(String.valueOf(DataService.getInstance().getAmount())));
            editor.apply();
        }
    }

    /**
     * Each of the three DataService fields is set on every run: to the decoded stored value, or to
     * null when its key is absent. A restore therefore also clears values that were never stored.
     */
    public void restoreCurrencyExchangeData() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {

            SharedPreferences prefs = getMainPrefs();

            String slug = prefs.getString(S_P_K_C_U_C_C,null);

            // The value stored under S_P_K_C_U_C_C goes to setPendingSlug, and the one under
            // S_P_K_C_U_C_S goes to setPendingProfileId.
            if (slug!=null) {
                Logger2.debug(TAG,"createProfileDebugDebug:     restoreCachedCurrencyExchangeRateData() - !=null");
                DataService.getInstance().setPendingSlug(Utils.decodeBase64(slug));
            } else {
                Logger2.debug(TAG,"createProfileDebugDebug:     restoreCachedCurrencyExchangeRateData() - null");
                DataService.getInstance().setPendingSlug(null);
            }

            String countryCode = prefs.getString(S_P_K_C_U_C_S,null);

            if (countryCode!=null) {
                DataService.getInstance().setPendingProfileId(Utils.decodeBase64(countryCode));
            } else {
                DataService.getInstance().setPendingProfileId(null);
            }


            String amount = prefs.getString(S_P_K_C_U_C_E_R,null);

            if (amount!=null) {
                // The amount was stored via String.valueOf and is parsed back with new BigDecimal.
                // Text that is not a decimal number makes the constructor throw
                // NumberFormatException, which is not caught here.
                DataService.getInstance().setLastAmount(new BigDecimal(Utils.decodeBase64(amount)));
            } else {
                DataService.getInstance().setLastAmount(null);
            }
        }
    }

    /**
     * Has no guard against a missing MainActivity or a null main file. Returns null when nothing
     * is stored.
     */
    public String getAppStoreCountryCode() {
        String countryCode = getMainPrefs().getString(SHARED_PREFS_KEY_APP_STORE_COUNTRY_CODE,null);

        if (countryCode!=null) {
            return Utils.decodeBase64(countryCode);
        }
        return null;
    }


    /**client side timestamp sent to cloud at last location update*/
    void storeLastLocationUpdate() {
        // Stores DataService's last request time as text and the first two entries of getDistances
        // as a comma-joined pair, both through Utils.encodeBase64. restoreLastLocationData splits
        // that pair again.
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();

            Logger2.debug(TAG,"userLocationDebug:    SharedPreferencesManager - storeLastLocationUpdateData - lastUpdateTime = "
                            + DataService.getInstance().getLastRequestTime()
                            + " ; lastPosition = "
                            + DataService.getInstance().getDistances().toString());

            String lastRequestTime = Utils.encodeBase64(String.valueOf(DataService.getInstance().getLastRequestTime()));

            editor.putString(SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME, lastRequestTime);

            // Example: distances {52.5, 13.4} are stored as the encoding of 52.5,13.4. Only
            // indices 0 and 1 are read, so the array needs at least two entries.
            String lastPosition = Utils.encodeBase64(
                    DataService.getInstance().getDistances()[0]
                            + "," + DataService.getInstance().getDistances()[1]
            );

            editor.putString(SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION, lastPosition);

            editor.apply();
        }
    }

    /**
     * A missing or unparsable time gives sync time 0. A missing position, or one that does not
     * split into exactly two parts, gives coordinates (0,0).
     */
    public void restoreLastLocationData() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {

            SharedPreferences prefs = getMainPrefs();

            String lastPositionUpdateTime = prefs.getString(SHARED_PREFS_KEY_LAST_POSITION_UPDATE_TIME,null);

            if (lastPositionUpdateTime!=null) {
                try {
                    String timeAsString = Utils.decodeBase64(lastPositionUpdateTime);
                    // Long.parseLong accepts only a plain integer. Its NumberFormatException
                    // resets the sync time to 0 instead of propagating.
                    long time = Long.parseLong(timeAsString);
                    DataService.getInstance().setLastSyncTime(time);
                } catch (NumberFormatException e) {
                    DataService.getInstance().setLastSyncTime(0);
                }
            } else {
                DataService.getInstance().setLastSyncTime(0);
            }

            String lastLocation = prefs.getString(SHARED_PREFS_KEY_LAST_SUBMITTED_POSITION,null);

            if (lastLocation!=null) {
                String decoded = Utils.decodeBase64(lastLocation);
                String[] coord = decoded.split(",");
                // Exactly two comma-separated parts are required. Example: 52.5,13.4 gives
                // setCoordinates(52.5, 13.4), while 52.5 alone gives (0,0). Double.parseDouble is
                // not wrapped in a try, so a non-numeric part throws.
                if (coord.length==2) {
                    DataService.getInstance().setCoordinates(Double.parseDouble(coord[0]),Double.parseDouble(coord[1]));
                } else {
                    DataService.getInstance().setCoordinates(0,0);
                }
            } else {
                DataService.getInstance().setCoordinates(0,0);
            }
        }
    }

    /**
     * Stores the current DataService.isSyncing() value under the auto-unlock key.
     * restoreAutoUnlockSeen hands the stored value, default false, to DataService.setSuspended.
     */
    public void storeAutoUnlockSeen() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG,DataService.getInstance().isSyncing());
            editor.apply();
        }
    }

    public void restoreAutoUnlockSeen() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            DataService.getInstance().setSuspended(getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_SEEN_AUTO_UNLOCK_IMAGES_DIALOG,false));
        }
    }


    /**
     * The stored list ends each ID with a comma, and a leading comma is added before searching for
     * ,id, so only whole IDs match. Example: stored 13,7, becomes ,13,7,; ID 3 searches for ,3,
     * and is not found.
     */
    public boolean isPushMarketingShown(int messageId) {
        boolean result = false;
        if (getMainPrefs()!=null) {
            if (("," + getMainPrefs().getString(ALREADY_SHOWN_AS_PUSH_MARKETING_MESSAGE_IDS,"")).contains("," + messageId + ",")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes the whole predefined list; nothing else in the main file changes.
     */
    public void clearPredefinedNotificationIds() {
        if (getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.remove(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS);
            editor.apply();
        }
    }

    /**
     * Same whole-ID search as isPushMarketingShown, applied to the fullscreen list.
     */
    public boolean isFullscreenMarketingShown(int messageId) {
        boolean result = false;
        if (getMainPrefs()!=null) {
            if (("," + getMainPrefs().getString(ALREADY_SHOWN_AS_FULLSCREEN_MARKETING_MESSAGE_IDS,"")).contains("," + messageId + ",")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Drops both shown lists at once. The predefined list is kept and has its own clear method.
     */
    public void clearMarketingMessageIds() {
        if (getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.remove(ALREADY_SHOWN_AS_PUSH_MARKETING_MESSAGE_IDS);
            editor.remove(ALREADY_SHOWN_AS_FULLSCREEN_MARKETING_MESSAGE_IDS);
            editor.apply();
        }
    }

    /**
     * checks, if a given {@code messageID} already has been shown, either as push or as fullscreen message
     *
     * @param messageID can be both, in app or push notification
     */
    public boolean isMarketingShown(int messageID) {
        return isPushMarketingShown(messageID) || isFullscreenMarketingShown(messageID);
    }

    /**
     * markes a push notification as read by user
     */
    public void addPushMarketingId(int messageId) {
        // Appends the ID plus a comma unless that ID is already present, so the list holds no
        // duplicates. Example: existing 13, and ID 7 give 13,7,; adding 7 again writes nothing.
        if (getMainPrefs()!=null) {
            SharedPreferences prefs = getMainPrefs();
            String existingIds = prefs.getString(ALREADY_SHOWN_AS_PUSH_MARKETING_MESSAGE_IDS, "");

            String stringMessageId = messageId + ",";

            SharedPreferences.Editor editor = prefs.edit();

            if (!("," + existingIds).contains("," + stringMessageId)) {
                String mergedIds = existingIds + stringMessageId;
                editor.putString(ALREADY_SHOWN_AS_PUSH_MARKETING_MESSAGE_IDS,mergedIds);

                editor.apply();
            }
        }
    }

    /**
     * markes a pre-defined dialog as read by user
     */
    public void addPredefinedNotificationId(int messageId) {
        // Same append-if-absent rule as addPushMarketingId, applied to the predefined list.
        if (getMainPrefs()!=null) {
            SharedPreferences prefs = getMainPrefs();
            String existingIds = prefs.getString(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS, "");

            String stringMessageId = messageId + ",";

            SharedPreferences.Editor editor = prefs.edit();

            if (!("," + existingIds).contains("," + stringMessageId)) {
                String mergedIds = existingIds + stringMessageId;
                editor.putString(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS,mergedIds);

                editor.apply();
            }
        }
    }

    /**
     * removes a predefined notification mark by user by given id
     */
    public void removePredefinedNotificationId(int id) {
        // A leading comma is added so the first ID also has a comma on both sides. The replace
        // then collapses ,id, to a single comma, and the leading comma is cut off again.
        if (getMainPrefs() != null) {
            SharedPreferences prefs = getMainPrefs();
            String existingIds = prefs.getString(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS, "");

            String stringMessageId = id + ",";

            SharedPreferences.Editor editor = prefs.edit();

            String delimitedIds = "," + existingIds;
            if (delimitedIds.contains("," + stringMessageId)) {
                // Example: 5,12,7, with ID 12 becomes ,5,12,7, then ,5,7, and finally 5,7,.
                // String.replace replaces every occurrence, and the add methods keep the list free
                // of duplicates.
                String mergedIds = delimitedIds.replace("," + stringMessageId, ",").substring(1);
                editor.putString(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS,mergedIds);

                editor.apply();
            }
        }
    }

    /**markes fullscreen msg as read by user**/
    public void addFullscreenMarketingId(int messageId) {
        // Same append-if-absent rule as addPushMarketingId, applied to the fullscreen list.
        if (getMainPrefs()!=null) {
            SharedPreferences prefs = getMainPrefs();
            String existingIds = prefs.getString(ALREADY_SHOWN_AS_FULLSCREEN_MARKETING_MESSAGE_IDS, "");

            String stringMessageId = messageId + ",";

            SharedPreferences.Editor editor = prefs.edit();

            if (!("," + existingIds).contains("," + stringMessageId)) {
                String mergedIds = existingIds + stringMessageId;
                editor.putString(ALREADY_SHOWN_AS_FULLSCREEN_MARKETING_MESSAGE_IDS,mergedIds);

                editor.apply();
            }
        }
    }

    /**
     * Returns null when no list was ever stored, otherwise one int per comma-separated part.
     */
    public int[] getPredefinedNotificationIds() {
        if (getMainPrefs()!=null) {
            String existingIds = getMainPrefs().getString(PREDEFINED_NOTIFICATION_MARKETING_MESSAGE_IDS, null);

            if (existingIds!=null) {
                // String.split drops trailing empty parts, so the final comma adds no entry: 5,12,
                // gives [5, 12]. A list emptied by removePredefinedNotificationId is the empty
                // string, which splits into one empty part and yields [-1].
                String[] idsPlain = existingIds.split(",");
                int[] ids = new int[idsPlain.length];
                for (int i = 0; i < idsPlain.length; i++) {
                    try {
                        ids[i] = Integer.parseInt(idsPlain[i]);
                    } catch (NumberFormatException e) {
                        //-1 marks an unparsable id
                        ids[i] = -1;
                    }
                }
                return ids;
            }
        }
        return null;
    }

    /**
     * Writes the main file, and also the backup file when isBackupRestore is true. Unlike
     * setLatestRegTime, it does not call backupDataChanged.
     */
    void setBirthDateChanged(long timestamp, boolean isBackupRestore) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            getMainPrefs().edit().putLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED, timestamp).apply();
            if (isBackupRestore) {
                getBackupPrefs().edit().putLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED,timestamp).apply();
            }
        }
    }

    /**
     * Both files default to -1. When the backup holds a later value, it is written back to both
     * files and returned. Example: main -1 and backup 1700 rewrite main to 1700 and return 1700;
     * with equal values the main value is returned.
     */
    public long getBirthDateChanged() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            long mainPrefValue = getMainPrefs().getLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED, -1);
            long backupPrefValue =  getBackupPrefs().getLong(SHARED_PREFS_KEY_BIRTH_DATE_CHANGED, -1);
            if (backupPrefValue>mainPrefValue) {
                setBirthDateChanged(backupPrefValue,true);
                return backupPrefValue;
            }
            return mainPrefValue;
        } else {
            return -1;
        }
    }

    /**
     * Has no MainActivity guard. The slug passes through Utils.decodeBase64 here and
     * Utils.encodeBase64 in the setter.
     */
    public String getCurrentlyUsedSlug() {
        String slug = getMainPrefs().getString(SHARED_PREFS_KEY_CURRENTLY_USED_SLUG,null);

        if (slug!=null) {
            return Utils.decodeBase64(slug);
        }

        return null;
    }

    public void setCurrentlyUsedSlug(String slug) {
        SharedPreferences.Editor editor = getMainPrefs().edit();
        editor.putString(SHARED_PREFS_KEY_CURRENTLY_USED_SLUG,Utils.encodeBase64(slug));
        editor.apply();
    }

    /**
     * The payment method text is kept as is in the misc file, not encoded like most strings in the
     * main file.
     */
    public String getLastPaymentMethod() {
        if (MainActivity.getInstance() != null && getMiscPrefs()!=null) {
            String method = getMiscPrefs().getString(SHARED_PREFS_KEY_LAST_PAYMENT_METHOD,null);
            return method;
        }
        return null;
    }

    public void setLastPaymentMethod(String method) {
        if (MainActivity.getInstance() != null && getMiscPrefs()!=null) {
            SharedPreferences.Editor editor = getMiscPrefs().edit();
            editor.putString(SHARED_PREFS_KEY_LAST_PAYMENT_METHOD,method);
            editor.apply();
        }
    }

    /**
     * Keeps a payment process's JSON while the process is open and drops it once it is finished or
     * irreversibly failed, updating the comma-terminated ID list beside it. Returns true when a
     * write was made.
     */
    public boolean storePaymentProcess(String paymentProcesString, CatlopPaymentProcess paymentProcess) {

        if (MainActivity.getInstance()==null) {
            return false;
        }

        SharedPreferences mainPrefs = getMainPrefs();

        // Nothing is stored without the JSON text, a main file and a payment ID above 0; in that
        // case the method logs and returns false.
        if (mainPrefs!=null && paymentProcesString!=null && paymentProcess.getPaymentID()>0) {

            String paymentProcessSaveIdentifier = CATLOP_PAYMENT_PROCESS_PREFIX+paymentProcess.getPaymentID();

            String ids = mainPrefs.getString(CATLOP_PAYMENT_PROCESS_IDS,"");

            String stringID = paymentProcess.getPaymentID()+",";

            SharedPreferences.Editor editor = mainPrefs.edit();

            // Any status other than 200 without irreversible failure counts as open: the JSON is
            // stored and the ID appended to the list. Otherwise the JSON key gets null, which
            // SharedPreferences.Editor treats as a removal, and the ID text is cut from the list.
            // Example: closing 42 turns 42,57, into 57,.
            if (paymentProcess.getStatus()!=200 && !paymentProcess.hasFailedIrreversibly()) {
                editor.putString(paymentProcessSaveIdentifier,paymentProcesString);
                if (!ids.contains(stringID)) {
                    ids = ids+ stringID;
                    editor.putString(CATLOP_PAYMENT_PROCESS_IDS,ids);
                }
            } else {
                //clear
                editor.putString(paymentProcessSaveIdentifier,null);
                if (ids.contains(stringID)) {
                    ids = ids.replace(stringID,"");
                    editor.putString(CATLOP_PAYMENT_PROCESS_IDS,ids);
                }
            }
            editor.apply();
            // apply has already updated the in-memory map when this logs; the disk write follows
            // asynchronously.
            Log.d(TAG,"PaymentDebug:  CatlopPaymentProcess "+paymentProcess.getPaymentID()+" cached. isAborted? "+paymentProcess.isAborted()+". active paymentIDs: " + ids);

            return true;
        }
        Log.d(TAG,"PaymentDebug:  CatlopPaymentProcess "+paymentProcess.getPaymentID()+" not stored: "+paymentProcesString);
        return false;
    }

    /**
     * Reads the ID list written by storePaymentProcess and parses each stored JSON into a
     * CatlopPaymentProcess keyed by payment ID. Returns null, not an empty map, when no process
     * could be loaded.
     */
    public HashMap<Integer,CatlopPaymentProcess> loadPaymentProcesses() {

        HashMap<Integer,CatlopPaymentProcess> paymentProcesses = null;

        SharedPreferences mainPrefs = getMainPrefs();

        String ids = mainPrefs.getString(CATLOP_PAYMENT_PROCESS_IDS,null);

        if (ids!=null) {
            // split drops trailing empty parts, so 42,57, gives two IDs. An empty list string
            // gives one empty ID, which is looked up under the bare prefix.
            String[] idsAsArray = ids.split(",");
            if (idsAsArray.length>0 && idsAsArray[0]!=null) {

                ObjectMapper objectMapper = null;

                for (String idAsString : idsAsArray) {
                    String paymentProcessJson = mainPrefs.getString(CATLOP_PAYMENT_PROCESS_PREFIX+idAsString,null);

                    // One ObjectMapper is built on the first iteration and reused for every ID.
                    // Unknown JSON properties are ignored, so stored JSON with extra fields still
                    // loads.
                    if (objectMapper==null) {
                        objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    }

                    if (paymentProcessJson!=null) {
                        try {
                            CatlopPaymentProcess paymentProcess = objectMapper.readValue(paymentProcessJson,CatlopPaymentProcess.class);

                            // A parsed process is kept only if it has a product and a positive
                            // payment ID. Others are reported and skipped, as are entries whose
                            // parsing throws.
                            if (paymentProcess!=null && paymentProcess.getProduct()!=null && paymentProcess.getPaymentID()>0) {

                                if (paymentProcesses==null) {
                                    paymentProcesses = new HashMap<>();
                                }

                                paymentProcesses.put(paymentProcess.getPaymentID(),paymentProcess);

                                Logger2.debug(TAG,"PaymentDebug:  payment process loaded. paymentID: "+paymentProcess.getPaymentID());
                            } else {
                                ErrorReporter.recordException(new Exception("CatlopPaymentProcess could not be loaded."),"CatlopPaymentProcess could not be loaded.");
                            }
                        } catch (Throwable t) {
                            ErrorReporter.logError(t);
                        }
                    } else {
                        // A listed ID without stored JSON is skipped; this log line is the only
                        // trace of it.
                        Logger2.debug(TAG,"PaymentDebug:  paymentProcessString null because pay process likely is finished.");
                    }
                }
            } else {
                Logger2.debug(TAG,"PaymentDebug:  paymentIDs could not be loaded.");
            }
        } else {
            Logger2.debug(TAG,"PaymentDebug:  no paymentIDs ids found.");
        }

        return paymentProcesses;
    }

    /**
     * Defaults to false when unset. The five page and bonus setters below turn the tile off once
     * all their flags are true.
     */
    public boolean shouldShowWelcomeTile() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_APP_SHOULD_SHOW_WELCOME_TILE, false);
        }
        return false;
    }

    public void setShouldShowWelcomeTile(boolean showWelcomeTile) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_APP_SHOULD_SHOW_WELCOME_TILE, showWelcomeTile);
            editor.apply();
        }
    }

    public void setShouldShowDailyLoginBonusTile(boolean shouldShow) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_APP_SHOULD_SHOW_DAILY_LOGIN_BONUS_TILE, shouldShow);
            editor.apply();
        }
    }

    /**
     * The user ID is encoded into the key with Utils.encodeBase64, while the status is stored as
     * its plain enum name. A null ID or status stores nothing.
     */
    void storeLoginStatus(String userId, AppCurrentLoginStatus status) {
        if (userId!=null && status!=null) {
            if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
                SharedPreferences.Editor editor = getMainPrefs().edit();
                editor.putString(STORED_LOGIN_STATUS_PREFIX+Utils.encodeBase64(userId),status.name());
                editor.apply();
            }
        }
    }

    /**
     * Reads the enum name written by storeLoginStatus. valueOf throws for a name that matches no
     * constant; that is caught and reported, and the method returns null.
     */
    public AppCurrentLoginStatus getLoginStatus(String userId) {
        try {
            if (userId != null && MainActivity.getInstance() != null  && getMainPrefs()!=null) {
                    String statusName = getMainPrefs().getString(STORED_LOGIN_STATUS_PREFIX+Utils.encodeBase64(userId),null);
                    if (statusName != null) {
                        return AppCurrentLoginStatus.valueOf(statusName);
                    }
            }
        } catch (Throwable throwable) {
            ErrorReporter.logError(throwable);
        }
        return null;
    }

    /**
     * Derives the key exactly as storeLoginStatus does, so the same user ID removes the same
     * entry.
     */
    void removeLoginStatus(String userId) {
        if (userId!=null && MainActivity.getInstance() != null && getMainPrefs() != null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.remove(STORED_LOGIN_STATUS_PREFIX+Utils.encodeBase64(userId));
            editor.apply();
        }
    }

    /**
     * Restores a saved session by returning the decoded API key and setting the login mode in
     * BasicRegistrationInformation. It returns null when either key is missing, when either
     * decoded value is empty, or when the mode names no AppCurrentLoginStatus constant.
     */
    public String restoreApiKeyAndLoginStatus() {

        SharedPreferences prefs = getMainPrefs();

        if (prefs!=null && prefs.contains(SHARED_PREFS_KEY_API_KEY) && prefs.contains(SHARED_PREFS_KEY_LOGIN_MODE)) {

            String encryptedUserMode = prefs.getString(SHARED_PREFS_KEY_LOGIN_MODE, null);

            String decodedUserMode = Utils.decodeBase64(encryptedUserMode);

            String encryptedApiKey = prefs.getString(SHARED_PREFS_KEY_API_KEY, null);

            String decodedApiKey = Utils.decodeBase64(encryptedApiKey);

            boolean loginMustBeLoaded = true;

            // All enum names are scanned first, so valueOf below only runs with a name known to
            // match and cannot throw IllegalArgumentException.
            for (AppCurrentLoginStatus status : AppCurrentLoginStatus.values()) {
                if (status.name().equals(decodedUserMode)) {
                    loginMustBeLoaded = false;
                    break;
                }
            }

            if (decodedApiKey.isEmpty()|| decodedUserMode.isEmpty() ||  loginMustBeLoaded) {
                return null;
            }

            // The login mode is set only after every check has passed, so a rejected restore
            // leaves BasicRegistrationInformation untouched.
            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.valueOf(decodedUserMode),"SharedPreferencesManager - getRestoredApiKeyAndRestoreLoginStatus");

            return decodedApiKey;

        }
        return null;
    }

    /**
     * Same guard and decoding as getUserName.
     */
    String getFacebookId() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {

            String facebookId = getMainPrefs().getString(SHARED_PREFS_KEY_FACEBOOK_ID, null);

            //to receive null, if facebook id did not exist
            return Utils.decodeBase64(facebookId);
        }
        return null;
    }

    String getFacebookToken() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {

            String facebookToken = getMainPrefs().getString(SHARED_PREFS_KEY_FACEBOOK_TOKEN, null);

            //to receive null, if facebook token did not exist
            return Utils.decodeBase64(facebookToken);
        }
        return null;
    }

    /**
     * The in-memory state is updated first, even without MainActivity, so
     * isPostNotificationDeniedPermanently answers from it while the file write is skipped.
     */
    public void setPostNotificationDeniedPermanently(boolean deniedPermanently) {
        postNotificationDeniedState = deniedPermanently ? 1 : -1;
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_PERMANENTLY, deniedPermanently);
            editor.apply();
        }
    }

    /**
     * State 0 means not yet read. The first call with a live MainActivity loads the stored flag
     * into the tri-state, and afterwards only the field is consulted. With state 0 and no
     * MainActivity it returns false.
     */
    public boolean isPostNotificationDeniedPermanently() {
        if (postNotificationDeniedState==0 && MainActivity.getInstance() != null && getMainPrefs()!=null) {
            boolean deniedPermanently = getMainPrefs().getBoolean(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_PERMANENTLY, false);
            postNotificationDeniedState =  deniedPermanently ? 1 : -1;
        }

        return postNotificationDeniedState == 1;
    }

    /**
     * Tri-state cache: 0 unread, 1 denied permanently, -1 not denied. resetSettings sets it back
     * to 0.
     */
    private int postNotificationDeniedState;

    /**
     * Plain int counters with default 0. The increment logic is left to the callers, which pass
     * the new value in.
     */
    public void setPostNotificationDeniedCounter(int counter) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_COUNTER, counter);
            editor.apply();
        }
    }

    public int getPostNotificationDeniedCounter() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getInt(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_DENIED_COUNTER, 0);
        }
        return 0;
    }

    /**
     * Same tri-state scheme as postNotificationDeniedState, applied to the location permission.
     */
    private int locationPermissionDeniedState;

    /**
     * Loads the stored flag only while the cache is 0; after that the cached value is returned.
     */
    public boolean isLocationPermissionDeniedPermanently() {
        if (locationPermissionDeniedState==0 && MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            boolean deniedPermanently = getMainPrefs().getBoolean(SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_PERMANENTLY, false);
            locationPermissionDeniedState = deniedPermanently ? 1 : -1;
        }

        return locationPermissionDeniedState == 1;
    }

    /**
     * Updates the cache before the guarded write, so the getter reflects the new value even when
     * nothing is persisted.
     */
    public void setLocationPermissionDeniedPermanently(boolean deniedPermanently) {
        locationPermissionDeniedState = deniedPermanently ? 1 : -1;
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_PERMANENTLY, deniedPermanently);
            editor.apply();
        }
    }

    public void setLocationPermissionDeniedCounter(int counter) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_COUNTER, counter);
            editor.apply();
        }
    }

    public int getLocationPermissionDeniedCounter() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getInt(SHARED_PREFS_KEY_LOCATION_PERMISSION_DENIED_COUNTER, 0);
        }
        return 0;
    }

    public void setUnreadChatCounter(int counter) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_COUNTER, counter);
            editor.apply();
        }
    }

    public int getUnreadChatCounter() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getInt(SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_COUNTER, 0);
        }
        return 0;
    }

    public void setUnreadChatGlobalCounter(int counter) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_GLOBAL_COUNTER, counter);
            editor.apply();
        }
    }

    public int getUnreadChatGlobalCounter() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getInt(SHARED_PREFS_KEY_USER_OPENED_UNREAD_CHAT_GLOBAL_COUNTER, 0);
        }
        return 0;
    }

    /**
     * Defaults to true when nothing is stored, and has no MainActivity guard.
     */
    public boolean isBillingApiAvailable() {
        return getMainPrefs().getBoolean(SHARED_PREFS_KEY_BILLING_API_IS_AVAILABLE, true);
    }

    public void setBillingApiAvailable(boolean isBillingApiAvailble) {
        SharedPreferences.Editor editor = getMainPrefs().edit();
        editor.putBoolean(SHARED_PREFS_KEY_BILLING_API_IS_AVAILABLE, isBillingApiAvailble);
        editor.apply();
    }

    /**
     * Removes the redeemed flag when MainActivity is present. The returned value is false on every
     * path.
     */
    public boolean clearSinglesDayCode() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.remove(SHARED_PREFS_KEY_SPECIAL_EVENT_CODE_SINGLESDAY2020_REDEEMED);
            editor.apply();
        }
        return false;
    }

    /**
     * Stores the status text as given, without encoding; markFullyRegistered writes the same key.
     */
    public void setSessionStatus(String sessionStatus) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putString(SHARED_PREFS_KEY_SESSION_STATUS,sessionStatus);
            editor.apply();
        }
    }

    /**
     * Writes false rather than removing the key, so hasAcceptedTerms returns false just as for a
     * user never seen. A null or empty name is ignored.
     */
    public void resetAcceptTerms(String username) {
        if (username!=null && !username.isEmpty()) {
            getMainPrefs().edit().putBoolean(SharedPreferencesManager.SHARED_PREFS_KEY_TERMS_ACCEPTED_USERNAME + username, false).apply();
            Logger2.debug(TAG, "resetAcceptTerms for username " + username);
        }
    }

    /**
     * Reads the per-user flag under the prefix plus the username. A null or empty name gives false
     * without reading the file.
     */
    public boolean hasAcceptedTerms(String username) {
        if (username!=null && !username.isEmpty()) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_TERMS_ACCEPTED_USERNAME+username,false);
        }
        return false;
    }

    public boolean hasReceivedDailyLoginBonus() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_RECEIVED_DAILY_LOGIN_BONUS, false);
        }
        return false;
    }

    /**
     * Each of the five page and bonus setters that sets its flag to true also turns the welcome
     * tile off once all five flags are true and the tile is still on. Example: radar, match game,
     * conversations and contacts were seen, so receiving the bonus now makes all five true and
     * shouldShowWelcomeTile becomes false.
     */
    public void setHasReceivedDailyLoginBonus(boolean hasReceivedDailyLoginBonus) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_RECEIVED_DAILY_LOGIN_BONUS, hasReceivedDailyLoginBonus);
            editor.apply();
            // apply updates the in-memory map at once, so the flags read here include every
            // earlier write even before the disk write finishes.
            if (hasReceivedDailyLoginBonus && shouldShowWelcomeTile() &&
                    hasSeenRadarPage() && hasSeenMatchGamePage()
                    && hasSeenConversationsListPage() && hasSeenContactsPage()) {
                setShouldShowWelcomeTile(false);
            }
        }
    }

    public boolean hasSeenContactsPage() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONTACTS_PAGE, false);
        }
        return false;
    }

    /**
     * Same welcome-tile rule as setHasReceivedDailyLoginBonus, with the contacts flag as the
     * trigger.
     */
    public void setHasSeenContactsPage(boolean hasSeenContactsPage) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONTACTS_PAGE, hasSeenContactsPage);
            editor.apply();
            if (hasSeenContactsPage && shouldShowWelcomeTile() &&
                    hasReceivedDailyLoginBonus() && hasSeenRadarPage() && hasSeenMatchGamePage()
                    && hasSeenConversationsListPage()) {
                setShouldShowWelcomeTile(false);
            }
        }
    }

    public boolean hasSeenConversationsListPage() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONVERSATIONS_LIST_PAGE, false);
        }
        return false;
    }

    /**
     * Same welcome-tile rule as setHasReceivedDailyLoginBonus, with the conversations-list flag as
     * the trigger.
     */
    public void setHasSeenConversationsListPage(boolean hasSeenConversationsListPage) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_CONVERSATIONS_LIST_PAGE, hasSeenConversationsListPage);
            editor.apply();
            if (hasSeenConversationsListPage && shouldShowWelcomeTile() &&
                    hasReceivedDailyLoginBonus() && hasSeenRadarPage() && hasSeenMatchGamePage()
                    && hasSeenContactsPage()) {
                setShouldShowWelcomeTile(false);
            }
        }
    }

    /**
     * Defaults to true when the key is absent, unlike the page flags, but returns false without a
     * MainActivity.
     */
    public boolean hasSeenMatchGameFirstRunAnimation() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_FIRST_RUN_ANIMATION, true);
        }
        return false;
    }

    public void setHasSeenMatchGameFirstRunAnimation(boolean hasSeenMatchGameFirstRunAnimation) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_FIRST_RUN_ANIMATION, hasSeenMatchGameFirstRunAnimation);
            editor.apply();
        }
    }

    public boolean hasSeenMatchGamePage() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_PAGE, false);
        }
        return false;
    }

    /**
     * Same welcome-tile rule as setHasReceivedDailyLoginBonus, with the match-game flag as the
     * trigger.
     */
    public void setHasSeenMatchGamePage(boolean hasSeenMatchGamePage) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_MATCH_GAME_PAGE, hasSeenMatchGamePage);
            editor.apply();
            if (hasSeenMatchGamePage && shouldShowWelcomeTile() &&
                    hasReceivedDailyLoginBonus() && hasSeenRadarPage() && hasSeenConversationsListPage()
                    && hasSeenContactsPage()) {
                setShouldShowWelcomeTile(false);
            }
        }
    }

    /**
     * Same defaults as hasSeenMatchGameFirstRunAnimation: true when unset, false without
     * MainActivity.
     */
    public boolean hasSeenRadarFirstRunAnimation() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_FIRST_RUN_ANIMATION, true);
        }
        return false;
    }

    public void setHasSeenRadarFirstRunAnimation(boolean hasSeenRadarFirstRunAnimation) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_FIRST_RUN_ANIMATION, hasSeenRadarFirstRunAnimation);
            editor.apply();
        }
    }

    public boolean hasSeenRadarPage() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_PAGE, false);
        }
        return false;
    }

    /**
     * Same welcome-tile rule as setHasReceivedDailyLoginBonus, with the radar flag as the trigger.
     */
    public void setHasSeenRadarPage(boolean hasSeenRadarPage) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SEEN_RADAR_PAGE, hasSeenRadarPage);
            editor.apply();
            if (hasSeenRadarPage && shouldShowWelcomeTile() &&
                    hasReceivedDailyLoginBonus() && hasSeenMatchGamePage() && hasSeenConversationsListPage()
                    && hasSeenContactsPage()) {
                setShouldShowWelcomeTile(false);
            }
        }
    }

    public boolean hasSentMessageYet() {
        if (MainActivity.getInstance()!=null && getMainPrefs() != null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SENT_MESSAGE_YET, false);
        }
        return false;
    }

    public void setHasSentMessageYet(boolean hasSentMessageYet) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_HAS_USER_EVER_SENT_MESSAGE_YET, hasSentMessageYet);
            editor.apply();
        }
    }

    /*
     * set this to true once user has seen dialog/text even only once.
     */
    public void setFirstHelpChatNotificationSuppressed(boolean firstHelpChatNotificationSuppressed) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_FIRST_HELP_CHAT_MESSAGE_NOTIFICATION_WAS_SUPPRESSED, firstHelpChatNotificationSuppressed);
            editor.apply();
        }
    }

    public void setFirstDailyLoginBonusSuppressed(boolean firstDailyLoginBonusNotificationSuppressed) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_FIRST_DAILY_LOGIN_BONUS_NOTIFICATION_WAS_SUPPRESSED, firstDailyLoginBonusNotificationSuppressed);
            editor.apply();
        }
    }

    /**
     * Returns the stored UUID, first creating and storing a random one when createIfNeeded is true
     * and none exists. Returns null without MainActivity, or when nothing is stored and creation
     * was not requested.
     */
    public String getOrCreateUuid(boolean createIfNeeded) {
        String uuid = null;

        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            uuid = getMainPrefs().getString(SHARED_PREFS_KEY_UUID,null);

            // UUID.randomUUID yields a random version-4 ID. It is written with apply, so a second
            // call in the same process sees it immediately.
            if (createIfNeeded && uuid==null) {
                uuid = UUID.randomUUID().toString();
                Logger2.debug(TAG,"UUID: "+uuid);
                getMainPrefs().edit().putString(SHARED_PREFS_KEY_UUID,uuid).apply();
            } else {
                Logger2.debug(TAG,"UUID not null: "+uuid);
            }
        }
        return uuid;
    }

    public void markAppUpdateInfo() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            getMainPrefs().edit().putLong(SHARED_PREFS_LAST_APP_UPDATE_INFO, System.currentTimeMillis()).apply();
        }
    }

    public long getLastAppUpdateInfo() {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            return getMainPrefs().getLong(SHARED_PREFS_LAST_APP_UPDATE_INFO,0);
        }
        return 0;
    }

    /**
     * Stored per email: the address string is placed directly in front of the constant name to
     * form the key. A null or empty email reads null and writes nothing.
     */
    public String getPromoTileEventsJson(String email) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null && email!=null && !email.isEmpty()) {
            String val = getMainPrefs().getString(email+SHARED_PREFS_KEY_PROMO_TILE_EVENTS_JSON, null);
            return val;
        }
        return null;
    }

    public void storePromoTileEventsJson(String email, String promoTileEventsJson) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null && email!=null && !email.isEmpty()) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putString(email+SHARED_PREFS_KEY_PROMO_TILE_EVENTS_JSON, promoTileEventsJson);
            editor.apply();
        }
    }

    /**
     * stores the user's marketing and analytics tracking consents
     */
    public void setTrackingConsents(boolean allowMarketing, boolean allowAnalytics) {
        // Both category flags are written on every call that passes the guard. The overall flag is
        // removed once either category is allowed, so the category answers take over.
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(TRACKING_CONSENTED_CATEGORY_MARKETING,allowMarketing);
            editor.putBoolean(TRACKING_CONSENTED_CATEGORY_ANALYTICS,allowAnalytics);

            if (allowMarketing || allowAnalytics) {
                //clear redundancy
                editor.remove(TRACKING_CONSENTED);
            }

            // A stored revocation is reset to false only when marketing is now allowed. If no
            // revocation was ever stored, none is created.
            if (allowMarketing && getMainPrefs().contains(TRACKING_MARKETING_PERMISSION_REVOKED)) {
                editor.putBoolean(TRACKING_MARKETING_PERMISSION_REVOKED,false);
            }
            editor.apply();
        }
    }

    public void setTrackingMarketingRevoked(boolean revoked) {
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(TRACKING_MARKETING_PERMISSION_REVOKED,revoked);
            editor.apply();
        }
    }

    /**
     * @return true, if no tracking consent answer has been stored yet
     */
    public boolean hasNoConsent() {
        // True only when all three getters report -2. The category getters fall back to the
        // overall status, so any stored category or overall answer makes this false. Example:
        // after setTrackingConsents(false, false) both categories return 0.
        int consentStatus = getTrackingConsentedStatus();
        int consentStatusMarketing = getMarketingConsent();
        int consentStatusAnalytics = getAnalyticsConsent();
        return consentStatus==-2 && consentStatusMarketing==-2 && consentStatusAnalytics==-2;
    }

    /**
     * tells if user permitted marketing tracking methods
     * @return
     * <ul>
     *     <li>0, if permission for marketing tracking methods was denied</li>
     *     <li>1, if permission for marketing tracking methods was given</li>
     *     <li>otherwise the overall tracking consent status</li>
     * </ul>
     *
     */
    public int getMarketingConsent() {
        // A stored marketing answer maps to 1 or 0. Without one, or without MainActivity, the
        // overall status is returned, which may be -2.
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            if (getMainPrefs().contains(TRACKING_CONSENTED_CATEGORY_MARKETING)) {
                boolean consent = getMainPrefs().getBoolean(TRACKING_CONSENTED_CATEGORY_MARKETING, false);
                if (consent) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return getTrackingConsentedStatus();
    }

    /**
     * tells if user permitted analytics tracking methods
     * @return
     * <ul>
     *     <li>0, if permission for analytics tracking methods was denied</li>
     *     <li>1, if permission for analytics tracking methods was given</li>
     *     <li>otherwise the overall tracking consent status</li>
     * </ul>
     *
     */
    public int getAnalyticsConsent() {
        // Same mapping and fallback as getMarketingConsent, applied to the analytics key.
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null) {
            if (getMainPrefs().contains(TRACKING_CONSENTED_CATEGORY_ANALYTICS)) {
                boolean  consent = getMainPrefs().getBoolean(TRACKING_CONSENTED_CATEGORY_ANALYTICS,false);
                if (consent) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }

        return getTrackingConsentedStatus();
    }

    /**
     *
     * tells if user permitted tracking overall.
     *
     * @return
     * <ul>
     *     <li>1, if permission was given</li>
     *     <li>0, if permission was denied</li>
     *     <li>-2, if no consent answer was yet given</li>
     * </ul>
     */
    public int getTrackingConsentedStatus() {
        // Without MainActivity this also returns -2, the same value as when no answer was given.
        if (MainActivity.getInstance()!=null && getMainPrefs()!=null ) {
            if (getMainPrefs().contains(TRACKING_CONSENTED)) {
                boolean consented = getMainPrefs().getBoolean(TRACKING_CONSENTED, false);
                if (consented) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return -2;
            }
        }
        return -2;
    }

    /**
     * The count is stored per profile, with the current user's slug and an underscore in front of
     * the key; with no current user the bare key is used. Example: slug abc gives
     * abc_consent_sheet_show_count.
     */
    public int getConsentSheetShowCount() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {

            String userName = "";
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();

            if (currentUser!=null) {
                userName = currentUser.getSlug()+"_";
            }

            return getMainPrefs().getInt(userName + TRACKING_CONSENT_SHEET_SHOW_COUNT, 0);
        }
        return 0;
    }

    /**
     * The timestamp key has no user prefix, so unlike the count it is shared across profiles.
     */
    public long getConsentSheetShowTimestamp() {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {
            return getMainPrefs().getLong(TRACKING_CONSENT_SHEET_SHOW_TIMESTAMP, 0);
        }
        return 0;
    }

    /**
     * Count and timestamp go into one editor. The count key is built the same way as in
     * getConsentSheetShowCount, so both methods use the same entry.
     */
    public void setConsentSheetShow(int count, long timestamp) {
        if (MainActivity.getInstance() != null && getMainPrefs()!=null) {

            String userName = "";
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();

            if (currentUser!=null) {
                userName = currentUser.getSlug()+"_";
            }

            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(userName + TRACKING_CONSENT_SHEET_SHOW_COUNT, count)
                    .putLong(TRACKING_CONSENT_SHEET_SHOW_TIMESTAMP, timestamp).apply();
        }
    }

    /**
     * sets whether casino autoshow is enabled or not, also in the backup preferences
     */
    public void setAutoShowCasino(SharedPreferences spPerProfile, boolean catlopCasinoAutoself) {
        // Writes the flag into the caller's per-profile file, then mirrors it into the backup file
        // only when it differs from the backup's value read with default true. Example: with an
        // empty backup, true writes nothing there; false is stored, and a later true overwrites
        // it.
        if (MainActivity.getInstance() != null && spPerProfile !=null) {
            spPerProfile
                    .edit()
                    .putBoolean(PREF_KEY_CASINO_AUTO_SHOW, catlopCasinoAutoself)
                    .apply();
            boolean auto_show_casino = getBackupPrefs().getBoolean(PREF_KEY_CASINO_AUTO_SHOW, true);
            if (catlopCasinoAutoself != auto_show_casino) {
                getBackupPrefs().edit().putBoolean(PREF_KEY_CASINO_AUTO_SHOW, catlopCasinoAutoself).apply();
            }
        }
    }

    /**
     * gets whether casino autoshow is enabled, preferring the backed up value
     */
    public boolean shouldAutoShowCasino(SharedPreferences spPerProfile) {
        // When the backup file holds the key, its value wins over the per-profile one; otherwise
        // the per-profile value, default true, is used. Without MainActivity or a file it returns
        // true.
        if (MainActivity.getInstance()!= null && spPerProfile!=null) {
            boolean masterAutoshowValue = spPerProfile.getBoolean(PREF_KEY_CASINO_AUTO_SHOW, true);

            boolean backupPresent = getBackupPrefs().contains(PREF_KEY_CASINO_AUTO_SHOW);

            boolean result = backupPresent ? getBackupPrefs().getBoolean(PREF_KEY_CASINO_AUTO_SHOW,true) : masterAutoshowValue;
            return result;
        }
        return true;
    }

    /**
     * Opened on first use and kept in the instance field. It is built directly as
     * EncryptedPreferences and so bypasses the androidx encrypted path and the per-name cache.
     */
    public static SharedPreferences getBackupPrefs() {
        if (getInstance().backupPrefs==null) {
            getInstance().backupPrefs = new EncryptedPreferences(BACKUP_SHARED_PREFS_MAIN_TITLE);
        }
        return getInstance().backupPrefs;
    }

    /**
     * Same tri-state loading as the permission getters: the file is read only while the cache is
     * 0.
     */
    public boolean isLocationToggleOn() {
        if (locationToggleState==0 && MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            boolean isOn = getMainPrefs().getBoolean(SHARED_PREFS_KEY_LOCATION_TOGGLE_SWITCH_STATE, false);
            locationToggleState = isOn ? 1 : -1;
        }

        return locationToggleState == 1;
    }

    /**
     * Tri-state cache like the permission states: 0 unread, 1 on, -1 off.
     */
    private int locationToggleState;

    public void setLocationToggleState(boolean isOn) {
        // The cache is set before the guarded write, so the getter reflects it even when nothing
        // is persisted.
        locationToggleState = isOn ? 1 : -1;
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_LOCATION_TOGGLE_SWITCH_STATE, isOn);
            editor.apply();
        }
    }

    /**
     * Plain flag and counter with defaults false and 0; reading and writing both need a live
     * MainActivity.
     */
    private static final String SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REQUESTED = "SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REQUESTED";
    private static final String SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REMINDER_COUNTER = "SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REMINDER_COUNTER";

    /**
     * Whether the notification permission was already asked for after a sent message.
     */
    public boolean wasNotificationPermissionRequested() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getBoolean(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REQUESTED, false);
        }
        return false;
    }

    public void setNotificationPermissionRequested(boolean requested) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putBoolean(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REQUESTED, requested);
            editor.apply();
        }
    }

    public int getNotificationPermissionReminderCount() {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            return getMainPrefs().getInt(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REMINDER_COUNTER, 0);
        }
        return 0;
    }

    public void setNotificationPermissionReminderCount(int counter) {
        if (MainActivity.getInstance() != null  && getMainPrefs()!=null) {
            SharedPreferences.Editor editor = getMainPrefs().edit();
            editor.putInt(SHARED_PREFS_KEY_POST_NOTIFICATION_PERMISSION_REMINDER_COUNTER, counter);
            editor.apply();
        }
    }

    // Settings and hints reset on logout; each is kept in the main file under its own key.
    private static final String SHARED_PREFS_KEY_SOUND_ENABLED = "SHARED_PREFS_KEY_SOUND_ENABLED";
    private static final String SHARED_PREFS_KEY_VIBRATION_ENABLED = "SHARED_PREFS_KEY_VIBRATION_ENABLED";
    private static final String SHARED_PREFS_KEY_PUSH_ENABLED = "SHARED_PREFS_KEY_PUSH_ENABLED";
    private static final String SHARED_PREFS_KEY_EMAIL_NOTIFICATIONS_ENABLED = "SHARED_PREFS_KEY_EMAIL_NOTIFICATIONS_ENABLED";
    private static final String SHARED_PREFS_KEY_RATING_DIALOG_SHOWN = "SHARED_PREFS_KEY_RATING_DIALOG_SHOWN";
    private static final String SHARED_PREFS_KEY_PHOTO_UPLOAD_HINT_SHOWN = "SHARED_PREFS_KEY_PHOTO_UPLOAD_HINT_SHOWN";
    private static final String SHARED_PREFS_KEY_LIKE_HINT_SHOWN = "SHARED_PREFS_KEY_LIKE_HINT_SHOWN";
    private static final String SHARED_PREFS_KEY_PREMIUM_HINT_SHOWN = "SHARED_PREFS_KEY_PREMIUM_HINT_SHOWN";
    private static final String SHARED_PREFS_KEY_APP_START_COUNT = "SHARED_PREFS_KEY_APP_START_COUNT";

    /**
     * Shared writer for the boolean settings below. It keeps the usual guard, so calls made
     * without MainActivity are dropped.
     */
    private void putMainBoolean(String key, boolean value) {
        if (MainActivity.getInstance() != null && getMainPrefs() != null) {
            getMainPrefs().edit().putBoolean(key, value).apply();
        }
    }

    /** The terms accepted during onboarding; false makes the next login show them again. */
    public void setOnboardingFinished(boolean finished) {
        // Writes the same global terms flag that acceptTerms sets. The per-user flags under
        // SHARED_PREFS_KEY_TERMS_ACCEPTED_ are left unchanged.
        putMainBoolean(SHARED_PREFS_KEY_TERMS_ACCEPTED, finished);
    }

    public void setSoundEnabled(boolean enabled) {
        putMainBoolean(SHARED_PREFS_KEY_SOUND_ENABLED, enabled);
    }

    public void setVibrationEnabled(boolean enabled) {
        putMainBoolean(SHARED_PREFS_KEY_VIBRATION_ENABLED, enabled);
    }

    public void setPushEnabled(boolean enabled) {
        putMainBoolean(SHARED_PREFS_KEY_PUSH_ENABLED, enabled);
    }

    public void setEmailNotificationsEnabled(boolean enabled) {
        putMainBoolean(SHARED_PREFS_KEY_EMAIL_NOTIFICATIONS_ENABLED, enabled);
    }

    public void setRatingDialogShown(boolean shown) {
        putMainBoolean(SHARED_PREFS_KEY_RATING_DIALOG_SHOWN, shown);
    }

    public void setPhotoUploadHintShown(boolean shown) {
        putMainBoolean(SHARED_PREFS_KEY_PHOTO_UPLOAD_HINT_SHOWN, shown);
    }

    public void setLikeHintShown(boolean shown) {
        putMainBoolean(SHARED_PREFS_KEY_LIKE_HINT_SHOWN, shown);
    }

    public void setPremiumHintShown(boolean shown) {
        putMainBoolean(SHARED_PREFS_KEY_PREMIUM_HINT_SHOWN, shown);
    }

    /**
     * Stores the count as given; incrementing it is left to the caller.
     */
    public void setAppStartCount(int count) {
        if (MainActivity.getInstance() != null && getMainPrefs() != null) {
            getMainPrefs().edit().putInt(SHARED_PREFS_KEY_APP_START_COUNT, count).apply();
        }
    }

    /**
     * Set once this process has handled the checkout deep link; kept in memory only.
     */
    private boolean appRunning;

    /**
     * No method here sets the field back to false, so it stays true until the process ends.
     */
    public boolean isAppRunning() {
        return appRunning;
    }

    public void setAppRunning() {
        appRunning = true;
    }

    /** Debug mode follows whether the installed app is debuggable. */
    public void checkDebugMode() {
        // Masks ApplicationInfo.flags with FLAG_DEBUGGABLE; any nonzero result turns debug mode
        // on.
        MyApplication.getInstance().setDebugMode((MyApplication.getInstance().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /** Brings back the session values kept over a restart: currency, last location and the auto-unlock flag. */
    public void checkSessionTracking() {
        // Each restore method checks MainActivity and the main file itself, so any of the three
        // can do nothing on a given call.
        restoreCurrencyExchangeData();
        restoreLastLocationData();
        restoreAutoUnlockSeen();
    }

    /** Drops the cached permission and toggle states, so they are read from the file again. */
    public void resetSettings() {
        // Resetting the three tri-states to 0 makes their next getter read the stored value again;
        // the files themselves are not touched.
        postNotificationDeniedState = 0;
        locationPermissionDeniedState = 0;
        locationToggleState = 0;
    }
}
