/*
 * Coordinates app analytics across Firebase Analytics, the Adjust SDK and the Facebook SDK, driven
 * by a configuration of event definitions and by the user's EEA and consent state. A lazily
 * created singleton runs initAnalytics on a single background thread; that run loads the event
 * configuration, sets up Firebase with consent, starts Adjust only once the EEA status or a
 * marketing decision is known, starts Facebook, and then replays events queued while setup was
 * incomplete. Each public tracking method ends in processPageAction, which counts occurrences per
 * user slug or per install in the events preferences, enforces per-definition limits, fires
 * follow-up events and forwards to Firebase and Adjust. Consent and EEA setters update the -2/0/1
 * state fields, push changes to the SDKs and call scheduleInit again, so a deferred Adjust start
 * can proceed. Remote config fetching, install referrer selection, marketing message hooks and
 * consent sheet gating also live here.
 */
package com.example.myapp.Analytics;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.pricing.InstallReferrerBundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileProperties;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.facebook.appevents.AppEventsLogger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

import app.util.Decryptor;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.firebase.remoteconfig.ConfigUpdateListener;
import app.remoteconfig.RemoteConfigSettings;

public class AnalyticsService {
    /**
     * Registered on the AdjustConfig in initAnalytics, so attribution changes reported by the SDK
     * after start-up are routed to onAttributionChanged.
     */
    private final OnAttributionChangedListener attributionListener = attribution -> onAttributionChanged(attribution);

    /**
     * The three consent fields and eeaStatus share one encoding: -2 means not yet known, 0 means
     * denied or outside the EEA, and 1 means granted or inside the EEA. fillDefaults turns any
     * remaining -2 into 0.
     */
    private int marketingConsent = -2;
    private int analyticsConsent = -2;
    private int adjustConsent = -2;

    /**
     * Last consent status pushed to Firebase; setFirebaseConsent compares against it so the same
     * status is not sent twice.
     */
    private FirebaseAnalytics.ConsentStatus firebaseConsentStatus;

    /**
     * Events tracked before the service was ready, replayed in order by flushPendingEvents. The
     * list is created on first use and set back to null once flushed.
     */
    private ArrayList<PendingEvent> pendingEvents;

    /**
     * The install referrer currently preferred by setPublisherRef; a later referrer replaces it
     * only under the rules in that method.
     */
    private InstallReferrerBundle publisherRef;
    /**
     * Volatile so that the double-checked locking in getOrCreate publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AnalyticsService instance;
    private int eeaStatus = -2;
    /**
     * Parsed once from the decrypted event configuration. While it is null, needsInit stays true
     * and tracked events are queued.
     */
    private EventConfiguration eventConfiguration;
    private AdjustAttribution attribution;
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences sharedPrefs;
    public static class EventCodes {
        public static int defaultCode = 0;
        public static int firstCode = 1;
        public static int secondCode = 2;
        public static int thirdCode;
        public static int lastCode = 9;
    }

    // Maps a stored consent state to 1 (granted), -1 or 0.
    public static class ConsentState {
        /**
         * Any state other than 1, including 0 and the unset value -2, falls through to the flag.
         * For example, resolve(0, true) returns -1 and resolve(-2, false) returns 0.
         */
        public static int resolve(int state, boolean unsetAsUnknown) {
            if (state == 1) {
                return 1;
            }
            if (unsetAsUnknown) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Created once by fetchRemoteConfig and kept here, so repeated fetches do not register a
     * second real-time update listener.
     */
    private ConfigUpdateListener remoteConfigCallback;

    private String adid;
    /**
     * Stores the attribution read once after Adjust starts. Unlike onAttributionChanged, it does
     * not mark the tracker token as pending or pass it to ApiClient.
     */
    private final OnAttributionReadListener attributionReadListener = new OnAttributionReadListener() {
        @Override
        public void onAttributionRead(AdjustAttribution attribution) {
            AnalyticsService.this.attribution = attribution;
            Logger2.debug("Adjust/PublisherSwitchDebug", "onAttributionRead. trackerToken: " + attribution.trackerToken + " tracker name: " + attribution.trackerName);
        }
    };

    /**
     * initDone is set at the end of each initAnalytics run. reinitRequested is set when
     * getOrCreate triggers a new run on an instance that has not finished, and it makes the third
     * clause of needsInit false.
     */
    private boolean initDone;
    private boolean reinitRequested;

    /**
     * Receives the Adjust device id asynchronously after initSdk and keeps it for getAdid.
     */
    private final OnAdidReadListener adidReadListener = new OnAdidReadListener() {
        @Override
        public void onAdidRead(String s) {
            adid = s;
            Logger2.debug("Adjust/PublisherSwitchDebug", "" + s);
        }
    };

    /**
     * Process-wide flag written only by updateZeroAdidFlag.
     */
    public static boolean isZeroAdid = false;

    /**
     * Single-thread executor, so initAnalytics runs never overlap. It is shut down and set to null
     * once every SDK reports ready, and it is recreated by scheduleInit when needed again.
     */
    private ScheduledExecutorService scheduler;

    /**
     * The last third-party sharing object sent to Adjust; each sendDmaValues call replaces it.
     */
    private AdjustThirdPartySharing thirdPartySharing;

    private String appToken;
    /**
     * adjustConfigured becomes true as soon as a token is found, before the config is validated,
     * so later runs do not build the config again. firebaseInitDone guards the one-time Firebase
     * consent setup.
     */
    private boolean adjustConfigured;
    private boolean firebaseInitDone;

    /**
     * Construction immediately schedules a background initialization, so creating the singleton
     * starts SDK setup.
     */
    public AnalyticsService(boolean shouldUpdateConfig) {
        scheduleInit(shouldUpdateConfig);
    }

    /**
     * When the service is ready, the new event is sent straight away and then any events queued
     * earlier are flushed. When it is not ready, the event is stored with all four arguments so
     * the replay can reproduce the same call.
     */
    private void queueEventUntilReady(final String eventId, final ProductListElementGetResponse product, final String eventPrefix, final boolean isMessageEvent) {
        if(needsInit()) {
            Logger2.debug("AnalyticsService", "handleInitEvents needsInit");
            PendingEvent ev = new PendingEvent();
            ev.eventKey = eventId;
            ev.response = product;
            ev.slug = eventPrefix;
            ev.sendNow = isMessageEvent;
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<>();
            }
            pendingEvents.add(ev);
        } else {
            Logger2.debug("AnalyticsService", "handleInitEvents already initiated");
            trackEventQueued(eventId, product, eventPrefix, isMessageEvent);
            flushPendingEvents();
        }
    }

    /**
     * Marks the tracker token as pending on the session so registerPendingTrackerToken can later
     * send it. The new attribution is also passed to ApiClient for storage.
     */
    private void onAttributionChanged(AdjustAttribution attr) {
        attribution = attr;
        Logger2.debug("Adjust/PublisherSwitchDebug", "onAttributionChanged. trackerToken: " + attribution.trackerToken + " tracker name: " + attribution.trackerName);
        DataService.getInstance().getSession().setAdjustTrackerTokenPending(true);
        ApiClient.getInstance().storeAttribution(attribution);
    }

    /**
     * Ready means the event configuration is loaded, Firebase exists, and either a full init run
     * has finished or a re-init was requested.
     */
    private boolean needsInit() {
        return eventConfiguration == null || firebaseAnalytics == null || (!initDone && !reinitRequested);
    }

    public static AnalyticsService getInstance() {
        return getOrCreate(false);
    }

    /**
     * The fast path skips locking once init has finished or a re-init is already requested.
     * Otherwise a caller either creates the instance, which schedules init, or marks
     * reinitRequested and schedules another run on the existing instance.
     */
    public static AnalyticsService getOrCreate(final boolean shouldUpdateConfig) {
        if (instance == null || ( !instance.initDone && !instance.reinitRequested)) {
            synchronized (AnalyticsService.class) {
                if (instance == null) {
                    instance = new AnalyticsService(shouldUpdateConfig);
                } else {
                    instance.reinitRequested = true;
                    instance.scheduleInit(shouldUpdateConfig);
                }
            }
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void scheduleInit(final boolean shouldUpdateConfig) {
        // A run is scheduled while any part is missing: event configuration, Firebase, Adjust, or
        // an initialized Facebook SDK. Once all are in place, further calls are no-ops.
        if (needsInit() || isAdjustPending() || isFirebasePending() || !com.facebook.FacebookSdk.isInitialized()) {
            // The scheduler may already be shut down by a finished run, and scheduling on a
            // shut-down executor is rejected, so a fresh one is created.
            if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            scheduler.schedule(() -> initAnalytics(shouldUpdateConfig), 0, TimeUnit.MILLISECONDS);
        }
    }

    private boolean isAdjustPending() {
        return !adjustConfigured;
    }

    private boolean isFirebasePending() {
        return !firebaseInitDone;
    }

    /**
     * A snapshot of one deferred tracking call: event id, product, key prefix and the
     * message-event flag.
     */
    private static final class PendingEvent {
        public String eventKey;
        public ProductListElementGetResponse response;
        public String slug;
        public boolean sendNow;
    }

    /**
     * Runs on the scheduler thread. Each stage has its own try block, so a failure in the config,
     * Firebase or Adjust stage is reported without stopping the later stages.
     */
    private void initAnalytics(final boolean shouldUpdateConfig) {
        try {
            if (eventConfiguration == null) {
                ObjectMapper objectMapper = new ObjectMapper();
                // Unknown JSON properties are ignored, so extra fields in the configuration do not
                // fail parsing. A parse failure leaves eventConfiguration null and tracking keeps
                // queueing.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                String decrypted = Decryptor.decrypt("");
                eventConfiguration = objectMapper.readValue(decrypted, EventConfiguration.class);
                Logger2.debug("AnalyticsService", "eventConfiguration entries: " + eventConfiguration.getEventDefinitions().size());
            }
        } catch (Throwable tx) {
            ErrorReporter.reportException(tx);
        }

        // With shouldUpdateConfig set, only the event configuration is loaded. initDone is not set
        // and queued events are not flushed by this run.
        if (shouldUpdateConfig) {
            return;
        }

        final int storedEea = SharedPreferencesManager.getInstance().getEeaValue();
        // Loads the saved EEA value without saving it again or rescheduling. A stored -2 is
        // ignored by setEeaStatus, so the field keeps its current value.
        setEeaStatus(storedEea, false, false);

        try {

            if (firebaseAnalytics == null) {
                //Obtain the FirebaseAnalytics instance.
                firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getInstance());
                // Collection stays off until consent has been applied below. When Firebase already
                // exists, this whole block is skipped on later runs.
                firebaseAnalytics.setAnalyticsCollectionEnabled(false);
                if (!firebaseInitDone) {
                    firebaseInitDone = true;

                    // Falls back to the saved analytics consent only when no value has been set in
                    // memory yet.
                    if (analyticsConsent == -2
                            && SharedPreferencesManager.getInstance().getAnalyticsConsent() == 1) {
                        analyticsConsent = 1;
                    }
                    boolean allowAnalytics = analyticsConsent == 1;
                    // When the EEA status is unknown, the user counts as EEA if either the cached
                    // user's country or the network country maps to EEA flag 1.
                    boolean isEeaFlag = hasEeaStatus() ? isEeaUser() : ((DataCachingManager.getInstance().getCurrentUser() != null && Utils.getEeaFlagForCountry(DataCachingManager.getInstance().getCurrentUser().getCountry()) == 1)
                            || Utils.getEeaFlagForCountry(Utils.getNetworkCountryCode(true)) == 1);
                    setFirebaseConsent(isEeaFlag, allowAnalytics);
                    firebaseAnalytics.setAnalyticsCollectionEnabled(true);

                }
            }
        } catch (Throwable tx) {
            ErrorReporter.reportException(tx);
        }

        try {
            boolean readyToInit = false;
            // Adjust is started only when the user is known to be outside the EEA, or when a
            // marketing decision (0 or 1) exists. An EEA or unknown user without a decision waits
            // for a later consent update to reschedule.
            if (!adjustConfigured) {
                Logger2.debug("Adjust", "init. checking if delay is needed..");
                if (eeaStatus == 0) {
                    Logger2.debug("Adjust", "init. country is not in EEA");
                    readyToInit = true;
                } else if (hasDmaConsent()) {
                    Logger2.debug("Adjust", "init. already handled DMA consent");
                    readyToInit = true;
                }
            }
            if (readyToInit) {
                String[] adjustCreds = Decryptor.decryptTokens("");
                // With no decrypted token, adjustConfigured stays false, so every later
                // scheduleInit keeps scheduling runs.
                if (adjustCreds.length >= 1) {
                    adjustConfigured = true;
                    appToken = adjustCreds[0];
                    Logger2.debug("Adjust", "app token loaded.");
                    AdjustConfig adjustConfig = new AdjustConfig(MyApplication.getInstance(), appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
                    adjustConfig.setLogLevel(LogLevel.ERROR);

                    if (adjustConfig.isValid()) {
                        Adjust.enable();

                        // The listeners, external device id and DMA values are set before initSdk,
                        // so they apply from the SDK's first session.
                        adjustConfig.setOnAttributionChangedListener(attributionListener);
                        adjustConfig.setExternalDeviceId(Utils.getSlugPrefix());

                        boolean isMarketingAllowed = marketingConsent == 1;
                        // For example, with eeaStatus -2 and stored EEA 0, the result depends only
                        // on Utils.isUserNotInEea(). eeaStatus 0 is never reached here because it
                        // would have skipped the DMA-consent path.
                        boolean isUserInEEA = (
                                eeaStatus == 1
                                        || (eeaStatus != 0
                                && (storedEea == 1 || !Utils.isUserNotInEea()))
                        );
                        sendDmaValues(isUserInEEA, isMarketingAllowed);
                        Adjust.initSdk(adjustConfig);

                        Logger2.debug("Adjust", "adjustConfig is valid.");
                        // Refreshes the main data 25 000 ms after Adjust starts, on the main
                        // thread.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> reloadMainData(), 25 * 1000);
                        // Both reads complete asynchronously through the listeners declared above,
                        // filling attribution and adid.
                        Adjust.getAttribution(attributionReadListener);
                        Adjust.getAdid(adidReadListener);
                    } else {
                        Logger2.debug("Adjust", "adjustConfig is not valid!");
                        ErrorReporter.logMessage("Loaded invalid Adjust App Secrets!");
                    }
                }
            }
        } catch (Throwable tx) {
            ErrorReporter.reportException(tx);
        }
        // The events preferences are also loaded lazily by the tracking code, which checks for
        // null each time.
        if (sharedPrefs == null) {
            sharedPrefs = SharedPreferencesManager.eventsPrefs();
        }

        initFacebook();
        // initDone is set even when Adjust or Facebook are still pending, which lets needsInit
        // report ready and queued events flow once config and Firebase exist.
        initDone = true;
        flushPendingEvents();
        // The scheduler is released only when every SDK is ready; otherwise it is kept for the
        // next scheduleInit.
        if (scheduler != null && !needsInit() && !isAdjustPending() && !isFirebasePending() && com.facebook.FacebookSdk.isInitialized()) {
            try {
                if (scheduler != null) {
                    scheduler.shutdown();
                }
            } catch (Throwable tx) {
                ErrorReporter.reportException(tx);
            } finally {
                scheduler = null;
            }
        }
    }

    private static void reloadMainData() {
        ApiClient.getInstance().refreshData();
    }

    /**
     * Events are replayed with queueing turned off, so a replayed event can never be appended to
     * the list being iterated.
     */
    private void flushPendingEvents() {
        if (eventConfiguration != null && pendingEvents != null) {
            Logger2.debug("AnalyticsService", "handleInitEvents() onTrackEvent size: " + pendingEvents.size());
            for (int i = 0; i < pendingEvents.size(); i++) {
                trackEventInternal(pendingEvents.get(i).eventKey, pendingEvents.get(i).response, pendingEvents.get(i).slug, pendingEvents.get(i).sendNow, false);
            }
            pendingEvents.clear();
            pendingEvents = null;
        } else {
            Logger2.debug("AnalyticsService", "handleInitEvents() nothing");
        }
    }

    private boolean trackAdjustEventToken(String eventToken) {
        return trackAdjustEvent(null, 0.0, null, eventToken);
    }

    /**
     * Only event tokens whitelisted by ApiClient are sent. Revenue is attached only when it is
     * non-zero and a non-empty currency is given, so a zero price or an empty currency sends a
     * plain event. The result tells the caller whether anything was sent.
     */
    private boolean trackAdjustEvent(final ProductListElementGetResponse product, double revenue, String currency, String eventToken) {
        if (ApiClient.getInstance().isEventWhitelisted(eventToken)) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            if (revenue != 0 && currency != null && !currency.isEmpty()) {
                adjustEvent.setRevenue(revenue, currency);
                Adjust.trackEvent(adjustEvent);
                return true;
            } else {
                Adjust.trackEvent(adjustEvent);
                return true;
            }
        }
        Logger2.error("AnalyticsService", "newEventHandling - eventToken not in whitelist: " + eventToken);
        return false;
    }

    /**
     * For example, prefix "abc" and event name "message_sent" give "abc_message_sent_count".
     * processPageAction builds several keys in this same format by hand, so the format must stay
     * in sync with those.
     */
    private String buildCountKey(@NonNull final String eventPrefix, @NonNull final EventDefinition eventDefinition) {
        return eventPrefix + "_" + eventDefinition.getEventName() + "_count";
    }

    /**
     * Always clears the processing flag so another fetch may start. Product availabilities are
     * recomputed only after a successful fetch, and the splash progress advances whether or not
     * the fetch worked.
     */
    private static void onRemoteConfigFetched(final boolean isSplash, final Task<Boolean> task) {
        MyApplication.getInstance().getAndSetProcessing(false);
        if (task.isSuccessful()) {
            Logger2.debug("AnalyticsService", "Firebase remote config fetching successful. values updated? " + task.getResult());
            try {
                if (ApiClient.getInstance().getProductHandler() != null) {
                    ApiClient.getInstance().getProductHandler().handleProductAvailabilities(ApiClient.getInstance().getAvailableProducts(), BasicRegistrationInformation.getInstance().getProductAvailabilities());
                }
            } catch (Throwable tx) {
                ErrorReporter.reportException(tx);
            }
        } else {
            Logger2.debug("AnalyticsService", "Firebase remote config fetching failed or canceled.");
        }
        if (isSplash) {
            BaseFragment.updateProgressAnimation();
        }
    }

    /**
     * A fixed "build" default is inserted first, so a postponed field named "build" overrides it.
     * Every other postponed value is stored as text, with "" for nodes that have no text form.
     */
    public void configureRemoteConfig(com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig, JsonNode postponed) {
        remoteConfig.setConfigSettingsAsync(new RemoteConfigSettings.Builder()
                .setMinimumFetchInterval(28800L)
                .build());
        if (postponed != null) {
            Iterator<Map.Entry<String, JsonNode>> fields = postponed.fields();
            HashMap<String, Object> defaults = new HashMap<>();
            defaults.put("build", 14360757);
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> next = fields.next();
                defaults.put(next.getKey(), next.getValue().asText(""));
            }
            remoteConfig.setDefaultsAsync(defaults);
        }
        // Only the first remote config given is installed and fetched; later calls just update
        // settings and defaults on the instance passed in.
        if (MyApplication.getInstance().getRemoteConfig() == null) {
            MyApplication.getInstance().setRemoteConfig(remoteConfig);
            fetchRemoteConfig(true);
        }
    }

    public void refreshRemoteConfig() {
        fetchRemoteConfig(false);
    }

    public void fetchRemoteConfig(final boolean isSplash) {
        // A fetch starts only when a remote config exists and getAndSetProcessing(true) returns
        // false, so concurrent fetches are not started.
        if (MyApplication.getInstance().getRemoteConfig() != null && !MyApplication.getInstance().getAndSetProcessing(true)) {
            MyApplication.getInstance().getRemoteConfig().fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigFetched(isSplash, task));
            if (remoteConfigCallback == null) {
                remoteConfigCallback = new ConfigUpdateListener() {
                    @Override
                    public void onUpdate(@NonNull com.google.firebase.remoteconfig.ConfigUpdate configUpdate) {
                        // Real-time updates are activated straight away, so their values apply
                        // without waiting for the next fetch.
                        MyApplication.getInstance().getRemoteConfig().activate();
                    }

                    @Override
                    public void onError(@NonNull FirebaseRemoteConfigException error) {

                    }
                };
                MyApplication.getInstance().getRemoteConfig().addOnConfigUpdateListener(remoteConfigCallback);
            }
        } else if (MyApplication.getInstance().getRemoteConfig() == null) {
            Logger2.debug("AnalyticsService", "Firebase remote config is null!");
            // The splash screen's progress is advanced even when no fetch starts, so the splash
            // flow does not wait on a fetch that will never complete.
            if (isSplash) {
                BaseFragment.updateProgressAnimation();
            }
        } else {
            Logger2.debug("AnalyticsService", "Firebase remote config is already fetching.");
            if (isSplash) {
                BaseFragment.updateProgressAnimation();
            }
        }
    }

    /**
     * The order of the checks decides the result. "utm_medium=organic" returns true at once even
     * if "gclid" also appears; "…&gclid=x" returns false; "utm_source=x" returns false; null, ""
     * and "utm_medium=(not set)" return true.
     */
    private static boolean isOrganicAttribution(String referrer) {
        if (referrer != null && referrer.length() > 0) {
            if (referrer.contains("organic")) {
                return true;
            }
            if (referrer.contains("adjust_reftag") || referrer.contains("gclid") || referrer.contains("facebook")) {
                return false;
            }
            if (!referrer.contains("utm_medium=(not")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims, lower-cases with the US locale, then URL-decodes as UTF-8. For example,
     * "UTM_MEDIUM%3D%28not%20set%29" becomes "utm_medium=(not set)". On a decoding failure, the
     * lower-cased string is kept.
     */
    private static String normalizeReferrer(String referrer) {
        if (referrer != null) {
            referrer = referrer.trim().toLowerCase(Locale.US);
            try {
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (Throwable tx) {
            }
        }
        return referrer;
    }

    public void setPublisherRef(InstallReferrerBundle referrerBundle) {
        // The first bundle is stored even when it is null. After that, a null argument leaves the
        // stored referrer unchanged.
        if (publisherRef == null) {
            publisherRef = referrerBundle;
        } else {
            if (referrerBundle != null) {
                String newReferrer = normalizeReferrer(referrerBundle.getInstallReferrer());
                boolean isNewOrganic = isOrganicAttribution(newReferrer);
                int newSource = referrerBundle.getSource();
                String storedReferrer = normalizeReferrer(publisherRef.getInstallReferrer());
                boolean isStoredOrganic = isOrganicAttribution(storedReferrer);
                int storedSource = publisherRef.getSource();
                // A non-organic referrer always replaces an organic one, and a stored non-organic
                // referrer is never replaced by an organic one. Between two of the same kind,
                // source 1 always wins, and source 2 wins only over a stored source 0.
                if (!isNewOrganic && isStoredOrganic) {
                    publisherRef = referrerBundle;
                } else if ((isNewOrganic && isStoredOrganic) || (!isNewOrganic && !isStoredOrganic)) {
                    if ((newSource == 1) || (newSource == 2 && storedSource == 0)) {
                        publisherRef = referrerBundle;
                    }
                }
                Logger2.debug("AnalyticsService", "PublisherSwitchDebug comparing newRef: " + newReferrer + " oldRef: " + storedReferrer);
            }
        }
        // Adjust consent follows whether the raw, un-normalized referrer contains "gclid"
        // (case-sensitive). setAdjustConsent also reschedules init.
        if (publisherRef != null && publisherRef.getInstallReferrer() != null && publisherRef.getInstallReferrer().contains("gclid")) {
            setAdjustConsent(true);
        } else {
            setAdjustConsent(false);
        }
    }

    private static void onFacebookInitialized() {
        Logger2.debug("AnalyticsService", "facebookDebug:    SDK onInitialized");
        com.facebook.FacebookSdk.fullyInitialize();
    }

    /**
     * Runs only when both the app id and the client token are non-empty and the SDK is not yet
     * initialized, so later init runs do not repeat it. The id, token and name are set before
     * sdkInitialize, which needs them.
     */
    public void initFacebook() {
        if (ApiClient.getInstance().getFacebookAppId() != null
                && !ApiClient.getInstance().getFacebookAppId().isEmpty()
                && ApiClient.getInstance().getFacebookClientToken() != null
                && !ApiClient.getInstance().getFacebookClientToken().isEmpty()
                && !com.facebook.FacebookSdk.isInitialized()) {
            Logger2.debug("AnalyticsService", "facebookDebug:    initFacebook with App ID " + ApiClient.getInstance().getFacebookAppId());
            com.facebook.FacebookSdk.setApplicationId(ApiClient.getInstance().getFacebookAppId());
            com.facebook.FacebookSdk.setClientToken(ApiClient.getInstance().getFacebookClientToken());
            com.facebook.FacebookSdk.setApplicationName(MyApplication.getInstance().getString(R.string.my_app_name));
            if (!com.facebook.FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                com.facebook.FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            }
            // The completion callback finishes SDK setup through onFacebookInitialized.
            com.facebook.FacebookSdk.sdkInitialize(MyApplication.getInstance(), () -> onFacebookInitialized());
            if (!com.facebook.FacebookSdk.getAutoLogAppEventsEnabled()) {
                com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(true);
            }
            AppEventsLogger.initializeLib(MyApplication.getInstance(), ApiClient.getInstance().getFacebookAppId());
            AppEventsLogger.activateApp(MyApplication.getInstance(), ApiClient.getInstance().getFacebookAppId());
        }
    }

    private void recordDelivery(String service, String name) {
    }

    /**
     * Returns null instead of throwing when Crashlytics cannot be obtained, so callers must check
     * for null.
     */
    public static com.google.firebase.crashlytics.FirebaseCrashlytics getCrashlytics() {
        try {
            return com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        } catch (Throwable tx) {
        }
        return null;
    }

    public boolean updateZeroAdidFlag(String adid) {
        // Dashes and zeros are removed, and an id that is then empty consisted only of them. For
        // example, "00000000-0000-0000-0000-000000000000" gives true, while null or "" give false.
        if (adid != null && !adid.isEmpty() && adid.replaceAll("-", "").replaceAll("0", "").isEmpty()) {
            isZeroAdid = true;
        } else {
            isZeroAdid = false;
        }
        return isZeroAdid;
    }

    public boolean isEeaUser() {
        return eeaStatus == 1;
    }

    /**
     * Integer.MAX_VALUE marks an unknown count. The bio-completed event fires only when the count
     * drops from more than 1 to at most 1. For example, old 2 with a null profile and a valid
     * avatar on the cached user yields new 1 and fires; old 1 never fires.
     */
    public void onBioUpdated(UserProfile userProfile, int oldMissingBioEntryCount) {
        int newMissingBioEntryCount = Integer.MAX_VALUE;
        // By operator precedence this reads (profile and properties present) or (old count known).
        // When the old count is unknown, the first clause guarantees a non-null profile for
        // countMissingBioEntries.
        if (userProfile != null && userProfile.getProperties() != null || oldMissingBioEntryCount < Integer.MAX_VALUE) {
            if (oldMissingBioEntryCount == Integer.MAX_VALUE) {
                oldMissingBioEntryCount = countMissingBioEntries(userProfile);
            }
            Logger2.debug("AnalyticsService", "newEventHandling onBioUpdated - old missingBioEntryCount: " + oldMissingBioEntryCount);
            if (oldMissingBioEntryCount > 1 && oldMissingBioEntryCount < Integer.MAX_VALUE) {
                if (userProfile != null) {
                    newMissingBioEntryCount = countMissingBioEntries(userProfile);
                } else if (oldMissingBioEntryCount == 2 && DataCachingManager.getInstance().getCurrentUser() != null && !Utils.isImageInvalid(DataCachingManager.getInstance().getCurrentUser().getAvatarImage())) {
                    Logger2.debug("AnalyticsService", "newEventHandling onBioUpdated - profile image was successfully uploaded. newMissingBioEntryCount: 1");
                    newMissingBioEntryCount = 1;
                }
                if (newMissingBioEntryCount <= 1) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_BIO_COMPLETED");
                } else {
                    Logger2.debug("AnalyticsService", "newEventHandling onBioUpdated - still not filled out. newMissingBioEntryCount: " + newMissingBioEntryCount);
                }
            }
        }
    }

    public void trackProductEvent(String eventName, final ProductListElementGetResponse product) {
        trackEventQueued(eventName, product, null, true);
    }

    /**
     * Opens the button's deep link, if any, then reports the "campaign_button_clicked" definition
     * carried by the message. Any failure is reported at most once per process through
     * ErrorReporter.reportedOnce.
     */
    public void onMarketingButtonTapped(final MarketingMessageContent marketingMessageContent) {
        if (marketingMessageContent != null) {
            try {
                Logger2.debug("AnalyticsService", "onMarketingMessageButtonTapped. id: " + marketingMessageContent.getMessageId());

                if (marketingMessageContent.getButtonDeepLink() != null && !marketingMessageContent.getButtonDeepLink().isEmpty()) {
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                    notificationIntent.setData(Uri.parse(marketingMessageContent.getButtonDeepLink()));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the intent may be started from the
                    // application context when no activity is available.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (marketingMessageContent.getButtonDeepLink().endsWith(MyApplication.getInstance().getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_RADAR_CIRCULAR)) ||
                            marketingMessageContent.getButtonDeepLink().endsWith(MyApplication.getInstance().getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_RADAR_LIST))) {
                        // For the two radar deep-link paths, a live MainActivity starts the intent
                        // after 180 ms and checks again that the activity is still alive before
                        // starting it.
                        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                                        MainActivity.getInstance().startActivity(notificationIntent);
                                    }
                                }
                            }, 180);
                        } else if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().startActivity(notificationIntent);
                        } else {
                            MyApplication.getInstance().startActivity(notificationIntent);
                        }
                    } else {
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().startActivity(notificationIntent);
                        } else {
                            MyApplication.getInstance().startActivity(notificationIntent);
                        }
                    }
                }
                if (marketingMessageContent.getEventDefinitions() != null && marketingMessageContent.getEventDefinitions().size() > 0) {
                    EventDefinition triggerEvent = marketingMessageContent.getEventDefinitions().get("campaign_button_clicked");
                    if (triggerEvent != null && triggerEvent.getId() != null) {
                        // The message's own definition is passed as tempTrigger, so it is used
                        // even if the event configuration has no entry with that id. Queueing is
                        // off, so it is dropped if the service is not ready.
                        getInstance().processPageAction(triggerEvent.getId(), null, null, true, false, triggerEvent);
                    }
                }
            } catch (Throwable tx) {
                if (!ErrorReporter.reportedOnce) {
                    ErrorReporter.reportedOnce = true;
                    ErrorReporter.reportException(tx);
                }
            }
        }
    }

    public void onMarketingDismissed(MarketingMessageContent marketingMessageContent) {
        if (marketingMessageContent != null) {
            Logger2.debug("AnalyticsService", "onMarketingMessageDismissed. id: " + marketingMessageContent.getMessageId());
            EventDefinition triggerEvent = marketingMessageContent.getEventDefinitions() != null ? marketingMessageContent.getEventDefinitions().get("campaign_dismissed") : null;
            if (triggerEvent != null && triggerEvent.getId() != null) {
                processPageAction(triggerEvent.getId(), null, null, true, false, triggerEvent);
            }
        }
    }

    /**
     * Process-wide record of message ids already reported as shown; it is never cleared here, so
     * each non-zero id is reported at most once per process.
     */
    public static final HashSet<Long> shownMessageIds = new HashSet<>();

    public void onMarketingShown(MarketingMessageContent marketingMessageContent) {
        if (marketingMessageContent != null) {
            long messageId = marketingMessageContent.getMessageId();
            Logger2.debug("AnalyticsService", "onMarketingMessageShown. id: " + messageId);
            // A message id of 0 is reported every time it is shown and is never recorded. A
            // non-zero id is reported only the first time, and only when it has event definitions.
            if ((messageId == 0 && marketingMessageContent.getEventDefinitions() != null) || (
                    !shownMessageIds.contains(messageId) && marketingMessageContent.getEventDefinitions() != null && marketingMessageContent.getEventDefinitions().size() > 0)
            ) {
                EventDefinition triggerEvent = marketingMessageContent.getEventDefinitions().get("campaign_shown");
                if (triggerEvent != null && triggerEvent.getId() != null) {
                    if (messageId != 0) {
                        shownMessageIds.add(messageId);
                    }
                    processPageAction(triggerEvent.getId(), null, null, true, false, triggerEvent);
                }
            }
        }
    }

    public void trackEventWithSource(String name, @Nullable String source) {
        trackSimpleEvent(name);
    }

    public void trackSimpleEvent(String eventName) {
        trackEventQueued(eventName, null, null, true);
    }

    public void trackEventQueued(final String eventId, final ProductListElementGetResponse product, final String eventPrefix, boolean isMessageEvent) {
        trackEventInternal(eventId, product, eventPrefix, isMessageEvent, true);
    }

    /**
     * All public tracking entry points funnel into processPageAction. queueIfNotReady decides
     * whether an early call is kept or dropped.
     */
    public void trackEventInternal(final String eventId, final ProductListElementGetResponse product, final String eventPrefix, boolean isMessageEvent, boolean queueIfNotReady) {
        processPageAction(eventId, product, eventPrefix, isMessageEvent, queueIfNotReady, null);
    }

    /**
     * Returns the stored count for an event name, using the same key rules as processPageAction.
     * It returns -1 when the count is unknown: no configuration, an unknown name, no key prefix,
     * or a definition that does not save counts.
     */
    public int getCountForTrackingEvent(String eventName) {
        if (eventConfiguration != null) {
            HashMap<String, EventDefinition> eventDefinitions = eventConfiguration.getEventDefinitions();
            if (eventDefinitions.containsKey(eventName)) {
                EventDefinition eventDefinition = eventDefinitions.get(eventName);
                String eventPrefix = null;
                if (eventDefinition != null) {
                    // A positive finite per-install limit makes the count per install under
                    // "install_instance". Otherwise it is per user, under the current user's slug.
                    if (eventDefinition.limitPerInstall() != Integer.MAX_VALUE && eventDefinition.limitPerInstall() > 0) {
                        eventPrefix = "install_instance";
                    } else {
                        UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
                        if (currentUser != null) {
                            eventPrefix = currentUser.getSlug();
                        }
                    }
                }
                if (eventPrefix != null) {
                    if (eventDefinition.saveCount()) {
                        String eventKey = buildCountKey(eventPrefix, eventDefinition);
                        if (sharedPrefs == null) {
                            sharedPrefs = SharedPreferencesManager.eventsPrefs();
                        }
                        return sharedPrefs.getInt(eventKey, 0);
                    } else {
                        Logger2.debug("AnalyticsService", "getCountForTrackingEvent eventConfiguration is not saving the count");
                    }
                } else {
                    Logger2.debug("AnalyticsService", "getCountForTrackingEvent eventConfiguration eventPrefix is null");
                }
            } else {
                Logger2.debug("AnalyticsService", "getCountForTrackingEvent eventConfiguration containsKey false");
            }
        } else {
            Logger2.debug("AnalyticsService", "getCountForTrackingEvent eventConfiguration null");
        }
        return -1;
    }

    /**
     * Sends one event: it resolves the definition, counts and limits it, fires follow-ups, logs to
     * Firebase and Adjust, then checks the message-based purchase signal. If the service is not
     * ready, the call is queued only when queueIfNotReady is set; otherwise it is dropped.
     */
    public void processPageAction(final String eventId, final ProductListElementGetResponse product, final String eventPrefix, boolean isMessageEvent, boolean queueIfNotReady, EventDefinition tempTrigger) {
        if(needsInit()) {
            if (queueIfNotReady) {
                queueEventUntilReady(eventId, product, eventPrefix, isMessageEvent);
            }
            return;
        }
        HashMap<String, EventDefinition> eventDefinitions = eventConfiguration.getEventDefinitions();
        // A temporary trigger is accepted even when the configuration has no entry for eventId,
        // and it takes precedence over the map lookup.
        boolean shouldDismissTemp = tempTrigger != null || eventDefinitions.containsKey(eventId);
        Logger2.debug("AnalyticsService", "onPageAction " + eventId + " ; eventConfiguration != null: " + (eventConfiguration != null) + " ; containsKey = " + shouldDismissTemp);

        if (shouldDismissTemp) {
            EventDefinition eventDefinition;
            if (tempTrigger == null) {
                eventDefinition = eventDefinitions.get(eventId);
            } else {
                eventDefinition = tempTrigger;
            }
            if (eventDefinition != null) {
                double eventValue = 0.0;
                String slug = eventPrefix;
                if (slug == null && DataCachingManager.getInstance().getCurrentUser() != null) {
                    slug = DataCachingManager.getInstance().getCurrentUser().getSlug();
                }
                // The event value comes from the product price when one is present, otherwise from
                // the definition's static value. Only the likely-to-purchase event falls back to
                // the device RAM in gigabytes.
                if (product != null && product.getPrice() != null && product.getPrice().length() > 0) {
                    eventValue = Utils.parseLocalizedNumber(product.getPrice());
                } else if (eventDefinition.getStaticValue() != 0) {
                    eventValue = eventDefinition.getStaticValue();
                } else if ("EVENT_ID_USER_LIKELY_TO_PURCHASE".equals(eventDefinition.getId())) {
                    eventValue = Utils.getDeviceRamGb();
                }
                double priceInAppPurchase = eventValue;
                // The currency is never null from here on; an empty string stands for "no
                // currency", and trackAdjustEvent then sends the event without revenue.
                String currencyInAppPurchase = eventDefinition.getStaticCurrency() != null && eventDefinition.getStaticCurrency().isEmpty() == false ? eventDefinition.getStaticCurrency() : "";
                // Counting and Firebase logging need a non-empty event name. Adjust sending below
                // sits outside this block and does not depend on the name.
                if (eventDefinition.getEventName() != null && eventDefinition.getEventName().length() > 0) {
                    Logger2.debug("AnalyticsService", "newEventHandling - triggered event: " + eventDefinition.getEventName() + " trigger at count: " + eventDefinition.triggerAtCount());
                    String eventPrefixOverride;
                    if (eventDefinition.limitPerInstall() != Integer.MAX_VALUE && eventDefinition.limitPerInstall() > 0) {
                        eventPrefixOverride = "install_instance";
                    } else {
                        eventPrefixOverride = slug;
                    }
                    int messageNumber = -1;
                    // Limits apply only when a key prefix exists and the definition saves counts.
                    // Otherwise the event is sent every time, with no counting.
                    if (eventPrefixOverride != null && eventPrefixOverride.length() > 0 && eventDefinition.saveCount()) {
                        if (sharedPrefs == null) {
                            sharedPrefs = SharedPreferencesManager.eventsPrefs();
                        }
                        String countKeyName = buildCountKey(eventPrefixOverride, eventDefinition);
                        try {
                            // messageNumber is the count including this occurrence. If reading
                            // fails it stays -1, and both the limit check and the save are
                            // skipped.
                            messageNumber = sharedPrefs.getInt(countKeyName, 0) + 1;
                        } catch (Throwable tx) {
                            ErrorReporter.logException(tx);
                        }
                        if (messageNumber != -1) {
                            // For example, with triggerAtCount 3 the 1st to 3rd occurrences pass
                            // and the 4th returns early. With triggerAtCount 0, only
                            // limitPerInstall applies, and Integer.MAX_VALUE there means no limit.
                            // Returning here also skips Firebase, Adjust and the purchase signal
                            // check.
                            if (messageNumber > eventDefinition.limitPerInstall() || (eventDefinition.triggerAtCount() < 1 ? false : messageNumber > eventDefinition.triggerAtCount())) {
                                Logger2.debug("AnalyticsService", "newEventHandling - event already triggered.. cancelling!");
                                return;
                            } else {
                                // The count is saved before sending, so an occurrence is counted
                                // even if the SDK calls below fail.
                                sharedPrefs.edit().putInt(countKeyName, messageNumber).apply();
                                Logger2.debug("AnalyticsService", "newEventHandling - " + countKeyName + " saved: " + messageNumber);
                                // Each follow-up id is looked up in the configuration and fires
                                // through trackSimpleEvent only when its own triggerAtCount equals
                                // the new count. For example, a follow-up with triggerAtCount 5
                                // fires on the 5th occurrence of this event.
                                if (MyApplication.getInstance() != null && eventDefinition.getFollowUpEvents() != null && eventDefinition.getFollowUpEvents().length >= 1) {
                                    for (int eventIndex = 0; eventIndex < eventDefinition.getFollowUpEvents().length; ++eventIndex) {
                                        EventDefinition eventDef = eventDefinitions.get(eventDefinition.getFollowUpEvents()[eventIndex]);
                                        if (eventDef != null) {
                                            if (eventDef.triggerAtCount() == messageNumber) {
                                                Logger2.debug("AnalyticsService", "newEventHandling - countable_event triggered: " + eventDef.getEventName());
                                                trackSimpleEvent(eventDef.getId());
                                            } else {
                                                Logger2.debug("AnalyticsService", "newEventHandling - countable_event not triggered: " + eventDef.getEventName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Logger2.debug("AnalyticsService", "newEventHandling - slug invalid or not saving count..");
                    }
                    // The purchase id checked here goes to Firebase only when ApiClient enables
                    // it; every other id needs only the definition's Firebase flag.
                    if (eventDefinition.sendToFirebase()
                            && (!"EVENT_ID_PURCHASE_SAMSUNG".equals(eventDefinition.getId())
                            || ApiClient.getInstance().isSamsungFirebaseEnabled())) {

                        Bundle firebaseParams = null;
                        // Revenue parameters are attached only for a non-zero value on definitions
                        // that allow it. Without a product, a nanoTime-based id stands in for the
                        // item id so it differs between calls.
                        if (priceInAppPurchase != 0 && eventDefinition.sendRevenueToFirebaseAndFacebook()) {
                            firebaseParams = new Bundle();
                            if (product != null) {
                                firebaseParams.putString("item_id", product.getPaymentMethods().getPackageId()); //"bundle id"
                                firebaseParams.putString("item_name", product.getName()); //"bundle name"
                            } else {
                                firebaseParams.putString("item_id", String.valueOf(System.nanoTime())); //"bundle id"
                                firebaseParams.putString("item_name", eventDefinition.getEventName()); //"bundle name"
                            }
                            firebaseParams.putDouble("price", priceInAppPurchase); //"bundle price"
                            firebaseParams.putDouble("value", priceInAppPurchase); //"bundle price"
                            firebaseParams.putString("currency", currencyInAppPurchase);
                        }
                        // The first-sale event replaces the bundle entirely, so any revenue
                        // parameters built above are dropped for it.
                        if ("EVENT_ID_FIRST_SALE".equals(eventDefinition.getId())) {
                            firebaseParams = new Bundle();
                            EventDefinition eventDefLocal = eventDefinitions.get("EVENT_ID_FIRST_SALE");
                            if (eventDefLocal != null) {
                                if (sharedPrefs == null) {
                                    sharedPrefs = SharedPreferencesManager.eventsPrefs();
                                }
                                // Reads the message-sent counter under the same slug_name_count
                                // format as buildCountKey and reports it under the first-sale
                                // event's name.
                                String messageSentKeyName = slug + "_" + eventDefinitions.get("EVENT_ID_MESSAGE_SENT").getEventName() + "_count";
                                try {
                                    int messageSentCount = sharedPrefs.getInt(messageSentKeyName, 0);
                                    firebaseParams.putInt(eventDefLocal.getEventName(), messageSentCount);
                                    Logger2.debug("AnalyticsService", "first_sale messageSentCount: " + messageSentCount);
                                } catch (Throwable tx) {
                                    ErrorReporter.logException(tx);
                                }
                            }
                            int passedHoursSinceReg = Utils.getHoursSinceRegistration();
                            firebaseParams.putInt("passed_time_since_reg", passedHoursSinceReg);
                            Logger2.debug("AnalyticsService", "first_sale passed_time_since_reg: " + passedHoursSinceReg);
                            // The pending index is preferred; -1 falls back to the updated
                            // pre-balance, and pre_balance is sent only when it is non-negative.
                            int balance = DataService.getInstance().getPendingIndex();
                            if (balance == -1) {
                                balance = DataService.getInstance().getUpdatedPreBalance();
                            }
                            if (balance >= 0) {
                                firebaseParams.putInt("pre_balance", balance);
                            }
                            Logger2.debug("AnalyticsService", "first_sale pre_balance: " + balance);
                        }
                        firebaseAnalytics.logEvent(eventDefinition.getEventName(), firebaseParams);
                        Logger2.debug("AnalyticsService", "newEventHandling - event sent to firebase: " + eventDefinition.getEventName());
                        recordDelivery("firebase", eventDefinition.getEventName());
                    }
                }
                // Sent to Adjust whenever the definition has an Adjust id, with the same special
                // case for the enable-switched purchase id as for Firebase.
                if (eventDefinition.getAdjustId() != null && !eventDefinition.getAdjustId().isEmpty()
                        && (!"EVENT_ID_PURCHASE_SAMSUNG".equals(eventDefinition.getId())
                        || ApiClient.getInstance().isSamsungAdjustEnabled())) {
                    boolean adjustSent;
                    // Revenue goes to Adjust only when the definition allows it and the value is
                    // non-zero. Otherwise the plain token is tracked.
                    if (eventDefinition.sendRevenueToAdjust() && priceInAppPurchase != 0 && currencyInAppPurchase != null) {
                        adjustSent = trackAdjustEvent(product, priceInAppPurchase, currencyInAppPurchase, eventDefinition.getAdjustId());
                    } else {
                        adjustSent = trackAdjustEventToken(eventDefinition.getAdjustId());
                    }
                    if (adjustSent) {
                        Logger2.debug("AnalyticsService", "newEventHandling - event sent to adjust: " + eventDefinition.getEventName() + " (" + eventDefinition.getAdjustId() + ") value: " + priceInAppPurchase + " sendValue? " + eventDefinition.sendRevenueToAdjust());
                        recordDelivery("adjust", eventDefinition.getEventName() + " (" + eventDefinition.getAdjustId() + ")");
                    } else {
                        Logger2.debug("AnalyticsService", "newEventHandling - rev event not sent to adjust.");
                    }
                }

                // Only message-sent, message-read and profile-picture events, flagged as message
                // events and tracked while the current page is 0 or lower with a cached user, can
                // trigger the purchase signal below.
                if (isMessageEvent && DataService.getInstance().getCurrentPage() <= 0 && DataCachingManager.getInstance().getCurrentUser() != null
                        && ("EVENT_ID_MESSAGE_SENT".equals(eventDefinition.getId())
                        || "EVENT_ID_MESSAGE_READ".equals(eventDefinition.getId())
                        || "EVENT_ID_PROFILE_PIC_UPLOADED".equals(eventDefinition.getId()))) {
                    Logger2.debug("AnalyticsService", "newEventHandling - NEWEVENTTEST sales counter 0");
                    if (sharedPrefs == null) {
                        sharedPrefs = SharedPreferencesManager.eventsPrefs();
                    }
                    // Every threshold must hold: registered at least once, more than 1 message
                    // sent, more than 3 messages read, and a profile picture uploaded. For
                    // example, counts 1, 2, 4 and 1 fire it; 1, 2, 3 and 1 do not.
                    if (sharedPrefs != null && slug != null && slug.length() > 0) {
                        try {
                            // if user has been registered
                            String keyName = slug + "_" + eventDefinitions.get("EVENT_ID_REGISTERED").getEventName() + "_count";
                            int registered = sharedPrefs.getInt(keyName, 0);
                            Logger2.debug("AnalyticsService", "newEventHandling - NEWEVENTTEST registeredCount: " + registered);
                            if (registered > 0) {
                                //user has written at least 2 messages
                                // user has read more than 3 messages
                                // profile pic has been uploaded
                                keyName = slug + "_" + eventDefinitions.get("EVENT_ID_MESSAGE_SENT").getEventName() + "_count";
                                int messageSentCount = sharedPrefs.getInt(keyName, 0);
                                Logger2.debug("AnalyticsService", "newEventHandling - NEWEVENTTEST messageSentCount: " + messageSentCount);
                                if (messageSentCount > 1) {
                                    keyName = slug + "_" + eventDefinitions.get("EVENT_ID_MESSAGE_READ").getEventName() + "_count";
                                    int messageReadCount = sharedPrefs.getInt(keyName, 0);
                                    Logger2.debug("AnalyticsService", "newEventHandling - NEWEVENTTEST messageReadCount: " + messageReadCount);
                                    if (messageReadCount > 3) {
                                        keyName = slug + "_" + eventDefinitions.get("EVENT_ID_PROFILE_PIC_UPLOADED").getEventName() + "_count";
                                        int profilePicUploadedCount = sharedPrefs.getInt(keyName, 0);
                                        Logger2.debug("AnalyticsService", "newEventHandling - NEWEVENTTEST profilePicUploadedCount: " + profilePicUploadedCount);
                                        if (profilePicUploadedCount > 0) {
                                            // isMessageEvent is false, so the nested call cannot
                                            // re-enter this block. How often the signal fires is
                                            // then governed by its own definition's limits.
                                            trackEventQueued("EVENT_ID_USER_LIKELY_TO_PURCHASE", null, slug, false);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable tx) {
                            ErrorReporter.logException(tx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedules fillDefaults after 25 000 ms only while some state is still unknown.
     */
    public void scheduleDefaultsFill() {
        if (adjustConsent == -2 || marketingConsent == -2 || analyticsConsent == -2 || eeaStatus == -2) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> fillDefaults(), 25 * 1000);
        }
    }

    /**
     * Checks again when it runs, because consent may have arrived during the delay. Each remaining
     * -2 becomes 0, the EEA status is derived from the cached user's country alone, and init is
     * rescheduled so Adjust can start.
     */
    private void fillDefaults() {
        if (adjustConsent == -2 || marketingConsent == -2 || analyticsConsent == -2 || eeaStatus == -2) {
            if (adjustConsent == -2) {
                adjustConsent = 0;
            }
            if (marketingConsent == -2) {
                marketingConsent = 0;
            }
            if (analyticsConsent == -2) {
                analyticsConsent = 0;
            }
            if (eeaStatus == -2) {
                if (DataCachingManager.getInstance().getCurrentUser() != null
                        && Utils.getEeaFlagForCountry(DataCachingManager.getInstance().getCurrentUser().getCountry()) == 1) {
                    eeaStatus = 1;
                } else {
                    eeaStatus = 0;
                }
            }
            scheduleInit(false);
        }
    }

    /**
     * The network country is preferred, then the cached user's country, then the validated
     * registration area. With no source at all, nothing changes. If the chosen source returns a
     * null code, the user is saved as non-EEA.
     */
    public void initCountryFromLocale() {
        String countryCode = Utils.getNetworkCountryCode(true);
        boolean doIt = true;
        if (countryCode == null) {
            if (DataCachingManager.getInstance().getCurrentUser() != null) {
                countryCode = DataCachingManager.getInstance().getCurrentUser().getCountry();
            } else if (BasicRegistrationInformation.getInstance().getValidatedArea() != null) {
                countryCode = BasicRegistrationInformation.getInstance().getValidatedArea().getCountryCode();
            } else {
                doIt = false;
            }
        }
        if (doIt) {
            if (countryCode != null) {
                setCountry(countryCode, false);
            } else {
                setEeaFlag(false, false);
            }
        }
    }

    /**
     * DENIED is sent only for EEA users without consent; non-EEA users always get GRANTED. All
     * four consent types get the same status. Before Firebase exists, nothing is sent and the
     * cache stays untouched, so initAnalytics applies the status later.
     */
    public void setFirebaseConsent(boolean isFromEea, boolean newValue) {
        Logger2.debug("Adjust", "setFirebaseConsent. consented? " + newValue + "" + isFromEea);
        if (firebaseAnalytics != null) {
            FirebaseAnalytics.ConsentStatus status = newValue == false && isFromEea ? FirebaseAnalytics.ConsentStatus.DENIED : FirebaseAnalytics.ConsentStatus.GRANTED;
            if (status != firebaseConsentStatus) {
                firebaseConsentStatus = status;
                Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> statusMap = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);
                statusMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
                statusMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status);
                statusMap.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
                statusMap.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);
                firebaseAnalytics.setConsent(statusMap);
            }
        }
    }

    /*
     * EEA - user status
     * MarketingDMA - whether marketing allowed
     */
    private void sendDmaValues(boolean isUserInEEA, boolean isMarketingAllowed) {
        // Data sharing is allowed when marketing is allowed or the user is outside the EEA. For
        // example, an EEA user without marketing consent sends "1", "0", "0" and all partner
        // settings false. A non-EEA user sends "0" for the EEA flag and "1"/true for the rest.
        boolean areValuesPreselected = isMarketingAllowed || !isUserInEEA;
        thirdPartySharing = new AdjustThirdPartySharing(null);
        thirdPartySharing.addGranularOption("google_dma", "", isUserInEEA ? "1" : "0");
        thirdPartySharing.addGranularOption("google_dma", "ad_personalization", areValuesPreselected ? "1" : "0");
        thirdPartySharing.addGranularOption("google_dma", "ad_user_data", areValuesPreselected ? "1" : "0");
        thirdPartySharing.addPartnerSharingSetting("google_marketing_platform", "install", areValuesPreselected);
        thirdPartySharing.addPartnerSharingSetting("google_marketing_platform", "events", areValuesPreselected);
        thirdPartySharing.addPartnerSharingSetting("google_marketing_platform", "sessions", areValuesPreselected);
        thirdPartySharing.addPartnerSharingSetting("adwords", "install", areValuesPreselected);
        thirdPartySharing.addPartnerSharingSetting("adwords", "events", areValuesPreselected);
        thirdPartySharing.addPartnerSharingSetting("adwords", "sessions", areValuesPreselected);
        Adjust.trackThirdPartySharing(thirdPartySharing);
        Logger2.debug("Adjust", "trackDMAValues. isUserInEEA? " + isUserInEEA + " consented? " + isMarketingAllowed + " shareData? " + areValuesPreselected);
    }

    /**
     * Any change reschedules init, so a pending SDK start is re-evaluated.
     */
    public void setAdjustConsent(boolean adjustConsent) {
        this.adjustConsent = adjustConsent ? 1 : 0;
        scheduleInit(false);
    }

    public void setEeaStatus(int eeaStatus, boolean shouldReschedule, boolean shouldSave) {
        // -2 and unchanged values are ignored, so an unknown value never overwrites a known
        // status. Saving happens only on a real change. Rescheduling happens whenever requested,
        // even without a change.
        if (!(eeaStatus == -2 || this.eeaStatus == eeaStatus)) {
            this.eeaStatus = eeaStatus;
            Logger2.debug("AnalyticsService", "setIsUserInEEA changed to " + eeaStatus + " save? " + shouldSave);
            if (shouldSave) {
                SharedPreferencesManager.getInstance().setEea(eeaStatus);
            }
        }
        if (shouldReschedule) {
            scheduleInit(false);
        }
    }

    public void setEeaFlag(boolean eeaFlag, boolean shouldReschedule) {
        setEeaStatus(eeaFlag ? 1 : 0, shouldReschedule, true);
    }

    public void setEeaFlagAndSave(boolean eeaFlag, boolean shouldReschedule, boolean shouldSave) {
        setEeaStatus(eeaFlag ? 1 : 0, shouldReschedule, shouldSave);
    }

    /**
     * A null code changes nothing. Otherwise the country's EEA flag is applied and saved.
     */
    public void setCountry(String countryCode, boolean shouldReschedule) {
        if (countryCode != null) {
            setEeaStatus(Utils.getEeaFlagForCountry(countryCode), shouldReschedule, true);
        }
    }

    public boolean hasEeaStatus() {
        return eeaStatus != -2;
    }

    public void updateConsent(boolean consentToApply, boolean isEnforced, boolean shouldReschedule) {
        updatePrivacyConsent(consentToApply, isEnforced ? 1 : 0, shouldReschedule, true);
    }

    /**
     * Analytics counts as granted when marketing is granted or analytics was already 1. For
     * example, a server value of false after an earlier analytics grant keeps analytics at 1 on
     * this path.
     */
    public void applyServerConsent(boolean consentToApply, boolean shouldReschedule) {
        boolean isEnforced = consentToApply || analyticsConsent == 1;
        updateConsentState(consentToApply, isEnforced, shouldReschedule, true);
    }

    public void updateConsentState(boolean consentToApply, boolean isEnforced, boolean shouldReschedule, boolean isServerProcessing) {
        updatePrivacyConsent(consentToApply, isEnforced ? 1 : 0, shouldReschedule, isServerProcessing);
    }

    /**
     * Updates both consents, pushes each change to the SDK that uses it, saves them, and
     * optionally syncs them to the server profile. isServerProcessing decides whether the server
     * may be updated.
     */
    public void updatePrivacyConsent(boolean isMarketingEnforced, int analyticsServer, boolean shouldReschedule, boolean isServerProcessing) {
        // Uses the same EEA fallback as initAnalytics when the status is still unknown.
        boolean isEEA = hasEeaStatus() ? isEeaUser() :
                ((DataCachingManager.getInstance().getCurrentUser() != null && Utils.getEeaFlagForCountry(DataCachingManager.getInstance().getCurrentUser().getCountry()) == 1)
                        || Utils.getEeaFlagForCountry(Utils.getNetworkCountryCode(true)) == 1);
        boolean hasSetAnalyticsEnforced = analyticsServer == 1;
        boolean isUpdated = false;
        if (analyticsConsent != analyticsServer) {
            isUpdated = true;
            analyticsConsent = analyticsServer;
            setFirebaseConsent(isEEA, hasSetAnalyticsEnforced);
        }
        boolean analyticsUpdated = isUpdated;
        if (marketingConsent != (isMarketingEnforced ? 1 : 0)) {
            marketingConsent = isMarketingEnforced ? 1 : 0;
            // If Adjust is not started yet, the DMA values are sent by initAnalytics instead,
            // which reads marketingConsent.
            if (adjustConfigured) {
                sendDmaValues(isEEA, isMarketingEnforced);
            }
            // Listeners inside the app learn about a marketing consent change through this local
            // broadcast.
            Intent i = new Intent("NOTIF_PRIVACY_CONSENT_CHANGED");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(i);
            isUpdated = true;
        }
        Logger2.debug("AnalyticsService", "handleUserLoginReceived/setPrivacyConsent. userConsentedMarketing? " + isMarketingEnforced + " serverGoogleAnalyticsConsentState: " + analyticsServer + " storeTrackingConsent? " + isUpdated);
        if (isUpdated) {
            // Both consents are saved together whenever either one changed.
            SharedPreferencesManager.getInstance().setTrackingConsents(isMarketingEnforced, hasSetAnalyticsEnforced);
        }
        if (isServerProcessing && hasEeaStatus()) {
            if (DataCachingManager.getInstance().getCurrentUser() != null) {
                if (DataCachingManager.getInstance().getCurrentUser().getProperties() != null) {
                    UserProfileProperties properties = DataCachingManager.getInstance().getCurrentUser().getProperties();
                    // The profile is updated when the stored client DMA state is unset or differs
                    // from the marketing choice, or when analytics has just changed to granted.
                    if (properties.getClientDMAConsentState() == -2 || (properties.getClientDMAConsentState() != (isMarketingEnforced ? 1 : 0))
                            || (analyticsUpdated && analyticsServer == 1)
                    ) {
                        DataService.getInstance().requestUpdateUserProfile(isMarketingEnforced, hasSetAnalyticsEnforced, isEeaUser());
                        // Granting marketing also turns on the daily notification email when
                        // settings are unknown or it is off.
                        if (isMarketingEnforced && (DataService.getInstance().getSettingsResponse() == null || !DataService.getInstance().getSettingsResponse().isNotification_email_daily())) {
                            SettingsUpdateRequestDto settings = Utils.buildSettingsUpdateRequest();
                            settings.setNotificationEmailDaily(true);
                            DataService.getInstance().requestUpdateSettings2(settings, false);
                        }
                    }
                }
            }
        }
        if (shouldReschedule) {
            scheduleInit(false);
        }
    }

    public String getAdid() {
        return adid;
    }

    public InstallReferrerBundle getPublisherRef() {
        return publisherRef;
    }

    public boolean isAnalyticsConsented() {
        return analyticsConsent == 1;
    }

    public boolean isMarketingConsented() {
        return marketingConsent == 1;
    }

    /**
     * Any decision counts, including a refusal (0); only the unset value -2 does not.
     * initAnalytics uses this to let Adjust start for EEA users.
     */
    public boolean hasDmaConsent() {
        return marketingConsent != -2;
    }

    /**
     * Unless forced, the sheet shows only when the show count is below 1 and more than 6 × 60 × 60
     * × 1000 = 21 600 000 ms have passed since the saved timestamp. Showing it also sets the
     * registration cooldown flag.
     */
    public boolean maybeShowConsentSheet(final boolean force) {
        int count = SharedPreferencesManager.getInstance().getConsentSheetShowCount();
        Logger2.debug("AnalyticsService", "Adjust: check showConsentSheet.. count: " + count);
        if (force || count < 1) {
            long timeStamp = SharedPreferencesManager.getInstance().getConsentSheetShowTimestamp();
            if (force || System.currentTimeMillis() - timeStamp > 6 * 60 * 60 * 1000) {
                Logger2.debug("AnalyticsService", "Adjust: showConsentSheet. forceShow? " + force + " consentSheetShowTimestamp: " + timeStamp);
                MainActivity.getInstance().getFragmentRouter().showPrivacyConsent(force);
                BasicRegistrationInformation.regCooldownActive = true;
                return true;
            }
        }
        return false;
    }

    public AdjustAttribution getAttribution() {
        return attribution;
    }

    /**
     * Decrypts the token lazily when Adjust has not loaded it yet. It returns null when no token
     * is available.
     */
    public String getAppToken() {
        if (appToken == null) {
            String[] adjustCreds = Decryptor.decryptTokens("");
            if (adjustCreds.length >= 1) {
                appToken = adjustCreds[0];
            }
        }
        return appToken;
    }

    /**
     * Returns true only when the sheet was shown to a logged-in user without marketing consent.
     * Otherwise the cooldown is cleared and init is rescheduled.
     */
    public boolean checkConsentSheet(boolean canShowConsent) {
        if (canShowConsent && DataCachingManager.getInstance().getCurrentUser() != null
                && !AnalyticsService.getInstance().isMarketingConsented()
                && maybeShowConsentSheet(false)) {
            return true;
        } else {
            BasicRegistrationInformation.regCooldownActive = false;
            getInstance().scheduleInit(false);
        }
        return false;
    }

    public boolean checkConsentState(boolean shouldReschedule) {
        int cookieConsentStatus = SharedPreferencesManager.getInstance().getTrackingConsentedStatus();
        int marketingConsentStatus = SharedPreferencesManager.getInstance().getMarketingConsent();
        int analyticsConsentStatus = SharedPreferencesManager.getInstance().getAnalyticsConsent();
        // When all three saved consent states are unset, the DMA consent screen is shown and true
        // is returned, with no state changed.
        if (cookieConsentStatus == -2 && marketingConsentStatus == -2 && analyticsConsentStatus == -2) {
            MainActivity.getInstance().getFragmentRouter().showDmaConsent();
            return true;
        }
        if (shouldReschedule) {
            final boolean isMarketingEnforced = marketingConsentStatus == 1;
            final boolean isAnalyticsEnforced = analyticsConsentStatus == 1;
            // Applies the saved consents with isServerProcessing false, so the server profile is
            // not updated, and reschedules init.
            getInstance().updateConsentState(isMarketingEnforced, isAnalyticsEnforced, true, false);
        }
        return false;
    }

    public void registerPendingTrackerToken() {
        // Sends the tracker token only when onAttributionChanged has marked it pending, Adjust has
        // a default instance, and an attribution is known.
        if (DataService.getInstance().getSession().isAdjustTrackerTokenPending() && Adjust.getDefaultInstance() != null && getInstance().getAttribution() != null) {
            String tracker = getInstance().getAttribution().trackerToken;
            Logger2.debug("AnalyticsService", "checkAndProcessPendingStateForTrackerToken# --> registerAdjustToken");
            DataService.getInstance().sendAdjustTrackerToken(tracker);
        }
    }

    public int getEeaStatus() {
        return eeaStatus;
    }

    /**
     * Returns 10 for an invalid avatar and 8 when properties are missing. Otherwise it counts from
     * 0 to 4 of the relationship, intention, body and size entries that are unset. onBioUpdated
     * treats a result of 1 or less as complete.
     */
    public int countMissingBioEntries(@NonNull UserProfile userProfile) {
        if (Utils.isImageInvalid(userProfile.getAvatarImage())) {
            return 10;
        }
        int missing = 0;
        if (userProfile.getProperties() == null) {
            return 8;
        }
        if (userProfile.getProperties().getRelationship() == RelationshipIdentifier.NotStated.ordinal()) {
            ++missing;
        }
        if (userProfile.getProperties().getWants() == IntentionIdentifier.NotStated.ordinal()) {
            ++missing;
        }
        if (userProfile.getProperties().getBody() == BodyIdentifier.NotStated.ordinal()) {
            ++missing;
        }
        // Size values below 139 count as missing.
        if (userProfile.getProperties().getSize() < 139) {
            ++missing;
        }
        return missing;
    }

    /**
     * Set at start-up when the EEA status is already known, so the IP lookup is left for later.
     */
    private boolean ipRequestPending;

    public void setIpRequestPending(boolean pending) {
        ipRequestPending = pending;
    }

    /**
     * Whether the registration location was picked by hand; cleared when it came from the device.
     */
    private boolean locationPickedManually;

    public void setLocationPickedManually(boolean pickedManually) {
        locationPickedManually = pickedManually;
    }
}
