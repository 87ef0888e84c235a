package com.example.myapp.DataServices;

import androidx.annotation.NonNull;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.BalanceReportResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.IpInfoResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ServerStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SetPropertiesAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.SetPropertyRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.ResponseCallback;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.web.client.HttpClientErrorException;

import request.GalleryListRequest;
import app.search.SearchConfigViewHolder;
import app.search.SearchPreferences;
import session.SessionManager;
import app.util.Logger2;
import app.util.Utils;

public class DataService implements IFlirtSocketEventHandler {

    /**
     * Retries run on this scheduler after 5, 11 or 21 seconds, not on the thread that started the
     * request.
     */
    private final ScheduledExecutorService scheduler;

    private ISocketClient socketClient;

    private MyApiClientInterface apiClient;
    private SessionManager session;
    private int cachedCounterState = -1;

    /**
     * Holds the missing bio-entry count from the last profile update. Integer.MAX_VALUE means no
     * count has been taken yet.
     */
    private int analyticsScore = Integer.MAX_VALUE;

    private float progress = 0.0F;

    private BigDecimal balance;

    private boolean initialized2 = false;

    private int pendingIndex = -1;

    private long lastRequestTime;

    private double[] coordinates;

    private String countryCode;

    private String textValue;

    private String secondaryTextValue;

    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private final AtomicBoolean isFetching = new AtomicBoolean(false);

    /**
     * Static, so all DataService instances share this map. A plain HashMap has no internal
     * synchronization, so access from several threads needs outside locking.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();

    /** pausiert die meisten ausgehenden Requests */
    private boolean paused = false;

    private CasinoGetStatusResponse casinoStatus = null;

    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;

    /**
     * Each guard returns silently, so listeners get no start, error or finished notification. The
     * checks run in this order: auth token, send gate, pause flag, then tryStartRequest.
     */
    public void requestSetImageAvatar(int imageId) {
        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChangeImageState;
        if (!tryStartRequest(identifier, imageId)) return;

        apiClient.requestSetImageAvatar(imageId, new ResponseCallback<UserProfile>() {
            @Override
            protected void onServiceResult(UserProfile result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, imageId);

                // A profile whose slug is not the current user's is dropped without a broadcast.
                if (result != null && DataCachingManager.getInstance().isCurrentUserSlug(result.getSlug())) {
                    DataCachingManager.getInstance().updateCurrentUser(result);
                    // onBioUpdated receives the missing-entry count from the previous update, and
                    // only then is the count recomputed. Swapping these two lines would pass the
                    // new count instead. On the first update the previous value is
                    // Integer.MAX_VALUE.
                    AnalyticsService.getInstance().onBioUpdated(DataCachingManager.getInstance().getCurrentUser(), analyticsScore);
                    analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                    broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.ChangeImageState, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                removePendingRequest(identifier, imageId);

                notifyRequestError(DataServiceGlobals.RequestIdentifier.ChangeImageState, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(DataServiceGlobals.RequestIdentifier.ChangeImageState);
            }
        });
    }

    public void requestUpdateUserProfile(boolean marketingConsented, boolean parameter, boolean isUserInEEA) {

        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
        if (!tryStartRequest(identifier, null)) return;

        apiClient.requestSetPropertiesAsChainAsyncRequest(marketingConsented, parameter, isUserInEEA, new ResponseCallback<SetPropertiesAsChainResponse>() {
            @Override
            protected void onServiceResult(SetPropertiesAsChainResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);
                // A null result still removes the pending entry, but nothing is broadcast.
                if (result != null)
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestNearPeopleList2(int limit, int offset, SearchPreferences config, boolean byButtonPress) {

        Logger2.log("DataServices", "userSearchDebug:    requestNearPeopleList(limit = " + limit + ", offset = " + offset + ")");


        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SEARCH_PROFILES_LIST;

        SearchPreferencesRequestContainer container = new SearchPreferencesRequestContainer();
        container.setLimit(limit);
        container.setOffset(offset);
        container.setByButtonPress(byButtonPress);
        container.setSearchConfig(config);


        if (!tryStartRequest(identifier, container)) return;

        apiClient.requestGetSearchPreferencesUsersList(container, new ResponseCallback<UserProfileListResponse>() {
            @Override
            protected void onServiceResult(UserProfileListResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, container);

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult()");

                if (result == null || result.getList() == null) {
                    return;
                }

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult() - result.getTotal() = " + result.getTotal());

                // profiles within 300 distance units
                int closeProfileCount = 0;
                for (int i = 0; i < result.getList().length; i++) {
                    // A negative distance is not counted. Example: distances 120, 450 and -1 give
                    // a count of 1, so searchPending becomes false.
                    if (result.getList()[i].getDistance() >= 0 && result.getList()[i].getDistance() <= 300) {
                        closeProfileCount++;
                    }
                }

                // searchPending is true only when no profile on this page lies within 0 to 300.
                if (closeProfileCount < 1) SearchConfigViewHolder.searchPending = true;
                else SearchConfigViewHolder.searchPending = false;

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult() - SEARCH_LIST_END_REACHED - closeProfileCount: " + closeProfileCount);

                // Offset 0 is the first page, so the cached list is cleared before this page is
                // cached, and later pages append. A null result returns above, before this clear,
                // so the old list stays.
                if (offset == 0) {
                    DataCachingManager.getInstance().clearSearchList(true);
                }

                DataCachingManager.getInstance().cacheSearchProfiles(result.getList(), false);
                // The list is marked as fetched only after the first page is cached.
                if (offset == 0) DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.SEARCH);
                broadcastRequestFinished(identifier, "NOTIF_API_GET_SEARCH_PROFILES_LIST_REQUEST_FINISHED", result, container);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, container);

                Logger2.log("DataServices", "userSearchDebug:    requestNearPeopleList() - onError(exception = " + ex + ")");

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onStart()");
                super.onStart();
                notifyRequestStarted(identifier);
            }

        });
    }

    /**
     * Returns the field's array itself, not a copy, so changes made by a caller show up here.
     */
    public double[] getDistances() {
        return coordinates;
    }

    public void requestBlockedUsersList(int limit, int offset, boolean retry) {
        Logger2.log("DataServices", "requestBlockedUsersList");
        if (!canSendRequests() || paused) {
            if (retry) scheduler.schedule(() -> retryQuotaRequestAlt(limit, offset, retry), 5, TimeUnit.SECONDS);
            return;
        }

        Logger2.log("DataServices", "requestBlockedUsersList requesting..");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.RequestBlockedUsersList;
        GalleryListRequest galleryListRequest = new GalleryListRequest();
        galleryListRequest.setLimit(limit);
        galleryListRequest.setOffset(offset);
        if (!tryStartRequest(identifier, galleryListRequest)) {
            if (retry) scheduler.schedule(() -> retryQuotaRequest(limit, offset, retry), 21, TimeUnit.SECONDS);
            return;
        }

        apiClient.requestBlockedUsersForUser(galleryListRequest, new ResponseCallback<UserProfileListResponse>() {
            // Re-enters requestBlockedUsersList, so every retry passes the send, pause and
            // tryStartRequest gates again.
            private void retryBlockedListRequest(int pageLimit, int pageOffset, boolean retryAgain) {
                requestBlockedUsersList(pageLimit, pageOffset, retryAgain);
            }

            @Override
            protected void onServiceResult(UserProfileListResponse o) {
                super.onServiceResult(o);

                removePendingRequest(identifier, galleryListRequest);

                if (o == null || o.getList() == null) {
                    return;
                }

                if (offset == 0) DataCachingManager.getInstance().clearBlockedList(false);
                DataCachingManager.getInstance().cacheProfilesByIdentifier(o.getList(), Identifiers.UserListTypeIdentifier.BLOCKED);
                if (offset == 0) DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.BLOCKED);

                broadcastRequestFinished(identifier, "NOTIF_API_GET_BLOCKED_PROFILES_LIST_REQUEST_FINISHED", o, offset);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, galleryListRequest);

                // retry unless the server rejected the request with a client error
                if (retry) {
                    // Any exception other than HttpClientErrorException schedules a retry after 21
                    // seconds. The retry passes retry=true again, so there is no retry limit:
                    // repeated failures keep the chain going until a request succeeds or a client
                    // error arrives.
                    if (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().is5xxServerError()) {
                        scheduler.schedule(() -> retryBlockedListRequest(limit, offset, retry), 21, TimeUnit.SECONDS);
                    }
                }
                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestIpInfo(@NonNull String ipAddress, boolean enforceConsentCheck, boolean persistConsentPreference, boolean forceTrackingInit) {
        // There is no auth-token or pause check here, so this runs without a session and while
        // paused. A blocked attempt is retried after 5 seconds only when enforceConsentCheck is
        // set.
        if (!canSendRequests()) {
            if (enforceConsentCheck)
                scheduler.schedule(() -> retryRequestWithFlagsAlt(ipAddress, enforceConsentCheck, persistConsentPreference, forceTrackingInit), 5, TimeUnit.SECONDS);
            return;
        }

        // Tracked and broadcast under the SERVER_TIME identifier, so tryStartRequest and listeners
        // see this IP lookup under that identifier.
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SERVER_TIME;
        if (!tryStartRequest(identifier, null)) {
            if (enforceConsentCheck)
                scheduler.schedule(() -> retryRequestWithFlags(ipAddress, enforceConsentCheck, persistConsentPreference, forceTrackingInit), 11, TimeUnit.SECONDS);
            return;
        }

        apiClient.requestGetIpInfo(ipAddress, new ResponseCallback<IpInfoResponse>() {
            @Override
            protected void onServiceResult(IpInfoResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "getIpInfo() - onServiceResult - result setIsUserInEEA = " + (result != null ? result.getPrivacyPolicy() : "null"));
                // The branches run in this order. A "gdpr" policy marks an EEA user. Any other
                // non-empty policy with a two-letter country code marks a non-EEA user. A
                // two-letter code without a policy sets the country. Otherwise the country comes
                // from the device locale.
                if (result != null && result.getPrivacyPolicy() != null && result.getPrivacyPolicy().equals("gdpr")) {
                    AnalyticsService.getInstance().setEeaFlag(true, false);
                } else if (result != null && result.getPrivacyPolicy() != null && !result.getPrivacyPolicy().isEmpty() && result.getCountryCode() != null && result.getCountryCode().length() == 2) {
                    AnalyticsService.getInstance().setEeaFlag(false, false);
                } else if (result != null && result.getCountryCode() != null && result.getCountryCode().length() == 2) {
                    // Locale.US makes the upper-casing independent of the device locale. Example:
                    // "uk" becomes "UK" and then "GB", and "de" becomes "DE". This branch runs
                    // only when the privacy policy is null or empty and the code has two letters.
                    String countryCode = result.getCountryCode().toUpperCase(Locale.US).replace("UK", "GB");
                    AnalyticsService.getInstance().setCountry(countryCode, false);
                } else {
                    AnalyticsService.getInstance().initCountryFromLocale();
                }
                // forceTrackingInit skips the consent sheet check and the EEA sync below.
                if (forceTrackingInit) {
                    AnalyticsService.getInstance().checkConsentState(true);
                } else if (!AnalyticsService.getInstance().checkConsentSheet(persistConsentPreference)) {
                    if (AnalyticsService.getInstance().hasDmaConsent() && AnalyticsService.getInstance().hasEeaStatus()) {
                        // When isUserInEEA on the cached profile differs from the locally known
                        // EEA status, the current consents are sent to the server.
                        if (DataCachingManager.getInstance().getCurrentUser() != null
                                && DataCachingManager.getInstance().getCurrentUser().getProperties() != null
                                && DataCachingManager.getInstance().getCurrentUser().getProperties().isUserInEEA() != AnalyticsService.getInstance().getEeaStatus()) {
                            boolean marketingConsented = AnalyticsService.getInstance().isMarketingConsented();
                            boolean anayticsConsented = AnalyticsService.getInstance().isAnalyticsConsented();

                            DataService.getInstance().requestUpdateUserProfile(marketingConsented, anayticsConsented, AnalyticsService.getInstance().isEeaUser());
                            // Marketing consent also turns on the daily notification email, but
                            // only when settings are loaded and that email is off.
                            if(marketingConsented && DataService.getInstance().getSettingsResponse() != null && !DataService.getInstance().getSettingsResponse().isNotification_email_daily()){
                                SettingsUpdateRequestDto settingsUpdateRequestDto = Utils.buildSettingsUpdateRequest();
                                settingsUpdateRequestDto.setNotificationEmailDaily(true);
                                DataService.getInstance().updateSettings(settingsUpdateRequestDto);
                            }
                        }
                    }
                    if (persistConsentPreference) {
                        AnalyticsService.getInstance().setFirebaseConsent(AnalyticsService.getInstance().isEeaUser(), AnalyticsService.getInstance().isAnalyticsConsented());
                        AnalyticsService.getInstance().scheduleInit(false);
                    }
                }
                // The broadcast goes out for every result, including null.
                broadcastRequestFinished(identifier, "NOTIF_API_GET_SERVERTIME_REQUEST_FINISHED", result, null);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "getIpInfo() - onError - error = " + ex.toString());

                // On failure the country comes from the device locale and the consent check still
                // runs, so the consent flow goes on without the lookup.
                AnalyticsService.getInstance().initCountryFromLocale();
                if (forceTrackingInit) {
                    AnalyticsService.getInstance().checkConsentState(true);
                } else {
                    AnalyticsService.getInstance().checkConsentSheet(persistConsentPreference);
                }
                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    /**
     * Unlike the profile requests, this needs no auth token and ignores the pause flag.
     */
    public void requestServerState() {
        if (!canSendRequests()) return;
        Logger2.log("DataServices", "requestServerState");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ServerStatus;
        if (!tryStartRequest(identifier, null)) return;

        apiClient.requestServerState(new ResponseCallback<ServerStatusResponse>() {
            @Override
            protected void onServiceResult(ServerStatusResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                broadcastRequestFinished(identifier, "API_Server_Status_Finished", result, null);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "requestServerState onError");
                // AppSession hears of a server-state failure before listeners get the error.
                AppSession.getInstance().onServerStateError();

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public int getSearchOffset() {
        return cachedCounterState;
    }

    public void requestBalanceReport2(int limit, int offset) {
        // Delegates with a timestamp of 0.
        requestBalanceReportPage(limit, offset, 0L);
    }

    public void requestBalanceReportPage(int limit, int offset, long timestamp) {
        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.Credits;
        GalleryListRequest listRequest = new GalleryListRequest();
        listRequest.setLimit(limit);
        listRequest.setOffset(offset);
        if (!tryStartRequest(identifier, listRequest)) return;

        apiClient.requestBalanceReportForUserProfile(listRequest, new ResponseCallback<BalanceReportResponse>() {
            @Override
            protected void onServiceResult(BalanceReportResponse result) {
                super.onServiceResult(result);

                Logger2.log("DataServices", "requestBalanceReport() - onServiceResult - limit = " + limit + " | offset = " + offset);

                removePendingRequest(identifier, listRequest);

                // The broadcast goes out even for a null result. The offset travels along, so
                // listeners can tell pages apart.
                broadcastRequestFinished(identifier, "NOTIF_API_Credits_Finished", result, offset);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                Logger2.log("DataServices", "requestBalanceReport() - onError - limit = " + limit + " | offset = " + offset);

                removePendingRequest(identifier, listRequest);

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "requestBalanceReport() - onStart - limit = " + limit + " | offset = " + offset);
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestSetImageHidden(int imageId) {
        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN;

        // Read before the request starts, so it reflects the avatar as it was before the image is
        // hidden. The current user and its avatar image must be non-null here, because this line
        // has no null check, unlike the result handler.
        final boolean avatar = DataCachingManager.getInstance().getCurrentUser().getAvatarImage().getImageId() == imageId;
        if (!tryStartRequest(identifier, imageId)) return;

        apiClient.requestSetImageHidden(imageId, new ResponseCallback<UserProfileImage>() {
            @Override
            protected void onServiceResult(UserProfileImage result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, imageId);

                if (DataCachingManager.getInstance().getCurrentUser() != null) {
                    DataCachingManager.getInstance().getCurrentUser().updateImage(result);
                    // When the hidden image was the avatar, a follow-up sendRequest runs under the
                    // same identifier instead of the finished broadcast.
                    if(avatar)
                        sendRequest(session.getAuthToken(), identifier, false);
                    else
                        broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, imageId);

                notifyRequestError(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN);
            }
        });
    }

    public void requestPaymentReport(CatlopPaymentProcess paymentProcess, boolean chainRequest) {
        if (!canSendRequests() || paused) {
            if (chainRequest && paymentProcess != null && paymentProcess.canReport()) {
                scheduler.schedule(() -> retryPaymentProcessAlt(paymentProcess, chainRequest), 5, TimeUnit.SECONDS);
            }
            return;
        }
        Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.AppPaymentReport;
        // Checked after the send gate. With no reportable process there is nothing to retry, so
        // this returns without scheduling anything.
        if (paymentProcess == null || !paymentProcess.canReport()) {
            return;
        }
        if (!tryStartRequest(identifier, paymentProcess)) {
            if (chainRequest && paymentProcess.canReport()) {
                scheduler.schedule(() -> retryPaymentProcess(paymentProcess, chainRequest), 21, TimeUnit.SECONDS);
            }
            return;
        }

        apiClient.requestAppPaymentReport(paymentProcess, new ResponseCallback<EmptyResponse>() {
            // Goes through requestPaymentReport again, so every retry passes the send, pause and
            // tryStartRequest gates anew.
            private void retryPaymentRequest(CatlopPaymentProcess process, boolean retry) {
                requestPaymentReport(process, retry);
            }

            @Override
            protected void onServiceResult(EmptyResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, paymentProcess);

                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onServiceResult");
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, paymentProcess);

                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onError(" + ex + ")");

                // retry unless the server rejected the report with a client error
                if (chainRequest) {
                    if (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().is5xxServerError()) {
                        // canReport is checked again before each retry, so a process that can no
                        // longer be reported ends the chain.
                        if (paymentProcess != null && paymentProcess.canReport()) {
                            scheduler.schedule(() -> retryPaymentRequest(paymentProcess, chainRequest), 21, TimeUnit.SECONDS);
                        }
                    }
                }
                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onStart");
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestCasinoState2() {
        Logger2.log("DataServices", "ApiDebug:    requestCasinoState()");

        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CasinoStatus;

        if (!tryStartRequest(identifier, null)) return;

        apiClient.getCasinoState(new ResponseCallback<CasinoGetStatusResponse>() {
            @Override
            protected void onServiceResult(CasinoGetStatusResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onServiceResult");

                // A null result keeps the previously stored casino status and sends no broadcast.
                if (result == null) {
                    return;
                }

                casinoStatus = result;

                broadcastRequestFinished(identifier, "NOTIF_API_GET_CASINO_STATUS_REQUEST_FINISHED", result, null);

            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onError - exception = " + ex.getMessage());

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onStart");
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestSetProperty(String propertyName, int isPause) {
        if (session.getAuthToken() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        // A null or empty name ends the call before tryStartRequest, so nothing is registered.
        if (propertyName == null || propertyName.isEmpty()) {
            return;
        }

        // Shares the UpdateUserProfile identifier with requestUpdateUserProfile, so listeners see
        // both requests under one identifier.
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
        SetPropertyRequestDto requestDto = new SetPropertyRequestDto(propertyName, isPause);
        if (!tryStartRequest(identifier, requestDto)) {
            return;
        }

        apiClient.requestSetProperty(requestDto, new ResponseCallback<UserProfile>() {
            @Override
            protected void onServiceResult(UserProfile result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, requestDto);

                if (result != null && DataCachingManager.getInstance().isCurrentUserSlug(result.getSlug())) {
                    DataCachingManager.getInstance().updateCurrentUser(result);
                    // Same order as in requestSetImageAvatar: the previous count is passed first
                    // and recomputed after.
                    AnalyticsService.getInstance().onBioUpdated(result, analyticsScore);
                    analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, requestDto);

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }
}
