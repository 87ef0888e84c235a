package com.example.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.PayManager;
import billing.PaymentListener;
import app.billing.pricing.InstallReferrerBundle;
import app.billing.pricing.ReferrerInfo;
import app.notifications.MyNotificationManager;
import app.hearts.HeartsCheckoutFragment;
import app.util.Logger2;
import app.util.Utils;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BootstrapHelper;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.Shared.ResultAction;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.lokalise.sdk.LokaliseContextWrapper;

import strings.StringUtils;
import net.dorredex.lib.NetworkIdentity;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements
        PaymentListener, OnGoogleAdIdReadListener, g {

    /**
     * Written from other threads too, hence volatile.
     */
    private static volatile DeviceLocationManager sharedInstance;
    private static boolean bootstrapStarted = false;
    private static boolean isFirstLaunch = true;

    private static boolean connectionLostPending = false;

    private static volatile MainActivity instance = null;

    public View rootView;
    public boolean isReady;
    public void onAppStartComplete()
    {
    }

    private boolean initialized;

    // ==============================
    // 🔧 Configuration
    // ==============================
    private Configuration lastConfiguration;

    private String pendingAction;

    private ActivityResultLauncher<Intent> activityLauncher;
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;

    private long resumeTimestamp;
    private ScheduledExecutorService scheduler;
    private boolean isBackgroundTaskRunning;

    // ==============================
    // 🧩 Lifecycle state & synchronization
    // ==============================
    private boolean isResumed;           // activity is in resumed state?
    private boolean isInBackground;      // activity in background?
    private boolean hasFocus;

    // ==============================
    // 🔧 Shared resources
    // ==============================
    private SharedPreferences preferences;
    public final AtomicBoolean isBusy = new AtomicBoolean(false);

    public void warmUpKeyboard() {
        // Warm-up runs only on API 34 and lower. rootView must be set before the first call, and
        // the view is looked up once and then cached.
        if (Build.VERSION.SDK_INT <= 34) {
            if (contentView2 == null) {
                contentView2 = rootView.findViewById(dating.tindoo.app.R.id.keyboard_warmup);
            }
            Utils.warmUpKeyboard(this, contentView2);
        }
    }

    public View contentView2;

    // ==============================
    // 🚀 App startup
    // ==============================
    public Intent pendingIntent = null;
    private boolean bootstrapDone = false;
    private Handler mainHandler = null;

    private BootstrapHelper bootstrapHelper = null;

    public CenteredTitleToolbar titleToolbar;
    private final BroadcastReceiver billingReceiver2;
    private final BroadcastReceiver appStateReceiver2;
    private final BroadcastReceiver fragmentReselectReceiver;
    private final BroadcastReceiver facebookLoginReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final BroadcastReceiver authReceiver;
    private final BroadcastReceiver appleAuthReceiver;
    private final BroadcastReceiver emailValidatedReceiver;
    private final BroadcastReceiver chatReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    private final BroadcastReceiver connectivityReceiver;

    public ClickBlockFrameLayout altBottomNavigation;
    private View altBottomNavContactsTouchArea;
    private TextView altBottomNavMatchGameBadge;

    private final Handler uiHandler;
    private final Runnable pendingRunnable;

    final HashMap<String, ReferrerInfo> cachedProductDetails;
    final HashMap<String, ReferrerInfo> cachedSubscriptions;
    final HashMap<String, Purchase> pendingPurchases;

    @Override
    protected void attachBaseContext(Context context) {
        try {
            Context wrappedContext = LokaliseContextWrapper.wrap(context);
            super.attachBaseContext(wrappedContext);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * A DeadObjectException is reported only while this activity is alive and resumed. Every other
     * error is always reported.
     */
    @Override
    public void onBillingServiceError(Throwable e) {
        if (e instanceof DeadObjectException) {
            if (isActivityAlive() && isInForeground()) {
                ErrorReporter.report(e);
            }
        } else {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onPurchaseFailed(Purchase purchase, String productId, int paymentID, int errorCode, boolean _showBottomNav) {
        // Codes in this list skip the notification, the retry and the payment report, and only 7
        // does anything in the else branch. The popup at the end still runs for all of them.
        if (errorCode != 12 &&
                errorCode != -3 &&
                errorCode != -1 &&
                errorCode != 2 &&
                errorCode != 6 &&
                errorCode != 7
        ) {
            // Code 5 still goes through the retry or report below, but shows no general error
            // notification.
            if (errorCode != 5) {
                HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().generalErrorArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, additionalInfo);
            }
            if (purchase != null) {
                startPurchaseProcess2(purchase, false, paymentID, errorCode, _showBottomNav);
            } else {
                // In this branch purchase is always null, so the process is built from the product
                // id alone.
                CatlopPaymentProcess paymentProcess = new CatlopPaymentProcess(purchase, productId);
                if (paymentID > 0) {
                    paymentProcess.setPaymentID(paymentID);
                }
                // Only processes with a status below 200 are marked aborted. The error code is
                // passed as both arguments.
                if (paymentProcess.getStatus() < 200) {
                    paymentProcess.setAborted(errorCode, errorCode);

                    if (paymentProcess.canReport()) {
                        DataService.getInstance().reportPaymentProcess(paymentProcess, true);
                    }
                }
            }
        } else {
            // error code 7: product already owned, try to consume the pending purchase
            if (errorCode == 7) {
                if (productId != null) {
                    // Every pending purchase and every product id on it is checked, so one call
                    // can consume several purchases that carry the same product id.
                    for (Purchase pur : pendingPurchases.values()) {
                        if (pur != null) {

                            for (int i = 0; i < pur.e().size(); i++) {
                                Logger2.log("MainActivity", "PaymentDebug onPurchaseFailed sku: " + pur.e().get(i) + " sku: " + productId);
                                if (pur.e().get(i).equals(productId)) {
                                    // consume only purchases older than three days
                                    if (ApiClient.getInstance().isServerTimeAvailable()
                                            && ApiClient.getInstance().getServerTime(true) > pur.g() + 259200000L) {
                                        PayManager.getInstance(this).consumePurchase(pur);
                                        // consume unconsumed purchase
                                    } else {
                                        String comment = "sku " + productId + " already owned. not trying to consume";
                                        ErrorReporter.reportWithMessage(new Throwable(comment), comment);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This runs whatever the error code was, including the codes skipped above, and productId
        // may be null here.
        if (!_showBottomNav) {
            showPopup(productId, 8);
        }

    }

    @Override
    public void onSaveProductDetails(List<ReferrerInfo> ProductDetailsList) {
        Logger2.log("MainActivity", "PaymentDebug onSaveProductDetails. size: " + (ProductDetailsList != null ? ProductDetailsList.size() : 0));

        // Only the first element is checked for null and an empty product id before the loop.
        if (ProductDetailsList != null && ProductDetailsList.size() > 0 && ProductDetailsList.get(0) != null
                && StringUtils.isNotEmpty(ProductDetailsList.get(0).getProductId())) {

            boolean shouldPublishBroadcast = false;
            for (int i = 0; i < ProductDetailsList.size(); i++) {
                if (ProductDetailsList.get(i).getCurrency() != null && !ProductDetailsList.get(i).getCurrency().isEmpty()) {
                    // When products report different currencies, each one overwrites and persists
                    // in turn, so the last product with a currency wins.
                    if (!ProductDetailsList.get(i).getCurrency().equals(DataService.getInstance().getCachedUserCurrencyCode())) {
                        DataService.getInstance().setCachedUserCurrencyCode(ProductDetailsList.get(i).getCurrency());
                        DataService.getInstance().persistCache();
                    }

                    Logger2.log("currencyDebug", "onSaveProductDetails type: " + ProductDetailsList.get(i).getType() + " product: " + ProductDetailsList.get(i).getProductId());

                    // Items of type "samsung" go into cachedSubscriptions. Every other type goes
                    // into cachedProductDetails, keyed by product id, so a repeated id replaces
                    // the earlier entry.
                    if ("samsung".equals(ProductDetailsList.get(i).getType())) {
                        cachedSubscriptions.put(ProductDetailsList.get(i).getProductId(), ProductDetailsList.get(i));
                    } else {
                        cachedProductDetails.put(ProductDetailsList.get(i).getProductId(), ProductDetailsList.get(i));
                    }
                    shouldPublishBroadcast = true; // Mark as true since we know we have valid data
                } else {
                    ErrorReporter.report(new Throwable("MyProductDetails currency null"));
                }
            }
            // Only publish the broadcast if at least one product was cached
            if (shouldPublishBroadcast) {
                Intent localIntentNOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS = new Intent("NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(localIntentNOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS);
            }
        } else {
            ErrorReporter.report(new Throwable("onSaveProductDetails empty data"));
        }

    }

    /**
     * An activity counts as alive only when it is not finishing or destroyed and its window
     * already has a decor view.
     */
    public boolean isActivityAlive() {
        return (!isFinishing() && getWindow() != null && getWindow().peekDecorView() != null && !isDestroyed());
    }

    public boolean isInForeground() {
        return isResumed;
    }

    public boolean isBackgrounded() {
        return isInBackground;
    }

    /**
     * The field is read once into a local, so the null check and the call see the same helper.
     */
    public boolean isSessionActive() {
        BootstrapHelper helper = bootstrapHelper;
        return helper != null && helper.isRunning();
    }

    /**
     * Returns true once the static isFirstLaunch flag is cleared, and that flag is shared by every
     * instance.
     */
    public boolean hasCompletedFirstRun() {
        return !isFirstLaunch;
    }

    /**
     * This returns the tracked flag, not the window's own focus state.
     */
    @Override
    public boolean hasWindowFocus() {
        return hasFocus;
    }

    /**
     * This returns connectionLostPending, not a pause state.
     */
    public boolean isPausedFlag() {
        return connectionLostPending;
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * The purchase process is always restarted with error code -1. The result is handled only when
     * closeNotification is false.
     */
    @Override
    public void onPurchaseValidated(Purchase purchase, int paymentID, boolean closeNotification) {
        startPurchaseProcess2(purchase, false, paymentID, -1, closeNotification);

        if (!closeNotification) {
            handlePurchaseResult(purchase, false);
        }
    }


    @Override
    public void onBillingNotAvailable(int responseCode) {
        Logger2.log("MainActivity", "PaymentDebug onBillingNotAvailable");
        // This is set on every call, before any of the checks below.
        HeartsCheckoutFragment.isPaymentPageShown = true;

        // A locale currency is used only when a profile exists and neither a cached currency nor a
        // fallback currency is known. It never overrides a currency that came from product
        // details.
        if (DataCachingManager.getInstance().getOwnUserProfile() != null && DataService.getInstance().getCachedUserCurrencyCode() == null && SharedPreferencesManager.getInstance().getFallbackCurrency() == null) {
            Currency userCurrency = Currency.getInstance(Utils.getUserLocale());

            // Currency.getInstance returns null for a region with no currency, which is why this
            // check is needed.
            if (userCurrency != null) {
                String userCurrencyCode = userCurrency.getCurrencyCode();
                if (userCurrencyCode != null && !userCurrencyCode.isEmpty()) {
                    Logger2.log("MainActivity", "PaymentDebug/currencyDebug onBillingNotAvailable. caching fallback currency code " + userCurrencyCode);
                    DataService.getInstance().setCachedUserCurrencyCode(userCurrencyCode);
                    DataService.getInstance().persistCache();
                }

            }

        }

        // Every condition must hold. 600000 ms means at least 10 minutes since the last error
        // report. Once billing is found unavailable, isBackgroundTaskRunning stays true and blocks
        // later runs from this activity.
        if (!DeviceConstants.isSamsung && !isBackgroundTaskRunning && responseCode != -1 && responseCode != -3 && !MyApplication.getInstance().isLowMemoryDevice() && (System.currentTimeMillis() - 600000L) >= ErrorReporter.lastReportTimestamp && MyApplication.getInstance().isGmsAvailable() && getInstance().isActivityAlive() && isResumed) {
            if (NetworkIdentity.isMainThread()) {
                // The executor is created lazily and recreated after a shutdown. A zero delay
                // still moves the work off the main thread.
                if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                }

                scheduler.schedule(() -> onIntValueChanged(responseCode), 0, TimeUnit.SECONDS);
            } else {
                ApiClient.getInstance().checkBillingAvailability();

                // Availability is rechecked first, so the preference is set to false and a report
                // is sent only if the check confirms it.
                if (ApiClient.getInstance().isBillingUnavailable()) {
                    isBackgroundTaskRunning = true;
                    SharedPreferencesManager.getInstance().setBillingAvailable(false);
                    ErrorReporter.report(new Throwable("onBillingNotAvailable. response code: " + responseCode));
                }


            }
        }
    }

    @Override
    public void onBillingCountryReceived(String userBillingCountryCode) {
        Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. countryCode: " + userBillingCountryCode);
        // Handle null country code
        if (userBillingCountryCode != null) {

            // Only two-letter country codes are used. Null or other lengths are ignored without a
            // report.
            if (userBillingCountryCode.length() == 2) {
                DataService.getInstance().setBillingCountryCode(userBillingCountryCode);

                Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. DataCachingManager.g().getOwnUserProfile() != null: " + (DataCachingManager.getInstance().getOwnUserProfile() != null) + " | DataServices.getInstance().getCachedUserCurrencyCode() == null: " + (DataService.getInstance().getCachedUserCurrencyCode() == null));

                if (DataCachingManager.getInstance().getOwnUserProfile() != null && DataService.getInstance().getCachedUserCurrencyCode() == null) {
                    // Currency.getInstance throws for a country the JDK does not know, so the
                    // lookup is guarded and the error reported.
                    try {
                        Currency userCurrency = Currency.getInstance(new Locale("", userBillingCountryCode));

                        Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. userCurrency != null: " + (userCurrency != null));


                        if (userCurrency != null) {
                            String userCurrencyCode = userCurrency.getCurrencyCode();
                            Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. userCurrencyCode = " + userCurrencyCode);
                            if (userCurrencyCode != null && !userCurrencyCode.isEmpty()) {
                                Logger2.log("MainActivity", "PaymentDebug/currencyDebug onBillingCountryReceived userCurrencyCode " + userCurrencyCode);
                                DataService.getInstance().setCachedUserCurrencyCode(userCurrencyCode);

                                DataService.getInstance().persistCache();
                            }
                        }

                    } catch (Throwable e) {

                        ErrorReporter.report(e);

                    }
                }


            }


        }


    }

    @Override
    public void onInstallReferrerDetailsReceived(InstallReferrerBundle installReferrerBundle) {
        Logger2.log("MainActivity", "PaymentDebug/PublisherSwitchDebug onInstallReferrerDetailsReceived");
        ApiClient.getInstance().setInstallReferrer(installReferrerBundle);

        AnalyticsService.getInstance().onInstallReferrerReceived(false);
    }

    @Override
    public void onPaymentProcessFailed(String orderID, Purchase pur, String productId, int paymentID, int errorCode, boolean showBottomNav) {
        // Nothing happens when showBottomNav is true.
        if (showBottomNav) {
        } else {

            HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().paymentErrorArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, additionalInfo);


            CatlopPaymentProcess paymentProcess;

            // The order id "google" marks a purchase-backed process. Any other value is used as
            // the order id itself.
            if ("google".equals(orderID)) {
                paymentProcess = new CatlopPaymentProcess(pur, productId);
                if (paymentID > 0) {
                    paymentProcess.setPaymentID(paymentID);
                }
            } else {
                paymentProcess = new CatlopPaymentProcess(orderID, productId);
                if (paymentID > 0) {
                    paymentProcess.setPaymentID(paymentID);
                }
            }

            if (paymentProcess.getStatus() < 200) {
                // Unlike onPurchaseFailed, the second abort argument is PayManager.ERROR_REFERRER
                // rather than the error code.
                paymentProcess.setAborted(errorCode, PayManager.ERROR_REFERRER);
                if (paymentProcess.canReport()) {
                    DataService.getInstance().reportPaymentProcess(paymentProcess, true);
                }
            } else {
                Logger2.log("MainActivity", "cached paymentProcess not found");
            }

            showPopup(productId, 8);
        }
    }

    @Override
    public void onInstallReferrerNotAvailable(int responseCode) {
        Logger2.log("MainActivity", "PaymentDebug/PublisherSwitchDebug onInstallReferrerNotAvailable. type: " + responseCode);

        AnalyticsService.getInstance().onInstallReferrerUnavailable(false);
    }

    @Override
    public void k(@NonNull com.android.billingclient.api.i_2 result, @Nullable f config) {

        Logger2.log("MainActivity", "billingConfigDebug - billingConfig = " + config);

    }


    @Override
    public void onPurchaseAcknowledged(Purchase purchase, int paymentID, boolean closeBottomNav) {
        // Both calls run only when closeBottomNav is false, so handlePurchaseResult always
        // receives true.
        if (!closeBottomNav) {
            startPurchaseProcess2(purchase, true, paymentID, -1, closeBottomNav);

            handlePurchaseResult(purchase, !closeBottomNav);
        }
    }

    @Override
    public void onPurchaseConsumed(Purchase purchase) {
        if (purchase != null) {
            // The tab is captured at consumption time. The delayed reset clears it only if it is
            // still the current tab after 5 seconds.
            int tab_num = DataService.getInstance().getCurrentTab();

            // The purchase is removed under both keys, so an entry stored under either one is
            // dropped.
            if (purchase.b() != null) {
                pendingPurchases.remove(purchase.b());
            }
            if (purchase.h() != null) {
                pendingPurchases.remove(purchase.h());
            }


            // Analytics, the credits notification and a delayed reset run once for each product id
            // on the purchase. titleToolbar must already be set.
            for (int j = 0; j < purchase.e().size(); j++) {

                ProductListElementGetResponse boughtProduct = Utils.getServerProductFromCatlop("google", purchase.e().get(j));

                if (boughtProduct != null) {
                    AnalyticsService.getInstance().trackPurchase("EVENT_ID_PURCHASE", boughtProduct);
                    AnalyticsService.getInstance().trackPurchase("EVENT_ID_PURCHASE_OVERALL", boughtProduct);

                    HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().creditsArgs(boughtProduct.getCredits());
                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, additionalInfo);

                    titleToolbar.postDelayed(() -> {

                        resetIfCurrentTab(tab_num);

                    }, 5000);

                } else {
                    ErrorReporter.report(new Throwable("boughtProduct was null after purchase consumption! order id: " + purchase.b()));
                }
            }
        }
    }

    @Override
    public void onPurchaseValidationFailed(Purchase purchase, Exception exception) {

        Logger2.log("MainActivity", "PaymentDebug onPurchaseValidationFailed");

        // Empty strings stand in for a missing message or purchase, so the report is always sent.
        String errorReceipt;
        String errorMsg;
        if (exception != null && exception.getMessage() != null) {
            errorMsg = exception.getMessage();
        } else {
            errorMsg = "";
        }
        if (purchase != null) {
            errorReceipt = purchase.c();
        } else {
            errorReceipt = "";
        }
        ErrorReporter.report(new Throwable("onPurchaseValidationFailed. error: " + errorMsg + " receipt: " + errorReceipt));

        HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().generalErrorArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, additionalInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        try {
            Logger2.log("MainActivity","imageDebug imgUploadDebug:    onActivityResult(" + "requestCode = " + requestCode + " , resultCode = " + resultCode + " , returnedIntent != null = " + (returnedIntent != null));

            // 1. Handle crop result
            if (requestCode == 69 && returnedIntent != null && resultCode == RESULT_OK) {
                ImageCropHelper.getInstance().handleCropResultAsync(returnedIntent);
                return;
            }

            // 2. Results handled by the location manager
            if (sharedInstance != null && sharedInstance.onActivityResult(requestCode, resultCode, returnedIntent)) {
                return;
            }

            // 3. Ignore cancelled results without data for request codes 0 and 1
            boolean isWarningCancel = (requestCode == 1 || requestCode == 0) && resultCode == 0 && returnedIntent == null;
            if (isWarningCancel) {
                return;
            }

            // 4. Forward the Result for camera-based profile picture handling
            Logger2.debug("MainActivity", "onActivityResult called");
            super.onActivityResult(requestCode, resultCode, returnedIntent);

            // The request code is compared with the enum ordinal, so reordering ResultAction
            // changes which code matches.
            if (requestCode == ResultAction.UserProfileTakePictureFromCamera.ordinal() && returnedIntent != null &&
                    resultCode == RESULT_OK) {
                boolean isProfilePhoto = false;
                int ownPhotoID = 0;

                Bundle extras = returnedIntent.getExtras();

                if (extras != null && extras.get("profilePhoto") != null && extras.get("profilePhoto") instanceof Boolean) {
                    isProfilePhoto = (boolean) extras.get("profilePhoto");
                }

                if (extras != null && extras.get("photoId") != null && extras.get("photoId") instanceof Integer) {
                    ownPhotoID = (int) extras.get("photoId");
                }

                // The camera result is handed to the crop helper as well as to the profile
                // fragment.
                ImageCropHelper.getInstance().handleCropResultAsync(returnedIntent);

                // Find the target fragment, falling back to a tag prefix match
                String targetTag = "UserProfileRedesignedFragment";
                FragmentManager fm = getSupportFragmentManager();
                Fragment targetFragment = fm.findFragmentByTag(targetTag);

                // When no fragment has the exact tag, every fragment whose tag starts with it gets
                // the result, possibly more than one.
                if (targetFragment == null) {
                    List<Fragment> fragments = fm.getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.getTag() != null && fragment.getTag().startsWith(targetTag)) {
                            Logger2.log("MainActivity","imgUploadDebug:    onActivityResult - fallback calling " + fragment.getTag() + " + .onActivityResult() with result");
                            fragment.onActivityResult(requestCode, resultCode, returnedIntent);
                        }
                    }
                } else {
                    Logger2.log("MainActivity","imgUploadDebug:    onActivityResult - calling " + targetTag + " + .onActivityResult with result");
                    targetFragment.onActivityResult(requestCode, resultCode, returnedIntent);
                }

            } else if (requestCode == ResultAction.UserProfileTakePictureFromCamera.ordinal() && returnedIntent == null && resultCode == RESULT_OK) {
                FragmentManager fm = getSupportFragmentManager();
                String targetTag = "UserProfileRedesignedFragment";
                Fragment targetFragment = fm.findFragmentByTag(targetTag);

                if (targetFragment == null) {
                    List<Fragment> fragments = fm.getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.getTag() != null && fragment.getTag().startsWith(targetTag)) {
                            Logger2.log("MainActivity","imageDebug:    onActivityResult - fallback calling " + fragment.getTag() + " + .onActivityResult() without result");
                            fragment.onActivityResult(requestCode, resultCode, null);
                        }
                    }
                } else {
                    Logger2.log("MainActivity","imageDebug:    onActivityResult - calling " + targetTag + " + .onActivityResult without result");
                    targetFragment.onActivityResult(requestCode, resultCode, null);
                }
            }

        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    public void handleDeepLinkUri(Uri uriLink, Intent intent_initial) {

        Logger2.log("MainActivity", "intentStartupDebug:    _handleUriFromIntentForDeepLinkAction, uriLink = " + uriLink);

        final ViewManager viewManager = ViewManager.getInstance();
        // The link is dropped without a log when there is no path, the data service is not
        // initialized, or deep links are blocked.
        if (viewManager != null && uriLink != null && uriLink.getPath() != null && DataService.getInstance().isInitialized() && !DataService.getInstance().isDeepLinkBlocked()) {
            Logger2.log("MainActivity", "intentStartupDebug:    _handleUriFromIntentForDeepLinkAction - viewManager != null && uriLink != null && uriLink.getPath() != null");

            final String path = uriLink.getPath();
            // The post runs even on the main thread, so handling waits until the current message
            // has finished.
            new Handler(Looper.getMainLooper()).post(() -> {
                handleDeepLink(path, intent_initial, viewManager, uriLink);
            });
        }
    }

    public void submitLocationToServerIfAvailable2() {
        Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable()");
        Location lastLocation;

        // Nothing is submitted until a location manager exists and has a last location.
        if (sharedInstance != null) {
            lastLocation = sharedInstance.getLastLocation2();
            if (lastLocation != null) {
                Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable() lastLocation != null");
                DataService.getInstance().submitLocation(lastLocation);

            } else {
                Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable() lastLocation is still null!");
            }
        }
    }

}
