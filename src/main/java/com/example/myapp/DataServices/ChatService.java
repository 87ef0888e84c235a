package com.example.myapp.DataServices;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterCreditBalanceResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.NavigationManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.networking.ResponseCallback;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger2;
import app.util.Utils;
import org.springframework.web.client.HttpClientErrorException;

import characteristics.SessionManager;

/**
 * Socket event handler that owns the counter-balance and like-all requests, the login consent flow
 * and reconnect refreshes.
 */
public class ChatService implements IFlirtSocketEventHandler {
    private static volatile ChatService instance;
    /**
     * Must be greater than 0, together with lastRequestTime, before scheduleRefresh does anything.
     */
    public long lastDisconnectTime;
    private MyApiClientInterface apiClient;
    private SessionManager session;

    private long lastRequestTime;

    private int    analyticsScore    = Integer.MAX_VALUE;

    /**
     * Set by the guard in scheduleRefresh; while it is true, further scheduleRefresh calls return
     * at once.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    /**
     * Holds the sales count from the last counter balance response.
     */
    private int activeUploadCount = 0;

    /**
     * Holds the credits from the last counter balance response; -1 until the first response
     * arrives.
     */
    private int pendingIndex = -1;

    private int lastCounterValue = -1;

    // ── Lifecycle flags ───────────────────────────────────────────────────────
    private boolean                counterBalanceLoaded = false;
    private final ScheduledExecutorService scheduler;
    private boolean paused = false;
    /**
     * Returns when either timestamp is still 0 or below, or when an undelayed call finds the last
     * request newer than the disconnect.
     */
    public void scheduleRefresh(final boolean delay) {
        // getAndSet stays last in this chain so the flag is only claimed once every other check
        // has passed.
        if (this.lastRequestTime <= 0 ||
                this.lastDisconnectTime <= 0 ||
                (!delay && this.lastRequestTime > this.lastDisconnectTime) ||
                requestInFlight.getAndSet(true)) {
            return;
        }
        // True only for a delayed refresh whose request came more than 30000 after the disconnect,
        // e.g. 100000 - 60000 = 40000 gives true.
        final boolean paymentPorccessCheck =
                delay
                        && ((this.lastRequestTime - this.lastDisconnectTime) > 30000);

        // Runs on the main looper 2000 ms later, whatever thread called this.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshAfterReconnect(paymentPorccessCheck), 2000);
    }
    /**
     * Passes fillCache false, so a failure here is never retried.
     */
    public void refreshCounterBalance() { requestCounterBalance2(false, false); }


        /**
         * Keeps the GDPR marketing consent in line with the daily e-mail notification
         * setting of [dto] before the settings update is sent.
         */
    public void applySettingsUpdate(SettingsUpdateRequestDto dto, boolean updatePermission, boolean checkEEA) {
        // Acts only when a permission update is asked for, the user, its properties, the settings
        // response and dto all exist, and the daily e-mail setting actually changes.
        if(updatePermission && DataCachingManager.getInstance().getCurrentUser()!=null&&DataCachingManager.getInstance().getCurrentUser().getProperties()!=null&&getSettingsResponse()!=null&&dto!=null &&
                getSettingsResponse().isNotification_email_daily() != dto.getNotificationEmailDaily()) {
            // Turning daily e-mail off revokes marketing only when the user currently holds it
            // (1); -1 is the revoked value sent to the server.
            if (!dto.getNotificationEmailDaily() && DataCachingManager.getInstance().getCurrentUser().getProperties().hasMarketingPermission() == 1) {
                SharedPreferencesManager.getInstance().setTrackingMarketingRevoked(true);
                requestSetProperty("gdpr_marketing_permission", -1);
            } else if (dto.getNotificationEmailDaily()) {
                boolean hitGA = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasGoogleAnalyticsPermission() != 1;
                boolean hitFB = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasFacebookAnalyticsPermission() != 1;
                boolean hitMK = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasMarketingPermission() != 1;
                // This path returns before requestUpdateSettings2, so no settings update is sent
                // from here when GA or FB permission is missing.
                if (hitFB || hitGA) {
                    AnalyticsService.getInstance().applyServerConsent(true, false);
                    return;
                } else if (hitMK) {
                    requestSetProperty("gdpr_marketing_permission", 1);
                }
            }
        }
        requestUpdateSettings2(dto, checkEEA);
    }
    /**
     * fillCache makes every failure path come back later: 5 s after a blocked start, 21 s after a
     * refused start or a retryable error.
     */
    public void requestCounterBalance2(boolean fillCache, boolean sourceFromHiCard) {
        if (this.session.getAuthToken() == null || !canSendRequests() || this.paused) {
            if (fillCache) {
                scheduler.schedule(() -> resetFlagsB(fillCache, sourceFromHiCard), 5, TimeUnit.SECONDS);
            }
            return;
        }
        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance()");
        final RequestIdentifier identifier = RequestIdentifier.CounterCreditBalance;
        // When tryStartRequest refuses, no request is sent and only a fillCache call is retried.
        if (tryStartRequest(identifier, null)) {
            this.apiClient.requestCounterCreditBalance(
                new ResponseCallback<CounterCreditBalanceResponse>() {
                    @Override
                    protected void onServiceResult(CounterCreditBalanceResponse response) {
                        super.onServiceResult(response);
                        // Removed first so a null response still clears the pending entry; a null
                        // response then changes no counters and broadcasts nothing.
                        removePendingRequest(identifier, null);
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onServiceResult");
                        if(response!=null){
                            int currentContacts =activeUploadCount;
                            int finalContacts = response.getSales();
                            int currentCredits =pendingIndex;
                            int finalCredits =response.getCredits();
                            boolean savePermission = BasicRegistrationInformation.getInstance().isSmallestProductHidden();
                                // Must run before activeUploadCount is overwritten: it compares
                                // the old count with the new sales, e.g. old 0 and new 3 flags the
                                // cards for refresh. The first response never triggers it.
                                if(counterBalanceLoaded && activeUploadCount ==0 && response.getSales()>0 && savePermission) {
                                    ApiClient.getInstance().getCardsState().setNeedsToRefreshCards(true);
                                }

                            activeUploadCount = response.getSales();
                            pendingIndex = response.getCredits();

                            counterBalanceLoaded=true;
                            broadcastRequestFinished(identifier, "API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED", response, null);
                        }
                    }
                    @Override protected void onError(Exception ex) {
                        super.onError(ex);
                        removePendingRequest(identifier, null);
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onError - exception = " + ex.getMessage());
                        // A plain HttpClientErrorException is never retried; any other exception,
                        // or one whose status is 5xx, retries in 21 s.
                        if (fillCache && (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().is5xxServerError())) {
                            scheduler.schedule(() -> requestCounterBalance2(fillCache, sourceFromHiCard), 21, TimeUnit.SECONDS);
                        }
                        notifyRequestError(identifier, ex);
                    }
                    @Override protected void onStart() {
                        super.onStart();
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onStart");
                        notifyRequestStarted(identifier);
                    }
                });
        } else if (fillCache) {
            scheduler.schedule(() -> retryRegistration(fillCache, sourceFromHiCard), 21, TimeUnit.SECONDS);
        }
    }

    void sendRequest(String apiKey, @Nullable RequestIdentifier r, boolean trackingDebugCache) {
        this.requestUserProfileWithApiKey( apiKey, r, trackingDebugCache,null, false);
    }

    /**
         * Stores the [apiKey] after a login, resolves tracking consent and EEA status
         * for [user] and resumes cached payment processes that should continue.
         */
    public void handleUserLogin(final UserProfile user, final String apiKey, boolean delay) {
        if (apiKey == null) {
            return;
        }
        setApiKey(apiKey);
        DataCachingManager.getInstance().clearChatCaches();

        NavigationManager mainActivity = NavigationManager.getInstance();
        if (mainActivity != null) {
            mainActivity.hideKeyboard();
        }
        if (!user.isEmailAnonymous()) {
            SharedPreferencesManager.getInstance().setSessionStatus(
                    "SHARED_PREFS_VALUE_SESSION_STATUS_FULL_REGISTERED");
        }

        boolean initAdjust = false;
        boolean getIpInfo=false;
        if(user.getProperties()!=null){
            // Any value but 0 counts as server-side marketing permission; 0 falls to the on-device
            // consent checks below.
            if(user.getProperties().hasMarketingPermission()!=0){

                // 1 and 0 give a definite EEA flag; any other value needs an IP lookup only if no
                // EEA status is stored yet.
                if(user.getProperties().isUserInEEA() == 1) {
                    AnalyticsService.getInstance().setEeaFlag(true, false);
                    initAdjust = true;
                }else if(user.getProperties().isUserInEEA() == 0){
                    AnalyticsService.getInstance().setEeaFlag(false, false);
                    initAdjust = true;
                }else if(!AnalyticsService.getInstance().hasEeaStatus()){
                    getIpInfo = true;
                }else{
                    initAdjust = true;
                }
                // Without a server DMA state, the fallbacks run in order: in-memory marketing
                // consent, stored tracking status, stored marketing consent, then false.
                if(user.getProperties().getClientDMAConsentState() == 1){
                    AnalyticsService.getInstance().updatePrivacyConsent(true,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else if(user.getProperties().getClientDMAConsentState() == 0){
                    AnalyticsService.getInstance().updatePrivacyConsent(false,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else if(AnalyticsService.getInstance().isMarketingConsented()){
                    AnalyticsService.getInstance().updateConsent(true, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                }else if(SharedPreferencesManager.getInstance().getTrackingConsentedStatus()==1){
                    AnalyticsService.getInstance().applyServerConsent( true, false);
                }else if(SharedPreferencesManager.getInstance().getMarketingConsent()==1){
                    AnalyticsService.getInstance().updatePrivacyConsent(true,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else{
                    AnalyticsService.getInstance().updatePrivacyConsent(false,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }
            }else{
                Logger2.debug("DataServices", "handleUserLoginReceived. hasMarketingPermission SERVER_UNDETERMINED_OR_NOT_CONSENTED");
                if(AnalyticsService.getInstance().hasDmaConsent()){
                    if(AnalyticsService.getInstance().isMarketingConsented()){
                        AnalyticsService.getInstance().updateConsent(true, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                        Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. setPrivacyConsent true");
                    }else{
                        AnalyticsService.getInstance().updateConsent(false, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                        Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. setPrivacyConsent false");
                    }
                    initAdjust = AnalyticsService.getInstance().hasEeaStatus();
                    getIpInfo = !initAdjust;
                    Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                }else{
                    Logger2.debug("DataServices", "handleUserLoginReceived. NOT determinedUserConsentedDMA");
                    int userConsentedDMAonDeviceMarketing = SharedPreferencesManager.getInstance().getTrackingConsentedStatus();
                    int userConsentedDMAonDeviceAdsTracking = SharedPreferencesManager.getInstance().getMarketingConsent();
                    int userConsentedDMAonDeviceAnalytics = SharedPreferencesManager.getInstance().getAnalyticsConsent();
                    // -2 marks an undecided on-device value; this branch runs when at least one of
                    // the three is decided.
                    if(userConsentedDMAonDeviceAdsTracking!= -2 || userConsentedDMAonDeviceAnalytics!= -2 || userConsentedDMAonDeviceMarketing!= -2){

                        // Stored tracking consent of 1 wins over the other two values.
                        if(userConsentedDMAonDeviceMarketing == 1){
                            AnalyticsService.getInstance().applyServerConsent( true, false);
                            Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent true");
                        }else if(userConsentedDMAonDeviceAdsTracking == -2 && userConsentedDMAonDeviceAnalytics == -2){
                            if(userConsentedDMAonDeviceMarketing==0) {
                                AnalyticsService.getInstance().applyServerConsent( false, false);
                                Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent false");
                            }
                        }else{
                            // Any value but 1, including -2, counts as not granted.
                            boolean userConsentedDMAonDeviceAdsTrackingActual = userConsentedDMAonDeviceAdsTracking == 1 ? true : false;
                            boolean userConsentedDMAonDeviceAnalyticsActual =  userConsentedDMAonDeviceAnalytics == 1 ? true : false;
                            AnalyticsService.getInstance().updateConsent(userConsentedDMAonDeviceAdsTrackingActual, userConsentedDMAonDeviceAnalyticsActual,false);
                            Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent. userConsentedMarketing? "+userConsentedDMAonDeviceAdsTrackingActual+" userConsentedAnalytics? "+userConsentedDMAonDeviceAnalyticsActual);
                        }
                        initAdjust = AnalyticsService.getInstance().hasEeaStatus();
                        getIpInfo = !initAdjust;
                        Logger2.debug("DataServices", "handleUserLoginReceived. NOT userConsentedDMAonDevice. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                    }else{
                        initAdjust = false;
                        getIpInfo= !AnalyticsService.getInstance().hasEeaStatus();
                        Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice CLIENT_UNDETERMINED. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                    }
                }
            }
        }else if(!AnalyticsService.getInstance().hasEeaStatus()){
            initAdjust = false;
            getIpInfo = true;
        }

        if(getIpInfo){
            if(delay){
                // A delayed login also turns on the registration cooldown while the IP lookup
                // runs.
                BasicRegistrationInformation.regCooldownActive=true;
            }
            if(!AnalyticsService.getInstance().hasEeaStatus()) {
                // The network country gives a provisional EEA flag; a result other than 1 or 0
                // leaves the status unset for the IP lookup.
                final int eeaFlag = Utils.getEeaFlagForCountry(Utils.getNetworkCountryCode(true));
                if (eeaFlag ==1) {
                    AnalyticsService.getInstance().setEeaFlagAndSave(true, false, false);
                }else if(eeaFlag == 0){
                    AnalyticsService.getInstance().setEeaFlagAndSave(false, false, false);
                }
            }
            ChatService.getInstance().requestIpInfo("request_ip", true, delay, false);
            // Kept false so scheduleInit is not called on the IP lookup path.
            initAdjust=false;
        }else if(!AnalyticsService.getInstance().isMarketingConsented()){
            AnalyticsService.getInstance().checkConsentSheet(true);
        }
        if(initAdjust){
            AnalyticsService.getInstance().scheduleInit(false);
        }

        // Skipped only when IP info is fetched with delay.
        if(!getIpInfo || !delay){
            AnalyticsService.getInstance().scheduleDefaultsFill();
        }

        DataCachingManager.getInstance().resetProfileSomething();

        if (DataCachingManager.getInstance().getPaymentProcesses().size() > 0) {
            for (Map.Entry entry : DataCachingManager.getInstance().getPaymentProcesses().entrySet()) {
                // Only entries with a redirect URL whose shouldContinue() is true are reopened;
                // others stay in the cache as they are.
                if (entry.getValue() != null && ((CatlopPaymentProcess) entry.getValue()).getRedirectUrl() != null) {
                    Logger2.debug("DataServices", "PaymentDebug:  a cached catlop payment process redirect url exists: " + ((CatlopPaymentProcess) entry.getValue()).getRedirectUrl());
                    int status = ((CatlopPaymentProcess) entry.getValue()).getStatus();
                    if (((CatlopPaymentProcess) entry.getValue()).shouldContinue()) {
                        Logger2.debug("DataServices", "PaymentDebug:  cached catlop payment process status: " + status);
                        requestOpenPaymentProcess((CatlopPaymentProcess) entry.getValue(), false, null, true);
                    }
                }
            }
        }
    }

    private CounterLikeAllResponse cachedCounterAll;

    /**
     * Unlike the counter balance request, a blocked or refused start is dropped with no retry.
     */
    public void requestCounterLikeAll() {
        if (this.session.getAuthToken() == null || !canSendRequests() || this.paused) return;
        final RequestIdentifier identifier = RequestIdentifier.COUNTER_LIKE_ALL;
        if (tryStartRequest(identifier, null)) {
            this.apiClient.requestCounterLikeAll(new ResponseCallback<CounterLikeAllResponse>() {
                @Override protected void onServiceResult(final CounterLikeAllResponse response) {
                    super.onServiceResult(response);
                    removePendingRequest(identifier, null);
                    // Overwritten even when the response is null, and the broadcast still goes
                    // out.
                    cachedCounterAll = response;
                    broadcastRequestFinished(identifier, "NOTIF_API_COUNTER_LIKE_ALL_REQUEST_FINISHED", response, null);
                }
                @Override protected void onError(final Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, null);
                    notifyRequestError(identifier, ex);
                }
                @Override protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }


}
