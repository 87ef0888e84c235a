package com.example.myapp;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;

import app.auth.FacebookManager;
import app.auth.GoogleLoginManager;
import dating.tindoo.app.R;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.chat.InternalNotificationManager;
import app.notifications.MyNotificationManager;
import ui.ScreenManager;
import util.AppLog;
import app.util.Utils;

/**
 * Host activity for the app's pages. Much of its state is static, so it is shared across instances
 * and outlives recreation. getInstance() returns whatever instance holds, which can be null.
 */
public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {

    private static boolean connectionLostHandled;
    private static volatile BillingManager sharedInstance;
    /**
     * Pairs attaching with detaching the local receivers. detachBroadcastListeners atomically
     * swaps it to false, so repeated or concurrent detach calls unregister only once.
     */
    private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);
    public static boolean authErrorHandled = false;
    private static boolean isNetworkReceiverRegistered = false;
    private static boolean bootstrapStarted = false;
    /**
     * isFirstLaunch holds the last known connection state for handleConnectionChange and
     * finishIfDisconnected. True means connected, or not yet seen offline. False means a loss was
     * handled and recovery is pending. Because it starts true, a first "connected" event changes
     * nothing.
     */
    private static boolean isFirstLaunch = true;
    private static boolean connectionLostPending = false;
    private static volatile MainActivity instance = null;
    private ScreenManager screenManager;
    public View mainContentView;
    private View altBottomNavLuckySpin;
    private View topBarView;
    private View sideMenuView;
    private View bottomBarView;
    private View loadingView;
    private View altBottomNavMatchGameTouchArea;
    private View altBottomNavRadarTouchArea;
    private View altBottomNavContactsTouchArea;
    private View altBottomNavChatsTouchArea;
    private TextView titleTextView;
    private boolean initialized;
    private long lastOnPauseTime;
    private String pendingAction;
    private boolean bottomNavSwitching;
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private ScheduledExecutorService scheduledExecutor;
    public boolean canShowContent;
    private long bottomNavSwitchDelay;
    private boolean isResumed;
    private long lastBottomNavSwitchTime;
    public boolean isStarted;
    public long lastInteractionTime;
    public ClickBlockFrameLayout altBottomNavigation;
    public ClickBlockFrameLayout blockerTop;
    public ClickBlockFrameLayout blockerBottom;
    public ClickBlockFrameLayout blockerExtra;
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    public Intent pendingIntent = null;
    private Handler mainHandler = null;
    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver loginReceiver;
    protected BroadcastReceiver appStateReceiver;
    private final BroadcastReceiver balanceRefreshReceiver;
    private final Runnable pendingRunnable;
    private final BroadcastReceiver facebookBasicSetupReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private final BroadcastReceiver inAppPurchaseReceiver;
    private final BroadcastReceiver fragmentReselectReceiver;
    private final BroadcastReceiver logoutReceiver2;
    private final BroadcastReceiver facebookLoginReceiver;
    private final BroadcastReceiver creditsBuyConfirmationReceiver;
    private final BroadcastReceiver balanceReportReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver appStateReceiver2;
    private final BroadcastReceiver apiErrorReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final BroadcastReceiver billingReceiver2;
    private final BroadcastReceiver profileVisitReceiver;
    private final BroadcastReceiver bookmarkReceiver;
    private final BroadcastReceiver billingReceiver;
    private final BroadcastReceiver connectivityReceiver2;
    private final BroadcastReceiver emailValidatedReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    private final BroadcastReceiver connectivityReceiverExtra;
    private final Handler uiHandler;
    private final Runnable deferredRunnable;
    final HashMap<String, String> deepLinkParams;

    private static void handleIntentSenderResult(ActivityResult result) {
    }

    /**
     * Unregisters every local receiver and clears the alt bottom nav click listeners. The
     * application null check comes before getAndSet. That way an early return leaves
     * receiversAttached untouched, and a later call can still detach.
     */
    private void detachBroadcastListeners() {
        AppLog.debug("MainActivity", "purchaseDebug:    _detachBroadcastListeners()");

        if (MyApplication.getInstance() == null) {
            return;
        }

        // cas thread-safe : un seul thread passe
        if (!receiversAttached.getAndSet(false)) {
            return;
        }

        // One try covers every unregister, so a throw stops the remaining ones; the error is only
        // logged.
        try {
            AppLog.debug("MainActivity", "purchaseDebug:    MainActivity - _detachBroadcastListeners() - detaching receivers");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(appStateReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(dailyCreditReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(emailValidatedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(bookmarkReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(billingReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(facebookBasicSetupReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(apiErrorReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(facebookLoginReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(facebookAuthReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(chatMessageReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(inAppPurchaseReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(creditsBuyConfirmationReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(balanceReportReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(profileVisitReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(appStateReceiver2);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(balanceRefreshReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentReselectReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(logoutReceiver2);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(connectivityReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(connectivityReceiverExtra);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(logoutReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(loginReceiver);
        } catch (Throwable e) {
            ErrorReporter.logThrowable(e);
        }

        // Only the lucky spin view is null-checked. The four touch areas are expected to be bound
        // together with it.
        if (altBottomNavLuckySpin != null) {
            altBottomNavLuckySpin.setOnClickListener(null);
            altBottomNavMatchGameTouchArea.setOnClickListener(null);
            altBottomNavRadarTouchArea.setOnClickListener(null);
            altBottomNavContactsTouchArea.setOnClickListener(null);
            altBottomNavChatsTouchArea.setOnClickListener(null);
        }
    }

    /**
     * Resets only when the id matches the current tab; any other id does nothing.
     */
    private static void resetIfCurrentTab(int menuItemId) {
        if (menuItemId == DataService.getInstance().getCurrentTabId()) {
            DataService.getInstance().resetCurrentTab();
        }
    }

    /**
     * Each call adds another listener to the fragment manager, so it should run once per activity
     * instance. Otherwise the action bar updates several times per back stack change.
     */
    private void registerBackStackListener() {
        AppLog.debug("MainActivity", "sharedPrefsDebug:    doOnPostCreateTasks()");

        // Register on FragmentManager to catch fragment backstack changes
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            updateActionBarForPage();
        });

        AppLog.debug("MainActivity", "sharedPrefsDebug:    doOnPostCreateTasks() - finished");
    }

    private void clearPendingFlagOnStop() {
        if (isResumed) {
            canShowContent = false;
        }
    }

    /**
     * Schedules a relaunch of the package's launch activity through AlarmManager, then ends the
     * process. The alarm is set 1500 ms ahead so the old process is gone before it fires; for
     * example, now = 1,000,000 fires at 1,001,500. A null context, PackageManager or launch intent
     * is logged, and the method returns without restarting. A null AlarmManager still reaches
     * startRestartIntent and System.exit.
     */
    public static void restartApp(Context context) {
        AppLog.debug("MainActivity", "intentStartupDebug:    doRestart()");
        boolean isRestarting = false;
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(268435456);
                        mStartActivity.addFlags(67108864);
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 223344, mStartActivity, 335544320);
                        AlarmManager mgr = (AlarmManager) context.getSystemService("alarm");
                        if (mgr != null) {
                            mgr.setAndAllowWhileIdle(0, System.currentTimeMillis() + 1500L, mPendingIntent);
                            AppLog.debug("doRestart", "intentStartupDebug:    doRestart() - Alarmmanager was set");
                        }
                        startRestartIntent();
                        System.exit(0);
                        isRestarting = true;
                    } else {
                        ErrorReporter.logException(new Exception("doRestart" + " Was not able to restart application, mStartActivity null"), "doRestart" + " Was not able to restart application, mStartActivity null");
                    }
                } else {
                    ErrorReporter.logException(new Exception("doRestart" + " Was not able to restart application, PM null"), "doRestart" + " Was not able to restart application, PM null");
                }
            } else {
                ErrorReporter.logException(new Exception("doRestart" + " Was not able to restart application, Context null"), "doRestart" + " Was not able to restart application, Context null");
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, "doRestart" + " Was not able to restart application");
        }
        connectionLostHandled = isRestarting;
    }

    private void clearPendingFlagOnPause() {
        if (isResumed) {
            canShowContent = false;
        }
    }

    /**
     * The token is cached in DeviceConstants before registering, so fetchPushTokenIfNeeded can
     * re-register from the cache later.
     */
    private static void storePushToken(String deviceToken) {
        DeviceConstants.pushToken = deviceToken;
        DataService.getInstance().registerPushToken(DeviceConstants.pushToken);
    }

    private static void openUserProfile(UserProfile currentUser) {
        Utils.openChatPage(currentUser.getSlug(), currentUser.getUsername());
    }

    private static void openUserProfileScrolled(UserProfile currentUser) {
        Utils.showUserProfile2(currentUser.getSlug(), currentUser.getUsername(), true);
    }

    /**
     * An email that is null, empty or contains the text "null" skips validation and hides the
     * splash. profileSlug is sent as the old mail only when non-null. In both cases a pending
     * startup intent is handled afterwards, but only if its data has a non-empty path.
     */
    private void validateMailAndLogin(String randomEmail, String profileSlug) {

        if (!(randomEmail == null || randomEmail.isEmpty() || randomEmail.contains("null"))) {
            ValidateEmailRequestDto validateEmailRequest = new ValidateEmailRequestDto();
            validateEmailRequest.setMail(randomEmail);
            if (profileSlug != null) {
                validateEmailRequest.setOldMail(profileSlug);
            }
            AppLog.debug("MainActivity", "startDebug:    startAutoLogin() - calling validateFinalRegistrationRequest");
            DataService.getInstance().validateFinalRegistrationRequest(validateEmailRequest, false);
        } else {
            NavigationManager.getInstance().hideSplashScreen(false);
        }

        if (pendingIntent != null && pendingIntent.getData() != null && pendingIntent.getData().getPath() != null && !pendingIntent.getData().getPath().isEmpty()) {
            handleStartupIntent(pendingIntent);
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * The email is generated on the calling thread, and validation always runs on the main thread.
     * It uses runOnUiThread while the activity is alive, otherwise a post to the main looper. Any
     * exception hides the splash so startup does not stay blocked.
     */
    private void startAutoLogin4() {
        try {
            AppLog.debug("MainActivity", "startDebug:    startAutoLogin()");

            final String randomEmail = RegistrationFormController.getInstance().generateEmail();
            Runnable task = () -> validateMailAndLogin(randomEmail, null);

            if (this.isActivityAlive()) {
                runOnUiThread(task);

            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        } catch (Exception e) {
            AppLog.debug("MainActivity", "startDebug:    startAutoLogin() - triggerDeviceAdIdDiscoveryAndDeliveryProcessInThread - exception = " + e);
            ErrorReporter.logException(e, "MainActivity: error get DEVICE_ADVERTISING_ID in Thread");
            NavigationManager.getInstance().hideSplashScreen(false);
        }

    }

    /**
     * The flag is per instance, so a recreated activity runs these calls again.
     */
    private void initServicesOnce() {
        if (initialized) {
            return;
        }
        initialized = true;

        FacebookManager.getInstance(this).checkLoginState();
        GoogleLoginManager.getInstance().signOut2();
    }

    /** @return true si l’activity a été fermée */
    public static boolean finishIfDisconnected() {
        if (!isFirstLaunch && NavigationManager.getInstance().isSplashScreenVisible()) {
            if (!InternalNotificationManager.getInstance().isActive()) {
                getInstance().finish();
                return true;
            }
            if (InternalNotificationManager.getInstance().isCurrentSticky()) {
                InternalNotificationManager.getInstance().dismiss(null);
            }
        }
        return false;
    }

    /**
     * Keeps a single polling loop on mainHandler. A second call clears every pending callback and
     * message on that handler and restarts the first delay. Server state is requested on every
     * tick, but live points are pulled only while ApiClient reports connected.
     */
    private void schedulePeriodicStatePull(long delayMillis) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        } else {
            mainHandler.removeCallbacksAndMessages(null);
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiClient.getInstance().requestServerState();

                if (ApiClient.getInstance().isConnected()) {
                    DataService.getInstance().pullAndUpdateLivePointsStatus();
                }

                AppLog.debug("MainActivity", "requestServerState pullAndUpdateLivePointsStatus. isConnected? " + ApiClient.getInstance().isConnected());

                // Reposts itself every 60000 ms. The loop ends only when callbacks on mainHandler
                // are removed.
                mainHandler.postDelayed(this, 60000L);
            }
        }, delayMillis);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void handleConnectionChange(boolean isConnected, boolean sendBroadcast) {
        // The flag flips before any UI work, so a repeated call during this recovery is treated as
        // a no-op.
        if (isConnected && !isFirstLaunch) {
            isFirstLaunch = true;
            if (isActivityAlive()) {
                NavigationManager.getInstance().showSplashLoader(0);
                MyNotificationManager.getInstance().showSnackbar(MainActivity.getInstance(), MainActivity.getInstance().findViewById(R.id.root_layout), MainActivity.this.getString(R.string.connection_success_notif_text), false, null, null, 0);
                if (sendBroadcast) {
                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        startAutoLogin3(false);
                    } else if (authErrorHandled) {
                        AppLog.debug("MainActivity", "connectionDebug _handleConnectionRecovered - hideSplashScreenViewsNew. isAutoLoginProcessDone true sendBroadcast true");
                        NavigationManager.getInstance().hideSplashScreenDelayed(false, true);
                    }
                } else if (authErrorHandled) {
                    AppLog.debug("MainActivity", "connectionDebug _handleConnectionRecovered - hideSplashScreenViewsNew. isAutoLoginProcessDone true sendBroadcast false");
                    NavigationManager.getInstance().hideSplashScreenDelayed(false, true);
                }
                if (InternalNotificationManager.getInstance().isCurrentSticky()) {
                    InternalNotificationManager.getInstance().dismiss(null);
                }
                AppLog.debug("MainActivity", "connectionDebug _handleConnectionRecovered");
            }
            // Clicks are unblocked even when the activity is not alive. Each blocker is
            // null-checked because these views may not be set yet.
            if (MainActivity.this.blockerTop != null) {
                MainActivity.this.blockerTop.setBlockClicks(false);
            }
            if (MainActivity.this.blockerBottom != null) {
                MainActivity.this.blockerBottom.setBlockClicks(false);
            }
            if (MainActivity.this.blockerExtra != null) {
                MainActivity.this.blockerExtra.setBlockClicks(false);
            }
            if (MainActivity.this.altBottomNavigation != null) {
                MainActivity.this.altBottomNavigation.setBlockClicks(false);
            }
            if (sendBroadcast) {
                Intent intent = new Intent("NOTIF_Intent_ConnectionRecovered");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                AnalyticsService.getInstance().refreshRemoteConfig();
            }
            DataService.getInstance().onConnectionRestored();
            DataService.getInstance().refreshAfterConnectionRestored();
        } else if (!isConnected && isFirstLaunch) {
            isFirstLaunch = false;
            connectionLostPending = true;
            if (isActivityAlive()) {
                NavigationManager.getInstance().showSplashLoader(R.string.app_user_offline);
                MyNotificationManager.getInstance().showSnackbar(MainActivity.getInstance(), MainActivity.getInstance().findViewById(R.id.root_layout), getString(R.string.app_user_offline), true, null, null, 30000);
            }
            if (MainActivity.this.blockerTop != null) {
                MainActivity.this.blockerTop.setBlockClicks(true);
            }
            if (MainActivity.this.blockerBottom != null) {
                MainActivity.this.blockerBottom.setBlockClicks(true);
            }
            if (MainActivity.this.blockerExtra != null) {
                MainActivity.this.blockerExtra.setBlockClicks(true);
            }
            if (MainActivity.this.altBottomNavigation != null) {
                MainActivity.this.altBottomNavigation.setBlockClicks(true);
            }
            if (sendBroadcast) {

                Intent intent = new Intent("NOTIF_Intent_ConnectionLost");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);

            }
            // handleConnectionLost runs 30000 ms later on the main looper, matching the 30-second
            // offline snackbar. It is not cancelled here if the connection comes back within that
            // time.
            new Handler(Looper.getMainLooper()).postDelayed(() -> handleConnectionLost(sendBroadcast), 30000L);
        } else {
            AppLog.debug("MainActivity", "connectionDebug else case");
        }
    }

    /**
     * pushTokenRequested stops further Firebase token requests once one has been made. A cached
     * token is re-registered directly without asking Firebase.
     */
    private void fetchPushTokenIfNeeded() {
        if (DeviceConstants.pushToken == null) {
            if (DeviceConstants.pushTokenRequested) {
                return;
            }
            DeviceConstants.pushTokenRequested = true;
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(MainActivity::storePushToken);
        } else {
            DataService.getInstance().registerPushToken(DeviceConstants.pushToken);
        }
    }

    /**
     * Navigates only when not already on the target page. The fourth item treats any of the four
     * contact list pages as already there.
     */
    private void onBottomNavItemSelected(MenuItem item) {
        Identifiers.PageIdentifier currentPage = NavigationManager.getInstance().getCurrentPage2();
        if (item.getItemId() == R.id.bottom_nav_menu_first_item) {

            if (currentPage != Identifiers.PageIdentifier.PAGE_LUCKY_SPIN) {
                Utils.openLuckySpin();
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_second_item) {
            if (currentPage != Identifiers.PageIdentifier.Page_MatchGame) {
                Utils.openMatchGame();
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_third_item) {
            if (currentPage != Identifiers.PageIdentifier.PAGE_MAIN) {
                NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_MAIN, null);
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_fourth_item) {
            if (currentPage != Identifiers.PageIdentifier.PAGE_VISITORS_LIST && currentPage != Identifiers.PageIdentifier.PAGE_LIKE_LIST && currentPage != Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST && currentPage != Identifiers.PageIdentifier.PAGE_MATCHES_LIST) {
                NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_fifth_item) {
            if (currentPage != Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST) {
                NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
            }
        }
    }

    /**
     * Uses the first non-null entry of the list returned by e(). A null purchase, or a list with
     * no non-null entry, passes null on.
     */
    private void handlePurchaseResult(Purchase purchase, boolean isRestore) {
        String paymentId = null;

        if (purchase != null) {
            for (int i = 0; i < purchase.e().size(); i++) {
                paymentId = (String) purchase.e().get(i);
                if (paymentId != null) {
                    break;
                }
            }
        }

        handlePaymentSplash(paymentId, 8, isRestore);
    }

    /**
     * The debounce delay is computed once per instance: 1000 ms on low-memory devices, 600 ms
     * otherwise. Reselecting the current page broadcasts NOTIF_FRAGMENT_RESELECTED and skips the
     * debounce. The radar item counts both radar pages as current, and the contacts item counts
     * the four list pages.
     */
    private void onAltBottomNavSelected(int menuItemId) {

        if (bottomNavSwitchDelay == 0L) {
            bottomNavSwitchDelay = MyApplication.getInstance().isLowMemoryDevice() ? 1000L : 600L;
        }
        Identifiers.PageIdentifier currentPage = NavigationManager.getInstance().getCurrentPage2();

        boolean isSamePageSelected =
                menuItemId == R.id.alt_bottom_nav_lucky_spin && currentPage == Identifiers.PageIdentifier.PAGE_LUCKY_SPIN ||
                        menuItemId == R.id.alt_bottom_nav_match_game_touch_area && currentPage == Identifiers.PageIdentifier.Page_MatchGame ||
                        menuItemId == R.id.alt_bottom_nav_radar_touch_area && (currentPage == Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR || currentPage == Identifiers.PageIdentifier.PAGE_RADAR_LIST) ||
                        menuItemId == R.id.alt_bottom_nav_contacts_touch_area && (currentPage == Identifiers.PageIdentifier.PAGE_VISITORS_LIST || currentPage == Identifiers.PageIdentifier.PAGE_LIKE_LIST || currentPage == Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST || currentPage == Identifiers.PageIdentifier.PAGE_MATCHES_LIST) ||
                        menuItemId == R.id.alt_bottom_nav_chats_touch_area && currentPage == Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST;

        if (isSamePageSelected) {
            AppLog.debug("MainActivity", "BOTTOMNAV same item selected.");
            Intent fragmentReselectedIntent = new Intent("NOTIF_FRAGMENT_RESELECTED");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(fragmentReselectedIntent);
            return;
        }

        // Taps within the delay of the last switch are dropped, including one exactly at the
        // boundary. For example, last switch 10,000 and delay 600 ignores taps up to 10,600.
        if (System.currentTimeMillis() <= lastBottomNavSwitchTime + bottomNavSwitchDelay) {
            return;
        }
        lastBottomNavSwitchTime = System.currentTimeMillis();
        bottomNavSwitching = false;

        AppLog.debug("MainActivity", "BOTTOMNAV switching..");

        // Lucky spin is the only target that does not fade the label text views.
        if (menuItemId == R.id.alt_bottom_nav_lucky_spin) {
            Utils.openLuckySpin();
        } else if (menuItemId == R.id.alt_bottom_nav_match_game_touch_area) {
            Utils.openMatchGame();
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_radar_touch_area) {
            Utils.openRadarCircular();
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_contacts_touch_area) {
            NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_chats_touch_area) {
            NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
            fadeAltBottomNavigationTextViews(menuItemId);
        }
    }
}
