/*
 * Drives the app's host screen. It binds the bottom navigation and turns local broadcasts from the
 * data, socket, login and payment layers into page changes, prompts and badge updates. It also
 * handles connectivity, permission, deep-link and billing callbacks. onCreate binds views,
 * registers the network callback and schedules background work; onResume resumes or starts login
 * and calls attachBroadcastListeners, while onStop calls detachBroadcastListeners. A login
 * broadcast leads to handleUserLogin and then bootstrapAfterLogin, whose BootstrapHelper reports
 * back through handleLoadingMessage. Static flags outlive each instance, and several paths end the
 * process with System.exit instead of recreating the activity.
 */
package com.example.myapp;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.test.espresso.idling.CountingIdlingResource;

import app.billing.AppSession;
import app.billing.pricing.ReferrerInfo;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.g;
import com.example.myapp.Shared.BootstrapHelper;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.Network;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.notifications.MyNotificationManager;
import app.notifications.NotificationFactory;
import app.ui.PropertiesBottomSheet;
import app.util.CacheRefresher;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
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
import com.example.myapp.constants.Identifiers;
import com.facebook.AccessToken;
import java.io.Serializable;
import java.net.UnknownHostException;
import org.springframework.http.HttpStatus;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import androidx.activity.result.ActivityResult;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.Shared.DeviceConstants;
import com.google.firebase.messaging.FirebaseMessaging;
import app.auth.FacebookManager;
import app.auth.GoogleLoginManager;
import dating.tindoo.app.R;
import app.chat.InternalNotificationManager;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import androidx.core.content.ContextCompat;
import app.util.ImageLoadCallback;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.squareup.picasso.Picasso;
import android.content.DialogInterface;
import android.os.Bundle;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.PromoTileEvent;
import text.StringUtils;
import java.util.ArrayList;
import android.content.IntentFilter;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import app.billing.PayManager;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import net.dorredex.lib.NetworkIdentity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.util.TypedValue;
import androidx.appcompat.app.AlertDialog;
import com.example.myapp.DataServices.MarketingMessageWorker;
import com.example.myapp.Notifications.PushNotificationHelper;
import android.location.Location;
import android.os.DeadObjectException;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.billing.pricing.InstallReferrerBundle;
import app.hearts.HeartsCheckoutFragment;
import com.android.billingclient.api.f;
import com.example.myapp.Shared.ResultAction;
import com.lokalise.sdk.LokaliseContextWrapper;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import com.adjust.sdk.Adjust;
import com.lokalise.sdk.LokaliseResources;
import android.app.NotificationManager;
import android.os.PersistableBundle;
import android.provider.Settings;
import com.lokalise.sdk.Lokalise;

/**
 * Hosts the main screen and its bottom navigation. It also receives the location, ad-id and
 * billing callbacks through the interfaces it implements.
 *
 * This activity owns the app-wide broadcast receivers, the network callback and the periodic
 * location and currency updates.
 *
 * Host activity for the app's pages. Much of its state is static, so it is shared across instances
 * and outlives recreation. getInstance() returns whatever instance holds, which can be null.
 *
 * Main screen: hosts the bottom navigation, maps deep links to pages through ViewManager, and
 * handles logout and connection loss. The static fields are shared by every instance and keep
 * their values across activity recreation for as long as the process lives.
 *
 * MainActivity – the central Activity of the app.
 *
 * Hosts the bottom navigation, coordinates broadcast receivers and handles auto-login,
 * notification permissions and deep links.
 *
 * Main host activity. Several flags are static, so they outlive one instance and keep their values
 * for the whole process.
 *
 * Main screen of the app. It handles runtime permission results, lifecycle-driven session work
 * such as auto login, broadcast receivers and location requests, and the close-app prompt.
 */
public class MainActivity extends AppCompatActivity implements AppSession, OnGoogleAdIdReadListener, g {
    // Shared billing manager – lazily initialised in getBillingManager()
    private static volatile DeviceLocationManager sharedInstance;
    /**
     * This is static, so it is shared by every instance and survives activity recreation until the
     * process ends. Its compareAndSet lets only one caller flip it.
     *
     * Pairs attaching with detaching the local receivers. detachBroadcastListeners atomically
     * swaps it to false, so repeated or concurrent detach calls unregister only once.
     *
     * The receivers are static state shared by all instances of this activity.
     */
    private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);
    /**
     * Raised together with the offline state in handleConnectionChange and handleConnectionLost,
     * and only ever assigned true there; isPausedFlag exposes it to other code.
     */
    private static boolean connectionLostPending = false;
    /**
     * Public flag raised together with authErrorHandled, both when startAutoLogin finds no stored
     * credentials and when the bootstrap reports FINISH_LOADING.
     */
    public static boolean autoLoginEnabled = false;
    /**
     * Marks that the first auto-login attempt has been settled. It is set by the first qualifying
     * auth error in apiErrorReceiver, by startAutoLogin when nothing is stored, and by
     * handleLoadingMessage. Once it is true, apiErrorReceiver no longer resets credentials and
     * startAutoLogin3 shows the start page instead of retrying. handleConnectionChange and
     * ensureInitialPage may then hide the splash.
     */
    public static boolean authErrorHandled = false;
    /**
     * Reset to false by logoutUser2. While it is true, the provider login receivers skip
     * handleUserLogin. The Facebook login receiver then connects the token to the current account
     * instead of signing in, when a registration is in progress.
     */
    private static boolean bootstrapStarted = false;
    private static boolean hasReceiverBeenRegistered = false;
    private static boolean currencyInitialized = false;
    public static boolean isDebugMode = false;
    /**
     * Serves as the online marker: true while the app treats the network as connected.
     * handleConnectionChange flips it on each transition and ignores repeated events,
     * finishIfDisconnected acts only while it is false, and hasCompletedFirstRun returns its
     * negation.
     */
    private static boolean isFirstLaunch = true;
    private static boolean deepLinkPending = false;
    /**
     * Set in onCreate before super.onCreate, so it always points at the most recently created
     * MainActivity.
     *
     * Static and volatile, so the instance is shared across the process and visible across
     * threads. It outlives a single activity object.
     */
    // Use volatile for better visibility between threads
    private static volatile MainActivity instance = null;
    private SharedPreferencesManager preferencesHelper;
    /**
     * Wraps the welcome_sheet view; applyStatusBarInsets gives its container a top padding equal
     * to the status bar height.
     */
    public WelcomeTileController statusBarHolder;
    public View rootView;
    public MotionLayout initialAppLogoLayout;
    public LottieAnimationView loadingAnimation;
    // Toolbar components
    public CenteredTitleToolbar titleToolbar;
    public View contentView;
    /**
     * Bound lazily by warmUpKeyboard to the keyboard_warmup view the first time it is needed.
     */
    public View contentView2;
    public ImageView avatarIcon;
    public ImageView fragmentBackgroundBack;
    // Alternative bottom navigation components
    private View altBottomNavLuckySpin;
    private View altBottomNavMatchGame;
    private View altBottomNavRadar;
    private View altBottomNavContacts;
    private View altBottomNavChats;
    // Touch areas for better click detection
    private View altBottomNavMatchGameTouchArea;
    private View altBottomNavRadarTouchArea;
    private View altBottomNavContactsTouchArea;
    private View altBottomNavChatsTouchArea;
    private View altBottomNavLuckySpinTouchArea;
    private View altBottomNavDivider;
    private View altBottomNavContainer;
    private View altBottomNavBackground;
    private TextView altBottomNavMatchGameText;
    private TextView altBottomNavRadarText;
    private TextView altBottomNavContactsText;
    private TextView altBottomNavChatsText;
    // ==============================
    // 🔧 Configuration
    // ==============================
    private Configuration lastConfiguration;
    /**
     * Shows "1" only while handleNavbarBadgesUpdate finds a free game available; it is hidden
     * otherwise.
     */
    private TextView altBottomNavLuckySpinBadge;
    private LottieAnimationView splashAnimation;
    private ImageView bannerImage;
    /**
     * Created lazily on the main looper by scheduleStaleRequestCheck for its five-second check.
     */
    private Handler animationHandler;
    private long resumeTimestamp;
    /**
     * Request id stored by setPendingRequestId. scheduleStaleRequestCheck acts only while it
     * equals currentRequestId, both when scheduling and again when the delayed check runs.
     */
    private String pendingAction;
    private String currentRequestId;
    private boolean bottomNavSwitchPending;
    private boolean bottomNavSwitching;
    /**
     * Registered in onCreate only on API 33 and later, so it stays null below that. The settings
     * paths that use it check the same API level first and fall back to startActivity if launching
     * throws.
     */
    private ActivityResultLauncher<Intent> settingsLauncher;
    private boolean bottomNavSwitchingStarted;
    /**
     * Receives the result of an IntentSender flow. The callback set in onCreate asks MyApplication
     * to check for an app update again when MyApplication reports update type 1 and the result is
     * missing or not RESULT_OK.
     */
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private boolean bottomNavSwitchingDone;
    /**
     * Single-thread executor created in onCreate for app-service setup, the delayed start-page
     * check and the 55-second socket task. onBillingSetupFailed replaces it only if it was shut
     * down or terminated.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Raised once a recheck confirms billing is unavailable; onBillingSetupFailed then skips any
     * further recheck for this instance.
     */
    private boolean isBackgroundTaskRunning;
    // ==============================
    // 🔧 Shared resources
    // ==============================
    private SharedPreferences preferences;
    /**
     * Shared by both navigation paths for throttling. onKeyDown also stamps it on the back key, so
     * a tab tap right after Back falls inside the throttle window.
     */
    private long lastBottomNavSwitchTime;
    /**
     * Kept false by almost every lifecycle callback. It becomes true only in onSaveInstanceState
     * while finishing, and a post one second later clears it again if the activity is still
     * resumed.
     */
    public boolean canShowContent;
    /**
     * Filled lazily by whichever path runs first, depending on MyApplication.isLowMemoryDevice.
     * onAltBottomNavSelected sets 1000 or 600 ms and onBottomNavItemSelected2 sets 600 or 300 ms.
     * Once non-zero, the same value serves both the alt-nav throttle and the delayed bar
     * selection.
     */
    private long bottomNavSwitchDelay;
    // ==============================
    // 🧩 Lifecycle state & synchronization
    // ==============================
    // activity is in resumed state?
    private boolean isResumed;
    private long bottomNavReselectDelay;
    // activity in background?
    private boolean isInBackground;
    private long bottomNavInitTime;
    private boolean hasFocus;
    public long lastLoadTime;
    /**
     * Set to the creation time in onCreate and zeroed by the first onPause, so only a pause within
     * 7 s of creation takes the quick-pause path there.
     */
    public long lastActiveTime;
    public boolean isReady;
    /**
     * Time of the last quick pause. onCreate restores it from the "RESTART" preferences and
     * onPause writes it back, so the 14-second limit between quick pauses also holds across
     * process restarts.
     */
    public long lastOnPauseTime;
    // --- Status-bar height (cached after the first measurement) ---
    private int statusBarHeight;
    /**
     * Copy of the persisted location-denial counter, refreshed on each location permission result.
     * When a denial with rationale brings it to 3, the denial is stored as permanent.
     */
    private int locationDeniedCount;
    public BottomNavigationView bottomNav;
    public ClickBlockFrameLayout altBottomNavigation;
    public ClickBlockFrameLayout blockerBottom;
    public ClickBlockFrameLayout blockerExtra;
    public ClickBlockFrameLayout blockerOverlay;
    /**
     * Set to true after handleLocationProviderAndPermission2 opens the location settings; nothing
     * in this class clears it.
     */
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    // Intent kept until the user is logged in
    // ==============================
    // 🚀 App startup
    // ==============================
    public Intent pendingIntent = null;
    /**
     * Main-looper handler for the server-state polling. schedulePeriodicStatePull clears all its
     * callbacks before posting, so at most one polling chain runs.
     */
    private Handler mainHandler = null;
    /**
     * Loader started by bootstrapAfterLogin, whose handler routes messages into
     * handleLoadingMessage. onStop and the next bootstrap dispose it, and isSessionActive reports
     * whether it is still running.
     */
    private BootstrapHelper bootstrapHelper = null;
    private final CountingIdlingResource uiBlockingIdlingResource = new CountingIdlingResource("uiBlockingIdlingResForTesting");
    private final View.OnClickListener altNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.onAltBottomNavSelected(view.getId());
            view.performHapticFeedback(1);
        }
    };
    private final NavigationBarView.OnItemReselectedListener navItemReselectedListener;
    private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;
    private final BroadcastReceiver creditsBuyConfirmationReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    protected BroadcastReceiver appStateReceiver;
    private final BroadcastReceiver fragmentReselectReceiver;
    private final Runnable pendingRunnable;
    private BroadcastReceiver creditsPackageProductsReceiver;
    private final BroadcastReceiver networkChangeReceiver;
    private final BroadcastReceiver inAppPurchaseReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver facebookLoginReceiver;
    private BroadcastReceiver sessionExpiredReceiver;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver profileUpdateReceiver;
    private BroadcastReceiver subscriptionReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver badgeUpdateReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private BroadcastReceiver matchReceiver;
    private BroadcastReceiver radarReceiver;
    private BroadcastReceiver contactsReceiver;
    private BroadcastReceiver luckySpinReceiver;
    private BroadcastReceiver tabSwitchReceiver;
    private BroadcastReceiver themeChangeReceiver;
    private BroadcastReceiver accountDeletedReceiver;
    private BroadcastReceiver languageChangeReceiver;
    private BroadcastReceiver toolbarUpdateReceiver;
    private BroadcastReceiver bottomNavUpdateReceiver;
    private BroadcastReceiver loadingStateReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver userStatusReceiver;
    private Handler uiHandler;
    private Runnable loadingCallback;
    /**
     * Same Handler object as navigationHandler; the constructor assigns both in one statement.
     */
    final Handler currencyHandler;
    private Runnable deferredRunnable;
    /**
     * The map references are fixed, but their contents are not. Clear them in place instead of
     * replacing them.
     *
     * Read by hasStoreItems: this map is checked for the "google" store and cachedSubscriptions
     * for "samsung".
     */
    final HashMap<String, ReferrerInfo> cachedProductDetails;
    /**
     * Filled by onProductDetails with entries whose referrer is "samsung", keyed by campaign;
     * getProductDetails and hasStoreItems read it for that store.
     */
    final HashMap<String, ReferrerInfo> cachedSubscriptions;
    /**
     * Holds purchases awaiting consumption, stored by startPurchaseProcess2 under purchase.b() and
     * under the SHA-1 hex of purchase.h(). findPurchase looks them up by a payment process's order
     * or receipt id, and onPurchaseFailed scans them for an owned product.
     */
    final HashMap<String, Purchase> pendingPurchases;
    /**
     * Looked up by getSamsungPurchaseToken with a payment process's purchase id.
     */
    final HashMap<String, String> deepLinkParams;

    static {
        // Lets AppCompat inflate vector drawables from resources in places such as compound
        // drawables. It is set once when the class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Used by the two e-mail validation receivers as a one-shot latch. The first result after
     * auto-login settled may hide the splash or open the login page; every result sets the flag,
     * so later results skip that step.
     */
    private static boolean isNetworkReceiverRegistered = false;
    private static boolean isBillingReady = false;

    /**
     * Created lazily by getFragmentRouter; onStart, onStop and onDestroy call into it only when it
     * exists.
     */
    private PropertiesBottomSheet adManager;
    private TextView titleText;
    private TextView statusText;
    private LottieAnimationView singlePeopleAnimationDrawable;
    /**
     * Number of location submissions since the last bootstrap; the location runnable multiplies it
     * by 120000 ms to space its next run.
     */
    private long locationUpdateCount;
    private ScheduledExecutorService userLocationTaskExecutorService;
    /**
     * Guard for initServicesOnce. It is an instance field, so a new activity instance runs the
     * Facebook check and the Google sign-out again.
     */
    private boolean initialized;
    private boolean locationManagerBound;
    // set when a chat message arrives for a profile that still has to be loaded
    private boolean pendingChatNotification = false;
    private boolean backKeyPressed = false;
    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;
    private final BroadcastReceiver connectivityReceiver2;
    private final BroadcastReceiver couponCodeReceiver;
    private final BroadcastReceiver lifecycleReceiver;
    protected BroadcastReceiver myReceiver;
    private final BroadcastReceiver myReceiver2;
    private final Runnable openEmailAppRunnable;
    private final BroadcastReceiver facebookRegistrationReceiver;
    private final BroadcastReceiver purchaseValidationReceiver;
    private final BroadcastReceiver avatarIconHideReceiver;
    private final BroadcastReceiver profileLoadedReceiver;
    private final BroadcastReceiver balanceReportReceiver;
    private final BroadcastReceiver loginReceiver;
    private final BroadcastReceiver apiErrorReceiver;
    private final BroadcastReceiver facebookAuthReceiver;
    private final BroadcastReceiver authReceiver;
    // ######## broadcast receivers
    private final BroadcastReceiver counterReceiver;
    private final BroadcastReceiver appleAuthReceiver;
    private final BroadcastReceiver profileVisitReceiver;
    private final BroadcastReceiver bookmarkReceiver;
    private final BroadcastReceiver billingReceiver;
    private final BroadcastReceiver logoutReceiver2;
    private final BroadcastReceiver emailValidatedReceiver;
    private final BroadcastReceiver chatReceiver;
    private final Handler locationHandler;
    private final Runnable updateUserPositionRunnable;
    private ViewManager screenManager;
    public View mainContentView;
    private View topBarView;
    private View sideMenuView;
    private View bottomBarView;
    private View loadingView;
    private TextView titleTextView;
    private ScheduledExecutorService scheduledExecutor;
    public boolean isStarted;
    public long lastInteractionTime;
    public ClickBlockFrameLayout blockerTop;
    private final BroadcastReceiver balanceRefreshReceiver;
    private final BroadcastReceiver facebookBasicSetupReceiver;
    private final BroadcastReceiver appStateReceiver2;
    private final BroadcastReceiver billingReceiver2;
    private final BroadcastReceiver connectivityReceiverExtra;
    public static boolean sessionReady = false;
    public static boolean startupFinished = false;
    /**
     * Static, so EVENT_ID_LOGGEDIN is tracked at most once per process, even across logins and
     * recreated activities.
     */
    private static boolean loggedInEventTracked = false;
    private static boolean bootstrapped = false;
    // startAutoLogin's own switch (always on), not the public autoLoginEnabled above
    private static boolean autoLoginAllowed = true;

    /**
     * handlePaymentSplash returns at once while this is null, so no splash state changes until it
     * is set.
     */
    private ClickBlockFrameLayout paymentSplashLayout;

    public View containerContent;

    public LottieAnimationView splashScreenAnimationView;

    public CenteredTitleToolbar toolbar;

    public ImageView logoImageView;

    private View overlayView;
    private View placeholderView;
    private TextView subtitleTextView;

    private Handler paymentSplashHandler;

    private long lastReselectTime;

    /**
     * Sku the payment splash was last shown for; a hide request for a different non-null sku
     * leaves the splash on screen.
     */
    private String paymentSplashSku;
    /**
     * Cleared whenever the payment splash ends up hidden or invisible.
     */
    private String pendingPaymentSku;

    private SharedPreferences sharedPreferences;

    public boolean loginLabelClickable;
    private boolean wasPaused;

    public long appStartTime;
    public long loadingEndTime;

    public boolean loginButtonBlocked;

    private int loadingAnimationDelay;

    public ClickBlockFrameLayout mainContainer;
    public ClickBlockFrameLayout headerContainer;
    public ClickBlockFrameLayout navigationContainer;
    public ClickBlockFrameLayout overlayContainer;

    public final AtomicBoolean initStarted = new AtomicBoolean(false);

    private boolean autoPurchaseHandled = false;

    private Handler delayedHandler = null;
    private BroadcastReceiver profileReceiver;
    private BroadcastReceiver connectionLostReceiver;
    private BroadcastReceiver dataUpdateReceiver;
    private BroadcastReceiver signInReceiver;

    private final Handler tilesHandler;
    private final Runnable tilesRunnable;

    final Handler navigationHandler;
    private final Runnable navigationRunnable;
    /**
     * Raised by the first onCreate in a process. A later onCreate without saved state then ends
     * the process instead of building a second instance; one with saved state continues normally.
     */
    private static boolean deepLinkHandled = false;
    /**
     * When true, onResume leaves the app's system notifications in place instead of cancelling
     * them all. logoutUser sets it when no session exists, and restartApp assigns the outcome of
     * its restart attempt.
     */
    public static boolean connectionLostHandled = false;
    /**
     * Set by delayedBottomNavSwitch just before it selects the item in code, so the resulting
     * selection callback is accepted without navigating a second time.
     */
    private boolean pendingBottomNavSelection;
    /**
     * Raised by updateActionBarForPage on every back-stack change. The next bar selection then
     * navigates at once without throttling, and the next reselection does not broadcast.
     */
    private boolean skipNextNavigationReselection;
    /**
     * Marks that the current tab change already settled, so the delayed selection posted by
     * onBottomNavItemSelected2 does nothing when it runs.
     */
    private boolean bottomNavSwitchHandled;
    /**
     * Minimum gap between accepted bar selections in onBottomNavItemSelected2: 2000 ms on
     * low-memory devices, 1200 ms otherwise, set on first use.
     */
    private long bottomNavSwitchInterval;
    /**
     * Set by finishOrMinimize; onDestroy ends the whole process when it finds this set, then
     * clears it first.
     */
    private boolean finishing = false;
    private static boolean _isServiceConnectionAttempted = false;
    private static volatile MainActivity _instance = null;

    public WelcomeTileController _statusBarHolder;
    public CenteredTitleToolbar _toolbar;
    public View _rootView;
    private TextView altBottomNavMatchGameBadge;
    private TextView altBottomNavChatsBadge;

    private long resumeTime;
    private final BroadcastReceiver instagramAuthReceiver;
    private final BroadcastReceiver googleAuthReceiver;
    private final BroadcastReceiver emailValidationFailedReceiver;
    private final BroadcastReceiver creditBalanceReceiver;

  /**
   * Raised by a quick onPause and consumed by startAutoLogin3(true) in the following onStart. That
   * call reruns auto-login when the user is still on the start or login page.
   */
  private boolean autoLoginPending;

  /**
   * Stamped by markUserInteraction; onKeyDown swallows the back key for 500 ms after it.
   */
  private long lastAdShownTime;

  private boolean lifecycleRegistered;
  private boolean bootstrapDone = false;
  /**
   * Handles the selection before the haptic feedback. Both use the clicked view, whose id is one
   * of the touch-area ids.
   *
   * Bottom-nav clicks are dispatched by view id first. Haptic feedback is given only after the
   * selection has been handled.
   */
  private final View.OnClickListener bottomNavClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The lucky-spin entry gets this listener on its own view, so its id here is
          // alt_bottom_nav_lucky_spin rather than a touch-area id.
          onAltBottomNavSelected(v.getId());
          // Haptic feedback
          v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
      };
  private BroadcastReceiver navigationReceiver;
  private BroadcastReceiver facebookSetupReceiver;
  private BroadcastReceiver purchaseReceiver;

    private ActivityResultLauncher<Intent> activityLauncher;
    private static boolean restartScheduled = false;

    /**
     * Bound to the payment_pending_splash view and made to block clicks and touches in onCreate.
     * onBackPressed goes back only while it is hidden or blocks neither.
     */
    private ClickBlockFrameLayout mainClickBlocker;

    /**
     * onBackPressed ignores Back on the own-profile page while this container blocks clicks.
     */
    public ClickBlockFrameLayout fragmentContainer;

    private final View.OnClickListener altBottomNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAltBottomNavSelected(view.getId());
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };
    private BroadcastReceiver userStateReceiver;
    private BroadcastReceiver messageReceiver;
    private BroadcastReceiver badgeReceiver;
    private BroadcastReceiver settingsReceiver;

    private static volatile DeviceLocationManager deviceLocationManager;
    private boolean isStopped;

    private long lastTimestamp;

    private BroadcastReceiver eventReceiver;
    protected BroadcastReceiver networkReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver stateReceiver;


    /**
     * Builds every listener, receiver and runnable here, so the final fields hold them before any
     * lifecycle call. Many are assigned to two fields in one statement, so both names refer to the
     * same object. Registering under one name and unregistering under the other therefore affect
     * the same receiver.
     */
    public MainActivity() {
        // One lambda serves both reselect fields and forwards to onBottomNavReselected.
        // onBottomNavItemSelected2 also calls it directly when the already selected item is chosen
        // again.
        navItemReselectedListener = itemReselectedListener = item -> onBottomNavReselected(item);

        // Selection goes through onBottomNavItemSelected2, whose return value tells the navigation
        // bar whether to show the item as selected.
        navItemSelectedListener = item -> onBottomNavItemSelected2(item);

        // Registered for NOTIF_API_GET_COUNTER_NEW_REQUEST_FINISHED. The extra is only
        // type-checked: handleNavbarBadgesUpdate reads the counters from DataService, not from the
        // intent.
        counterReceiver = connectivityReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "CounterDebug:     _handleCounterNewReceived() - onReceive()");
                if(intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (obj instanceof CounterLikeNewResponse) {
                        Logger2.info("MainActivity", "CounterDebug:     _handleCounterNewReceived() - calling handleNavbarBadgesUpdate()");
                        handleNavbarBadgesUpdate();
                    }
                }
            }
        };

        billingReceiver2 = couponCodeReceiver = new BroadcastReceiver() {
            // Builds the voucher dialog with the credited amount and shows it only while the
            // activity is resumed; otherwise the dialog is dropped unseen.
            private void showVoucherDialog(CouponCodeResponse response) {
                Dialog dialog = NotificationFactory.createPromoTileItemDialog(null,
                        MainActivity.this.getString(dating.tindoo.app.R.string.checkout_voucher_tile_valid_voucher_notif_text,
                        Integer.valueOf(response.getAmount())), response.getAmount(), false);
                if (MainActivity.getInstance().isInForeground()) {
                    dialog.show();
                }
            }

            // Goes back once from the redeem page or the promo fullscreen page after the result;
            // on any other page nothing changes.
            private void closeCouponPage() {
                Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
                if (currentPage == Identifiers.PageIdentifier.Page_RedeemCoupon
                        || currentPage == Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN) {
                    ViewManager.getInstance().hideLoadingSymbol2();
                    ViewManager.getInstance().goBackOnce();
                    ViewManager.getInstance().updateBottomNavigationVisibility(false);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered for the coupon redeem result. A voucher counts only with a logged-in
                // user, a code other than "400", a validity window that contains now, and a
                // positive amount. For example, valid from yesterday to tomorrow with amount 50
                // passes, while an expired window or amount 0 is ignored.
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (obj instanceof CouponCodeResponse && DataCachingManager.getInstance().getCurrentUser() != null) {
                        CouponCodeResponse response = (CouponCodeResponse) obj;
                        if (!response.getCode().equals("400") && response.getValidFromDate() != null
                                && response.getValidToDate() != null
                                && response.getValidFromDate().getTime() < System.currentTimeMillis()
                                && response.getValidToDate().getTime() > System.currentTimeMillis()
                                && response.getAmount() > 0) {
                            Serializable extra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                            // A promo tile extra means the redemption came from a tile. The dialog
                            // follows after 800 ms, and the success event is tracked only when the
                            // tile's voucher code matches. Otherwise a notification is shown and
                            // the coupon page is closed one second later.
                            if (extra instanceof PromoTileItem) {
                                titleToolbar.postDelayed(() -> showVoucherDialog(response), 800L);
                                if (response.getCode().equals(((PromoTileItem) extra).getVoucherCode())) {
                                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_TILE_PROMO_SUCCESS");
                                }
                            } else {
                                if (response.getAmount() > 0) {
                                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().validVoucherArgs(response.getAmount());
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                }
                                HandlerManager.getInstance().ensureHandler(HandlerManager.getInstance().retryHandler).postDelayed(this::closeCouponPage, 1000L);
                            }
                        }
                    }
                }
            }
        };

        // Platform receiver for location provider changes, registered with registerReceiver in
        // attachBroadcastListeners and unregistered in onDestroy. It forwards each change as a
        // local DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED broadcast.
        lifecycleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    Intent providerChangedIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(providerChangedIntent);
                }
            }
        };

        // Registered for DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED; only a successful
        // request leads to submitting the last known location.
        appStateReceiver = myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "registerDebug:    locationRequestFinishedReceiver - onReceive");
                boolean gotLocation = intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_SUCCESS", false);
                if (gotLocation) {
                    submitLocationToServerIfAvailable();
                }

            }
        };

        appStateReceiver2 = myReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        // Builds a MAIN intent in the APP_EMAIL category and shows it in a chooser with an empty
        // title.
        openEmailAppRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.APP_EMAIL");
                startActivity(Intent.createChooser(intent, ""));
            }
        };

        // Registered for NOTIF_Registration_With_Facebook_Basic_Setup_Finished. Only a true
        // boolean extra shows the provider-connected notification for Facebook.
        facebookBasicSetupReceiver = facebookRegistrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "facebookDebug:    _handleFacebookRegistrationFinished()");
                if (intent.getBooleanExtra("FLIRTDS_NOTIF_Param_Data_Extra", false)) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory()
                            .loginProvidersConnectArgs(MyApplication.getInstance().getString(dating.tindoo.app.R.string.facebook));
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, args);
                }
            }
        };

        // Registered for socket chat messages. Messages from the user (isMaster) and any message
        // while the chat page is open are ignored. The sender's profile is found through the
        // conversation's slug.
        chatMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")
                        && intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof MessageStructure) {
                    MessageStructure message = (MessageStructure) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (message != null && !message.isMaster()
                            && ViewManager.getInstance().getCurrentPage2() != Identifiers.PageIdentifier.Page_Chat) {
                        ConversationResponse conversation = DataCachingManager.getInstance().getConversationResponseById(message.getConversationId());
                        if (conversation != null) {
                            String slug = conversation.getSlug();
                            UserProfile profile = DataCachingManager.getInstance().getUserProfileBySlug(slug);
                            if (profile != null) {
                                // A cached profile gets a notification right away, unless the
                                // message is a marketing message with content.
                                if (message.getMessageContent() == null
                                        || ChatMessageTypeIdentifier.fromInt(message.getType())
                                        != ChatMessageTypeIdentifier.MARKETING_MESSAGE) {
                                    showChatNotification(profile);
                                }
                            } else {
                                // Without a cached profile, a non-marketing message leaves
                                // pendingChatNotification set. profileLoadedReceiver shows the
                                // notification once the requested details arrive.
                                if (ChatMessageTypeIdentifier.fromInt(message.getType())
                                        != ChatMessageTypeIdentifier.MARKETING_MESSAGE) {
                                    pendingChatNotification = true;
                                }
                                DataService.getInstance().requestProfileDetails(slug, false);
                            }
                        }
                    }
                }
            }
        };

        inAppPurchaseReceiver = purchaseValidationReceiver = new BroadcastReceiver() {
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

        // Registered for the own-profile update result. It refreshes the toolbar avatar without
        // the heart count animation, unlike creditBalanceReceiver.
        balanceRefreshReceiver = avatarIconHideReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAvatarIcon(false);
            }
        };

        // Registered for NOTIF_API_GET_USER_PROFILE_DETAILS_REQUEST_FINISHED with the loaded slug
        // as extra. It finishes a chat notification deferred by chatMessageReceiver, but only for
        // a non-empty slug other than the user's own.
        fragmentReselectReceiver = profileLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("FLIRTDS_NOTIF_Param_Data")) {
                    Serializable obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if (obj instanceof String) {
                        String slug = (String) obj;
                        if (DataCachingManager.getInstance().getCurrentUser() != null
                                && DataCachingManager.getInstance().getCurrentUser().getSlug() != null
                                && !DataCachingManager.getInstance().getCurrentUser().getSlug().equals(slug)
                                && pendingChatNotification && !slug.isEmpty()) {
                            UserProfile profile = DataCachingManager.getInstance().getUserProfileBySlug(slug);
                            if (profile != null) {
                                pendingChatNotification = false;
                                showChatNotification(profile);
                            } else {
                                // Still not cached: the details are requested again and the flag
                                // stays set for the next result.
                                DataService.getInstance().requestProfileDetails(slug, false);
                            }
                        }
                    }
                }
            }
        };

        // Handles the platform CONNECTIVITY_ACTION only; other actions are logged and dropped. The
        // connection check runs on the UI thread, where handleConnectionChange touches views.
        connectivityReceiverExtra = networkChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null
                        || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) == false) {
                    Logger2.info("MainActivity", "connectionDebug networkConnectionChangedReceiver else case");
                    return;
                }
                Logger2.info("MainActivity", "connectionDebug networkConnectionChangedReceiver");
                runOnUiThread(() -> {
                    boolean connected = Utils.isNetworkConnected();
                    handleConnectionChange(connected, true);
                });
            }
        };

        // Default-network callback registered in onCreate. Its methods run on a
        // ConnectivityManager thread, so every state change is handed to the main thread before
        // handleConnectionChange runs.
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
                    // Last retry: 9 s after the first delayed check, ten seconds after onAvailable
                    // in total. If the check still fails, nothing more happens until the next
                    // callback.
                    new Handler(Looper.getMainLooper()).postDelayed(this::retryNetworkAvailable, 9000);
                }
            }

            // Trace: onAvailable arrives at t=0 while the check is still false, so it rechecks at
            // t=1 s and then at t=10 s. The first check that passes calls
            // handleConnectionChange(true, true).
            @Override
            public void onAvailable(@NonNull Network network) {
                if (!Utils.isNetworkConnected()) {
                    // To work around getting a false positive
                    // Postponed network available check by a second
                    new Handler(Looper.getMainLooper()).postDelayed(this::checkNetworkDelayed, 1000);
                } else {
                    Logger2.info("MainActivity", "connectionDebug networkCallback onAvailable");
                    runOnUiThread(this::onNetworkAvailableUi);
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                // A lost network is applied at once, with no delayed confirmation.
                runOnUiThread(this::onNetworkLostUi);
            }
        };

        // Registered for NOTIF_FacebookManager_Login_Finished, and acts only while the login
        // status is App_Facebook_Login_Empty_Data. A missing user id or token hides the splash and
        // shows a login-failed notification. Otherwise the splash shows the success text while the
        // server call runs.
        facebookLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "facebookDebug:    _handleFacebookManagerLoginFinished() - onReceive. currentLoginMode: " + BasicRegistrationInformation.loginStatus);

                if(BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Login_Empty_Data) {
                    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                    String facebookId = currentAccessToken != null ? currentAccessToken.getUserId() : null;
                    String accessToken = currentAccessToken != null ? currentAccessToken.getToken() : null;
                    String email = (intent == null) ? null : intent.getStringExtra("email");

                    if (facebookId == null || facebookId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
                        ViewManager.getInstance().hideSplashScreen(false);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().loginFailedArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                        return;
                    }


                    ViewManager.getInstance().setSplashText(MyApplication.getInstance().getString(dating.tindoo.app.R.string.app_launcher_loader_facebook_success_text) + "\u2026", false);
                    ViewManager.getInstance().showSplashScreen();

                    if (bootstrapStarted && BasicRegistrationInformation.getInstance() != null && BasicRegistrationInformation.getInstance().loginInProgress) {
                        // come here from settings page:
                        Logger2.info("MainActivity", "facebookDebug:    _handleFacebookManagerLoginFinished() - success - connect account to FB from settings");
                        DataService.getInstance().connectFacebookAccount(accessToken, facebookId);
                    } else {
                        DataService.getInstance().authenticateUser2("facebook", accessToken, facebookId, false, true, email);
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

        // Registered for NOTIF_SOCKET_CREDITS_SPENT_EVENT_RECEIVED. A purchase confirmation for
        // the credited amount appears only for the listed external payment reference names with a
        // positive amount. Daily login, device store and unknown reference names are silent. Any
        // exception is logged and swallowed.
        balanceReportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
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
                                    switch (creditEntry.getReferenceName()) {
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

        // Registered in onCreate for the e-mail login result. Without a cached user a general
        // error is shown; with one, handleUserLogin starts the bootstrap.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "intentStartupDebug:    _handleNormalLoginSuccessFull");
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

        // Registered for NOTIF_Delete_User_Finished, so logoutUser is told the user was already
        // deleted.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewManager.getInstance().hideLoadingSymbol2();
                logoutUser(true);
            }
        };

        // Registered for NOTIF_API_REQUEST_ERROR, with the request id and HttpStatus as extras;
        // nothing happens without a status. While authErrorHandled is false, the first qualifying
        // auth failure resets stored keys or credentials. Later steps choose notifications per
        // request and code, and any exception is logged and swallowed.
        apiErrorReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    DataServiceGlobals.RequestIdentifier requestIdentifier =
                            (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

                    ViewManager viewManager = ViewManager.getInstance();

                    HttpStatus requestHeaderState = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

                    if(requestHeaderState != null) {
                        Logger2.info("MainActivity", "elasticSearchDebug:    _handleApiError(Broadcastreceiver) - requestIdentifier = " + requestIdentifier.name() + " - requestHeaderState.value() = " + requestHeaderState.value());

                        if (!authErrorHandled) {
                            // A 401 on the API-key profile request clears the stored key and slug
                            // and shows the start page. A 401, 403 or 400 on a login request
                            // clears the saved credentials instead. Either way authErrorHandled
                            // then keeps this block from running for later errors.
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
                        // The loader stays up on 401s, where a logout follows, and on
                        // OpenPaymentProcess errors.
                        if (!(requestHeaderState.value() == 401 || requestIdentifier == DataServiceGlobals.RequestIdentifier.OpenPaymentProcess))
                        {
                            ViewManager.getInstance().hideLoadingSymbol2();
                        }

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

                        // A wrapped UnknownHostException in the Exception extra shows the
                        // connection-lost notification.
                        if (intent.hasExtra("Exception")
                                && ((Exception) intent.getSerializableExtra("Exception")).getCause() instanceof UnknownHostException) {
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().connectionLostArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_NetworkConnectionLost, args);
                        }

                        // Coupon errors map 404 to invalid, 409 to already used and 410 to
                        // expired; any other code shows nothing for coupons.
                        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.CouponCodeValidate
                                || requestIdentifier == DataServiceGlobals.RequestIdentifier.CouponCodeRedeem) {
                            HashMap<NotificationArgs, Object> args = null;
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
                            // A 402 on a paid action opens a no-credits prompt whose button goes
                            // to the buy-credits page. Unlock, text or sticker message, and
                            // gallery request each get their own prompt; BuySticker and media
                            // messages fall to the sticker-pack prompt. The method returns after
                            // the prompt.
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
                                        // The recipient name comes from the extra when it is a
                                        // String; otherwise the fixed placeholder stays.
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

        // Registered for the Facebook authentication result; acts only with a cached user and
        // while bootstrapStarted is false. An avatar with image id 0 gets the stored Facebook
        // picture URL downloaded. The URL is then cleared so it is not fetched again.
        facebookAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "intentStartupDebug:    _handleFacebookAuthenticationFinished");
                UserProfile profile = DataCachingManager.getInstance().getCurrentUser();
                if (profile != null && !bootstrapStarted) {
                    handleUserLogin();
                    if (profile.getAvatarImage() != null && profile.getAvatarImage().getImageId() == 0) {
                        Logger2.info("MainActivity",
                                "facebookDebug:    _handleFacebookAuthenticationFinished() - fbImgUrl = "
                                + BasicRegistrationInformation.getInstance().getFacebookImgUrl());
                        if (BasicRegistrationInformation.getInstance().getFacebookImgUrl() != null
                                && !BasicRegistrationInformation.getInstance().getFacebookImgUrl().isEmpty()) {
                            Logger2.info("MainActivity",
                                    "facebookDebug:    _handleFacebookAuthenticationFinished() - fbImgUrl != null");
                            ImageHelper.getInstance().downloadProfileImage(BasicRegistrationInformation.getInstance().getFacebookImgUrl(), false);
                            BasicRegistrationInformation.getInstance().setFacebookImgUrl2(null);
                        }
                    }
                }
            }
        };

        // The Instagram, Google and Apple receivers below share one rule: with a cached user and
        // no bootstrap started, handleUserLogin runs.
        instagramAuthReceiver = authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Instagram Login Broadcast successfull.");

                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        googleAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Google Login Broadcast successfull.");

                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        appleAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger2.info("MainActivity", "Apple Login Broadcast successfull.");

                if(DataCachingManager.getInstance().getCurrentUser() != null && !bootstrapStarted)
                    handleUserLogin();
            }
        };

        // Registered for socket profile visits. It shows a visitor prompt when the extra is a
        // profile, and in every case refreshes the counters so the contacts badge follows.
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

                DataService.getInstance().requestCounterLikeNew();
            }
        };

        // Registered for NOTIF_SOCKET_LIKE_ME_RECEIVED. The follower prompt offers opening the
        // chat or the profile, each first showing the loader. The counters are refreshed even
        // without a valid profile.
        bookmarkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null
                        && intent.getExtras() != null
                        && intent.getExtras().getSerializable("FLIRTDS_NOTIF_Param_Data") instanceof UserProfile) {
                    final UserProfile u = (UserProfile) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                    if(u != null) {
                        Runnable btn_1 = () -> {
                            Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_1");
                            ViewManager.getInstance().showLoadingSymbol2(false);
                            Utils.openChatPage(u.getSlug(), u.getUsername());
                        };

                        Runnable btn_2 = () -> {
                            Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_2");
                            ViewManager.getInstance().showLoadingSymbol2(false);
                            Utils.showUserProfile(u.getSlug(), u.getUsername(), true);
                        };

                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().newFollowerPromptArgs(u, btn_1, btn_2);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Follower_Received, args);
                    }
                }

                // requestCounterNew needs to be updated:
                Logger2.info("MainActivity", "ApiDebug:    _handleSocketBookmarkReceived() - requestCounterNewForUserProfile");

                DataService.getInstance().requestCounterLikeNew();

            }
        };

        // Registered for NOTIF_SOCKET_MATCH_RECEIVED. The match prompt's first two buttons open
        // the chat or the profile, and the third only logs. Counters are refreshed in every case.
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

                        Utils.showUserProfile(u.getSlug(), u.getUsername(), true);
                    };

                    Runnable btn_3 = () -> {
                        Logger2.info("MainActivity", "MatchDebug -    _handleSocketMatchReceived - btn_2");
                    };

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().newMatchPromptArgs(u, btn_1, btn_2, btn_3);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Match_Received, args);
                }

                // requestCounterNew needs to be updated:
                Logger2.info("MainActivity", "ApiDebug:    _handleSocketMatchReceived() - requestCounterNewForUserProfile");

                DataService.getInstance().requestCounterLikeNew();
            }
        };

        // Registered for NOTIF_Logout_User_Requested; the user was not deleted, so logoutUser
        // takes its normal path.
        logoutReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logoutUser(false);
            }
        };

        // Registered for the e-mail validation result. The first result after auto-login settled
        // without a user hides the splash. Otherwise navigation is reset when the user is on the
        // login, main or settings page.
        emailValidatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if(DataCachingManager.getInstance().getCurrentUser() == null && authErrorHandled && !isNetworkReceiverRegistered) {
                    isNetworkReceiverRegistered = true;

                    ViewManager.getInstance().hideSplashScreen(false);
                } else {
                    isNetworkReceiverRegistered = true;

                    Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

                    if(currentPage == Identifiers.PageIdentifier.PAGE_LOGIN
                            || currentPage == Identifiers.PageIdentifier.PAGE_MAIN
                            || currentPage == Identifiers.PageIdentifier.Page_Settings) {
                        Utils.resetNavigation();
                    }

                }
            }
        };

        // Registered for the failed e-mail validation, and acts only for an anonymous generated
        // address. The first such failure with no user, Google services available and auto-login
        // settled moves the start or gender page to the login page.
        emailValidationFailedReceiver = chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra")) {
                    Object obj = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                    if (obj instanceof ValidateEmailRequestDto
                            && RegistrationFormController.getInstance().isAnonymousEmail(((ValidateEmailRequestDto)obj).getMail())) {
                        if (DataCachingManager.getInstance().getCurrentUser() == null && MyApplication.getInstance().isGmsAvailable()
                                && authErrorHandled && !isNetworkReceiverRegistered) {
                            isNetworkReceiverRegistered = true;

                            Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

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

        creditBalanceReceiver = connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateAvatarIcon(true);
            }
        };

        // One Handler serves both names. It is made with the no-argument constructor, so it uses
        // the looper of the thread that constructs the activity.
        tilesHandler = locationHandler = new Handler();

        tilesRunnable = updateUserPositionRunnable = new Runnable() {
            @Override
            public void run() {
                Logger2.info("MainActivity", "userLocationDebug:    tryUpdateUserPositionRunnable - run()");
                submitLocationToServerIfAvailable();
                // Worked example: the bootstrap posts the first run at once, leaving the count at
                // 1 and the next run 120000 ms later. The second run waits 240000 ms, the third
                // 360000 ms, and so on, until cleanupBeforeBootstrap resets the count.
                locationUpdateCount++;
                // the delay grows with every attempt
                long delay = locationUpdateCount * 120000L;
                locationHandler.postDelayed(this, delay);
            }
        };

        navigationHandler = currencyHandler = new Handler();

        // Refreshes currency exchange rates every 120000 ms with a fixed delay, starting when
        // bootstrapAfterLogin posts this runnable.
        navigationRunnable = pendingRunnable = new Runnable() {
            @Override
            public void run() {
                Logger2.info("MainActivity", "currencyDebug:    tryUpdateCurrencyExchangeRateRunnable - run()");
                DataService.getInstance().updateCurrencyExchangeRate();

                MainActivity.this.currencyHandler.postDelayed(MainActivity.this.pendingRunnable, 120000L);
            }
        };

        // The maps start empty; onProductDetails fills the two product maps and
        // startPurchaseProcess2 fills the purchase map.
        cachedProductDetails = new HashMap<>();
        cachedSubscriptions = new HashMap<>();
        pendingPurchases = new HashMap<>();
        deepLinkParams = new HashMap<>();
    }

    /**
     * Callback for settingsLauncher; the settings screen's result is ignored.
     */
    private static void handleIntentSenderResult(ActivityResult result) {
    }

    /**
     * Returns early without an application instance, leaving the attached flag set. The unregister
     * calls share one try, so an exception skips the rest of them but the nav click listeners are
     * still cleared. The guard checks only the lucky-spin view before touching the four touch
     * areas.
     */
    private void detachBroadcastListeners() {
        Logger2.debug("MainActivity", "purchaseDebug:    _detachBroadcastListeners()");

        if (MyApplication.getInstance() == null) {
            return;
        }

        // cas thread-safe : un seul thread passe
        if (!receiversAttached.getAndSet(false)) {
            return;
        }

        try {
            Logger2.debug("MainActivity", "purchaseDebug:    MainActivity - _detachBroadcastListeners() - detaching receivers");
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

        if (altBottomNavLuckySpin != null) {
            altBottomNavLuckySpin.setOnClickListener(null);
            altBottomNavMatchGameTouchArea.setOnClickListener(null);
            altBottomNavRadarTouchArea.setOnClickListener(null);
            altBottomNavContactsTouchArea.setOnClickListener(null);
            altBottomNavChatsTouchArea.setOnClickListener(null);
        }
    }

    /**
     * Called five seconds after a consumed purchase with the tab number read at consumption. The
     * tab is reset only when DataService still reports the same one.
     */
    private static void resetIfCurrentTab(int menuItemId) {
        if (menuItemId == DataService.getInstance().getCurrentTabId()) {
            DataService.getInstance().resetCurrentTab();
        }
    }

    /**
     * Every back-stack change runs updateActionBarForPage, which toggles the up arrow and
     * refreshes the badges for the page now shown.
     */
    private void registerBackStackListener() {
        Logger2.debug("MainActivity", "sharedPrefsDebug:    doOnPostCreateTasks()");

        // Register on FragmentManager to catch fragment backstack changes
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            updateActionBarForPage();
        });

        Logger2.debug("MainActivity", "sharedPrefsDebug:    doOnPostCreateTasks() - finished");
    }

    /**
     * Runs one second after onSaveInstanceState while finishing; clears canShowContent only if the
     * activity is still marked resumed.
     */
    private void clearPendingFlagOnStop() {
        if (isResumed) {
            canShowContent = false;
        }
    }

    /**
     * Schedules a relaunch of the launcher intent 1500 ms ahead through AlarmManager, fires the
     * other restart intents and ends the process. A missing context, package manager or launch
     * intent is reported, and the process keeps running.
     */
    public static void restartApp(Context context) {
        Logger2.debug("MainActivity", "intentStartupDebug:    doRestart()");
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
                            // The alarm is held by the system, so it can relaunch the app after
                            // System.exit ends this process.
                            mgr.setAndAllowWhileIdle(0, System.currentTimeMillis() + 1500L, mPendingIntent);
                            Logger2.debug("doRestart", "intentStartupDebug:    doRestart() - Alarmmanager was set");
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

    /**
     * Same rule as clearPendingFlagOnStop, posted by the persistable onSaveInstanceState variant.
     */
    private void clearPendingFlagOnPause() {
        if (isResumed) {
            canShowContent = false;
        }
    }

    /**
     * FCM token success callback. The token is cached in DeviceConstants.cachedName, which stops
     * later resumes from requesting it again, and is sent to the server.
     */
    private static void storePushToken(String deviceToken) {
        DeviceConstants.cachedName = deviceToken;
        DataService.getInstance().registerFcmToken(DeviceConstants.cachedName);
    }

    private static void openUserProfile(UserProfile currentUser) {
        Utils.openChatPage(currentUser.getSlug(), currentUser.getUsername());
    }

    private static void openUserProfileScrolled(UserProfile currentUser) {
        Utils.showUserProfile(currentUser.getSlug(), currentUser.getUsername(), true);
    }

    /**
     * Starts validation of the generated address; a null, empty or "null"-containing address hides
     * the splash instead. A deep-link intent kept from startup is then replayed, whatever the
     * validation outcome.
     */
    private void validateMailAndLogin(String randomEmail, String profileSlug) {

        if (!(randomEmail == null || randomEmail.isEmpty() || randomEmail.contains("null"))) {
            ValidateEmailRequestDto validateEmailRequest = new ValidateEmailRequestDto();
            validateEmailRequest.setMail(randomEmail);
            if (profileSlug != null) {
                validateEmailRequest.setOldMail(profileSlug);
            }
            Logger2.debug("MainActivity", "startDebug:    startAutoLogin() - calling validateFinalRegistrationRequest");
            DataService.getInstance().validateEmail(validateEmailRequest, false);
        } else {
            ViewManager.getInstance().hideSplashScreen(false);
        }

        if (pendingIntent != null && pendingIntent.getData() != null && pendingIntent.getData().getPath() != null && !pendingIntent.getData().getPath().isEmpty()) {
            handleStartupIntent(pendingIntent);
        }
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Runs on the background thread started by startAutoLogin, where the address is generated.
     * Validation is then handed back to the main thread: through runOnUiThread while alive, or
     * through a main-looper post otherwise.
     */
    private void startAutoLogin4() {
        try {
            Logger2.debug("MainActivity", "startDebug:    startAutoLogin()");

            final String randomEmail = RegistrationFormController.getInstance().generateEmail();
            Runnable task = () -> validateMailAndLogin(randomEmail, null);

            if (this.isActivityAlive()) {
                runOnUiThread(task);

            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
        } catch (Exception e) {
            Logger2.debug("MainActivity", "startDebug:    startAutoLogin() - triggerDeviceAdIdDiscoveryAndDeliveryProcessInThread - exception = " + e);
            ErrorReporter.logException(e, "MainActivity: error get DEVICE_ADVERTISING_ID in Thread");
            ViewManager.getInstance().hideSplashScreen(false);
        }

    }

    /**
     * Runs the Facebook login-state check and the Google sign-out at most once per instance;
     * called on logout and on the first API-key rejection.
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
        // Acts only while offline with the splash visible. With no in-app notification active, the
        // activity finishes and true is returned. A sticky notification is dismissed and false
        // returned, so Back handling continues.
        if (!isFirstLaunch && ViewManager.getInstance().isSplashScreenVisible()) {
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
     * Keeps one polling chain, because each call clears the handler and posts anew. Each run
     * requests server state, refreshes the balance only when the API client is connected, and
     * reposts after 60 s. For example, scheduleSessionCheck gives runs at 60 s, 120 s and so on,
     * while startAutoLogin3 starts them at 3 s.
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
                DataService.getInstance().requestServerState();

                if (ApiClient.getInstance().isConnected()) {
                    DataService.getInstance().refreshCounterBalance();
                }

                Logger2.debug("MainActivity", "requestServerState pullAndUpdateLivePointsStatus. isConnected? " + ApiClient.getInstance().isConnected());

                mainHandler.postDelayed(this, 60000L);
            }
        }, delayMillis);
    }

    /**
     * Applies connectivity transitions once; the online marker isFirstLaunch decides whether
     * anything changes. Recovering shows the loader and a success snackbar, resumes auto-login or
     * hides the splash, unblocks clicks and tells DataService. Losing the network shows the
     * offline loader and a 30-second snackbar, blocks clicks and schedules handleConnectionLost.
     * Two onLost events in a row act only once. With sendBroadcast set, the matching local
     * broadcast goes out.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void handleConnectionChange(boolean isConnected, boolean sendBroadcast) {
        if (isConnected && !isFirstLaunch) {
            isFirstLaunch = true;
            if (isActivityAlive()) {
                ViewManager.getInstance().showSplashLoader(0);
                MyNotificationManager.getInstance().showSnackbar(MainActivity.getInstance(), MainActivity.getInstance().findViewById(R.id.root_layout), MainActivity.this.getString(R.string.connection_success_notif_text), false, null, null, 0);
                if (sendBroadcast) {
                    // No cached user yet: reconnecting restarts auto-login. With a user, the
                    // splash is hidden only after auto-login has settled.
                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        startAutoLogin3(false);
                    } else if (authErrorHandled) {
                        Logger2.debug("MainActivity", "connectionDebug _handleConnectionRecovered - hideSplashScreenViewsNew. isAutoLoginProcessDone true sendBroadcast true");
                        ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                    }
                } else if (authErrorHandled) {
                    Logger2.debug("MainActivity", "connectionDebug _handleConnectionRecovered - hideSplashScreenViewsNew. isAutoLoginProcessDone true sendBroadcast false");
                    ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                }
                if (InternalNotificationManager.getInstance().isCurrentSticky()) {
                    InternalNotificationManager.getInstance().dismiss(null);
                }
                Logger2.debug("MainActivity", "connectionDebug _handleConnectionRecovered");
            }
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
            DataService.getInstance().handleConnectionRecovered();
            DataService.getInstance().refreshAfterReconnect(false);
        } else if (!isConnected && isFirstLaunch) {
            isFirstLaunch = false;
            connectionLostPending = true;
            if (isActivityAlive()) {
                ViewManager.getInstance().showSplashLoader(R.string.app_user_offline);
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
            // After 30 s, handleConnectionLost checks again and acts only if the network is still
            // unavailable.
            new Handler(Looper.getMainLooper()).postDelayed(() -> handleConnectionLost(sendBroadcast), 30000L);
        } else {
            Logger2.debug("MainActivity", "connectionDebug else case");
        }
    }

    /**
     * Without a cached token, the token is requested once per process, guarded by
     * DeviceConstants.pushTokenRequested. With a cached token, it is registered again on each
     * call.
     */
    private void fetchPushTokenIfNeeded() {
        if (DeviceConstants.cachedName == null) {
            if (DeviceConstants.pushTokenRequested) {
                return;
            }
            DeviceConstants.pushTokenRequested = true;
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(MainActivity::storePushToken);
        } else {
            DataService.getInstance().registerFcmToken(DeviceConstants.cachedName);
        }
    }

    /**
     * Maps the five bar items to pages and skips navigation when already there. The fourth item
     * treats any of the four contacts lists as its own page.
     */
    private void onBottomNavItemSelected(MenuItem item) {
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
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
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_MAIN, null);
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_fourth_item) {
            if (currentPage != Identifiers.PageIdentifier.PAGE_VISITORS_LIST && currentPage != Identifiers.PageIdentifier.PAGE_LIKE_LIST && currentPage != Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST && currentPage != Identifiers.PageIdentifier.PAGE_MATCHES_LIST) {
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
            }
        } else if (item.getItemId() == R.id.bottom_nav_menu_fifth_item) {
            if (currentPage != Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST) {
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
            }
        }
    }

    /**
     * Takes the first non-null entry of purchase.e() as the id and hides the payment splash for
     * it. isRestore becomes handlePaymentSplash's showError flag.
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
     * Handles the alternative bar. The debounce is 1000 ms on low-memory devices and 600 ms
     * otherwise, unless already set. Tapping the current page's entry broadcasts
     * NOTIF_FRAGMENT_RESELECTED without any debounce. Other taps within the window are dropped.
     */
    private void onAltBottomNavSelected(int menuItemId) {

        if (bottomNavSwitchDelay == 0L) {
            bottomNavSwitchDelay = MyApplication.getInstance().isLowMemoryDevice() ? 1000L : 600L;
        }
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

        boolean isSamePageSelected =
                menuItemId == R.id.alt_bottom_nav_lucky_spin && currentPage == Identifiers.PageIdentifier.PAGE_LUCKY_SPIN ||
                        menuItemId == R.id.alt_bottom_nav_match_game_touch_area && currentPage == Identifiers.PageIdentifier.Page_MatchGame ||
                        menuItemId == R.id.alt_bottom_nav_radar_touch_area && (currentPage == Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR || currentPage == Identifiers.PageIdentifier.PAGE_RADAR_LIST) ||
                        menuItemId == R.id.alt_bottom_nav_contacts_touch_area && (currentPage == Identifiers.PageIdentifier.PAGE_VISITORS_LIST || currentPage == Identifiers.PageIdentifier.PAGE_LIKE_LIST || currentPage == Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST || currentPage == Identifiers.PageIdentifier.PAGE_MATCHES_LIST) ||
                        menuItemId == R.id.alt_bottom_nav_chats_touch_area && currentPage == Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST;

        if (isSamePageSelected) {
            Logger2.debug("MainActivity", "BOTTOMNAV same item selected.");
            Intent fragmentReselectedIntent = new Intent("NOTIF_FRAGMENT_RESELECTED");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(fragmentReselectedIntent);
            return;
        }

        // Example with a 600 ms window: a switch at t=0 blocks taps until t=600, so a tap at t=400
        // is ignored and one at t=700 switches.
        if (System.currentTimeMillis() <= lastBottomNavSwitchTime + bottomNavSwitchDelay) {
            return;
        }
        lastBottomNavSwitchTime = System.currentTimeMillis();
        bottomNavSwitching = false;

        Logger2.debug("MainActivity", "BOTTOMNAV switching..");

        // Lucky spin opens without moving the labels. The other four entries also animate their
        // label and icon through fadeAltBottomNavigationTextViews.
        if (menuItemId == R.id.alt_bottom_nav_lucky_spin) {
            Utils.openLuckySpin();
        } else if (menuItemId == R.id.alt_bottom_nav_match_game_touch_area) {
            Utils.openMatchGame();
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_radar_touch_area) {
            Utils.openRadarCircular();
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_contacts_touch_area) {
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
            fadeAltBottomNavigationTextViews(menuItemId);
        } else if (menuItemId == R.id.alt_bottom_nav_chats_touch_area) {
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
            fadeAltBottomNavigationTextViews(menuItemId);
        }
    }

    // visibility: 0 = VISIBLE, 4 = INVISIBLE, 8 = GONE
    private void handlePaymentSplash(String sku, int visibility, boolean showError) {
        // Drives the payment splash by visibility. Click and touch blocking follow visibility 0
        // first, so every other value unblocks even when the hide below is skipped. 0 stores the
        // sku and fades in, and 8 fades out after a delay when the sku allows. 4 applies directly,
        // only from GONE. Other values change nothing more.
        Logger2.log("MainActivity", "handlePaymentSplash. sku: " + sku + " visibility: " + visibility);
        ClickBlockFrameLayout layout = paymentSplashLayout;
        if (layout == null) {
            return;
        }
        layout.setBlockClicks(visibility == 0);
        paymentSplashLayout.setBlockTouches(visibility == 0);
        if (visibility == 0) {
            paymentSplashSku = sku;
            paymentSplashLayout.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.paymentSplashLayout.setAlpha(0.0F);
                    MainActivity.this.paymentSplashLayout.setVisibility(visibility);
                    // Fades in over 400 ms after a 200 ms delay, starting from the alpha 0 set
                    // just before.
                    MainActivity.this.paymentSplashLayout.animate().alpha(1.0F).setDuration(400L).setStartDelay(200L)
                            .setInterpolator(new DecelerateInterpolator()).setListener(null).start();
                }
            });
        } else if (visibility == 8) {
            String currentSku = paymentSplashSku;
            // A hide applies when no sku is stored, the skus match, or no sku is given. Example:
            // with the splash shown for "a", a hide for "b" keeps the splash, and a hide for "a"
            // or null removes it.
            if (currentSku == null || currentSku.equals(sku) || sku == null) {
                paymentSplashSku = null;
                // The error notification appears only when asked for and only if the splash is
                // still visible at this moment.
                if (showError && paymentSplashLayout.getVisibility() == 0) {
                    HashMap<NotificationArgs, Object> errorArgs = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, errorArgs);
                }
                paymentSplashLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fades out over 400 ms after 980 ms. The visibility is applied in a post
                        // after the animation ends, which also clears the splash handler and the
                        // pending sku.
                        MainActivity.this.paymentSplashLayout.animate().alpha(0.0F).setDuration(400L).setStartDelay(980L)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                            private void applyVisibility(int newVisibility) {
                                MainActivity.this.paymentSplashLayout.setVisibility(newVisibility);
                                if (MainActivity.this.paymentSplashHandler != null) {
                                    MainActivity.this.paymentSplashHandler.removeCallbacksAndMessages(null);
                                }
                                MainActivity.this.pendingPaymentSku = null;
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animator) {
                                super.onAnimationEnd(animator);
                                View view = MainActivity.this.paymentSplashLayout;
                                int targetVisibility = visibility;
                                view.post(() -> applyVisibility(targetVisibility));
                            }
                        }).start();
                    }
                });
            }
        } else if (visibility == 4 && paymentSplashLayout.getVisibility() == 8) {
            // Switches directly from GONE to INVISIBLE with no animation, clearing the same state
            // as the fade-out.
            paymentSplashLayout.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.paymentSplashLayout.setVisibility(visibility);
                    if (MainActivity.this.paymentSplashHandler != null) {
                        MainActivity.this.paymentSplashHandler.removeCallbacksAndMessages(null);
                    }
                    MainActivity.this.pendingPaymentSku = null;
                }
            });
        }
    }

    /**
     * No notification when the conversation with this profile is already open; the two buttons
     * open the chat or the profile.
     */
    private void showChatNotification(UserProfile profile) {
        if (profile != null && !DataCachingManager.getInstance().isConversationOpen(profile.getSlug())) {
            Runnable openAction = () -> openUserProfile(profile);
            Runnable profileAction = () -> openUserProfileScrolled(profile);
            HashMap<NotificationArgs, Object> chatArgs = MyNotificationManager.getInstance().getArgsFactory().chatMessagePromptArgs(profile, openAction, profileAction);
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, chatArgs);
        }
    }

    /**
     * Hides the bottom navigation, shows the connection-lost notification and releases click
     * blocking on each of the four container layouts that is set.
     */
    private void onNetworkConnectionLost() {
        ViewManager.getInstance().updateBottomNavigationVisibility(false);
        HashMap<NotificationArgs, Object> connectionLostArgs = MyNotificationManager.getInstance().getArgsFactory().connectionLostArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_NetworkConnectionLost, connectionLostArgs);
        ClickBlockFrameLayout header = headerContainer;
        if (header != null) {
            header.setBlockClicks(false);
        }
        ClickBlockFrameLayout navigation = this.navigationContainer;
        if (navigation != null) {
            navigation.setBlockClicks(false);
        }
        ClickBlockFrameLayout overlay = this.overlayContainer;
        if (overlay != null) {
            overlay.setBlockClicks(false);
        }
        ClickBlockFrameLayout main = mainContainer;
        if (main != null) {
            main.setBlockClicks(false);
        }
    }

    /**
     * The order matters. Old self-repeating runnables are removed before the currency and location
     * chains start again. The previous BootstrapHelper is disposed before the field is replaced,
     * and DataService is initialised before the new helper starts loading behind the splash.
     */
    private void bootstrapAfterLogin() {
        Logger2.log("MainActivity", "startDebug:    bootstrapAfterLogin()");
        Logger2.log("MainActivity", "intentStartupDebug:    _bootstrapAfterLogin()");
        Logger2.log("MainActivity", "FirebaseDebug:    _bootstrapAfterLogin()");
        Logger2.log("MainActivity", "facebookDebug:    _bootstrapAfterLogin()");
        cleanupBeforeBootstrap();
        navigationHandler.post(navigationRunnable);
        tilesHandler.post(tilesRunnable);
        MainActivity.bootstrapped = true;
        AnalyticsService.getInstance().scheduleInit(false);
        prepareAfterLogin();
        BootstrapHelper previousHelper = bootstrapHelper;
        if (previousHelper != null) {
            previousHelper.dispose();
        }
        DataService.getInstance().initAfterLogin();
        Logger2.log("MainActivity", "startDebug:    _bootstrapAfterLogin() - initialize BootstrapHelper");
        // The Handler is bound to the calling thread's looper. handleLoadingMessage always returns
        // true, so each message counts as handled.
        bootstrapHelper = new BootstrapHelper(new Handler(message -> handleLoadingMessage(message)));
        Logger2.log("MainActivity", "startDebug:    _bootstrapAfterLogin() - startLoading BootstrapHelper");
        ViewManager.getInstance().showSplashLoader(0);
        ViewManager.getInstance().updateBottomNavigationVisibility(false);
        bootstrapHelper.startLoading();
    }

    /**
     * Tries the stored API key first. Without one, IP info is requested unless EEA status is
     * already known, in which case the request is only marked pending. Then saved credentials are
     * tried; with none, auto-login is marked settled and the anonymous login runs on a new thread.
     */
    private void startAutoLogin() {
        if (!DataService.getInstance().restoreSessionWithApiKey(autoLoginAllowed)) {
            Logger2.log("MainActivity", "startDebug:    startAutoLogin() - no encrypted api-key found");
            if (!AnalyticsService.getInstance().hasEeaStatus()) {
                DataService.getInstance().requestIpInfo("request_ip", true, false, true);
            } else {
                AnalyticsService.getInstance().setIpRequestPending(true);
            }
            if (autoLoginAllowed && !DataService.getInstance().restoreLoginCredentials()) {
                authErrorHandled = true;
                autoLoginEnabled = true;
                Logger2.log("MainActivity", "startDebug:    startAutoLogin() - no encrypted old login-data found");
                new Thread(() -> startAutoLogin4()).start();
            } else {
                Logger2.log("MainActivity", "startDebug:    startAutoLogin() - restoredUserCredentials");
            }
        } else {
            Logger2.log("MainActivity", "startDebug:    startAutoLogin() - restoredApiKey");
        }
    }

    // Tries several ways to get the app started again
    private static void startRestartIntent() {
        // One catch wraps all attempts, so the first failure silently ends the remaining ones.
        // Activities are started from the application context, which needs FLAG_ACTIVITY_NEW_TASK;
        // the broadcast does not need it.
        try {
            Logger2.log("MainActivity", "startRestartIntent");
            Intent restartIntent = new Intent("com.example.client");
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartIntent.setType("application/com.example.client-restart");
            MyApplication.getInstance().startActivity(restartIntent);
            Intent restartChooser = Intent.createChooser(restartIntent, "");
            restartChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().startActivity(restartChooser);
            Intent restartBroadcast = new Intent("com.example.client");
            restartBroadcast.setType("application/com.example.client-restart");
            MyApplication.getInstance().sendBroadcast(restartBroadcast);
            Intent deeplinkIntent = new Intent("android.intent.action.VIEW");
            deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            deeplinkIntent.setData(Uri.parse(MyApplication.getInstance().getString(dating.tindoo.app.R.string.DEEPLINK_APP_START)));
            MyApplication.getInstance().startActivity(deeplinkIntent);
            Intent deeplinkChooser = Intent.createChooser(deeplinkIntent, "");
            deeplinkChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().startActivity(deeplinkChooser);
        } catch (Throwable ignored) {}
    }

    private void prepareAfterLogin() {}

    /**
     * Both runnables reschedule themselves, so any chain left from an earlier bootstrap is removed
     * before they are posted again.
     */
    private void cleanupBeforeBootstrap() {
        navigationHandler.removeCallbacks(navigationRunnable);
        tilesHandler.removeCallbacks(tilesRunnable);
        // Restarts the location spacing so the next interval is 120000 ms again.
        locationUpdateCount = 0;
    }

    /**
     * Acts only with a logged-in user and a visible toolbar. The avatar is loaded at an eighth of
     * the display width for a 34 dp icon and set as the toolbar's left icon; a load error leaves
     * the icon as it was. The heart count animates only when asked.
     */
    private void updateAvatarIcon(boolean triggerAnimation) {
        DataService.getInstance();
        UserProfile user = DataCachingManager.getInstance().getCurrentUser();
        if (user != null) {
            View toolbarView = titleToolbar;
            if (toolbarView != null && toolbarView.getVisibility() == View.VISIBLE) {
                UserProfileImage picture = user.getAvatarImage();
                if (picture != null) {
                    String strImgUrl = picture.getUrl();
                    int thumborMinImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
                    int neededIconSizeInPixels = Utils.dpToPx(34.0F);
                    Logger2.log("imageCacheDebug", "onCreateOptionsMenu - neededIconSizeInPixels - dp: " + 48 + " -> px: " + neededIconSizeInPixels + "; thumborMinImgWidth: " + thumborMinImgWidth + " strImgUrl: " + strImgUrl);
                    ImageHelper.getInstance().loadImageWithCallback(strImgUrl, thumborMinImgWidth, neededIconSizeInPixels, true, new ImageLoadCallback() {
                        @Override
                        public void onError(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            if (MainActivity.this.titleToolbar != null) {
                                BitmapDrawable pp = new BitmapDrawable(MainActivity.this.getResources(), bitmap);
                                MainActivity.this.titleToolbar.setAndCacheLeftIcon(pp);
                            }
                        }
                    });
                }
                titleToolbar.updateHeartsCount(triggerAnimation);
            }
        }
    }

    /**
     * Handles only FINISH_LOADING, and only while the activity is alive. It marks auto-login
     * settled, clears the back stack, opens the radar and, after a password reset, the settings.
     * It posts WelcomePageRunnable after 500 ms when needed and hides the splash. Logged-in users
     * then get the one-time login event, a pending deep-link login, a balance refresh, a location
     * request and, on API 33+, a delayed notification prompt. Exceptions are reported, and the
     * result is always true.
     */
    private boolean handleLoadingMessage(Message msg) {
        try {
            BaseBundle b = msg.getData();
            if (b != null) {
                if (isActivityAlive()) {
                    if (b.containsKey("FINISH_LOADING")) {
                        authErrorHandled = true;
                        autoLoginEnabled = true;
                        ViewManager.getInstance().goBackCompletely();
                        WelcomeTileController.pending = true;
                        Utils.openRadarCircular();
                        // After a password-reset link's login the settings open, where the new password is set.
                        if (ViewManager.passwordResetPending) Utils.openSettings();
                        if (Utils.hasToShowCasinoPage()) {
                            new Handler(Looper.getMainLooper()).postDelayed(new WelcomePageRunnable(this), 500L);
                        } else {
                            WelcomeTileController.pending = false;
                        }
                        ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                        UserProfile mainUserObj = DataCachingManager.getInstance().getCurrentUser();
                        if (mainUserObj != null) {
                            if (!loggedInEventTracked) {
                                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_LOGGEDIN", mainUserObj.getSlug());
                                loggedInEventTracked = true;
                            }

                            // A deep-link login applies only when all four deep-link fields are
                            // set and the user's e-mail equals the deep-link username. A Facebook
                            // source with an already connected account only shows a notification.
                            // Otherwise a profile login is created from the target and extra.
                            if (ViewManager.deeplinkPending &&
                                    ViewManager.deeplinkTarget != null &&
                                    ViewManager.deeplinkExtra != null &&
                                    ViewManager.deeplinkSource != null &&
                                    mainUserObj.getEmail() != null &&
                                    mainUserObj.getEmail().equals(ViewManager.deeplinkUsername)) {

                                if ("facebook".equals(ViewManager.deeplinkSource) && mainUserObj.isFacebookConnected()) {
                                    HashMap<NotificationArgs, Object> loggedinArgs = MyNotificationManager.getInstance().getArgsFactory().loginProvidersConnectArgs(MyApplication.getInstance().getString(dating.tindoo.app.R.string.facebook));
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, loggedinArgs);
                                } else {
                                    UserAuthenticationDto loginDto = new UserAuthenticationDto(ViewManager.deeplinkSource);
                                    loginDto.setIdentifier(ViewManager.deeplinkTarget);
                                    loginDto.setAuth(ViewManager.deeplinkExtra);
                                    DataService.getInstance().createProfileLogin(loginDto, true);
                                }
                            }
                            DataService.getInstance().requestCounterBalance2(true, true);
                        }
                        ViewManager.getInstance().resetPendingState();
                        // Location is requested only with coarse permission, the in-app toggle on
                        // and a user present.
                        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && SharedPreferencesManager.getInstance().isLocationToggleOn() && DataCachingManager.getInstance().getCurrentUser() != null) {
                            getBillingManager().requestCurrentLocation(true, false);
                        }
                        // The notification prompt waits 2900 ms on low-memory devices and 2100 ms
                        // otherwise. It is posted only when the permission is missing, not denied
                        // permanently, and the stored denial counter is 0.
                        if (Build.VERSION.SDK_INT >= 33 &&
                                ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                                !SharedPreferencesManager.getInstance().isPostNotificationDeniedPermanently() &&
                                SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter() == 0) {
                            new Handler(Looper.getMainLooper()).postDelayed(new NotificationPermissionRunnable(this), MyApplication.getInstance().isLowMemoryDevice() ? 2900L : 2100L);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ErrorReporter.reportException(ex);
        }
        return true;
    }

    /**
     * resetAppFlag and setAppFlag are the delayed targets of the checkout and full-checkout links,
     * passing false and true.
     */
    private static void resetAppFlag() {
        Utils.openBuyCreditsPageWithFlag(false);
    }

    private static void setAppFlag() {
        Utils.openBuyCreditsPageWithFlag(true);
    }

    /**
     * Matches the link path against manifest path strings, either with endsWith or with a full
     * regex match. Each check is a separate if, so one path can trigger several pages. The
     * marketing button link works without login, and all others in the middle block need a user.
     * Checkout links while logged out are only reported, and e-mail confirmation runs in every
     * case.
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
            // Profile and chat paths are regexes matched against the whole path; the last segment
            // becomes the slug.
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
                // When a product config exists but has no Google products, the checkout opens one
                // second later; with no config at all it opens immediately. Example: a config with
                // an empty product list waits 1000 ms, while a missing config does not wait.
                boolean shouldDelayedAction = false;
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
                // When the user is already on the buy-credits page and the app is not yet marked
                // running, a ConnectionRecovered broadcast refreshes the page. The app is then
                // marked running in any case.
                if (!SharedPreferencesManager.getInstance().isAppRunning()
                        && ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_BuyCredits) {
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
                ArrayList<PromoTileEvent> visiblePromoTileEvents = DataCachingManager.getInstance().getCurrentlyVisiblePromoTileEvents();
                if (visiblePromoTileEvents != null && visiblePromoTileEvents.size() > 0) {
                    // Uses only the first visible promo event, and only if it has a fullscreen
                    // page.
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
                if (couponCode != null) {
                    couponCode = couponCode.trim();

                    DataService.getInstance().redeemCoupon(couponCode);
                }
            }
            // Picks the newest conversation. When that one is the marketing channel, the second
            // one is used if it has a slug. With no usable slug, nothing opens.
            if (byName.endsWith(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_MOST_RECENT_CHAT))) {
                String otherUserSlug = null;
                if (DataCachingManager.getInstance().getConversationResponses().size() > 0 && DataCachingManager.getInstance().getConversationResponses().get(0) != null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getConversationResponses().get(0).getSlug())) {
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
                if (DataCachingManager.getInstance().getConversationResponses().size() > 0 && DataCachingManager.getInstance().getConversationResponses().get(0) != null && StringUtils.isNotEmpty(DataCachingManager.getInstance().getConversationResponses().get(0).getSlug())) {
                    // Scans conversations in list order. With none matching, the conversation list
                    // opens with its last state ignored.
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

        // Runs whether or not a user is logged in; the last path segment is sent as the
        // confirmation token.
        if (byName.matches(getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_EMAIL_CONFIRMATION))) {
            String securityToken = uri.getLastPathSegment();
            DataService.getInstance().confirmRegistration(securityToken);
        }
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    /**
     * Sets finishing first, so onDestroy ends the process. With delay, the task only moves to the
     * back 150 ms later without finishing; otherwise the activity finishes now.
     */
    private void finishOrMinimize(boolean delay) {
        this.finishing = true;

        if (delay) {
            new Handler(Looper.getMainLooper()).postDelayed(this::moveToBackground, 150);
        } else
            finish();
    }

    /**
     * Raises skipNextNavigationReselection whenever a page is current, so a bar change caused by
     * going back is applied directly. Top-level pages hide the up arrow, every other page shows
     * it, and then the badges refresh.
     */
    private void updateActionBarForPage() {
        // Update the ActionBar on each page change
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

        if (currentPage != null) {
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

            handleNavbarBadgesUpdate();
        }
    }

    private void handleConnectionLost(boolean toast) {
        // Runs 30 s after a loss. It acts only if the activity is alive, the network is still
        // unavailable and the app is still marked offline. It then hides the loader and, when
        // asked, shows the lost-connection UI.
        if (this.isActivityAlive() && !Utils.isNetworkAvailable() && !MainActivity.isFirstLaunch) {
            MainActivity.isFirstLaunch = false;
            MainActivity.connectionLostPending = true;
            Logger2.debug("connectionDebug/startDebug", "_handleConnectionLost");
            ViewManager.getInstance().hideLoadingSymbol2();
            if (toast) {
                this.onNetworkConnectionLost();
            }
        }
    }

    /**
     * Positive button of the location rationale: the permission is requested again.
     */
    private void onRationaleDismissed(DialogInterface dialog, int which) {
        this.requestLocationPermissions();
    }

    private static void onLocationRationaleCanceled(DialogInterface dialog, int which) {
        // just send out notification letting all listeners know that rationale dialog on running activity had to be canceled
        Intent intent = new Intent("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE");
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
    }

    /**
     * Runs 500 ms after logoutUser's local path. It fires the restart intents, clears registration
     * info, marks the app logged out, and clears the memory image cache and the session. It
     * empties the current intent's data so the deep link is not handled again, then restarts the
     * process through restartApplication. Exceptions are logged.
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

            DataService.getInstance().resetSessionState(showBusy);

            // clear the intent's data
            if (this.getIntent() != null) {
                Uri.Builder emptyUriBuilder = new Uri.Builder();
                this.getIntent().setData(emptyUriBuilder.build());
            }

            // restart application
            this.restartApplication();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * The skip flag suppresses exactly one reselect broadcast and is cleared on every call.
     */
    private void onBottomNavReselected(MenuItem item) {

        if (!this.skipNextNavigationReselection) {
            // Send broadcast to the active fragment to trigger the method
            Intent intent = new Intent("NOTIF_FRAGMENT_RESELECTED");
            // Send the broadcast
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        }
        this.skipNextNavigationReselection = false;
    }

    /**
     * Posted by onBottomNavItemSelected2 after its delay. Unless the switch settled meanwhile, it
     * marks the selection pending and selects the item in code. The resulting callback then
     * returns true without navigating again.
     */
    private void delayedBottomNavSwitch(MenuItem item) {
        if (this.isActivityAlive() && !this.bottomNavSwitchHandled) {
            Logger2.debug("MainActivity", "BOTTOMNAV delayed switch.");
            this.pendingBottomNavSelection = true;
            this.bottomNav.setSelectedItemId(item.getItemId());
        } else {
            Logger2.debug("MainActivity", "BOTTOMNAV delayed ignore. " + item.getTitle());
        }
    }

    /**
     * Throttled bar selection. Example with a 300 ms delay: a tap at t=0 navigates and returns
     * false, so the bar does not move yet. At t=300 delayedBottomNavSwitch selects the item in
     * code, and the pending flag accepts it. Another tap before t=1200 returns false and is
     * ignored. After a back-stack change, the next selection navigates at once and returns true.
     */
    private boolean onBottomNavItemSelected2(MenuItem item) {
        Logger2.debug("MainActivity", "BOTTOMNAV item selected: " + item.getTitle() + " skipNextNavigationReselection? " + this.skipNextNavigationReselection);

        if (this.bottomNavSwitchInterval == 0) {
            this.bottomNavSwitchInterval = MyApplication.getInstance().isLowMemoryDevice() ? 2000 : 1200;
        }
        // A disabled bar also falls through to the reselection path below.
        if (this.bottomNav.isEnabled() && this.bottomNav.getSelectedItemId() != item.getItemId()) {

            if (this.pendingBottomNavSelection) {
                Logger2.debug("MainActivity", "BOTTOMNAV setNextBottomNavItemAsSelected.");
                this.pendingBottomNavSelection = false;
                this.bottomNavSwitchHandled = true;
                return true;
            }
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
            this.bottomNavSwitchHandled = false;

            Logger2.debug("MainActivity", "BOTTOMNAV switching..");

            onBottomNavItemSelected(item);

            if (this.bottomNavSwitchDelay == 0) {
                this.bottomNavSwitchDelay = MyApplication.getInstance().isLowMemoryDevice() ? 600 : 300;
            }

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
     * Runs off the main thread for onBillingSetupFailed: billing is marked unavailable and reported
     * only once the recheck confirms it.
     */
    private void g(int responseCode) {
        ApiClient.getInstance().checkBillingAvailability();
        if (ApiClient.getInstance().isBillingUnavailable()) {
            isBackgroundTaskRunning = true;
            SharedPreferencesManager.getInstance().setBillingApiAvailable(false);
            ErrorReporter.report(new Throwable("onBillingNotAvailable. response code: " + responseCode));
        }
    }

    /**
     * Runs first on the scheduler thread. Lowering that thread's priority also lowers it for every
     * later task on this single-thread executor. It checks debug and session settings, resets
     * settings, and shows the update-complete notification once when flagged.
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

            if (SharedPreferencesManager.getInstance().shouldShowAppUpdateSuccess()) {
                SharedPreferencesManager.getInstance().setShowAppUpdateSuccess(false);
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().updateCompleteArgs());
            }
        } catch (Throwable ex) {
            ErrorReporter.logException(ex);
        }
    }

    /**
     * Runs 14.5 s after onCreate. On the start page it hides the splash when the app is online,
     * auto-login has settled and the install status is not 2. With no page at all it opens the
     * start page.
     */
    private static void ensureInitialPage() {
        try {
            Identifiers.PageIdentifier currentActiveFragment = ViewManager.getInstance().getCurrentPage2();
            if (currentActiveFragment == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START) {
                if (MainActivity.isFirstLaunch && MainActivity.authErrorHandled && MyApplication.getInstance().getInstallStatus() != 2) {
                    ViewManager.getInstance().hideSplashScreen(true);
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
     * Scheduled every 55 s; connects the socket only while the activity is alive and resumed.
     */
    private void connectSocketIfNeeded() {
        try {
            if (this.isActivityAlive() && this.isResumed) {
                //run socket connection with lowest thread priority
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

                DataService.getInstance().connectSocketIfReady();
                Logger2.debug("MainActivity", "scheduleAtFixedRate connectSocket");
            }
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * The provider receiver is registered on every call, outside the guard, with
     * RECEIVER_NOT_EXPORTED from API 33. The local receivers and the nav click listeners are added
     * only when the guard was false.
     */
    @SuppressLint("MissingPermission")
    private void attachBroadcastListeners() {
        Logger2.debug("MainActivity", "purchaseDebug:    _attachBroadcastListeners()");

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        // core 1.6.0 has no ContextCompat.registerReceiver: the flag is passed where the platform takes it (API 33).
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(lifecycleReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(lifecycleReceiver, filter);


        if (!receiversAttached.getAndSet(true)) { // check true if not yet attached
            try {
                Logger2.debug("MainActivity", "purchaseDebug:    _attachBroadcastListeners() - attaching receivers");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appStateReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(creditBalanceReceiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(counterReceiver, new IntentFilter("NOTIF_API_GET_COUNTER_NEW_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(dailyCreditReceiver, new IntentFilter("NOTIF_API_Daily_Credits_Request_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(emailValidatedReceiver, new IntentFilter("NOTIF_API_Validate_Email_Address_Request_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(emailValidationFailedReceiver, new IntentFilter("NOTIF_API_Validate_Email_Address_Request_FAILED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookBasicSetupReceiver, new IntentFilter("NOTIF_Registration_With_Facebook_Basic_Setup_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookLoginReceiver, new IntentFilter("NOTIF_FacebookManager_Login_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(facebookAuthReceiver, new IntentFilter("NOTIF_API_Facebook_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(googleAuthReceiver, new IntentFilter("NOTIF_API_Google_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(instagramAuthReceiver, new IntentFilter("NOTIF_API_Instagram_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appleAuthReceiver, new IntentFilter("NOTIF_API_Apple_Authentication_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(chatMessageReceiver, new IntentFilter("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(inAppPurchaseReceiver, new IntentFilter("NOTIF_API_InAppPurchase_Validation_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_Delete_User_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(creditsBuyConfirmationReceiver, new IntentFilter("NOTIF_SOCKET_CREDITS_BUY_CONFIRMATION_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(balanceReportReceiver, new IntentFilter("NOTIF_SOCKET_CREDITS_SPENT_EVENT_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(appStateReceiver2, new IntentFilter("NOTIF_Report_User_Finished"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(balanceRefreshReceiver, new IntentFilter("NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectReceiver, new IntentFilter("NOTIF_API_GET_USER_PROFILE_DETAILS_REQUEST_FINISHED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(profileVisitReceiver, new IntentFilter("NOTIF_SOCKET_PROFILE_VISIT_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(bookmarkReceiver, new IntentFilter("NOTIF_SOCKET_LIKE_ME_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(billingReceiver, new IntentFilter("NOTIF_SOCKET_MATCH_RECEIVED"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(logoutReceiver2, new IntentFilter("NOTIF_Logout_User_Requested"));
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(billingReceiver2, new IntentFilter("NOTIF_API_Coupon_Code_Redeem_Request_Finished"));


                if (altBottomNavLuckySpin != null) {
                    altBottomNavLuckySpin.setOnClickListener(bottomNavClickListener);
                    altBottomNavMatchGameTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavRadarTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavContactsTouchArea.setOnClickListener(bottomNavClickListener);
                    altBottomNavChatsTouchArea.setOnClickListener(bottomNavClickListener);
                }


            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }
    }



    /**
     * Keeps only the bottom system inset for the root view and zeroes the other three sides.
     */
    private static WindowInsets replaceBottomInsets(View v, WindowInsets insets) {
        v.setFitsSystemWindows(true);
        return insets.replaceSystemWindowInsets(
                0,
                0,
                0,
                insets.getSystemWindowInsetBottom()
        );
    }



    /**
     * Records a purchase result against server-side payment processes; responseCode -1 is a
     * success and anything else is an error code. The purchase is dropped when purchase.a().a() is
     * set and differs from the user's slug. Each sku in purchase.e() that maps to a known server
     * product gets an existing, cached or new payment process, which is then reported, reopened or
     * left alone by its status. Unknown skus are reported.
     */
    private void startPurchaseProcess2(com.android.billingclient.api.Purchase purchase, boolean restored, int pId, int responseCode, boolean dialogCreationSuppressed) {

        // set when a bought product is missing from the known product list
        boolean criticalErrorNoticed = false;

        if (purchase == null) {
                ErrorReporter.reportWithMessage(
                new Throwable("purchase null in startPurchaseProcess()"),
                    "purchase null in startPurchaseProcess()");
            return;
        }

        if (purchase.a() != null
                && DataCachingManager.getInstance().getCurrentUser() != null
                && StringUtils.isNotEmpty(purchase.a().a())
                && StringUtils.isNotEmpty(DataCachingManager.getInstance().getCurrentUser().getSlug())) {

            if (!purchase.a().a().equals(DataCachingManager.getInstance().getCurrentUser().getSlug())) {
                String errorMsg = "obfuscatedProfileId " + purchase.a().a()
                        + " is not matching own slug " + DataCachingManager.getInstance().getCurrentUser().getSlug();
                ErrorReporter.reportWithMessage(
                        new Throwable(errorMsg),
                        errorMsg);
                return;
            }
        }
        String purchaseHash = null;
        // a response code of -1 marks a purchase without an error
        if (responseCode == -1) {
            // A non-empty purchase.b() is cached under that value only when it starts with "GPA.";
            // otherwise it is reported. The SHA-1 hex of purchase.h() is cached in every success
            // case and later set as the receipt id.
            if (StringUtils.isEmpty(purchase.b())){
                if (!restored  && !dialogCreationSuppressed)
                ErrorReporter.report(new Throwable("orderId was null in startPurchaseProcess!"));
            }
            else {
                if (!purchase.b().startsWith("GPA.")) {
                    String errorMsg = "cached payment process ended in a failed state. orderId: " + purchase.b();
                    ErrorReporter.reportWithMessage(
                            new Throwable(errorMsg),
                            errorMsg);
                }
                else {
                    pendingPurchases.put(purchase.b(), purchase);
                }
            }
            purchaseHash = NetworkIdentity.sha1Hex(purchase.h());
            pendingPurchases.put(purchaseHash, purchase);
        }


        // Becomes true once any sku maps to a known server product, and stays false when none do.
        boolean bought_product_null_exist = false;
        for (int i = 0; i < purchase.e().size(); i++) {

            String ebsProduct = purchase.e().get(i);
            ProductListElementGetResponse serverProduct = Utils.getServerProductFromCatlop("google", ebsProduct);
            if (!bought_product_null_exist && serverProduct != null)
                bought_product_null_exist = true;


            if (serverProduct != null) {

                if (!dialogCreationSuppressed)
                 DataCachingManager.getInstance().verifyCachedPaymentProcesses(purchase, ebsProduct,serverProduct);

                // Lookup order: the process DataCachingManager finds for this purchase, then a
                // cached empty process for the sku, and otherwise a new process built from the
                // purchase.
                CatlopPaymentProcess paymentProcess = DataCachingManager.getInstance().findPaymentProcessByPurchase(purchase);
                if (paymentProcess == null
                        ) {
                    paymentProcess = DataCachingManager.getInstance().getCachedEmptyPaymentProcess("google", ebsProduct, pId, responseCode != -1);
                    if (paymentProcess == null) {
                        paymentProcess = new CatlopPaymentProcess(purchase, ebsProduct);
                    }
                    else {
                        paymentProcess.setIsGooglePayment(purchase, ebsProduct);
                    }
                }
                else {
                    if (!restored && paymentProcess.getGoogleOrderId() == null) {
                        Logger2.debug("MainActivity", "PaymentDebug using empty pay process..");
                        paymentProcess.setGoogleOrderId(purchase.b());
                    }
                    Logger2.debug("MainActivity", "PaymentDebug reusing pay process. payID: "+paymentProcess.getPaymentID()+" status: "+paymentProcess.getStatus()+" product id: "+paymentProcess.getProduct().getProductId()+" sku: "+paymentProcess.getProduct().getProduct()+" GPA: "+ purchase.b()+" isReported? "+paymentProcess.isReported()+" canReport? "+paymentProcess.canReport());
                }

                Logger2.debug("MainActivity", "PaymentDebug startPurchaseProcess. paymentProcess status: "+paymentProcess.getStatus());

                // Error results abort the process with the code, and a positive payment id
                // replaces the stored one.
                if (responseCode != -1) {
                    paymentProcess.setAborted(responseCode, responseCode);
                    if (pId > 0)
                        paymentProcess.setPaymentID(pId);
                }
                if (purchaseHash != null) {
                    paymentProcess.setReceiptId(purchaseHash);
                }


                boolean processReported;
                // For status 100 to 199 with a payment id, the process is reported unless it was
                // already reported or cannot report. A restored purchase at status 102 is not
                // reported. Any other status except 200 reopens the payment process, unless
                // dialogs are suppressed and there is no payment id.
                if (paymentProcess.getStatus() >= 100
                        && paymentProcess.getStatus() < 200
                        && paymentProcess.getPaymentID() > 0) {

                    if (paymentProcess.isReported()) {
                        if (!dialogCreationSuppressed) {
                            String errorMsg = "cached payment process " + paymentProcess.getPaymentID() + " was already reported";
                            ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                        }
                        processReported = false;
                    }
                    else if (paymentProcess.canReport()
                            && (paymentProcess.getStatus() != 102 || !restored)) {
                        DataService.getInstance().requestPaymentReport(paymentProcess, true);
                        processReported = true;
                    }
                    else {
                        processReported = false;
                    }
                }
                else {
                    if (paymentProcess.getStatus() != 200) {
                        if (!dialogCreationSuppressed || paymentProcess.getPaymentID() > 0) {
                            DataService.getInstance().requestOpenPaymentProcess(paymentProcess, false, null, true);
                        }
                    }
                    processReported = false;
                }



                if (!dialogCreationSuppressed
                        && !restored
                        && !processReported) { // auf kaputte zahlungsprozesse triggern


                    // Worked window for an unreported, non-restored purchase: now must lie more
                    // than 21600000 ms (6 h) and less than 259200000 ms (3 days) after
                    // purchase.g(). For example, 10 h gives a report, while 2 h or 4 days do not.
                    long now = ApiClient.getInstance().getCurrentTime(true);
                    if (now > purchase.g() + 21600000L //  mehr als 6 stunden alt ...
                    && now < purchase.g() + 259200000L //  ... und weniger als 3 tage alt
                    ) {
                        String errorMsg = "payment process " + paymentProcess.getPaymentID() + " didn't reported orderId "+ paymentProcess.getGoogleOrderId();
                        ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                    }
                }

            }
            else {
                String errorMsg = "bought product " + ebsProduct + " not found";
                ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
            }
        }
        // A new successful purchase counts as critical when purchase.j() is true, its skus are all
        // unknown, and a non-empty Google product list is loaded.
        if (!restored
                && !dialogCreationSuppressed
                && purchase.j()
                && responseCode == -1
                && !bought_product_null_exist
                    && !purchase.e().isEmpty()
                    && ApiClient.getInstance().getProductConfig() != null
                    && ApiClient.getInstance().getProductConfig().getGoogleProducts() != null
                    && !ApiClient.getInstance().getProductConfig().getGoogleProducts().isEmpty()
            ) {
                String errorMsg = "bought product null in onPurchased() order id: " + purchase.b();
                ErrorReporter.reportWithMessage(new Throwable(errorMsg), errorMsg);
                criticalErrorNoticed = true;
            }
        // A critical purchase is consumed only when more than 259200000 ms (3 days) have passed
        // since purchase.g().
        if (criticalErrorNoticed &&
                ApiClient.getInstance().getCurrentTime(true) > purchase.g() + 259200000L) {
            PayManager.getInstance(MainActivity.getInstance()).consumePurchase(purchase);
        }
    }


    /**
     * Runs for the first inset dispatch only, then removes itself and asks for insets again. The
     * top system inset becomes statusBarHeight. It is applied as the toolbar parent's padding, the
     * notification's top margin, the welcome sheet's padding and the spacer's height. The insets
     * are returned unchanged.
     */
    private WindowInsets applyStatusBarInsets(View view, WindowInsets insets) {
        Logger2.debug("MainActivity", "onApplyWindowInsets getSystemWindowInsetTop: " + insets.getSystemWindowInsetTop()
                + " getSystemWindowInsetBottom: " + insets.getSystemWindowInsetBottom() + " getStableInsetTop: "
                + insets.getStableInsetTop() + " getStableInsetBottom: " + insets.getStableInsetBottom() + " insets: "
                + insets.toString());
        if (isActivityAlive()) {
            // the insets are only needed once
            getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
            getWindow().getDecorView().requestApplyInsets();
            View notificationView = findViewById(dating.tindoo.app.R.id.mc_notification);
            View toolbarParent = (View) titleToolbar.getParent();
            statusBarHeight = insets.getSystemWindowInsetTop();
            toolbarParent.setPadding(toolbarParent.getPaddingLeft(), statusBarHeight, toolbarParent.getPaddingRight(), toolbarParent.getPaddingBottom());
            if (notificationView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) notificationView.getLayoutParams()).topMargin = statusBarHeight;
            }
            else if (notificationView.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
                ((ConstraintLayout.LayoutParams) notificationView.getLayoutParams()).topMargin = statusBarHeight;
            }
            WelcomeTileController statusBarHolder = this.statusBarHolder;
            if (statusBarHolder != null && statusBarHolder.getContainer() != null) {
                statusBarHolder.getContainer().setPadding(statusBarHolder.getContainer().getPaddingLeft(), statusBarHeight, statusBarHolder.getContainer().getPaddingRight(), statusBarHolder.getContainer().getPaddingBottom());
            }
            View statusBarMargin = rootView.findViewById(dating.tindoo.app.R.id.activity_main_status_bar_top_margin);
            if (statusBarMargin != null) {
                statusBarMargin.getLayoutParams().height = statusBarHeight;
            }
        }
        return insets;
    }

    // intentionally empty
    public void emptyCallback() {}


    /**
     * Moves the alt-bar labels and icons to show the chosen tab. The chosen label fades to 1, and
     * its icon and badge rise by 40% of the icon height; for example, a 60 px icon ends at -24 px.
     * All other tabs fade to 0 and return to 0. Animations take 200 ms after a 100 ms delay and
     * are skipped when already at the target; a hidden badge moves without animation.
     */
    public void fadeAltBottomNavigationTextViews(int id) {

        Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews");

        if (id == dating.tindoo.app.R.id.alt_bottom_nav_match_game_touch_area) {
            Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews - id == R.id.alt_bottom_nav_match_game");
            if (altBottomNavMatchGameText.getAlpha() != 1.0f) {
                altBottomNavMatchGameText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavMatchGame.getHeight()) * 0.4f;
            if (altBottomNavMatchGame.getTranslationY() != endYposition) {
                altBottomNavMatchGame.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                if (altBottomNavMatchGameBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavMatchGameBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavMatchGameBadge.setTranslationY(endYposition);
                }
            }
        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_radar_touch_area) {
            if (altBottomNavRadarText.getAlpha() != 1.0f) {
                altBottomNavRadarText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavRadar.getHeight()) * 0.4f;
            if (altBottomNavRadar.getTranslationY() != endYposition) {
                altBottomNavRadar.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                // titleText holds the radar badge and statusText the contacts badge, as bound in
                // onCreate.
                if (titleText.getVisibility() == View.VISIBLE) {
                    titleText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    titleText.setTranslationY(endYposition);
                }
            }
        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_contacts_touch_area) {
            if (altBottomNavContactsText.getAlpha() != 1.0f) {
                altBottomNavContactsText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavContacts.getHeight()) * 0.4f;
            if (altBottomNavContacts.getTranslationY() != endYposition) {
                altBottomNavContacts.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    statusText.setTranslationY(endYposition);
                }
            }

        }
        else if (id == dating.tindoo.app.R.id.alt_bottom_nav_chats_touch_area) {
            if (altBottomNavChatsText.getAlpha() != 1.0f) {
                altBottomNavChatsText.animate().alpha(1.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = -((float) altBottomNavChats.getHeight()) * 0.4f;
            if (altBottomNavChats.getTranslationY() != endYposition) {
                altBottomNavChats.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (altBottomNavChatsBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavChatsBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavChatsBadge.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_match_game_touch_area) {

            Logger2.debug("MainActivity", "BOTTOMNAV fadeAltBottomNavigationTextViews - id != R.id.alt_bottom_nav_match_game");
            if (altBottomNavMatchGameText.getAlpha() != 0.0f) {
                altBottomNavMatchGameText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = 0.0f;
            if (altBottomNavMatchGame.getTranslationY() != endYposition) {
                altBottomNavMatchGame.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                if (altBottomNavMatchGameBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavMatchGameBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavMatchGameBadge.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_radar_touch_area) {
            if (altBottomNavRadarText.getAlpha() != 0.0f) {
                altBottomNavRadarText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = 0.0f;
            if (altBottomNavRadar.getTranslationY() != endYposition) {
                altBottomNavRadar.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (titleText.getVisibility() == View.VISIBLE) {
                    titleText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    titleText.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_contacts_touch_area) {
            if (altBottomNavContactsText.getAlpha() != 0.0f) {
                altBottomNavContactsText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }

            float endYposition = 0.0f;
            if (altBottomNavContacts.getTranslationY() != endYposition) {
                altBottomNavContacts.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (statusText.getVisibility() == View.VISIBLE) {
                    statusText.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    statusText.setTranslationY(endYposition);
                }
            }
        }

        if (id != dating.tindoo.app.R.id.alt_bottom_nav_chats_touch_area) {
            if (altBottomNavChatsText.getAlpha() != 0.0f) {
                altBottomNavChatsText.animate().alpha(0.0f).setDuration(200).setStartDelay(100).start();
            }
            float endYposition = 0.0f;
            if (altBottomNavChats.getTranslationY() != endYposition) {
                altBottomNavChats.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();

                if (altBottomNavChatsBadge.getVisibility() == View.VISIBLE) {
                    altBottomNavChatsBadge.animate().translationY(endYposition).setDuration(200).setStartDelay(100).start();
                }
                else {
                    altBottomNavChatsBadge.setTranslationY(endYposition);
                }
            }
        }
    }

  /** Provides access to the ActivityResult launcher for IntentSender requests */
  public ActivityResultLauncher<IntentSenderRequest> getIntentSenderLauncher() {
    return intentSenderLauncher;
  }

  /**
   * Created lazily on the first call, without locking.
   */
  public PropertiesBottomSheet getFragmentRouter() {
    if (adManager == null) adManager = new PropertiesBottomSheet();
    return adManager;
  }

  /** Returns the shared instance of the DeviceLocationManager, creating it if needed */
  public DeviceLocationManager getBillingManager() {
    // Double-checked creation on a static volatile field. The outer test also passes for an
    // uninitialized instance, but the locked test creates a manager only when none exists, so that
    // instance is returned as it is. One manager serves the whole process, built with the activity
    // that called first.
    if (sharedInstance == null || !sharedInstance.initialized) {
      synchronized (DeviceLocationManager.class) {
        if (sharedInstance == null) {
          sharedInstance = new DeviceLocationManager(this);
        }
      }
    }
    return sharedInstance;
  }

  /** Looks up cached product details for the given store ("samsung" or "google") */
  public ReferrerInfo getProductDetails(
      String preloadTypeGooglePlayStoreOrAmazonStore, String productId) {
    // Any store name other than the two returns null.
    Logger2.log("currencyDebug",
        "getProdcutDetails. productDetailsMap.size: " + cachedProductDetails.size());
    if ("samsung".equals(preloadTypeGooglePlayStoreOrAmazonStore)) {
      return cachedSubscriptions.get(productId);
    } else if ("google".equals(preloadTypeGooglePlayStoreOrAmazonStore)) {
      return cachedProductDetails.get(productId);
    }
    return null;
  }

  /** Returns the status bar height, at least 24dp */
  public int getStatusBarHeight() {
    // Computed only while the cached value is 0, so a value set earlier by applyStatusBarInsets is
    // returned as is, without the 24 dp floor. Example at density 2.625: a 63 px resource value
    // equals 24 dp and stays, while a 50 px value is raised to 63.
    if (statusBarHeight == 0) {
      try {
        int resourceId =
            getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
          statusBarHeight =
              MyApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }

        final int MIN_STATUS_BAR_HEIGHT = Utils.dpToPx(24.0F);
        if (statusBarHeight < MIN_STATUS_BAR_HEIGHT) {
          statusBarHeight = MIN_STATUS_BAR_HEIGHT;
        }
      } catch (Throwable e) {
        ErrorReporter.report(e);
      }
    }
    return statusBarHeight;
  }

  /** Executes the full logout routine */
  public void logoutUser(boolean userWasDeletedBefore) {
    // Stops marketing work and clears the cache refresher first. With a session,
    // DataService.logout does the server logout. Without one, stored keys, credentials and
    // preferences are reset locally and notifications are kept on the next resume. Restart intents
    // go out at 400 and 450 ms, and logoutUser2 restarts the process at 500 ms.
    Logger2.log("MainActivity", "FirebaseDebug:    logoutUser - userWasDeletedBefore: " + userWasDeletedBefore);
    MarketingMessageWorker.cancelAll();
    PushNotificationHelper.cancelAllMarketingNotifications();
    CacheRefresher.getInstance().clear();

    if (DataService.getInstance().getSession() != null) {

      DataService.getInstance().logout(userWasDeletedBefore);

      initServicesOnce();
    } else {
      connectionLostHandled = true;
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().clearApiKey();
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().clearUserCredentials();
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setCurrentlyUsedSlug(null);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setSessionStatus(null);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setOnboardingFinished(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setSoundEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setVibrationEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setRatingDialogShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPhotoUploadHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setHasSeenMatchGameFirstRunAnimation(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setLikeHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPushEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setEmailNotificationsEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPremiumHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setShouldShowWelcomeTile(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setAppStartCount(0);
      initServicesOnce();
      new Handler(Looper.getMainLooper())
          .postDelayed(() -> startRestartIntent(), 400L);
      new Handler(Looper.getMainLooper())
          .postDelayed(() -> startRestartIntent(), 450L);

      new Handler(Looper.getMainLooper())
          .postDelayed(() -> logoutUser2(userWasDeletedBefore), 500L);
    }
  }

  /** Finds a cached purchase by the process' Google order id or receipt id */
  public Purchase findPurchase(CatlopPaymentProcess process) {
    // Tries the order id before the receipt id, matching the two keys startPurchaseProcess2
    // stores.
    Purchase result = null;
    if (process != null) {
      if (process.getGoogleOrderId() != null) result = pendingPurchases.get(process.getGoogleOrderId());
      if (null == result && process.getReceiptId() != null) result = pendingPurchases.get(process.getReceiptId());
    }
    /** if nothing found, return null */
    return result;
  }

  /** Stops the splash animation if it is visible */
  public void stopLoadingAnimation() {
    // Plays the Lottie animation when the view exists and is visible; otherwise it does nothing.
    if (splashAnimation != null && splashAnimation.getVisibility() == View.VISIBLE) {
      splashAnimation.playAnimation();
    }
  }

  /**
   * Retrieves a Samsung purchase token for a given Samsung purchase ID
   */
  public String getSamsungPurchaseToken(
      String preloadTypeGooglePlayStoreOrAmazonStore, CatlopPaymentProcess catlop) {
    // Only the "samsung" store with a purchase id gets a value from deepLinkParams; everything
    // else gives null.
    if ("samsung".equals(preloadTypeGooglePlayStoreOrAmazonStore)
        && null != catlop
        && catlop.getPurchaseId() != null) return deepLinkParams.get(catlop.getPurchaseId());
    return null;
  }

  /**
   * First poll after 60 s, then every 60 s; any earlier polling chain is replaced.
   */
  public void scheduleSessionCheck() {
    schedulePeriodicStatePull(60L * 1000L);
  }

  /**
   * Opens the location settings or asks for the location permission, depending on
   * the provider state and the earlier answers of the user.
   */
  public void handleLocationProviderAndPermission2() {
    // Three cases. With the provider off, it opens location settings, preferring the settings
    // app's location screen and falling back to the generic action if that cannot be resolved.
    // With the permission missing, a rationale due and no permanent denial, it explains in a
    // dialog. Otherwise it asks, or on permanent denial asks again on API 30+ and opens app
    // details below.
    Logger2.log("MainActivity",
        "ls_debug:    handleLocationProviderAndPermission()");
    boolean locationProviderEnabled = getInstance().getBillingManager().isLocationEnabled();
    if (!locationProviderEnabled) {
      Logger2.log("MainActivity",
          "ls_debug:    handleLocationProviderAndPermission() - location provider is NOT enabled --> redirecting to settings");
      try {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setComponent(new ComponentName("com.android.settings",
            "com.android.settings.Settings$LocationSettingsActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        if (info == null) {
          Logger2.log("MainActivity",
              "ls_debug:    handleLocationProviderAndPermission() - LocationSettingsActivity not resolveable");
          intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        MyApplication.getInstance().startActivity(intent);
        isBusy.set(true);
      } catch (Throwable e) {
        ErrorReporter.report(e);
      }
    } else if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { /** permission does not exist or was denied */
      if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && !SharedPreferencesManager.getInstance().isLocationPermissionDeniedPermanently()) {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission on first try, we should explain, why we need it and then ask again");
        final Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.allow_location_services_prompt_header)
            .setMessage(R.string.permission_location_rationale)
            .setPositiveButton(R.string.ok, (di, which) -> onRationaleDismissed(di, which))
            .setNegativeButton(R.string.not_now, (di, which) -> onLocationRationaleCanceled(di, which))
            .setCancelable(false)
            .create();
        if (getInstance().isActivityAlive()) {
          dialog.show();
        }
      } else if (!SharedPreferencesManager.getInstance().isLocationPermissionDeniedPermanently()) {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission and checked \"Never ask again\" or was never asked");
        requestLocationPermissions();
      } else {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission for this useCase on rationale");
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.R) {
          requestLocationPermissions();
        } else {
          try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", MyApplication.getInstance().getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
              try {
                settingsLauncher.launch(intent);
              } catch (Throwable t) {
                ErrorReporter.report(t);
                startActivity(intent);
              }
            } else {
              startActivity(intent);
            }
          } catch (Throwable e) {
            ErrorReporter.report(e);
          }
        }
      }
    }
  }

  /**
   * Launches the system permission dialog for location access (if activity is
   * alive).
   */
  public void requestLocationPermissions() {
    // Request code 2020 is how onRequestPermissionsResult recognises location results; the request
    // is made only while the activity is alive.
    if (isActivityAlive()) {
      requestPermissions(new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      }, 2020);
    }
  }

  /**
   * Requests POST_NOTIFICATIONS permission on Android 13 (TIRAMISU) and later.
   */
  public void requestPostNotificationPermission() {
    // Request code 2022 marks notification results in onRequestPermissionsResult; below API 33
    // nothing is requested.
    Logger2.log("MainActivity",
        "notifPermissionDebug:    requestPostNotificationPermission()");
    if (isActivityAlive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.requestPermissions(new String[] {
        Manifest.permission.POST_NOTIFICATIONS
      }, 2022);
    }
  }

  /** Updates the bottom navbar badges from the current counters */
  public void handleNavbarBadgesUpdate() {
    // Needs counters, the bar and a live activity. The lucky-spin badge shows "1" while a free
    // game is available. The contacts badge sums new likes, visitors and matches, and the chats
    // badge shows new messages. Above 9 they read "9+" in 9 dp text, otherwise the number in 10
    // dp, and 0 hides them. Example: 4 + 3 + 5 = 12 gives "9+".
    Logger2.log("MainActivity",
        "CounterDebug:     handleNavbarBadgesUpdate()");
    final CounterLikeNewResponse counter = DataService.getInstance().getCounterLikeNew();
    if (counter == null || bottomNav == null || !isActivityAlive()) return;

    int badgeColor = ContextCompat.getColor(MyApplication.getInstance(),
        R.color.lov_color_redesign_badge_bubble_color);
    int badgeTextColor = ContextCompat.getColor(MyApplication.getInstance(),
        R.color.lov_color_redesign_normal_text_light);

    DataService service = DataService.getInstance();
    boolean freeGameEnabled = service.getCasinoStatus() != null && service.getCasinoStatus().isFree_game()
        && Utils.isFreeGameAvailable(service);
    if (freeGameEnabled) {
      final String matchCount = "1";
      altBottomNavLuckySpinBadge.setText(matchCount);
      altBottomNavLuckySpinBadge.setVisibility(View.VISIBLE);
    } else {
      altBottomNavLuckySpinBadge.setVisibility(View.GONE);
    }

    final int totalMatchAndLongpollCounts = counter.getNewLikes() + counter.getNewVisitors() + counter.getNewMatches();
    if (totalMatchAndLongpollCounts > 9) {
      statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
      statusText.setText("9+");
    } else {
      statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
      statusText.setText(String.valueOf(totalMatchAndLongpollCounts));
    }

    if (totalMatchAndLongpollCounts <= 0) {
      statusText.setVisibility(View.GONE);
    } else {
      statusText.setVisibility(View.VISIBLE);
    }

    final int messageCount = counter.getNewMessages();
    if (messageCount > 9) {
      altBottomNavChatsBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
      altBottomNavChatsBadge.setText("9+");
    } else {
      altBottomNavChatsBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
      altBottomNavChatsBadge.setText(String.valueOf(messageCount));
    }

    if (messageCount <= 0) {
      altBottomNavChatsBadge.setVisibility(View.GONE);
    } else {
      altBottomNavChatsBadge.setVisibility(View.VISIBLE);
    }
  }

  public void restartApplication() {
    restartApp(getApplicationContext());
  }

  /**
   * Stores the pending request id checked by scheduleStaleRequestCheck().
   */
  public void setPendingRequestId(String id) {
    // Only the field changes here; scheduleStaleRequestCheck compares it later.
    pendingAction = id;
  }

  public void setNavigationEnabled(boolean enabled) {
    // Exposed through isReady.
    isReady = enabled;
  }

  public void showPopup(String message, int type) {
    // Passes the id as the splash sku with errors off; callers pass visibility 8 to hide the
    // splash for that id.
    handlePaymentSplash(message, type, false);
  }

  public void markUserInteraction() {
    // The timestamp makes onKeyDown ignore Back for the next 500 ms.
    lastAdShownTime = System.currentTimeMillis();
  }

  /**
   * Shows a popup after 5 seconds if the pending request is still the current one
   * and the app is not in the background.
   */
  public void scheduleStaleRequestCheck(boolean promptsReady) {
    // Checks now and again after 5 s on a main-looper handler. If the request is still current and
    // the app is not backgrounded, showPopup with 8 hides the payment splash for it.
    if (promptsReady && pendingAction != null && pendingAction.equals(currentRequestId)) {
      if (animationHandler == null) {
        animationHandler = new Handler(Looper.getMainLooper());
      }
      animationHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (pendingAction != null && pendingAction.equals(currentRequestId)
              && !getInstance().isBackgrounded()) {
            getInstance().showPopup(pendingAction, 8);
          }
        }
      }, 5000L);
    }
  }

  /**
   * Shows the notification permission dialog on Android 13 and later if the
   * given type matches the configured timing.
   */
  public void handleNotificationPermissionRequest(int type) {
    // Opens bottom sheet 24 only when type equals the stored push-permission timing or the last
    // analytics event code.
    Logger2.log("MainActivity",
        "notifPermissionDebug:    handleRequestPostNotificationPermission()");
    /** do permission grant only on Android 13 or higher */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      /** only request permission if it hasn't been granted yet */
      if (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
          Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        final long pushPermTiming = BasicRegistrationInformation.getInstance()
            .getPushPermissionTiming();
        Logger2.log("MainActivity",
            "notifPermissionDebug:    handleRequestPostNotificationPermission() - user has not granted permission yet => showing dialog - type == "
                + pushPermTiming);
        if (type == pushPermTiming
            || type == AnalyticsService.EventCodes.lastCode) {
          getFragmentRouter().showBottomSheet(24, false, null, false);
        }
      }
    }
  }

  /**
   * Processes a deep-link Intent depending on whether a user is logged in.
   */
  public void handleStartupIntent(Intent firstIntent) {
    // Deep links reach here from onNewIntent, from startAutoLogin3 and from the anonymous login.
    // VIEW links while logged out: registration links are ignored, reset-password links open the
    // reset page with the last segment as ticket, and others are kept in pendingIntent and passed
    // on. When logged in, only paths with the deep-link prefix are handled. A "link" extra is kept
    // or handled the same way.
    Logger2.log("MainActivity",
        "intentStartupDebug:    _handleStartupIntent");
    pendingIntent = null;
    if (firstIntent != null) {
      Logger2.log("MainActivity",
          "intentStartupDebug:    _handleStartupIntent - intent != null");
      Uri intentData = firstIntent.getData();
      /** Handle intent coming in through a deep link / browser */
      if (intentData != null && intentData.getPath() != null) {
        Logger2.log("MainActivity",
            "intentStartupDebug:    _handleStartupIntent - intentData != null && intentData.getPath() != null intentData = " + intentData);
        String path = intentData.getPath();
        Logger2.log("MainActivity",
            "intentStartupDebug:    _handleStartupIntent - path = " + path);
        if (firstIntent.getAction() != null && firstIntent.getAction().contentEquals(Intent.ACTION_VIEW)) {
          Logger2.log("MainActivity",
              "intentStartupDebug:    _handleStartupIntent - getAction().contentEquals(Intent.ACTION_VIEW)");
          if (DataCachingManager.getInstance().getCurrentUser() == null) {
            Logger2.log("MainActivity",
                "intentStartupDebug:    _handleStartupIntent - getCurrentUser() == null");
            // Regex example: with a prefix "/reset", "^/reset/.*$" matches "/reset/abc" but not
            // "/reset".
            if (path.matches("^" + getString(R.string.IDS_MANIFEST_REGISTER_PATH_PREFIX) + "/.*$") || path.matches("^" + getString(R.string.IDS_MANIFEST_REGISTER_PATH_PREFIX_BETA) + "/.*$")) { /** registration links need no handling here */ } else if (path.matches("^" + getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX) + "/.*$") || path.matches("^" + getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX_BETA) + "/.*$")) { /** redirect to password reset */
              String ticket = intentData.getLastPathSegment();
              ViewManager navigationManager =
                  ViewManager.getInstance();
              if (navigationManager != null) {
                Bundle bundle = new Bundle();
                bundle.putString(Identifiers.ParameterKeysIdentifiers.param1.name(), ticket);
                navigationManager.goToPage2(
                    Identifiers.PageIdentifier.Page_PasswordReset,
                    bundle);
              }
            } else {
              pendingIntent = new Intent();
              pendingIntent.setData(intentData);
              pendingIntent.setAction(Intent.ACTION_VIEW);
              handleDeepLinkUri(intentData, firstIntent);
            }
          } else if (path.startsWith(
              getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_PREFIX))
              || path.startsWith(
                  getString(
                      R.string.IDS_MANIFEST_DEEPLINK_PATH_PREFIX_BETA))) {
            /**
             * user is logged in --> navigate to the given deeplink location
             */
            Logger2.log("MainActivity",
                "intentStartupDebug:    _handleStartupIntent - path.startsWith(\"/\")) || path.startsWith(\"/app_dev.php\"))");
            if (intentData.getPath() != null
                && !intentData.getPath().isEmpty()
                || path.isEmpty()) {
              handleDeepLinkUri(intentData, firstIntent);
            } else {
              handleDeepLinkUri(Uri.parse(path), firstIntent);
            }
          }
        }
      }
      /**
       * Handle deep links passed as a "link" extra.
       */
      Bundle extras = firstIntent.getExtras();
      if (extras != null && extras.containsKey("link")) {
        Logger2.log("MainActivity",
            "intentStartupDebug:    _handleStartupIntent - bundle.containsKey(\"link\")");
        String link = extras.getString("link");
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
          Logger2.log("MainActivity",
              "intentStartupDebug:    _handleStartupIntent - bundle.containsKey(\"link\"), saving intent until user was logged in");
          pendingIntent = new Intent();
          pendingIntent.setData(intentData);
          pendingIntent.putExtra("link", link);
        } else {
          handleDeepLinkUri(Uri.parse(link), firstIntent);
        }
      }
      // The data and the link extra are stripped after handling, so a later onResume or
      // onNewIntent does not replay the same link.
      firstIntent.setData(new Uri.Builder().build());
      firstIntent.removeExtra("link");
      setIntent(firstIntent);
      if (pendingIntent != null && pendingIntent.getData() != null) {
        Logger2.log("MainActivity",
            "tempStartupIntent path: " + pendingIntent.getData().getPath());
      }
    }
  }

  /**
   * Handles a completed user login.
   */
  public void handleUserLogin() {
    // Nothing happens while the registration cooldown is active. Otherwise the bootstrap starts,
    // and marketing messages are scheduled if a user is present.
    Logger2.log("MainActivity",
        "intentStartupDebug:    _handleUserLogin");
    Logger2.log("MainActivity",
        "FirebaseDebug:    _handleUserLogin");
    if (!com.example.myapp.Shared.BasicRegistrationInformation.regCooldownActive) {
      bootstrapAfterLogin();

      // Marketing messages are scheduled only if a user is present after the bootstrap has run.
      if (DataCachingManager.getInstance().getCurrentUser() != null) {
        MarketingMessageWorker.schedule(true);
      }
    }
  }

  /**
   * Starts the auto-login flow when no user is logged in yet.
   */
  public void startAutoLogin3(boolean recreateIfAutoLoginFailed) {
    // With true (from onStart), it acts only after a quick pause, rerunning auto-login on the
    // start or login page when a user is cached. With false (onResume, reconnect) and no user, it
    // either shows the start page if auto-login settled, or keeps a deep-link intent and starts
    // auto-login. With a user, it handles the startup intent. While a login is in progress or
    // requests are blocked all this is skipped; blocked requests start server polling in 3 s.
    Logger2.log("MainActivity",
        "startAutoLogin.. checkRecreateIfAutoLoginFailedOnly? " + recreateIfAutoLoginFailed);
    if (!DataService.getInstance().isLoginInProgress()
        && DataService.getInstance().canSendRequests()) {
      if (recreateIfAutoLoginFailed && autoLoginPending) {
        autoLoginPending = false;
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
        if ((currentPage == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START || currentPage == Identifiers.PageIdentifier.PAGE_LOGIN) && DataCachingManager.getInstance().getCurrentUser() != null) {
          Logger2.log("MainActivity",
              "startAutoLogin. recreateIfAutoLoginFailed. autologin");
          startAutoLogin();
        } else {
          Logger2.log("MainActivity",
              "startAutoLogin. recreateIfAutoLoginFailed. no auto-login");
        }
      } else if (!recreateIfAutoLoginFailed) {
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
          Logger2.log("MainActivity",
              "startDebug:    onResume() - startAutoLogin..");
          if (authErrorHandled) {
            Logger2.log("MainActivity",
                "startDebug:    onResume() - no startAutoLogin - show Initial AppStart-Fragment");
            ViewManager.getInstance().hideSplashScreen(false);
          } else {
            Logger2.log("MainActivity",
                "startDebug:    onResume() - startAutoLogin");
            if (getIntent() != null
                && getIntent().getData() != null
                && getIntent().getData().getPath() != null
                && !getIntent().getData().getPath().isEmpty()) {
              pendingIntent = getIntent();
            }
            startAutoLogin();
          }
        } else {
          Logger2.log("MainActivity",
              "startDebug:    onResume() - no startAutoLogin - starting with already logged in user");
          handleStartupIntent(getIntent());
        }
      }
    } else {
      if (!DataService.getInstance().canSendRequests()) {
        schedulePeriodicStatePull(3_000L);
      }
    }
  }

    public void onAppStartComplete()
    {
    }

    /**
     * Called when the splash screen has been hidden; the counterpart of onAppStartComplete.
     */
    public void onPostCreateHook()
    {
    }

    public void warmUpKeyboard() {
        // Only up to API 34; binds keyboard_warmup on first use and hands it to
        // Utils.warmUpKeyboard.
        if (Build.VERSION.SDK_INT <= 34) {
            if (contentView2 == null) {
                contentView2 = rootView.findViewById(dating.tindoo.app.R.id.keyboard_warmup);
            }
            Utils.warmUpKeyboard(this, contentView2);
        }
    }

    /**
     * Wraps the base context with the Lokalise wrapper before the activity uses it;
     * onCreateOptionsMenu later casts resources to LokaliseResources.
     */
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
     * A DeadObjectException is reported only while the activity is alive and resumed; every other
     * error is reported.
     */
    @Override
    public void onException(Throwable e) {
        if (e instanceof DeadObjectException) {
            if (isActivityAlive() && isInForeground()) {
                ErrorReporter.report(e);
            }
        } else {
            ErrorReporter.report(e);
        }
    }

    /**
     * Codes 12, -3, -1, 2, 6 and 7 skip the error path. Other codes show a general error unless
     * the code is 5, then record the failure. With a purchase this goes through
     * startPurchaseProcess2; without one, a new process is aborted and reported while below status
     * 200. The splash is hidden for the product unless _showBottomNav is set.
     */
    @Override
    public void onPurchaseFailed(Purchase purchase, String productId, int paymentID, int errorCode, boolean _showBottomNav) {
        if (errorCode != 12 &&
                errorCode != -3 &&
                errorCode != -1 &&
                errorCode != 2 &&
                errorCode != 6 &&
                errorCode != 7
        ) {
            if (errorCode != 5) {
                HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, additionalInfo);
            }
            if (purchase != null) {
                startPurchaseProcess2(purchase, false, paymentID, errorCode, _showBottomNav);
            } else {
                CatlopPaymentProcess paymentProcess = new CatlopPaymentProcess(purchase, productId);
                if (paymentID > 0) {
                    paymentProcess.setPaymentID(paymentID);
                }
                if (paymentProcess.getStatus() < 200) {
                    paymentProcess.setAborted(errorCode, errorCode);

                    if (paymentProcess.canReport()) {
                        DataService.getInstance().requestPaymentReport(paymentProcess, true);
                    }
                }
            }
        } else {
            // error code 7: product already owned, try to consume the pending purchase
            if (errorCode == 7) {
                // Scans all cached purchases for the product. A match is consumed only when server
                // time is available and lies more than 259200000 ms after pur.g(); otherwise it is
                // reported.
                if (productId != null) {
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

        if (!_showBottomNav) {
            showPopup(productId, 8);
        }

    }

    /**
     * Needs a non-empty list whose first entry has a campaign. Each entry with a source is cached
     * by campaign in the "samsung" map or the other map. A source that differs from the cached key
     * is stored as pending and persisted. Entries without a source are reported.
     * NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS goes out once if any entry was cached.
     */
    @Override
    public void onProductDetails(List<ReferrerInfo> ProductDetailsList) {
        Logger2.log("MainActivity", "PaymentDebug onSaveProductDetails. size: " + (ProductDetailsList != null ? ProductDetailsList.size() : 0));

        if (ProductDetailsList != null && ProductDetailsList.size() > 0 && ProductDetailsList.get(0) != null
                && StringUtils.isNotEmpty(ProductDetailsList.get(0).getCampaign())) {

            boolean shouldPublishBroadcast = false;
            for (int i = 0; i < ProductDetailsList.size(); i++) {
                if (ProductDetailsList.get(i).getSource() != null && !ProductDetailsList.get(i).getSource().isEmpty()) {
                    if (!ProductDetailsList.get(i).getSource().equals(DataService.getInstance().getCachedKey())) {
                        DataService.getInstance().setPendingSlug(ProductDetailsList.get(i).getSource());
                        DataService.getInstance().persistCache();
                    }

                    Logger2.log("currencyDebug", "onSaveProductDetails type: " + ProductDetailsList.get(i).getReferrer() + " product: " + ProductDetailsList.get(i).getCampaign());

                    if ("samsung".equals(ProductDetailsList.get(i).getReferrer())) {
                        cachedSubscriptions.put(ProductDetailsList.get(i).getCampaign(), ProductDetailsList.get(i));
                    } else {
                        cachedProductDetails.put(ProductDetailsList.get(i).getCampaign(), ProductDetailsList.get(i));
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
     * Alive means not finishing, not destroyed, and with a window whose decor view exists.
     */
    public boolean isActivityAlive() {
        return (!isFinishing() && getWindow() != null && getWindow().peekDecorView() != null && !isDestroyed());
    }

    /**
     * Returns isResumed, which onCreate and onStart also set to true, so it is already true before
     * onResume.
     */
    public boolean isInForeground() {
        return isResumed;
    }

    public boolean isBackgrounded() {
        return isInBackground;
    }

    public boolean isSessionActive() {
        BootstrapHelper helper = bootstrapHelper;
        return helper != null && helper.isRunning();
    }

    /**
     * Returns true while the app is marked offline, since isFirstLaunch is the online marker.
     */
    public boolean hasCompletedFirstRun() {
        return !isFirstLaunch;
    }

    /**
     * Returns the value cached by onWindowFocusChanged rather than asking the window.
     */
    @Override
    public boolean hasWindowFocus() {
        return hasFocus;
    }

    /**
     * Reports whether a connection loss was recorded; the flag is only ever raised.
     */
    public boolean isPausedFlag() {
        return connectionLostPending;
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Records the purchase as a success (-1). When closeNotification is false, the payment splash
     * for its first sku is hidden without an error.
     */
    @Override
    public void onPurchaseSucceeded(Purchase purchase, int paymentID, boolean closeNotification) {
        startPurchaseProcess2(purchase, false, paymentID, -1, closeNotification);

        if (!closeNotification) {
            handlePurchaseResult(purchase, false);
        }
    }


    /**
     * Marks the payment page flag and caches a fallback currency from the user locale when needed.
     * A billing recheck then runs only when all hold: DeviceConstants.isSamsung false, not already
     * confirmed, code not -1 or -3, not low memory, at least 600000 ms (10 min) since the last
     * error report, Google services present, alive and resumed. Example: a report 5 minutes ago
     * skips the recheck.
     */
    @Override
    public void onBillingSetupFailed(int responseCode) {
        Logger2.log("MainActivity", "PaymentDebug onBillingNotAvailable");
        HeartsCheckoutFragment.isPaymentPageShown = true;

        // The fallback applies only with a user, no cached key and no stored currency code.
        if (DataCachingManager.getInstance().getCurrentUser() != null && DataService.getInstance().getCachedKey() == null && SharedPreferencesManager.getInstance().getCurrencyCode() == null) {
            Currency userCurrency = Currency.getInstance(Utils.getUserLocale());

            if (userCurrency != null) {
                String userCurrencyCode = userCurrency.getCurrencyCode();
                if (userCurrencyCode != null && !userCurrencyCode.isEmpty()) {
                    Logger2.log("MainActivity", "PaymentDebug/currencyDebug onBillingNotAvailable. caching fallback currency code " + userCurrencyCode);
                    DataService.getInstance().setPendingSlug(userCurrencyCode);
                    DataService.getInstance().persistCache();
                }

            }

        }

        if (!DeviceConstants.isSamsung && !isBackgroundTaskRunning && responseCode != -1 && responseCode != -3 && !MyApplication.getInstance().isLowMemoryDevice() && (System.currentTimeMillis() - 600000L) >= ErrorReporter.lastReportTimestamp && MyApplication.getInstance().isGmsAvailable() && getInstance().isActivityAlive() && isResumed) {
            // On the main thread the recheck runs on the scheduler through g; off it, the same
            // steps run inline.
            if (NetworkIdentity.isMainThread()) {
                if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated()) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                }

                scheduler.schedule(() -> onIntValueChanged(responseCode), 0, TimeUnit.SECONDS);
            } else {
                ApiClient.getInstance().checkBillingAvailability();

                if (ApiClient.getInstance().isBillingUnavailable()) {
                    isBackgroundTaskRunning = true;
                    SharedPreferencesManager.getInstance().setBillingApiAvailable(false);
                    ErrorReporter.report(new Throwable("onBillingNotAvailable. response code: " + responseCode));
                }


            }
        }
    }

    /**
     * Uses only two-letter codes. With a user and no cached key, the country's currency becomes
     * the pending value and is persisted; an unsupported country throws and is reported.
     */
    @Override
    public void onBillingCountryCode(String userBillingCountryCode) {
        Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. countryCode: " + userBillingCountryCode);
        // Handle null country code
        if (userBillingCountryCode != null) {

            if (userBillingCountryCode.length() == 2) {
                DataService.getInstance().setCurrentConversation(userBillingCountryCode);

                Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. DataCachingManager.g().getOwnUserProfile() != null: " + (DataCachingManager.getInstance().getCurrentUser() != null) + " | DataServices.getInstance().getCachedUserCurrencyCode() == null: " + (DataService.getInstance().getCachedKey() == null));

                if (DataCachingManager.getInstance().getCurrentUser() != null && DataService.getInstance().getCachedKey() == null) {
                    try {
                        Currency userCurrency = Currency.getInstance(new Locale("", userBillingCountryCode));

                        Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. userCurrency != null: " + (userCurrency != null));


                        if (userCurrency != null) {
                            String userCurrencyCode = userCurrency.getCurrencyCode();
                            Logger2.log("MainActivity", "PaymentDebug onBillingCountryReceived. userCurrencyCode = " + userCurrencyCode);
                            if (userCurrencyCode != null && !userCurrencyCode.isEmpty()) {
                                Logger2.log("MainActivity", "PaymentDebug/currencyDebug onBillingCountryReceived userCurrencyCode " + userCurrencyCode);
                                DataService.getInstance().setPendingSlug(userCurrencyCode);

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

    /**
     * Stores the referrer details, then starts analytics; onInstallReferrerUnavailable starts
     * analytics without them.
     */
    @Override
    public void onInstallReferrer(InstallReferrerBundle installReferrerBundle) {
        Logger2.log("MainActivity", "PaymentDebug/PublisherSwitchDebug onInstallReferrerDetailsReceived");
        AnalyticsService.getInstance().setPublisherRef(installReferrerBundle);

        AnalyticsService.getInstance().scheduleInit(false);
    }

    /**
     * With showBottomNav set nothing happens. Otherwise a purchase error is shown and a process is
     * built, from the purchase when orderID is "google" or else from the orderID string. The
     * process is aborted with PayManager.ERROR_REFERRER and reported if possible, and the splash
     * is hidden for the product.
     */
    @Override
    public void onPurchaseCanceled(String orderID, Purchase pur, String productId, int paymentID, int errorCode, boolean showBottomNav) {
        if (showBottomNav) {
        } else {

            HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().purchaseErrorArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, additionalInfo);


            CatlopPaymentProcess paymentProcess;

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
                paymentProcess.setAborted(errorCode, PayManager.ERROR_REFERRER);
                if (paymentProcess.canReport()) {
                    DataService.getInstance().requestPaymentReport(paymentProcess, true);
                }
            } else {
                Logger2.log("MainActivity", "cached paymentProcess not found");
            }

            showPopup(productId, 8);
        }
    }

    @Override
    public void onInstallReferrerUnavailable(int responseCode) {
        Logger2.log("MainActivity", "PaymentDebug/PublisherSwitchDebug onInstallReferrerNotAvailable. type: " + responseCode);

        AnalyticsService.getInstance().scheduleInit(false);
    }

    @Override
    public void k(@NonNull com.android.billingclient.api.i_2 result, @Nullable f config) {

        Logger2.log("MainActivity", "billingConfigDebug - billingConfig = " + config);

    }


    /**
     * Acts only without closeBottomNav. The purchase is recorded as restored with success code -1,
     * then the splash is hidden with showError true, so an error shows if the splash was still
     * visible.
     */
    @Override
    public void onPurchasePending(Purchase purchase, int paymentID, boolean closeBottomNav) {
        if (!closeBottomNav) {
            startPurchaseProcess2(purchase, true, paymentID, -1, closeBottomNav);

            handlePurchaseResult(purchase, !closeBottomNav);
        }
    }

    /**
     * Drops the cached entries first. For each sku with a known server product, it tracks the two
     * purchase events, confirms the credited amount, and resets the tab after 5 s if it is still
     * current. Unknown skus are reported.
     */
    @Override
    public void onPurchaseConsumed(Purchase purchase) {
        if (purchase != null) {
            int tab_num = DataService.getInstance().getCurrentTab();

            if (purchase.b() != null) {
                pendingPurchases.remove(purchase.b());
            }
            if (purchase.h() != null) {
                pendingPurchases.remove(purchase.h());
            }


            for (int j = 0; j < purchase.e().size(); j++) {

                ProductListElementGetResponse boughtProduct = Utils.getServerProductFromCatlop("google", purchase.e().get(j));

                if (boughtProduct != null) {
                    AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE", boughtProduct);
                    AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE_OVERALL", boughtProduct);

                    HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().purchaseConfirmArgs(boughtProduct.getCredits());
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, additionalInfo);

                    titleToolbar.postDelayed(() -> {

                        resetIfCurrentTab(tab_num);

                    }, 5000);

                } else {
                    ErrorReporter.report(new Throwable("boughtProduct was null after purchase consumption! order id: " + purchase.b()));
                }
            }
        }
    }

    /**
     * Reports the exception message and purchase.c(), with an empty string where the exception,
     * its message or the purchase is missing, then shows a general error.
     */
    @Override
    public void onPurchaseVerificationFailed(Purchase purchase, Exception exception) {

        Logger2.log("MainActivity", "PaymentDebug onPurchaseValidationFailed");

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

        HashMap<NotificationArgs, Object> additionalInfo = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, additionalInfo);
    }

    /**
     * Checks run in order and the first match returns. Request 69 with data and RESULT_OK goes to
     * ImageCropHelper, then the location manager may claim the result, then empty cancellations
     * for requests 0 and 1 are dropped. Only then is super called. Camera results for the profile
     * page are cropped and forwarded to the profile fragment.
     */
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

                ImageCropHelper.getInstance().handleCropResultAsync(returnedIntent);

                // Find the target fragment, falling back to a tag prefix match
                String targetTag = "UserProfileRedesignedFragment";
                FragmentManager fm = getSupportFragmentManager();
                Fragment targetFragment = fm.findFragmentByTag(targetTag);

                // Without an exact tag match, every fragment whose tag starts with the target tag
                // receives the result, so more than one can.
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

        // The link is dropped unless the view manager exists, the link has a path, and DataService
        // is initialised and not stopped. Otherwise handleDeepLink runs in a later main-looper
        // post.
        final ViewManager viewManager = ViewManager.getInstance();
        if (viewManager != null && uriLink != null && uriLink.getPath() != null && DataService.getInstance().isInitialized() && !DataService.getInstance().isStopped()) {
            Logger2.log("MainActivity", "intentStartupDebug:    _handleUriFromIntentForDeepLinkAction - viewManager != null && uriLink != null && uriLink.getPath() != null");

            final String path = uriLink.getPath();
            new Handler(Looper.getMainLooper()).post(() -> {
                handleDeepLink(path, intent_initial, viewManager, uriLink);
            });
        }
    }

    public void submitLocationToServerIfAvailable() {
        // Uses only an existing location manager and its last location. It creates no manager and
        // sends nothing without a fix.
        Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable()");
        Location lastLocation;

        if (sharedInstance != null) {
            lastLocation = sharedInstance.getLastLocation2();
            if (lastLocation != null) {
                Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable() lastLocation != null");
                DataService.getInstance().sendCurrentLocation(lastLocation);

            } else {
                Logger2.log("MainActivity","userLocationDebug:    submitLocationToServerIfAvailable() lastLocation is still null!");
            }
        }
    }

    /**
     * Order of checks: an offline splash may finish the activity, and a blocking fullscreen
     * notification swallows Back. Top-level pages, no previous page, the login page for an
     * anonymous user and a stopped DataService ask to close the app. Transitions and the splash
     * ignore Back, and a legal fragment is removed with a close prompt. Otherwise Back goes
     * through unless the own profile or the payment splash blocks it. onFragmentShown runs in
     * every case.
     */
    @Override
    public void onBackPressed() {
        Logger2.log("MainActivity", "backPressedDebug:    onBackPressed");

        Fragment legalFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_legals);
        Identifiers.PageIdentifier currPage = ViewManager.getInstance().getCurrentPage2();


        if (!finishIfDisconnected() && (!InternalNotificationManager.getInstance().isFullscreenShown() ||
                !InternalNotificationManager.getInstance().isCurrentBlocking())) {

            if (currPage == Identifiers.PageIdentifier.PAGE_MAIN || currPage == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START
                    || currPage == Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR || ViewManager.getInstance().getPreviousPage() == null) {
                Logger2.log("MainActivity", "userProfileDebug:    onBackPressed - Page_Main or PAGE_INITIAL_APP_START");

                postCloseAppNotification(false);

            } else if (DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous() && currPage == Identifiers.PageIdentifier.PAGE_LOGIN) {
                Logger2.log("MainActivity", "userProfileDebug:    onBackPressed - on login page and an anonymous user exists");
                postCloseAppNotification(false);

            } else if (ViewManager.getInstance().transitionInProgress) {
                // Don't proceed if transition in progress.
            } else if (DataService.getInstance().isStopped()) {
                postCloseAppNotification(false);
            } else if (ViewManager.getInstance().isSplashScreenVisible()) {
                // Ignored while the splash screen is visible.
            } else if (legalFragment != null) {
                getInstance().getSupportFragmentManager().beginTransaction()
                        .remove(legalFragment)
                        .commit();
                MyApplication.getInstance().setDebugMode(false);
                HashMap<NotificationArgs, Object> startArgs = MyNotificationManager.getInstance().getArgsFactory().leaveAppPromptArgs(() -> getInstance().finishOrMinimize(false));
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_CloseApp, startArgs);

            } else {
                if ((currPage != Identifiers.PageIdentifier.Page_Profile_Own || !fragmentContainer.isBlockingClicks())) {
                    if (mainClickBlocker.getVisibility() != View.VISIBLE || (!mainClickBlocker.isBlockingClicks() && !mainClickBlocker.isBlockingTouches())) {
                        try {
                            Logger2.log("MainActivity", "backPressedDebug:    onBackPressed - overridePendingTransition");
                            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            backKeyPressed = true;
                            super.onBackPressed();
                        } catch (Exception ex) {
                            Logger2.log("MainActivity", "backPressedDebug:    onBackPressed - overridePendingTransition - exception = " + ex.getMessage());
                        }
                        // Leaving the payment browser by Back shows a general error.
                        if (currPage == Identifiers.PageIdentifier.Page_Micropayments_Browser) {
                            HashMap<NotificationArgs, Object> startArgs = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, startArgs);
                        }
                    }
                }
            }
        }
        ViewManager.getInstance().onFragmentShown();
    }

    /**
     * Compares smallest width, density and ISO3 language with the stored configuration. Any change
     * fires restart intents and ends the process. A copy is stored so the next comparison uses
     * these values.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfiguration) {

        boolean mustRecreateUi = false;

        try {
            String newLang = Utils.getDeviceLanguageIso3(newConfiguration);

            String oldLang = Utils.getDeviceLanguageIso3(lastConfiguration);
            Logger2.log("MainActivity", "onConfigurationChanged. oldLang: " + oldLang + " newLang: " + newLang);
            if (lastConfiguration.smallestScreenWidthDp != newConfiguration.smallestScreenWidthDp ||
                    lastConfiguration.densityDpi != newConfiguration.densityDpi || !newLang.equals(oldLang)) {
                mustRecreateUi = true;
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }

        super.onConfigurationChanged(newConfiguration);
        lastConfiguration = new Configuration(newConfiguration);

        if (mustRecreateUi) {
            startRestartIntent();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A second creation without saved state ends the process.
        if (deepLinkHandled) {
            if (savedInstanceState == null) {
                System.exit(0);
                return;
            }
        }

        // Billing is assumed available on each creation until a recheck says otherwise.
        SharedPreferencesManager.getInstance().setBillingApiAvailable(true);

        deepLinkHandled = true;

        instance = this;
        super.onCreate(savedInstanceState);

        canShowContent = false;

        isResumed = true;
        lastLoadTime = lastActiveTime = System.currentTimeMillis();


        setContentView(R.layout.activity_main);

        ViewManager.getInstance().showSplashScreen();


        FlirtFcmIdentificationService.createMessagesChannel(this);

        Configuration conf = getResources().getConfiguration();
        lastConfiguration = new Configuration(conf);
        String currentLang = Utils.getDeviceLanguageIso3(lastConfiguration);
        Logger2.log("MainActivity", "onConfigurationChanged/onCreate oldLang: " + currentLang);

        preferences = getSharedPreferences("RESTART", Context.MODE_PRIVATE);
        // Restoring the persisted value keeps the 14-second quick-pause limit across process
        // restarts.
        lastOnPauseTime = preferences.getLong("LAST_ON_PAUSE", 0);

        rootView = findViewById(R.id.root_layout);
        rootView.setOnApplyWindowInsetsListener((v, insets) -> replaceBottomInsets(v, insets));

        mainClickBlocker = rootView.findViewById(R.id.payment_pending_splash);
        bottomNav = rootView.findViewById(R.id.bottom_navigation_bar);
        altBottomNavigation = rootView.findViewById(R.id.alt_bottom_navigation_bar);
        altBottomNavLuckySpin = rootView.findViewById(R.id.alt_bottom_nav_lucky_spin);
        altBottomNavMatchGame = rootView.findViewById(R.id.alt_bottom_nav_match_game);
        altBottomNavRadar = rootView.findViewById(R.id.alt_bottom_nav_radar);
        altBottomNavContacts = rootView.findViewById(R.id.alt_bottom_nav_contacts);
        altBottomNavChats = rootView.findViewById(R.id.alt_bottom_nav_chats);
        altBottomNavLuckySpinBadge = rootView.findViewById(R.id.alt_bottom_nav_lucky_spin_badge);
        altBottomNavMatchGameBadge = rootView.findViewById(R.id.alt_bottom_nav_match_game_badge);
        // The radar and contacts badges are kept in titleText and statusText.
        titleText = rootView.findViewById(R.id.alt_bottom_nav_radar_badge);
        statusText = rootView.findViewById(R.id.alt_bottom_nav_contacts_badge);
        altBottomNavChatsBadge = rootView.findViewById(R.id.alt_bottom_nav_chats_badge);
        altBottomNavMatchGameTouchArea = rootView.findViewById(R.id.alt_bottom_nav_match_game_touch_area);
        altBottomNavRadarTouchArea = rootView.findViewById(R.id.alt_bottom_nav_radar_touch_area);
        altBottomNavContactsTouchArea = rootView.findViewById(R.id.alt_bottom_nav_contacts_touch_area);
        altBottomNavChatsTouchArea = rootView.findViewById(R.id.alt_bottom_nav_chats_touch_area);
        altBottomNavMatchGameText = rootView.findViewById(R.id.alt_bottom_nav_match_game_tv);
        altBottomNavRadarText = rootView.findViewById(R.id.alt_bottom_nav_radar_tv);
        altBottomNavContactsText = rootView.findViewById(R.id.alt_bottom_nav_contacts_tv);
        altBottomNavChatsText = rootView.findViewById(R.id.alt_bottom_nav_chats_tv);
        // All badges start hidden and three labels start transparent. The radar label keeps its
        // layout alpha and the radar icon is lifted, so the radar entry starts in the raised
        // position.
        altBottomNavLuckySpinBadge.setVisibility(View.GONE);
        altBottomNavMatchGameBadge.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        altBottomNavChatsBadge.setVisibility(View.GONE);
        altBottomNavMatchGameText.setAlpha(0f);
        altBottomNavContactsText.setAlpha(0f);
        altBottomNavChatsText.setAlpha(0f);
        // The lift needs a measured height. Before layout, a one-shot listener applies it once the
        // height is positive.
        if (altBottomNavRadar.getHeight() > 0) {
            altBottomNavRadar.setTranslationY(-0.4f * altBottomNavRadar.getHeight());
        } else {
            altBottomNavRadar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getHeight() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        v.setTranslationY(-0.4f * v.getHeight());
                    }
                }
            });
        }

        splashAnimation = rootView.findViewById(R.id.activity_main_konfetti_lottie_animation_view);
        titleToolbar = rootView.findViewById(R.id.toolbar);
        titleToolbar.bindViews(rootView.findViewById(R.id.toolbar_left_icons_wrapper_cl),
                rootView.findViewById(R.id.toolbar_outer_left_icon_lottie_wrapper_fl),
                rootView.findViewById(R.id.toolbar_outer_left_icon_iv),
                rootView.findViewById(R.id.toolbar_inner_left_icon_wrapper_fl),
                rootView.findViewById(R.id.toolbar_inner_left_icon_lottie_anim_view),
                rootView.findViewById(R.id.toolbar_inner_left_icon_iv),
                rootView.findViewById(R.id.toolbar_inner_left_icon_online_indicator),
                rootView.findViewById(R.id.rlToolbarHeartsCount),
                rootView.findViewById(R.id.txtvHeartsCount),
                rootView.findViewById(R.id.toolbar_hearts_count_icon)
        );
        setSupportActionBar(titleToolbar);

        blockerTop = rootView.findViewById(R.id.flToolbar);
        contentView = rootView.findViewById(R.id.toolbar_margin);

        Window window = getWindow();
        if (window != null) {
            window.getDecorView().setOnApplyWindowInsetsListener(this::applyStatusBarInsets);
        }

        // Adjust delivers the advertising id to onGoogleAdIdRead; the referrer connection reports
        // to onInstallReferrer or onInstallReferrerUnavailable.
        Adjust.getGoogleAdId(this, this);

        PayManager.getInstance(this).startReferrerConnection(this, 0, false);

        initialAppLogoLayout = rootView.findViewById(R.id.initial_app_start_ml_app_logo);
        loadingAnimation = rootView.findViewById(R.id.activity_main_regflow_progress_lottie);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        blockerExtra = rootView.findViewById(R.id.bottom_navigation_bar_container);
        fragmentBackgroundBack = rootView.findViewById(R.id.fragment_background_back);
        avatarIcon = rootView.findViewById(R.id.fragment_background_front);
        statusBarHolder = new WelcomeTileController(rootView.findViewById(R.id.welcome_sheet));
        mainClickBlocker.setBlockClicks(true);
        mainClickBlocker.setBlockTouches(true);
        registerBackStackListener();

        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);

        ApiClient.getInstance().initialize();

        AnalyticsService.getOrCreate(true);

        GoogleLoginManager.getInstance().registerLaunchers(this);

        boolean hasInternet = Utils.isNetworkAvailable();
        Logger2.log("MainActivity", "connectionDebug onCreate. hasActiveInternetConnection? " + hasInternet);
        // Only the offline case needs pushing at start, since the online marker starts true.
        if (!hasInternet) {
            handleConnectionChange(hasInternet, true);
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(loginReceiver,
                new IntentFilter("NOTIF_API_LoginWithEMail_Request_Finsihed"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    MainActivity::handleIntentSenderResult);
        }

        intentSenderLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult o) {

                        Logger2.log("MainActivity", "onActivityResult. updateAvailability. result code: " + (o == null ? "null" : o.getResultCode()));

                        int updateType = MyApplication.getInstance().getUpdateType();

                        if (updateType == 1) {
                            if (o == null || o.getResultCode() != RESULT_OK) {
                                MyApplication.getInstance().checkForAppUpdate(false, true);
                            }
                        }
                    }
                });

        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Services start at once, the start-page check runs at 14.5 s, and the socket check runs
        // every 55 s after a 55 s wait, all on the one scheduler thread.
        scheduler.schedule(this::initializeAppServices, 0, TimeUnit.MILLISECONDS);

        scheduler.schedule(MainActivity::ensureInitialPage, 14500, TimeUnit.MILLISECONDS);


        scheduler.scheduleAtFixedRate(this::connectSocketIfNeeded, 55, 55, TimeUnit.SECONDS);

        warmUpKeyboard();
    }

    /**
     * Translates the toolbar menu items when resources are LokaliseResources. A failed cast is
     * reported, and the menu is still shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            LokaliseResources res = (LokaliseResources) getResources();
            res.translateToolbarMenuItems(titleToolbar);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return true;
    }

    /**
     * Ends billing connections, unregisters the provider receiver and dismisses the bottom sheet.
     * The IllegalArgumentException that unregisterReceiver throws for an unregistered receiver is
     * caught. A pending finishOrMinimize ends the process here.
     */
    @Override
    protected void onDestroy() {

        Logger2.log("MainActivity", "startDebug:    onDestroy()");
        Logger2.log("MainActivity", "purchaseDebug:    onDestroy()");
        try {
            PayManager.getInstance(this).endConnections();
            unregisterReceiver(lifecycleReceiver);
            PropertiesBottomSheet mgr = adManager;
            if (mgr != null) {
                mgr.dismissSheetImmediately(false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (finishing) {
            finishing = false;
            System.exit(0);
        }
        super.onDestroy();

    }

    /**
     * A non-empty id is cached in DeviceConstants unless updateZeroAdidFlag returns true. The id,
     * even null, always goes to ApiClient.
     */
    @Override
    public void onGoogleAdIdRead(String s) {
        if (s != null) {
            Logger2.log("MainActivity", "PaymentDebug onGoogleAdIdRead: " + s);
            if (!s.isEmpty()) {
                if (AnalyticsService.getInstance().updateZeroAdidFlag(s)) {
                } else {
                    DeviceConstants.cachedValue = s;
                }
            }
        }
        Logger2.log("MainActivity", "PublisherSwitchDebug onGoogleAdIdRead: " + s);
        ApiClient.getInstance().setGoogleAdId(s);
    }


    /**
     * Back stamps the nav switch time, so tab taps right after it are throttled. It is swallowed
     * for 500 ms after markUserInteraction.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyPressed = true;
            lastBottomNavSwitchTime = System.currentTimeMillis();

            Logger2.log("MainActivity", "BOTTOMNAV KEYCODE_BACK");
            if (System.currentTimeMillis() < lastAdShownTime + 500) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The intent is stored first, so getIntent and the stripping in handleStartupIntent act on it.
     * Only intents with a non-empty path are handled here.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Logger2.log("MainActivity", "intentStartupDebug:    onNewIntent()");
        Logger2.debug("MainActivity", "onNewIntent called");

        setIntent(intent);

        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null && intent.getData().getPath() != null && !intent.getData().getPath().isEmpty()) {
            handleStartupIntent(intent);
        }
    }


    /**
     * Quick-pause check. Example: created at t=0 and paused at t=5 s, under 7 s. If the last quick
     * pause was over 14 s ago, this one is recorded and persisted, autoLoginPending is raised for
     * the next onStart, and MyApplication.onStartup runs. lastActiveTime is zeroed, so later
     * pauses skip the check. Then location updates stop and all HandlerManager work is cancelled.
     */
    @Override
    protected void onPause() {
        long now = System.currentTimeMillis();

        if (now < lastActiveTime + 7000) {

            Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. check..");

            if (now > lastOnPauseTime + 14000) {

                lastOnPauseTime = now;
                lastActiveTime = 0;
                autoLoginPending = true;

                MyApplication.getInstance().onStartup();

                Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. in limit..");

                preferences.edit().putLong("LAST_ON_PAUSE", now).apply();

            } else {
                Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. limit exceeded");
            }
        } else {
            Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. not checking");
            lastActiveTime = 0;
        }


        super.onPause();

        isResumed = false;

        if (sharedInstance != null) {
            sharedInstance.stopLocationUpdates();
        }


        HandlerManager.getInstance().cancelAll();
    }

    /**
     * Classifies results by request code 2020 or 2022, or else by permission name. Location counts
     * as accepted only when every requested permission was granted. Worked path: a first denial
     * with rationale raises the counter to 1. A denial without rationale after that marks it
     * permanent and broadcasts it, and a further one opens app settings on API 30+. Three
     * rationale denials also make it permanent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult()");

        boolean isLocationPermission = false;
        boolean isPostNotificationPermission = false;

        if (requestCode == 2020) {
            Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - isLocationPermission = true");
            isLocationPermission = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requestCode == 2022) {
            Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - isPostNotificationPermission = true");
            isPostNotificationPermission = true;
        } else {
            for (String perm : permissions) {
                if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - isLocationPermission2 = true");
                    isLocationPermission = true;
                    break;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && perm.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - isPostNotificationPermission2 = true");
                    isPostNotificationPermission = true;
                    break;
                }
            }
        }

        boolean permissionsAccepted;

        if (isLocationPermission) {
            permissionsAccepted = grantResults.length != 0 && grantResults.length == permissions.length;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsAccepted = false;
                    break;
                }
            }

            locationDeniedCount = SharedPreferencesManager.getInstance().getLocationPermissionDeniedCounter();
            Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - permissionsAccepted = " + permissionsAccepted + " - shouldShowRequestPermissionRationale? "
                    + shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) + " - locationPermissionDenied = " + locationDeniedCount);

            if (permissionsAccepted) {
                Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - locationPermission accepted");
                Intent onNotificationResponseIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_IS_GRANTED");
                LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(onNotificationResponseIntent);
                getBillingManager().requestCurrentLocation(true, true);
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - locationPermission shouldShowRequestPermissionRationale");
                    locationDeniedCount++;
                    SharedPreferencesManager.getInstance().setLocationPermissionDeniedCounter(locationDeniedCount);

                    if (locationDeniedCount == 3) {
                        SharedPreferencesManager.getInstance().setLocationPermissionDeniedPermanently(true);
                    }

                    Intent onNotificationResponseIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED");
                    LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(onNotificationResponseIntent);

                } else if (locationDeniedCount >= 1 && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - locationPermission denied twice");

                    if (!SharedPreferencesManager.getInstance().isLocationPermissionDeniedPermanently()) {
                        SharedPreferencesManager.getInstance().setLocationPermissionDeniedPermanently(true);
                        Intent onNotificationResponseIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_WAS_DENIED_PERMANENTLY");
                        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(onNotificationResponseIntent);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try{
                                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", MyApplication.getInstance().getPackageName(), null));
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    try {
                                        settingsLauncher.launch(settingsIntent);
                                    } catch (Throwable e) {
                                        ErrorReporter.logException(e);
                                        startActivity(settingsIntent);
                                    }
                                } else
                                    startActivity(settingsIntent);
                            } catch (Throwable e) {
                                ErrorReporter.logException(e);
                            }
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isPostNotificationPermission) {
            permissionsAccepted = grantResults.length != 0 && grantResults.length == permissions.length;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsAccepted = false;
                    break;
                }
            }

            Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - permissionsAccepted = " + permissionsAccepted + " - shouldShowRequestPermissionRationale? "
                    + shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS));

            if (permissionsAccepted) {
                Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - postNotificationPermission accepted");
                int postNotificationPermissionDeniedCounter = SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter();
                // The grant event is tracked only when the stored denial counter is 0.
                if (postNotificationPermissionDeniedCounter == 0)
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_PUSH_NOTIFICATION_PERMISSION_GRANTED");
            } else {
                int postNotificationPermissionDeniedCounter = SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter();
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - postNotificationPermission shouldShowRequestPermissionRationale");
                    postNotificationPermissionDeniedCounter++;
                    SharedPreferencesManager.getInstance().setPostNotificationDeniedCounter(postNotificationPermissionDeniedCounter);

                    if (postNotificationPermissionDeniedCounter == 3)
                        SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(true);

                } else if (postNotificationPermissionDeniedCounter >= 1 && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - postNotificationPermission denied twice");
                    SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(true);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        canShowContent = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * With a user, it resets marketing state, connects the socket and sends the push token.
     * Without one, it retries a pending provider or username registration login, then starts
     * auto-login. It then refreshes the avatar and location and resets notification counters when
     * permitted. It unblocks clicks when online, attaches receivers, cancels system notifications
     * unless connectionLostHandled, and makes toolbar views unclickable.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Lokalise.updateTranslations();

        MyApplication.sessionStartMillis = System.currentTimeMillis();
        canShowContent = false;

        isResumed = true;

        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            PushNotificationHelper.resetMarketingState();
            DataService.getInstance().connectSocketIfReady();
            fetchPushTokenIfNeeded();
        } else {
            // Google and Apple retries run only on the e-mail verification page, and Facebook runs
            // everywhere except its overview and legal consent pages. Stored username and password
            // are the fallback.
            if (BasicRegistrationInformation.getInstance().getPreviousLoginId() != null && !BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) {
                if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getGoogleUserId() != null && !BasicRegistrationInformation.getInstance().getGoogleUserId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getGoogleAuthToken() != null && !BasicRegistrationInformation.getInstance().getGoogleAuthToken().isEmpty()) {

                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION) {
                        DataService.getInstance().authenticateUser2("google",
                                BasicRegistrationInformation.getInstance().getGoogleUserId(),
                                BasicRegistrationInformation.getInstance().getGoogleAuthToken(),
                                false, false, null);
                    }

                } else if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getAppleUserId() != null && !BasicRegistrationInformation.getInstance().getAppleUserId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getAppleAuthToken() != null && !BasicRegistrationInformation.getInstance().getAppleAuthToken().isEmpty()) {

                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION) {
                        DataService.getInstance().authenticateUser2("apple",
                                BasicRegistrationInformation.getInstance().getAppleUserId(),
                                BasicRegistrationInformation.getInstance().getAppleAuthToken(),
                                false, false, null);
                    }

                } else if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getFacebookId() != null && !BasicRegistrationInformation.getInstance().getFacebookId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getFacebookAuthToken() != null && !BasicRegistrationInformation.getInstance().getFacebookAuthToken().isEmpty()) {
                    Identifiers.PageIdentifier currentPageIdentifier = ViewManager.getInstance().getCurrentPage2();
                    if (currentPageIdentifier != Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW &&
                            currentPageIdentifier != Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT) {
                        DataService.getInstance().authenticateUser2("facebook",
                                BasicRegistrationInformation.getInstance().getFacebookId(),
                                BasicRegistrationInformation.getInstance().getFacebookAuthToken(),
                                false, false, null);
                    }

                } else if (BasicRegistrationInformation.getInstance().getPreviousName() != null && !BasicRegistrationInformation.getInstance().getPreviousName().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getPreviousPassword() != null && !BasicRegistrationInformation.getInstance().getPreviousPassword().isEmpty()) {
                    DataService.getInstance().authorizeUserNormally2("username",
                            BasicRegistrationInformation.getInstance().getPreviousName(),
                            BasicRegistrationInformation.getInstance().getPreviousPassword(),
                            false, false);
                }
            }
            startAutoLogin3(false);
        }

        updateAvatarIcon(false);
        Context context = MyApplication.getInstance();

        // Request current location if permission is granted, the location toggle is on and a user is present
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                SharedPreferencesManager.getInstance().isLocationToggleOn() && DataCachingManager.getInstance().getCurrentUser() != null) {

            // A granted permission clears any earlier permanent-denial mark.
            SharedPreferencesManager.getInstance().setLocationPermissionDeniedPermanently(false);
            getBillingManager().requestCurrentLocation(true, false);

        } else {
            // Creates the location manager even when no location is requested.
            getBillingManager();
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(false);
            SharedPreferencesManager.getInstance().setPostNotificationDeniedCounter(0);
            SharedPreferencesManager.getInstance().setUnreadChatCounter(0);
        }

        if (Utils.isNetworkConnected()) {
            if (blockerTop != null) blockerTop.setBlockClicks(false);
            if (blockerBottom != null) blockerBottom.setBlockClicks(false);
            if (blockerExtra != null) blockerExtra.setBlockClicks(false);
            if (altBottomNavigation != null) altBottomNavigation.setBlockClicks(false);
        }

        attachBroadcastListeners();

        if (!connectionLostHandled) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancelAll();
        }

        if (titleToolbar != null)
            titleToolbar.setViewsClickable(false);
    }

    /**
     * Any recreation that reaches here ends the process after firing restart intents, so the
     * returned value is never used.
     */
    @Override
    @Nullable
    public Object onRetainCustomNonConfigurationInstance() {
        Logger2.debug("MainActivity", "onConfigurationChanged onRetainCustomNonConfigurationInstance. exit.");
        Object result = super.onRetainCustomNonConfigurationInstance();
        startRestartIntent();
        System.exit(0);
        return result;
    }

    /**
     * While finishing, canShowContent is true for about one second, then cleared if the activity
     * is still resumed.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (isFinishing()) {
            canShowContent = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.clearPendingFlagOnStop(), 1000);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the quick-pause auto-login check before super.onStart, and tells the bottom sheet the
     * push permission was shown.
     */
    @Override
    protected void onStart() {
        isResumed = true;
        isStopped = false;
        canShowContent = false;
        Logger2.debug("MainActivity", "intentStartupDebug:    onStart()");
        Logger2.info("MainActivity", "onStart called");
        this.startAutoLogin3(true);
        if (adManager != null) adManager.onPushPermissionShown(true, false);
        super.onStart();
    }

    @Override
    public void onStateNotSaved() {
        super.onStateNotSaved();
        canShowContent = false;
    }

    /**
     * Undoes onResume's attach, disposes the loader and disconnects the socket, so receivers and
     * socket are released on each stop.
     */
    @Override
    protected void onStop() {
        isResumed = false;
        isStopped = true;
        super.onStop();
        Logger2.debug("MainActivity", "facebookDebug:    onStop()");

        detachBroadcastListeners();

        if (bootstrapHelper != null) bootstrapHelper.dispose();

        Logger2.info("MainActivity", "onStop called");

        DataService.getInstance().disconnectSocket();


        if (adManager != null) {
            adManager.releasePlayer(true);
        }
    }


    /**
     * Caches focus for hasWindowFocus; each gain resets canShowContent and notifies DataService.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            canShowContent = false;
            DataService.getInstance().onWindowFocusGained();
        }
    }


    /**
     * Unknown store types return true, so only the two named stores can report missing items.
     */
    public boolean hasStoreItems(String storeType) {
        if ("samsung".equals(storeType)) {
            return cachedSubscriptions.size() > 0;
        } else if ("google".equals(storeType)) {
            return cachedProductDetails.size() > 0;
        }
        return true;
    }

    /**
     * Skipped while another notification shows; confirming the prompt finishes or minimises
     * through finishOrMinimize.
     */
    public void postCloseAppNotification(boolean minimize) {
        if (!MyNotificationManager.getInstance().isShowing()) {
            Runnable onYes = () -> MainActivity.this.finishOrMinimize(minimize);
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().leaveAppPromptArgs(onYes);
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_CloseApp, args);
        }
    }

    /**
     * Same as the single-bundle variant: content stays hidden while state is restored.
     */
    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        canShowContent = false;
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    /**
     * Same as the single-bundle variant, but the delayed clear goes through
     * clearPendingFlagOnPause.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        if (isFinishing()) {
            canShowContent = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.clearPendingFlagOnPause(), 1000);
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
