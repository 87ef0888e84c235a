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

import app.billing.LocationAwareListener;
import legacy.LegacyClaimSingleton;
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

/**
 * Hosts the main screen and its bottom navigation. It also receives the location, ad-id and
 * billing callbacks through the interfaces it implements.
 */
public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {
    private static boolean isBillingReady;
    private static volatile DeviceLocationManager sharedInstance;
    /**
     * This is static, so it is shared by every instance and survives activity recreation until the
     * process ends. Its compareAndSet lets only one caller flip it.
     */
    private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);
    /**
     * These plain static flags are also process-wide and are not reset when the activity is
     * recreated. isFirstLaunch alone starts true.
     */
    private static boolean connectionLostPending = false;
    public static boolean autoLoginEnabled = false;
    public static boolean authErrorHandled = false;
    private static boolean bootstrapStarted = false;
    private static boolean hasReceiverBeenRegistered = false;
    private static boolean currencyInitialized = false;
    public static boolean isDebugMode = false;
    private static boolean isFirstLaunch = true;
    private static boolean deepLinkPending = false;
    // Use volatile for better visibility between threads
    private static volatile MainActivity instance = null;
    private ClickBlockFrameLayout blockerTop;
    private LegacyClaimSingleton preferencesHelper;
    public WelcomeTileController statusBarHolder;
    public View rootView;
    public MotionLayout initialAppLogoLayout;
    public LottieAnimationView loadingAnimation;
    // Toolbar components
    public CenteredTitleToolbar titleToolbar;
    public View contentView;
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
    private Configuration lastConfiguration;
    private TextView altBottomNavLuckySpinBadge;
    private LottieAnimationView splashAnimation;
    private boolean backKeyPressed;
    private ImageView bannerImage;
    private Handler animationHandler;
    private long resumeTimestamp;
    private String pendingAction;
    private String currentRequestId;
    private boolean bottomNavSwitchPending;
    private boolean bottomNavSwitching;
    private ActivityResultLauncher<Intent> settingsLauncher;
    private boolean bottomNavSwitchingStarted;
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;
    private boolean bottomNavSwitchingDone;
    private ScheduledExecutorService scheduler;
    private boolean isBackgroundTaskRunning;
    private SharedPreferences preferences;
    private long lastBottomNavSwitchTime;
    public boolean canShowContent;
    private long bottomNavSwitchDelay;
    private boolean isResumed;
    private long bottomNavReselectDelay;
    private boolean isInBackground;
    private long bottomNavInitTime;
    private boolean hasFocus;
    public long lastLoadTime;
    public long lastActiveTime;
    public boolean isReady;
    public long lastOnPauseTime;
    private int statusBarHeight;
    private int locationDeniedCount;
    public BottomNavigationView bottomNav;
    public ClickBlockFrameLayout altBottomNavigation;
    public ClickBlockFrameLayout blockerBottom;
    public ClickBlockFrameLayout blockerExtra;
    public ClickBlockFrameLayout blockerOverlay;
    /**
     * Unlike the static flags, this one is per instance, so a recreated activity starts not busy.
     */
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    public Intent pendingIntent = null;
    private boolean deepLinkHandled = false;
    private Handler mainHandler = null;
    private boolean isNetworkReceiverRegistered = false;
    private BootstrapHelper bootstrapHelper = null;
    /**
     * Espresso waits while this counter is above zero. Every increment needs a matching decrement,
     * or UI tests block until they time out.
     */
    private final CountingIdlingResource uiBlockingIdlingResource = new CountingIdlingResource("uiBlockingIdlingResForTesting");
    /**
     * One listener is shared by all alternative nav items and routes the click by view id. The
     * haptic feedback fires only after the click has been handled.
     */
    private final View.OnClickListener altNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity.this.onAltNavItemClicked(view.getId());
            view.performHapticFeedback(1);
        }
    };
    /**
     * These finals have no initializer here. Java requires each to be assigned exactly once in
     * every constructor, before any use.
     */
    private final NavigationBarView.OnItemReselectedListener navItemReselectedListener;
    private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;
    private final BroadcastReceiver creditsBuyConfirmationReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver dailyCreditReceiver;
    protected BroadcastReceiver appStateReceiver;
    private final BroadcastReceiver fragmentReselectReceiver;
    private final Runnable pendingRunnable;
    private final BroadcastReceiver creditsPackageProductsReceiver;
    private final BroadcastReceiver networkChangeReceiver;
    private final BroadcastReceiver inAppPurchaseReceiver;
    private final BroadcastReceiver connectivityReceiver;
    private final BroadcastReceiver facebookLoginReceiver;
    private final BroadcastReceiver sessionExpiredReceiver;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private final BroadcastReceiver profileUpdateReceiver;
    private final BroadcastReceiver subscriptionReceiver;
    private final BroadcastReceiver notificationReceiver;
    private final BroadcastReceiver badgeUpdateReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private final BroadcastReceiver matchReceiver;
    private final BroadcastReceiver radarReceiver;
    private final BroadcastReceiver contactsReceiver;
    private final BroadcastReceiver luckySpinReceiver;
    private final BroadcastReceiver tabSwitchReceiver;
    private final BroadcastReceiver themeChangeReceiver;
    private final BroadcastReceiver accountDeletedReceiver;
    private final BroadcastReceiver languageChangeReceiver;
    private final BroadcastReceiver toolbarUpdateReceiver;
    private final BroadcastReceiver bottomNavUpdateReceiver;
    private final BroadcastReceiver loadingStateReceiver;
    private final BroadcastReceiver refreshReceiver;
    private final BroadcastReceiver userStatusReceiver;
    private final Handler uiHandler;
    private final Runnable loadingCallback;
    final Handler currencyHandler;
    private final Runnable deferredRunnable;
    /**
     * The map references are fixed, but their contents are not. Clear them in place instead of
     * replacing them.
     */
    final HashMap<String, ReferrerInfo> cachedProductDetails;
    final HashMap<String, ReferrerInfo> cachedSubscriptions;
    final HashMap<String, Purchase> pendingPurchases;
    final HashMap<String, String> deepLinkParams;

    static {
        // A static block runs once when the class is loaded, before any instance inflates a
        // layout. This lets AppCompat load vector drawables referenced from other drawable
        // resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
