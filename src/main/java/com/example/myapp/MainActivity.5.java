package com.example.myapp;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.PromoTileEvent;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;
import app.notifications.MyNotificationManager;
import app.billing.pricing.ReferrerInfo;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import text.StringUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import dating.tindoo.app.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main screen: hosts the bottom navigation, maps deep links to pages through ViewManager, and
 * handles logout and connection loss. The static fields are shared by every instance and keep
 * their values across activity recreation for as long as the process lives.
 */
public class MainActivity extends AppCompatActivity implements g, LocationAwareListener, OnGoogleAdIdReadListener {
    private static boolean isDebugMode;
    private static volatile BillingManager sharedInstance;
    private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);
    private static boolean isBillingReady = false;
    public static boolean autoLoginEnabled = false;
    public static boolean authErrorHandled = false;
    private static boolean deepLinkHandled = false;
    private static boolean isNetworkReceiverRegistered = false;
    private static boolean bootstrapStarted = false;
    public static boolean connectionLostHandled = false;
    private static boolean isFirstLaunch = true;
    private static boolean connectionLostPending = false;

    private ImageView bannerImage;
    private long resumeTimestamp;
    private boolean pendingBottomNavSelection;
    private boolean skipNextNavigationReselection;
    private boolean bottomNavSwitchHandled;
    private long bottomNavSwitchInterval;
    private boolean isResumed;
    private long bottomNavSwitchDelay;
    private long lastBottomNavSwitchTime;
    public boolean isReady;
    public BottomNavigationView bottomNav;
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    private boolean finishing = false;

    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;

    private final BroadcastReceiver fragmentReselectReceiver;
    private final BroadcastReceiver apiErrorReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final Handler uiHandler;
    final Handler currencyHandler;
    private final Runnable pendingRunnable;

    final HashMap<String, ReferrerInfo> cachedSubscriptions;
    final HashMap<String, ReferrerInfo> cachedProductDetails;

    final HashMap<String, String> deepLinkParams;

    /**
     * Dispatches a deep link by its path. Most paths are suffix-matched with endsWith. The
     * profile, chat, in-app purchase, coupon and email confirmation paths use String.matches, so
     * their resource strings are regular expressions that must match the whole path. The marketing
     * button link works without a logged-in user; all others except email confirmation need
     * getCurrentUser() to be non-null.
     */
    private void handleDeepLink(String byName, Intent intent, ViewManager viewManager, Uri uri) {
        if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MARKETING_BUTTON_PRESSED))) {
            // marketing message button clicked (using wrapper deeplink)
            try {
                Logger2.debug("MainActivity", "marketing message button click wrapper deeplink found");

                MarketingMessageContent msg = (MarketingMessageContent) intent.getSerializableExtra("marketing_message_content");

                if (msg != null && msg.campaignIsCurrentlyActive(true)) {
                    AnalyticsService.getInstance().onMarketingButtonTapped(msg);
                } else {
                    Logger2.error("MainActivity", "marketing message button deeplink data is invalid or campaign is not active");
                }
            } catch (Throwable ex) {
                ErrorReporter.logException(ex);
            }
        } else if (DataCachingManager.getInstance().getCurrentUser() != null) {

            // These checks are independent ifs, not else-ifs, so a path matching several entries
            // runs each matching action in turn.
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_ALL_CHATS))) {
                //deeplink was triggered for all chats
                Bundle bundle = new Bundle();
                bundle.putBoolean("IGNORE_LAST_STATE", true);
                viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, bundle);
            }

            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MATCHES))) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IGNORE_LAST_STATE", true);
                viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_MATCHES_LIST, bundle);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_VISITS))) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IGNORE_LAST_STATE", true);
                viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_VISITORS_LIST, bundle);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_LIKE_ME))) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IGNORE_LAST_STATE", true);
                viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST, bundle);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_I_LIKE))) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("IGNORE_LAST_STATE", true);
                viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_LIKE_LIST, bundle);
            }
            if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_USER_PROFILE))) {
                String name = uri.getLastPathSegment();
                Logger2.debug("MainActivity", "intentStartupDebug:    opening profile page for slug " + name);
                Utils.showUserProfileBySlug(name);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_OWN_USER_PROFILE))) {
                Utils.showUserProfileBySlug(DataCachingManager.getInstance().getCurrentUser().getSlug());
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_LUCKY_SPIN))) {
                if (Utils.canOpenLuckySpin(DataService.getInstance())) {
                    viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_LUCKY_SPIN, null);
                }
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_SETTINGS))) {
                Utils.openSettings();
            }
            if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_A_CHAT))) {
                String otherUserSlug = uri.getLastPathSegment();
                Bundle bundle = new Bundle();
                bundle.putString(Identifiers.ParameterKeysIdentifiers.param1.name(), otherUserSlug);
                viewManager.goToPage2(Identifiers.PageIdentifier.Page_Chat, bundle);
            }
            if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_IAP))) {
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_CHECKOUT))) {
                boolean shouldDelayedAction = false;
                // The page is deferred only when a product config exists but lists no Google
                // products; with no config at all it opens immediately. In the deferred case the
                // call posted after 1000 ms is resetAppFlag, not openBuyCreditsPageWithFlag.
                if (ApiClient.getInstance().getProductConfig() != null && (ApiClient.getInstance().getProductConfig().getGoogleProducts() == null || ApiClient.getInstance().getProductConfig().getGoogleProducts().size() <= 0))
                    shouldDelayedAction = true;

                if (shouldDelayedAction) {
                    // products are not loaded yet
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(MainActivity::resetAppFlag, 1000);
                } else
                    Utils.openBuyCreditsPageWithFlag(false);
            }

            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_FULL_CHECKOUT))) {
                // Order matters: this reads the running flag before setAppRunning below is called.
                if (!SharedPreferencesManager.getInstance().isAppRunning()
                        && ViewManager.getInstance().getCurrentPage() == Identifiers.PageIdentifier.Page_BuyCredits) {
                    Intent feedItemsRefreshIntent = new Intent("NOTIF_Intent_ConnectionRecovered");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(feedItemsRefreshIntent);
                }
                SharedPreferencesManager.getInstance().setAppRunning();

                boolean shouldDelayedAction = false;
                if (ApiClient.getInstance().getProductConfig() != null && (ApiClient.getInstance().getProductConfig().getGoogleProducts() == null || ApiClient.getInstance().getProductConfig().getGoogleProducts().size() <= 0))
                    shouldDelayedAction = true;

                if (shouldDelayedAction) {
                    // products are not loaded yet
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Same deferral rule as the plain checkout link, here posting setAppFlag after
                    // 1000 ms.
                    handler.postDelayed(MainActivity::setAppFlag, 1000);
                } else
                    Utils.openBuyCreditsPageWithFlag(true);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_CREDIT_HISTORY))) {
                viewManager.goToPage2(Identifiers.PageIdentifier.Page_CreditDetailsHistory, null);
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_FYBER_OFFER_WALL))) {
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MATCH_GAME))) {
                Utils.openMatchGame();
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_RADAR_CIRCULAR))) {
                Utils.openRadarCircular();
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_RADAR_LIST))) {
                Utils.openRadarList();
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_PROMO_CARD))) {
                ArrayList<PromoTileEvent> visiblePromoTileEvents = DataCachingManager.getInstance().getCurrentlyVisiblePromoTileEvents2();
                // Only the first visible promo tile is considered. If it has no fullscreen page,
                // nothing opens.
                if (visiblePromoTileEvents != null && visiblePromoTileEvents.size() > 0) {
                    if (visiblePromoTileEvents.get(0).getHasFullscreenPage()) {
                        //open the fullscreen page
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(Identifiers.ParameterKeysIdentifiers.param1.name(), visiblePromoTileEvents.get(0));
                        viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN, bundle);
                    }
                }
            }
            if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_COUPON_REDEEM))) {
                Logger2.debug("MainActivity", "intentStartupDebug:    _handleUriFromIntentForDeepLinkAction - coupons-deeplink detected");
                String couponCode = uri.getLastPathSegment();
                // A path without segments yields null and no redemption; otherwise surrounding
                // whitespace is trimmed first.
                if (couponCode != null) {
                    couponCode = couponCode.trim();

                    DataService.getInstance().redeemCoupon(couponCode);
                }
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MOST_RECENT_CHAT))) {
                String otherUserSlug = null;
                if (DataCachingManager.getInstance().getConversationResponses().size() > 0 && DataCachingManager.getInstance().getConversationResponses().get(0) != null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getConversationResponses().get(0).getSlug())) {
                    // Only the first two conversations are examined. If the first is the marketing
                    // channel, the second is used, provided it has a slug. If neither qualifies,
                    // nothing opens.
                    if (DataCachingManager.getInstance().getConversationResponses().get(0).getIsMarketingChannel()) {
                        if (DataCachingManager.getInstance().getConversationResponses().size() > 1 && DataCachingManager.getInstance().getConversationResponses().get(1) != null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getConversationResponses().get(1).getSlug()))
                            otherUserSlug = DataCachingManager.getInstance().getConversationResponses().get(1).getSlug();
                    } else
                        otherUserSlug = DataCachingManager.getInstance().getConversationResponses().get(0).getSlug();
                }
                if (otherUserSlug != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(Identifiers.ParameterKeysIdentifiers.param1.name(), otherUserSlug);
                    viewManager.goToPage2(Identifiers.PageIdentifier.Page_Chat, bundle);
                }
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MOST_RECENT_UNANSWERED_CHAT))) {
                String otherUserSlug = null;
                // The loop only runs when the first conversation exists and has a slug. Otherwise,
                // or when no unread message from the other user is found, the conversation list
                // opens instead.
                if (DataCachingManager.getInstance().getConversationResponses().size() > 0 && DataCachingManager.getInstance().getConversationResponses().get(0) != null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getConversationResponses().get(0).getSlug())) {
                    for (ConversationResponse response : DataCachingManager.getInstance().getConversationResponses()) {
                        // first chat whose last message came from the other user and is still unread
                        if (!response.getLast_message().isMaster() && !response.getLast_message().isRead() && StringUtils.isNotEmpty(response.getSlug()) && !response.getIsMarketingChannel()) {
                            otherUserSlug = response.getSlug();
                            break;
                        }
                    }
                }

                Bundle bundle = new Bundle();
                if (otherUserSlug != null) {
                    bundle.putString(Identifiers.ParameterKeysIdentifiers.param1.name(), otherUserSlug);
                    viewManager.goToPage2(Identifiers.PageIdentifier.Page_Chat, bundle);
                } else {
                    //no chats waiting for reply, open chat list
                    bundle.putBoolean("IGNORE_LAST_STATE", true);
                    viewManager.goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, bundle);
                }
            }
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MARKETING_IAN))) {
                // in-app notification clicked
                try {
                    MarketingMessageContent msg = (MarketingMessageContent) intent.getSerializableExtra("marketing_message_content");

                    if (msg != null && msg.campaignIsCurrentlyActive(true)) {
                        // show fullscreen notification
                        MyNotificationManager.getInstance().showMarketingFullscreenNotification2(msg, true);
                    } else {
                        Logger2.error("MainActivity", "marketing message deeplink data is null or campaign is not active");
                    }
                } catch (Throwable ex) {
                    ErrorReporter.logException(ex);
                }
            }
        } else if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_CHECKOUT)) || byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_FULL_CHECKOUT))) {
            ErrorReporter.logError(new Throwable("checkout deeplink used when logged out"), "checkout deeplink used when logged out");
        }

        // Outside the login check, so email confirmation runs whether or not a user is logged in.
        // The last path segment is passed as-is.
        if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_EMAIL_CONFIRMATION))) {
            String securityToken = uri.getLastPathSegment();
            DataService.getInstance().confirmEmail(securityToken);
        }
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    /**
     * finishing is set in both cases. With delay, the task is moved to the back after 150 ms and
     * the activity stays alive; without it, the activity is finished at once.
     */
    private void finishOrMinimize(boolean delay) {
        this.finishing = true;

        if (delay) {
            new Handler(Looper.getMainLooper()).postDelayed(this::moveToBackground, 150);
        } else
            finish();
    }

    private void updateActionBarForPage() {
        // Update the ActionBar on each page change
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage();

        if (currentPage != null) {
            // Marks the next bottom bar selection as code-driven. onBottomNavItemSelected2 then
            // applies it without throttling, and onBottomNavReselected skips the reselect
            // broadcast once.
            skipNextNavigationReselection = true;
            // handle showing/hiding back-arrow on the action bar
            switch (currentPage) {
                case PAGE_RADAR_CIRCULAR:
                case PAGE_RADAR_LIST:
                case PAGE_SEARCH:
                case PAGE_MAIN:
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    break;
                case PAGE_MATCHES_LIST:
                case PAGE_VISITORS_LIST:
                case PAGE_LIKE_LIST:
                case PAGE_LIKE_ME_LIST:
                case Page_MatchGame:
                case PAGE_CONVERSATIONS_LIST:
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    break;
                default:
                    Logger2.debug("MainActivity", "drawerDebug:    doOnPostCreateTasks() - show back-arrow");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    break;
            }

            handleNavbarBadgesUpdate2();
        }
    }

    private void handleConnectionLost(boolean toast) {
        // Runs only when the activity is alive, the network is down and isFirstLaunch is already
        // false. Nothing here clears connectionLostPending. The toast argument decides whether
        // onNetworkConnectionLost is also called.
        if (this.isActivityAlive() && !Utils.isNetworkAvailable() && !MainActivity.isFirstLaunch) {
            MainActivity.isFirstLaunch = false;
            MainActivity.connectionLostPending = true;
            Logger2.debug("connectionDebug/startDebug", "_handleConnectionLost");
            ViewManager.getInstance().onConnectionLost();
            if (toast) {
                this.onNetworkConnectionLost();
            }
        }
    }

    private void onRationaleDismissed(DialogInterface dialog, int which) {
        // Dismissing the rationale dialog this way requests the permissions again.
        this.requestLocationPermissions();
    }

    private static void onLocationRationaleCanceled(DialogInterface dialog, int which) {
        // just send out notification letting all listeners know that rationale dialog on running activity had to be canceled
        Intent intent = new Intent("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE");
        // Static, so it uses MainActivity.getInstance() as the context rather than a specific
        // instance.
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
    }

    /**
     * The restart intent is prepared first; registration state, login mode, the bootstrap flag,
     * the image cache and the session are then reset before the restart. Any exception is logged
     * and skips the remaining steps, including the restart.
     */
    private void logoutUser2(boolean showBusy) {
        try {
            startRestartIntent();

            BasicRegistrationInformation.getInstance().cleanUp2(false);

            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_Out, "MainActivity - logoutUser");

            // reset
            bootstrapStarted = false;

            // force clear image cache
            ImageHelper.getInstance().clearMemoryCache();

            DataService.getInstance().clearSession(showBusy);

            // clear the intent's data
            if (this.getIntent() != null) {
                // Replaces the URI with an empty one so a deep link it carried can no longer be
                // read from getIntent().
                Uri.Builder emptyUriBuilder = new Uri.Builder();
                this.getIntent().setData(emptyUriBuilder.build());
            }

            // restart application
            this.restartApplication();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    private void onBottomNavReselected(MenuItem item) {

        // skipNextNavigationReselection is a one-shot flag: it suppresses at most one broadcast
        // and is always cleared here.
        if (!this.skipNextNavigationReselection) {
            // Send broadcast to the active fragment to trigger the method
            Intent intent = new Intent("NOTIF_FRAGMENT_RESELECTED");
            // Send the broadcast
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        }
        this.skipNextNavigationReselection = false;
    }

    private void delayedBottomNavSwitch(MenuItem item) {
        // Runs bottomNavSwitchDelay ms after a tap. The highlight moves only if the activity is
        // still alive and no code-driven selection has marked the switch handled in between.
        if (this.isActivityAlive() && !this.bottomNavSwitchHandled) {
            Logger2.debug("MainActivity", "BOTTOMNAV delayed switch.");
            // Set before setSelectedItemId, because that call re-enters onBottomNavItemSelected2,
            // which reads this flag to only move the highlight.
            this.pendingBottomNavSelection = true;
            this.bottomNav.setSelectedItemId(item.getItemId());
        } else {
            Logger2.debug("MainActivity", "BOTTOMNAV delayed ignore. " + item.getTitle());
        }
    }

    /**
     * Selection handler for the bottom bar. Returning false keeps the previous item highlighted
     * and returning true moves the highlight. A user tap switches the page at once, but the
     * highlight only moves after bottomNavSwitchDelay. At that point delayedBottomNavSwitch calls
     * setSelectedItemId, which re-enters this method through the pendingBottomNavSelection branch.
     */
    private boolean onBottomNavItemSelected2(MenuItem item) {
        Logger2.debug("MainActivity", "BOTTOMNAV item selected: " + item.getTitle() + " skipNextNavigationReselection? " + this.skipNextNavigationReselection);

        // Both timings are computed once, on first use, and kept for the lifetime of this
        // instance.
        if (this.bottomNavSwitchInterval == 0) {
            this.bottomNavSwitchInterval = MyApplication.getInstance().isSlowDevice() ? 2000 : 1200;
        }
        // A disabled bar, or a tap on the item already selected, goes to the reselection listener
        // instead of switching.
        if (this.bottomNav.isEnabled() && this.bottomNav.getSelectedItemId() != item.getItemId()) {

            // Re-entry from delayedBottomNavSwitch. Only the highlight is moved, because the page
            // was already switched.
            if (this.pendingBottomNavSelection) {
                Logger2.debug("MainActivity", "BOTTOMNAV setNextBottomNavItemAsSelected.");
                this.pendingBottomNavSelection = false;
                this.bottomNavSwitchHandled = true;
                return true;
            }
            // After a page change (see updateActionBarForPage) the selection comes from code, so
            // it is applied at once without throttling and the highlight moves immediately. The
            // time is still recorded, so a tap right after it is throttled. Setting
            // bottomNavSwitchHandled makes a delayed switch queued by an earlier tap do nothing.
            if (this.skipNextNavigationReselection) {
                Logger2.debug("MainActivity", "BOTTOMNAV item onBackPressed.");

                this.skipNextNavigationReselection = false;
                this.bottomNavSwitchHandled = true;
                this.lastBottomNavSwitchTime = System.currentTimeMillis();
                this.onBottomNavItemSelected(item);
                return true;
            }

            // ignore switches that come too fast after the previous one
            if (System.currentTimeMillis() <= this.lastBottomNavSwitchTime + this.bottomNavSwitchInterval) {
                return false;
            }
            this.lastBottomNavSwitchTime = System.currentTimeMillis();
            // Cleared so the delayed highlight below is applied, unless a code-driven selection
            // marks it handled first.
            this.bottomNavSwitchHandled = false;

            Logger2.debug("MainActivity", "BOTTOMNAV switching..");

            onBottomNavItemSelected(item);

            if (this.bottomNavSwitchDelay == 0) {
                this.bottomNavSwitchDelay = MyApplication.getInstance().isSlowDevice() ? 600 : 300;
            }

            // By the time this runs the activity may be gone, which delayedBottomNavSwitch checks
            // with isActivityAlive.
            this.bottomNav.postDelayed(() -> MainActivity.this.delayedBottomNavSwitch(item), this.bottomNavSwitchDelay);
            return false;
        }
        Logger2.debug("MainActivity", "BOTTOMNAV same item selected.");
        this.itemReselectedListener.onNavigationItemReselected(item);
        return true;
    }

    private void onIntValueChanged(int referringActivityId) {
        this.g(referringActivityId);
    }

    /**
     * Process.setThreadPriority applies to the thread running this method and stays in effect
     * after it returns. Any Throwable is logged and the remaining steps are skipped.
     */
    private void initializeAppServices() {
        try {
            // do all things we have to do with lowest priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            SharedPreferencesManager.getInstance().checkDebugMode();

            SharedPreferencesManager.getInstance().checkSessionTracking();

            SharedPreferencesManager.getInstance().resetSettings();

            bannerImage = new ImageView(this);
            ImageHelper.getInstance();

            if (SharedPreferencesManager.getInstance().hasPendingNotification()) {
                // Cleared before the notification is shown, so if showing throws it is not retried
                // on the next call.
                SharedPreferencesManager.getInstance().setHasPendingNotification(false);
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().createDefaultArgs());
            }
        } catch (Throwable ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * Static. On the initial start page, it leaves that page only while isFirstLaunch and
     * authErrorHandled are both true and the startup state is not 2. With no current page, it
     * opens the initial start page. Errors are logged, never thrown.
     */
    private static void ensureInitialPage() {
        try {
            Identifiers.PageIdentifier currentActiveFragment = ViewManager.getInstance().getCurrentPage();
            if (currentActiveFragment == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START) {
                if (MainActivity.isFirstLaunch && MainActivity.authErrorHandled && MyApplication.getInstance().getStartupState() != 2) {
                    ViewManager.getInstance().leaveInitialPage(true);
                }
            } else {
                //if no page active, make sure the initial startup page is visible
                if (currentActiveFragment == null) {
                    ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
                }
            }
        } catch (Throwable ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * Connects only while the activity is alive and resumed. Like initializeAppServices, it lowers
     * the priority of the calling thread for good. Errors are logged, never thrown.
     */
    private void connectSocketIfNeeded() {
        try {
            if (this.isActivityAlive() && this.isResumed) {
                //run socket connection with lowest thread priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                DataService.getInstance().connectSocket();
                Logger2.debug("MainActivity", "scheduleAtFixedRate connectSocket");
            }
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

}
