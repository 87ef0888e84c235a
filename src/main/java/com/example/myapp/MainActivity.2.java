package com.example.myapp;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import app.billing.pricing.ReferrerInfo;
import app.notifications.MyNotificationManager;
import app.notifications.NotificationFactory;
import app.ui.PropertiesBottomSheet;
import app.util.CacheRefresher;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsManager;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDailyCreditResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.InAppPurchaseValidationResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.constants.Identifiers;
import com.facebook.AccessToken;
import com.google.android.material.navigation.NavigationBarView;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.HttpStatus;

/**
 * This activity owns the app-wide broadcast receivers, the network callback and the periodic
 * location and currency updates.
 */
public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {
    /**
     * These flags are static, so they outlive a recreated activity and are shared by every
     * instance.
     */
    public static boolean authErrorHandled = false;
    private static boolean isNetworkReceiverRegistered = false;
    private static boolean isBillingReady = false;
    private static boolean bootstrapStarted = false;

    private PropertiesBottomSheet adManager;
    public LottieAnimationView loadingAnimation;
    public CenteredTitleToolbar titleToolbar;
    public View contentView2;
    public ImageView avatarIcon;
    private View altBottomNavChatsText;
    private View altBottomNavChatsTouchArea;
    private View altBottomNavRadarTouchArea;
    private View altBottomNavMatchGame;
    private View altBottomNavMatchGameTouchArea;
    private View altBottomNavRadar;
    private View altBottomNavContacts;
    private View altBottomNavContactsTouchArea;
    private TextView titleText;
    private TextView statusText;
    private Configuration lastConfiguration;
    private LottieAnimationView singlePeopleAnimationDrawable;
    private boolean isResumed;
    private long locationUpdateCount;
    private String currentRequestId;
    private String pendingAction;
    private boolean hasFocus;
    private boolean isBackgroundTaskRunning;
    private ScheduledExecutorService userLocationTaskExecutorService;
    private boolean initialized;
    private SharedPreferences preferences;
    public boolean isReady;
    private boolean locationManagerBound;
    private long resumeTimestamp;
    private boolean bootstrapDone;
    public boolean finishing;
    private int locationDeniedCount;
    public ClickBlockFrameLayout altBottomNavigation;
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    public Intent pendingIntent = null;
    // set when a chat message arrives for a profile that still has to be loaded
    private boolean pendingChatNotification = false;
    private Handler mainHandler = null;
    private boolean backKeyPressed = false;
    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;
    private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;
    private final BroadcastReceiver connectivityReceiver2;
    private final BroadcastReceiver couponCodeReceiver;
    private final BroadcastReceiver lifecycleReceiver;
    protected BroadcastReceiver myReceiver;
    private final BroadcastReceiver myReceiver2;
    private final Runnable openEmailAppRunnable;
    private final BroadcastReceiver facebookRegistrationReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private final BroadcastReceiver purchaseValidationReceiver;
    private final BroadcastReceiver avatarIconHideReceiver;
    private final BroadcastReceiver profileLoadedReceiver;
    private final BroadcastReceiver networkChangeReceiver;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private final BroadcastReceiver facebookLoginReceiver;
    private final BroadcastReceiver creditsBuyConfirmationReceiver;
    private final BroadcastReceiver balanceReportReceiver;
    private final BroadcastReceiver loginReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver apiErrorReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final BroadcastReceiver authReceiver;
    private final BroadcastReceiver counterReceiver;
    private final BroadcastReceiver appleAuthReceiver;
    private final BroadcastReceiver profileVisitReceiver;
    private final BroadcastReceiver bookmarkReceiver;
    private final BroadcastReceiver billingReceiver;
    private final BroadcastReceiver logoutReceiver2;
    private final BroadcastReceiver emailValidatedReceiver;
    private final BroadcastReceiver chatReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final Handler locationHandler;
    private final Runnable updateUserPositionRunnable;
    final Handler currencyHandler;
    private final Runnable pendingRunnable;
    final HashMap<String, ReferrerInfo> cachedProductDetails;
    final HashMap<String, ReferrerInfo> cachedSubscriptions;
    final HashMap<String, Purchase> pendingPurchases;
    final HashMap<String, String> deepLinkParams;

    /**
     * Every listener and receiver is created once per instance and kept final, so the same object
     * can later be passed to unregister.
     */
    public MainActivity() {
        itemReselectedListener = item -> onBottomNavReselected(item);

        navItemSelectedListener = item -> onBottomNavItemSelected2(item);

        connectivityReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "CounterDebug:     _handleCounterNewReceived() - onReceive()");
                // The badges are refreshed only for a CounterLikeNewResponse payload. Any other
                // payload is ignored.
                if(intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (obj instanceof CounterLikeNewResponse) {
                        Logger2.info("MainActivity", "CounterDebug:     _handleCounterNewReceived() - calling handleNavbarBadgesUpdate()");
                        handleNavbarBadgesUpdate2();
                    }
                }
            }
        };

        couponCodeReceiver = new BroadcastReceiver() {
            private void showVoucherDialog(CouponCodeResponse response) {
                Dialog dialog = NotificationFactory.createVoucherDialog(null,
                        MainActivity.this.getString(dating.tindoo.app.R.string.checkout_voucher_tile_valid_voucher_notif_text,
                        Integer.valueOf(response.getAmount())), response.getAmount(), false);
                // The dialog is built every time but shown only while the activity is in the
                // foreground. Otherwise it is dropped.
                if (MainActivity.getInstance().isInForeground()) {
                    dialog.show();
                }
            }

            private void closeCouponPage() {
                Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
                // The delay lets the user move on, so the page is left only if the redeem page or
                // the fullscreen promo tile is still on top.
                if (currentPage == Identifiers.PageIdentifier.Page_RedeemCoupon
                        || currentPage == Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN) {
                    ViewManager.getInstance().hideLoadingSymbol2();
                    ViewManager.getInstance().navigateBack();
                    ViewManager.getInstance().refreshCurrentPage();
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    // Vouchers are ignored while no user is logged in.
                    if (obj instanceof CouponCodeResponse && DataCachingManager.getInstance().getCurrentUser() != null) {
                        CouponCodeResponse response = (CouponCodeResponse) obj;
                        // A voucher is accepted only when all of these hold: its code is not
                        // "400", both dates are present, the current time lies strictly between
                        // them, and the amount is positive. For example, a voucher valid until
                        // exactly now is rejected.
                        if (!response.getCode().equals("400") && response.getValidFromDate() != null
                                && response.getValidToDate() != null
                                && response.getValidFromDate().getTime() < System.currentTimeMillis()
                                && response.getValidToDate().getTime() > System.currentTimeMillis()
                                && response.getAmount() > 0) {
                            Serializable extra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                            if (extra instanceof PromoTileItem) {
                                // Promo-tile path: the dialog is shown after 800 ms, and the
                                // coupon page is not closed on this path.
                                titleToolbar.postDelayed(() -> showVoucherDialog(response), 800L);
                                // The success event is tracked only when the redeemed code equals
                                // the tile's own voucher code.
                                if (response.getCode().equals(((PromoTileItem) extra).getVoucherCode())) {
                                    AnalyticsManager.getInstance().trackEvent("EVENT_ID_TILE_PROMO_SUCCESS");
                                }
                            } else {
                                if (response.getAmount() > 0) {
                                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().voucherRedeemedArgs(response.getAmount());
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                }
                                // Other path: a notification is shown, then the coupon page is
                                // closed 1000 ms later.
                                HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().retryHandler).postDelayed(this::closeCouponPage, 1000L);
                            }
                        }
                    }
                }
            }
        };

        lifecycleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The system provider-change broadcast is forwarded as a local broadcast, so
                // in-app listeners only need LocalBroadcastManager.
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    Intent providerChangedIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(providerChangedIntent);
                }
            }
        };

        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "registerDebug:    locationRequestFinishedReceiver - onReceive");
                // The server is contacted only when the location request reports success. A
                // missing extra counts as failure.
                boolean gotLocation = intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_SUCCESS", false);
                if (gotLocation) {
                    submitLocationToServerIfAvailable2();
                }

            }
        };

        myReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        openEmailAppRunnable = new Runnable() {
            @Override
            public void run() {
                // MAIN together with APP_EMAIL limits the chooser to email apps, and the chooser
                // title is left empty.
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.APP_EMAIL");
                startActivity(Intent.createChooser(intent, ""));
            }
        };

        facebookRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "facebookDebug:    _handleFacebookRegistrationFinished()");
                if (intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false)) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory()
                            .socialLoginConnectedArgs(MyApplication.getInstance().getString(dating.tindoo.app.R.string.facebook));
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, args);
                }
            }
        };

        chatMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")
                        && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof MessageStructure) {
                    MessageStructure message = (MessageStructure) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    // A notification is skipped for messages where isMaster() is true and while
                    // the chat page is open. If the sender's profile is not cached yet, it is
                    // loaded first, and profileLoadedReceiver shows the notification later.
                    if (message != null && !message.isMaster()
                            && ViewManager.getInstance().getCurrentPage2() != Identifiers.PageIdentifier.Page_Chat) {
                        ConversationResponse conversation = DataCachingManager.getInstance().getConversation(message.getConversationId());
                        if (conversation != null) {
                            String slug = conversation.getSlug();
                            UserProfile profile = DataCachingManager.getInstance().getUserProfile(slug);
                            if (profile != null) {
                                // A cached profile gets a notification unless the message is a
                                // marketing message with content. A marketing message with null
                                // content still notifies.
                                if (message.getMessageContent() == null
                                        || ChatMessageTypeIdentifier.fromInt(message.getType())
                                        != ChatMessageTypeIdentifier.MARKETING_MESSAGE) {
                                    showChatNotification(profile);
                                }
                            } else {
                                // Only the pending flag depends on the message type. The profile
                                // load is requested either way.
                                if (ChatMessageTypeIdentifier.fromInt(message.getType())
                                        != ChatMessageTypeIdentifier.MARKETING_MESSAGE) {
                                    pendingChatNotification = true;
                                }
                                DataService.getInstance().loadUserProfile(slug, false);
                            }
                        }
                    }
                }
            }
        };

        purchaseValidationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity",
                        "purchaseDebug:    - MainActivity - _handleInAppPurchaseValidationFinished - onReceive");
                InAppPurchaseValidationResponse validationResponse = (InAppPurchaseValidationResponse) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if (validationResponse != null && validationResponse.getOriginalPurchase() != null
                        && validationResponse.getOriginalPurchase().d() != null) {
                    validationResponse.getOriginalPurchase().d().contains(".abo");
                }
            }
        };

        avatarIconHideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The avatar icon is hidden here. connectivityReceiver passes true instead.
                updateAvatarIcon(false);
            }
        };

        profileLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (obj instanceof String) {
                        String slug = (String) obj;
                        // All of these must hold: a current user with a slug, a loaded slug that
                        // is non-empty and is not the current user's own, and a pending chat
                        // notification.
                        if (DataCachingManager.getInstance().getCurrentUser() != null
                                && DataCachingManager.getInstance().getCurrentUser().getSlug() != null
                                && !DataCachingManager.getInstance().getCurrentUser().getSlug().equals(slug)
                                && pendingChatNotification && !slug.isEmpty()) {
                            UserProfile profile = DataCachingManager.getInstance().getUserProfile(slug);
                            if (profile != null) {
                                pendingChatNotification = false;
                                showChatNotification(profile);
                            } else {
                                // If the cache still lacks the profile, the flag stays set and the
                                // load is requested again. The notification then waits for a later
                                // broadcast.
                                DataService.getInstance().loadUserProfile(slug, false);
                            }
                        }
                    }
                }
            }
        };

        networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast other than CONNECTIVITY_ACTION, including one with no action, is
                // logged and dropped.
                if (intent.getAction() == null
                        || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) == false) {
                    Logger2.info("MainActivity", "connectionDebug networkConnectionChangedReceiver else case");
                    return;
                }
                Logger2.info("MainActivity", "connectionDebug networkConnectionChangedReceiver");
                // Posted to the UI thread so handleConnectionChange runs on the main thread
                // whichever thread delivered the broadcast.
                runOnUiThread(() -> {
                    boolean connected = Utils.isNetworkConnected();
                    handleConnectionChange(connected, true);
                });
            }
        };

        networkCallback = new ConnectivityManager.NetworkCallback() {
            private void onNetworkAvailableUi() {
                handleConnectionChange(true, true);
            }

            private void onNetworkLostUi() {
                handleConnectionChange(false, true);
            }

            private void retryNetworkAvailable() {
                if (Utils.isNetworkConnected()) {
                    Logger2.info("MainActivity", "connectionDebug networkCallback onAvailable very delayed");
                    onNetworkAvailableUi();
                }
            }

            private void checkNetworkDelayed() {
                // To prevent getting connected false positives
                // Need to check again after a delay
                if (Utils.isNetworkConnected()) {
                    Logger2.info("MainActivity", "connectionDebug networkCallback onAvailable delayed");
                    onNetworkAvailableUi();
                } else {
                    Logger2.info("MainActivity", "connectionDebug networkCallback onAvailable delayed false positive!");
                    // This is the last retry. Nothing schedules another check after it.
                    new Handler(Looper.getMainLooper()).postDelayed(this::retryNetworkAvailable, 9000);
                }
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                // onAvailable can fire before the network is usable. The check is repeated after
                // 1000 ms, and if that fails, once more after a further 9000 ms (about 10 s after
                // onAvailable). If all three checks fail, nothing is reported.
                if (!Utils.isNetworkConnected()) {
                    // To work around getting a false positive
                    // Postponed network available check by a second
                    new Handler(Looper.getMainLooper()).postDelayed(this::checkNetworkDelayed, 1000);
                } else {
                    Logger2.info("MainActivity", "connectionDebug networkCallback onAvailable");
                    // Network callbacks are not delivered on the main thread, so the UI update is
                    // posted to it.
                    runOnUiThread(this::onNetworkAvailableUi);
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                // A loss is always reported, with no delay and no second check.
                runOnUiThread(this::onNetworkLostUi);
            }
        };

        facebookLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "facebookDebug:    _handleFacebookManagerLoginFinished() - onReceive. currentLoginMode: " + BasicRegistrationInformation.loginStatus);

                // This receiver acts only in the App_Facebook_Login_Empty_Data login status. Every
                // other status ignores the broadcast.
                if(BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Login_Empty_Data) {
                    AccessToken currentAccessToken = AccessToken.f();
                    String facebookId = currentAccessToken != null ? currentAccessToken.r() : null;
                    String accessToken = currentAccessToken != null ? currentAccessToken.s() : null;
                    // The email extra is optional. A missing intent or extra passes null on to
                    // loginWithProvider.
                    String email = (intent == null) ? null : intent.getStringExtra("email");

                    // Both facebookId and accessToken must be non-empty. Otherwise the splash
                    // screen is hidden, a login-failed notice is shown and the receiver stops.
                    if (facebookId == null || facebookId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
                        ViewManager.getInstance().hideSplashScreen(false);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().loginFailedArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                        return;
                    }


                    ViewManager.getInstance().setLoaderText(MyApplication.getInstance().getString(dating.tindoo.app.R.string.app_launcher_loader_facebook_success_text) + "\u2026", false);
                    ViewManager.getInstance().showLoader();

                    // Once bootstrap has run and a login is in progress, the token is linked to
                    // the existing account instead of starting a new login.
                    if (bootstrapStarted && BasicRegistrationInformation.getInstance() != null && BasicRegistrationInformation.getInstance().loginInProgress) {
                        // come here from settings page:
                        Logger2.info("MainActivity", "facebookDebug:    _handleFacebookManagerLoginFinished() - success - connect account to FB from settings");
                        DataService.getInstance().connectFacebookAccount(accessToken, facebookId);
                    } else {
                        DataService.getInstance().loginWithProvider("facebook", accessToken, facebookId, false, true, email);
                    }
                }
            }
        };

        creditsBuyConfirmationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "purchaseDebug:      _handleCreditsBuyConfirmationFinished");
            }
        };

        balanceReportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any failure while reading the entry is reported and swallowed.
                try {
                    if(intent != null && intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                        Logger2.info("MainActivity", "purchaseDebug:    _handleBalanceReportCreditsFinished hasExtra");

                        Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                        if (obj instanceof BalanceReportCreditEntry) {
                            Logger2.info("MainActivity", "purchaseDebug:    _handleBalanceReportCreditsFinished instanceof BalanceReportCreditEntry");

                            BalanceReportCreditEntry creditEntry = (BalanceReportCreditEntry) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

                            if (creditEntry != null) {
                                Logger2.info("MainActivity", "purchaseDebug:    _handleBalanceReportCreditsFinished creditEntry not null");

                                int hearts = creditEntry.getAmount();
                                if(hearts > 0 && creditEntry.getReferenceName() != null) {
                                    // A String switch uses equals, so reference names must match
                                    // the server text exactly, including case and umlauts.
                                    switch (creditEntry.getReferenceName()) {
                                        // Only these reference names, with a positive amount, show
                                        // the purchase confirmation.
                                        case "samsung_galaxy_store_credits":
                                        case "Herzen über Call2Pay gekauft":
                                        case "Herzen über Kreditkarte gekauft":
                                        case "Herzen über InstandPay gekauft":
                                        case "Herzen über HandyPay gekauft":
                                        case "Herzen über Paysafecard gekauft":
                                        case "Herzen über Vorkasse gekauft":
                                        case "Herzen über PayPal gekauft":
                                        case "mp_call2pay":
                                        case "mp_creditcard":
                                        case "mp_instantpay":
                                        case "mp_handypay":
                                        case "mp_paysafecard":
                                        case "mp_prepay":
                                        case "paypal":
                                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().purchaseConfirmArgs(hearts);
                                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                            break;
                                        // These names and any unknown name fall through to
                                        // default, and no notification is shown.
                                        case "daily_login":
                                        case "Tageslogin":
                                        case "Herzen über Dein Gerät gekauft":
                                        case "Rückzahlung: google_play_store_credits":
                                        case "google_play_store_credits":
                                        case "google_play_store":
                                        case "google":
                                        case "googlepay":
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e) {
                    ErrorReporter.logError(e, "MainActivity: _handleBalanceReportCreditsFinished");
                }
            }
        };

        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "intentStartupDebug:    _handleNormalLoginSuccessFull");
                // A success broadcast without a cached user is treated as an error, and
                // handleUserLogin is not called.
                if(DataCachingManager.getInstance().getCurrentUser() == null) {
                    Logger2.info("MainActivity", "intentStartupDebug:    _handleNormalLoginSuccessFull - currentUser == null");
                    Logger2.info("MainActivity", "ChatErrorDebug:     _handleNormalLoginSuccessFull - showGeneralErrorNotification()");
                    MyNotificationManager.getInstance().showGeneralErrorNotification2();
                } else {
                    Logger2.info("MainActivity", "intentStartupDebug:    _handleNormalLoginSuccessFull - currentUser != null");
                    handleUserLogin();
                }
            }

        };

        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewManager.getInstance().hideLoadingSymbol2();
                // This logout passes true, while logoutReceiver2 and the 401 path pass false.
                logoutUser(true);
            }
        };

        apiErrorReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception thrown while handling the broadcast, including a
                // ClassCastException from an extra of an unexpected type, is reported and
                // swallowed here. It never reaches the receiver's caller.
                try {
                    DataServiceGlobals.RequestIdentifier requestIdentifier =
                            (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

                    ViewManager viewManager = ViewManager.getInstance();

                    HttpStatus requestHeaderState = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

                    // Without an HttpStatus extra the broadcast is ignored completely.
                    if(requestHeaderState != null) {
                        Logger2.info("MainActivity", "elasticSearchDebug:    _handleApiError(Broadcastreceiver) - requestIdentifier = " + requestIdentifier.name() + " - requestHeaderState.value() = " + requestHeaderState.value());

                        // authErrorHandled is static, so this block runs at most once while the
                        // flag stays true, across every instance of the activity. Both branches
                        // set the flag before any other step.
                        if (!authErrorHandled) {
                            // A 401 on the api-key profile load drops the stored key and slug,
                            // then sends the user back to the initial start page with the splash
                            // screen and loader hidden.
                            if (requestIdentifier == DataServiceGlobals.RequestIdentifier.UserProfileUsingApiKey && requestHeaderState.value() == 401) {
                                authErrorHandled = true;
                                SharedPreferencesManager.getInstance().clearApiKey();
                                SharedPreferencesManager.getInstance().setCurrentlyUsedSlug(null);
                                initServicesOnce();

                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
                                ViewManager.getInstance().hideLoadingSymbol2();
                                ViewManager.getInstance().hideSplashScreen(true);
                            } else if (((requestIdentifier == DataServiceGlobals.RequestIdentifier.LoginUser) || (requestIdentifier == DataServiceGlobals.RequestIdentifier.LoginWithFacebook))
                                    && (requestHeaderState.equals(HttpStatus.FORBIDDEN) || requestHeaderState.equals(HttpStatus.UNAUTHORIZED) || requestHeaderState.equals(HttpStatus.BAD_REQUEST))) {
                                authErrorHandled = true;
                                SharedPreferencesManager.getInstance().clearUserCredentials();
                                ViewManager.getInstance().hideLoadingSymbol2();
                                ViewManager.getInstance().hideSplashScreen(false);
                            }
                        }
                        // The loader stays visible for any 401 and for OpenPaymentProcess errors.
                        // Every other error hides it here.
                        if (!(requestHeaderState.value() == 401 || requestIdentifier == DataServiceGlobals.RequestIdentifier.OpenPaymentProcess))
                        {
                            ViewManager.getInstance().hideLoadingSymbol2();
                        }

                        // The empty branches below only keep a request out of the 401 logout
                        // branch. There is no return in them, so the 502, unknown-host, coupon and
                        // later checks still run for these requests.
                        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.CreateDailyCredit) {
                            // no notification for daily credit errors
                        } else if ((requestIdentifier == DataServiceGlobals.RequestIdentifier.UnlockUserProfile && requestHeaderState.value() == 409)
                                || (requestIdentifier == DataServiceGlobals.RequestIdentifier.VoteAction && requestHeaderState.value() == 403)) {
                            // e.g. already voted regarding this user
                        }
                        else if (requestIdentifier == DataServiceGlobals.RequestIdentifier.RegisterUserFacebook && requestHeaderState.value() == 409) {
                            ViewManager.getInstance().hideLoadingSymbol2();
                            ViewManager.getInstance().hideSplashScreen(false);

                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
                        }
                        else if ((requestIdentifier != DataServiceGlobals.RequestIdentifier.OpenPaymentProcess || requestHeaderState.value() == 410)
                                && requestHeaderState.value() == 401) {
                            UserProfile up = DataCachingManager.getInstance().getCurrentUser();
                            if (up != null) {
                                ErrorReporter.logMessage("API call " + requestIdentifier.name() + " caused an 401. Client is logging out of profile: " + up.getUsername());
                                logoutUser(false);
                                CacheRefresher.getInstance().refresh();
                            } else if (requestIdentifier == DataServiceGlobals.RequestIdentifier.UserRegistrationWithBasicSetup) {
                                Logger2.info("MainActivity", "ChatErrorDebug:     _handleApiError - showGeneralErrorNotification() - requestIdentifier == UserRegistrationWithBasicSetup");
                                MyNotificationManager.getInstance().showGeneralErrorNotification2();
                            }
                            return;
                        }

                        if(requestHeaderState.value() == 502) {                // 502 bad gateway error
                            Logger2.info("MainActivity", "ChatErrorDebug:     _handleApiError - showGeneralErrorNotification() - requestHeaderState.value() == 502");
                            MyNotificationManager.getInstance().showGeneralErrorNotification2();
                        }

                        // The extra is cast to Exception, and only its cause is checked, so an
                        // UnknownHostException passed as the exception itself shows nothing.
                        if (intent.hasExtra("Exception")
                                && ((Exception) intent.getSerializableExtra("Exception")).getCause() instanceof UnknownHostException) {
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().connectionLostArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_NetworkConnectionLost, args);
                        }

                        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.CouponCodeValidate
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.CouponCodeRedeem) {
                            HashMap<NotificationArgs, Object> args = null;
                            // Voucher status mapping: 404 means invalid, 409 means already used,
                            // 410 means expired. Any other status shows no voucher message and
                            // leaves the keyboard open.
                            if (requestHeaderState.value() == 404) {
                                args = MyNotificationManager.getInstance().getArgsFactory().invalidVoucherArgs();
                            } else if (requestHeaderState.value() == 409) {
                                args = MyNotificationManager.getInstance().getArgsFactory().voucherAlreadyUsedArgs();
                            } else if (requestHeaderState.value() == 410) {
                                args = MyNotificationManager.getInstance().getArgsFactory().voucherExpiredArgs();
                            }
                            if (args != null) {
                                MyNotificationManager.getInstance().showNotification(
                                        Identifiers.NotificationIdentifier.Notification_General_Error, args);

                                ViewManager.getInstance().hideKeyboard();
                            }
                        }

                        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.UserImagesList) {
                            Logger2.info("MainActivity", "ChatErrorDebug:     _handleApiError - showGeneralErrorNotification() - requestIdentifier == UserImagesList");
                            MyNotificationManager.getInstance().showGeneralErrorNotification2();
                        }

                        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST
                                && (requestHeaderState.value() == 418 || requestHeaderState.value() == 500)) {
                            Logger2.info("MainActivity", "ChatErrorDebug:     _handleApiError - showGeneralErrorNotification() - requestIdentifier == SearchUserProfiles ; requestHeaderState = " + requestHeaderState.value());
                            MyNotificationManager.getInstance().showGeneralErrorNotification2();
                        }

                        if ((requestIdentifier == DataServiceGlobals.RequestIdentifier.CHAT_SEND_TEXT_MESSAGE)
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.CHAT_SEND_STICKER_MESSAGE
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.CHAT_SEND_MEDIA_MESSAGE
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.BuySticker
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.UnlockUserProfile
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.CREATE_GALLERY_REQUEST
                        )
                        {
                            // 402 means the user has too few credits. The prompt carries a
                            // runnable that opens the buy-credits page, and the return skips every
                            // check below.
                            if (requestHeaderState.value() == 402) {

                                if (viewManager != null) { // => show no credits Secondary Popup
                                    ViewManager.getInstance().hideKeyboard();

                                    Runnable openBuyCreditsPageRunnable = () -> {
                                        viewManager.goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
                                    };

                                    HashMap<NotificationArgs, Object> args;
                                    if(requestIdentifier == DataServiceGlobals.RequestIdentifier.UnlockUserProfile)
                                        args = MyNotificationManager.getInstance().getArgsFactory().noCreditsPromptArgs(openBuyCreditsPageRunnable);
                                    else if(requestIdentifier == DataServiceGlobals.RequestIdentifier.CHAT_SEND_TEXT_MESSAGE
                                            || requestIdentifier == DataServiceGlobals.RequestIdentifier.CHAT_SEND_STICKER_MESSAGE) {
                                        // This fallback name is used when the extra is missing or
                                        // is not a String.
                                        String name = "this person";
                                        if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                                            Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                                            if(obj instanceof String)
                                                name = (String) obj;
                                        }
                                        args = MyNotificationManager.getInstance().getArgsFactory().noCreditsSendMessageArgs(openBuyCreditsPageRunnable, name);
                                    } else if(requestIdentifier ==  DataServiceGlobals.RequestIdentifier.CREATE_GALLERY_REQUEST)
                                        args = MyNotificationManager.getInstance().getArgsFactory().noCreditsGalleryArgs(openBuyCreditsPageRunnable);
                                    else
                                        args = MyNotificationManager.getInstance().getArgsFactory().noCreditsStickerPackArgs(openBuyCreditsPageRunnable, null);

                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                    return;
                                }
                            }
                        }

                        if ((requestIdentifier == DataServiceGlobals.RequestIdentifier.DeleteSelfUserProfile
                                && requestHeaderState.value() == 500)) {
                            MyNotificationManager.getInstance().showGeneralErrorNotification2();
                        }

                        if ((requestIdentifier == DataServiceGlobals.RequestIdentifier.UserProfileDetails)
                                && requestHeaderState.value() == 500) {
                            Logger2.info("MainActivity", "ChatErrorDebug:     _handleApiError - showGeneralErrorNotification() - requestIdentifier == UserProfileDetails ; requestHeaderState = 500");

                            MyNotificationManager.getInstance().showGeneralErrorNotification2();
                        }

                    }
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
        };

        facebookAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "intentStartupDebug:    _handleFacebookAuthenticationFinished");
                UserProfile profile = DataCachingManager.getInstance().getCurrentUser();
                // The bootstrapStarted guard keeps handleUserLogin from running a second time once
                // bootstrap has begun.
                if (profile != null && !bootstrapStarted) {
                    handleUserLogin();
                    // An image id of 0 is treated as having no avatar yet. The Facebook picture is
                    // uploaded once, then the URL is cleared so a later broadcast cannot upload it
                    // again.
                    if (profile.getAvatarImage() != null && profile.getAvatarImage().getImageId() == 0) {
                        Logger2.info("MainActivity",
                                "facebookDebug:    _handleFacebookAuthenticationFinished() - fbImgUrl = "
                                + BasicRegistrationInformation.getInstance().getFacebookImageUrl());
                        if (BasicRegistrationInformation.getInstance().getFacebookImageUrl() != null
                                && !BasicRegistrationInformation.getInstance().getFacebookImageUrl().isEmpty()) {
                            Logger2.info("MainActivity",
                                    "facebookDebug:    _handleFacebookAuthenticationFinished() - fbImgUrl != null");
                            ImageHelper.getInstance().uploadImageFromUrl(BasicRegistrationInformation.getInstance().getFacebookImageUrl(), false);
                            BasicRegistrationInformation.getInstance().setFacebookImageUrl(null);
                        }
                    }
                }
            }
        };

        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Instagram Login Broadcast successfull.");

                // The same guard as the Facebook receiver: a login is handled only with a cached
                // user and only before bootstrap starts.
                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        counterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Google Login Broadcast successfull.");

                // The same guard as the other provider receivers.
                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        appleAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Apple Login Broadcast successfull.");

                // The same guard as the other provider receivers.
                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        profileVisitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if (obj instanceof UserProfile) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().visitorPromptArgs((UserProfile) obj);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ProfileVisit_Received, args);
                }

                // requestCounterNew needs to be updated:
                Logger2.info("MainActivity", "ApiDebug:    _handleSocketUserProfileVisit() - requestCounterNewForUserProfile");

                // Counters are refreshed even when the extra is not a UserProfile and no prompt
                // was shown.
                DataService.getInstance().requestCounterNew();
            }
        };

        bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are checked before the cast, so a broadcast without extras only
                // refreshes the counters.
                if(intent != null
                        && intent.getExtras() != null
                        && intent.getExtras().getSerializable("FLIRTDS_NOTIF_Param_Data") instanceof UserProfile) {
                    final UserProfile u = (UserProfile) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if(u != null) {
                        // The first button opens the chat with the new follower, and the second
                        // opens their profile. Both show the loader first.
                        Runnable btn_1 = () -> {
                            Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_1");
                            ViewManager.getInstance().showLoadingSymbol2(false);
                            Utils.openChatPage(u.getSlug(), u.getUsername());
                        };

                        Runnable btn_2 = () -> {
                            Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_2");
                            ViewManager.getInstance().showLoadingSymbol2(false);
                            Utils.showUserProfile2(u.getSlug(), u.getUsername(), true);
                        };

                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().newFollowerPromptArgs(u, btn_1, btn_2);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Follower_Received, args);
                    }
                }

                // requestCounterNew needs to be updated:
                Logger2.info("MainActivity", "ApiDebug:    _handleSocketBookmarkReceived() - requestCounterNewForUserProfile");

                DataService.getInstance().requestCounterNew();

            }
        };

        billingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.debug("MainActivity", "MatchDebug -    _handleSocketMatchReceived was triggered");

                Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                if(obj instanceof UserProfile) {
                    final UserProfile u = (UserProfile) obj;
                    Runnable btn_1 = () -> {
                        Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_1");
                        ViewManager.getInstance().showLoadingSymbol2(false);
                        Utils.openChatPage(u.getSlug(), u.getUsername());
                    };

                    Runnable btn_2 = () -> {
                        Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_2");
                        ViewManager.getInstance().showLoadingSymbol2(false);

                        Utils.showUserProfile2(u.getSlug(), u.getUsername(), true);
                    };

                    // The third button only logs.
                    Runnable btn_3 = () -> {
                        Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_2");
                    };

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().newMatchPromptArgs(u, btn_1, btn_2, btn_3);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Match_Received, args);
                }

                // requestCounterNew needs to be updated:
                Logger2.info("MainActivity", "ApiDebug:    _handleSocketMatchReceived() - requestCounterNewForUserProfile");

                // Counters are refreshed whether or not a match prompt was shown.
                DataService.getInstance().requestCounterNew();
            }
        };

        logoutReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logoutUser(false);
            }
        };

        emailValidatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // isNetworkReceiverRegistered is static, and both branches set it, so the
                // splash-only branch can run at most once while the flag stays true. Later
                // broadcasts take the else branch.
                if(DataCachingManager.getInstance().getCurrentUser() == null && authErrorHandled && !isNetworkReceiverRegistered) {
                    isNetworkReceiverRegistered = true;

                    ViewManager.getInstance().hideSplashScreen(false);
                } else {
                    isNetworkReceiverRegistered = true;

                    Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

                    // Navigation is reset only from the login, main or settings page.
                    if(currentPage == Identifiers.PageIdentifier.PAGE_LOGIN
                            || currentPage == Identifiers.PageIdentifier.PAGE_MAIN
                            || currentPage == Identifiers.PageIdentifier.Page_Settings) {
                        Utils.resetNavigation();
                    }

                }
            }
        };

        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                    Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                    // Only an email that counts as anonymous is handled. Any other email, or an
                    // extra of another type, is ignored.
                    if (obj instanceof ValidateEmailRequestDto
                            && RegistrationFormController.getInstance().isAnonymousEmail(((ValidateEmailRequestDto)obj).getMail())) {
                        // A move to the login page needs all of these: no current user, Play
                        // services available, an auth error already handled, and the static flag
                        // still unset.
                        if (DataCachingManager.getInstance().getCurrentUser() == null && MyApplication.getInstance().isGmsAvailable()
                                && authErrorHandled && !isNetworkReceiverRegistered) {
                            isNetworkReceiverRegistered = true;

                            Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

                            // Navigation changes only from the initial start page or the gender
                            // step of registration.
                            if( (currentPage == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START
                                || currentPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER
                            )) {
                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                                ViewManager.getInstance().hideSplashScreen(true);
                            }
                        } else
                            isNetworkReceiverRegistered = true;
                    }
                }
            }
        };

        dailyCreditReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                    Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

                    if (obj instanceof CreateDailyCreditResponse) {
                        // no dialog is shown for daily credits
                    }
                }
            }
        };

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAvatarIcon(true);
            }
        };

        // The no-argument Handler binds to the looper of the constructing thread, and activities
        // are created on the main thread, so these runnables run there.
        locationHandler = new Handler();

        updateUserPositionRunnable = new Runnable() {
            // Each run submits the location and reschedules itself, so the chain keeps going until
            // the runnable is removed from locationHandler.
            @Override
            public void run() {
                Logger2.info("MainActivity", "userLocationDebug:    tryUpdateUserPositionRunnable - run()");
                submitLocationToServerIfAvailable2();
                locationUpdateCount++;
                // the delay grows with every attempt
                long delay = locationUpdateCount * 120000L;
                // The delay is linear in the attempt count: 120000 ms after the first run, 240000
                // ms after the second, and 360000 ms after the third.
                locationHandler.postDelayed(this, delay);
            }
        };

        currencyHandler = new Handler();

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                Logger2.info("MainActivity", "currencyDebug:    tryUpdateCurrencyExchangeRateRunnable - run()");
                DataService.getInstance().updateCurrencyExchangeRate();

                // Unlike the location runnable, this one repeats at a fixed 120000 ms (2 minutes)
                // until it is removed from currencyHandler.
                MainActivity.this.currencyHandler.postDelayed(MainActivity.this.pendingRunnable, 120000L);
            }
        };

        cachedProductDetails = new HashMap<>();
        cachedSubscriptions = new HashMap<>();
        pendingPurchases = new HashMap<>();
        deepLinkParams = new HashMap<>();
    }
}
