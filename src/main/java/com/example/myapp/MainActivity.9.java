package com.example.myapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.GoogleLoginManager;
import billing.AppSession;
import app.billing.PayManager;
import app.chat.InternalNotificationManager;
import app.notifications.MyNotificationManager;
import app.ui.PropertiesBottomSheet;
import app.util.Logger2;
import app.util.Utils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.example.myapp.constants.Identifiers$PageIdentifier;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.lokalise.sdk.LokaliseResources;

import dating.tindoo.app.R;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main host activity. Several flags are static, so they outlive one instance and keep their values
 * for the whole process.
 */
public class MainActivity extends AppCompatActivity implements AppSession, OnGoogleAdIdReadListener, g {

    public final AtomicBoolean isBusy = new AtomicBoolean(false);

    /**
     * Set in onCreate before super.onCreate, so it always points at the most recently created
     * MainActivity.
     */
    private static volatile MainActivity instance = null;

    private boolean backKeyPressed;
    private boolean finishing = false;

    /**
     * Becomes true on the first onCreate. A later onCreate without saved state then ends the
     * process instead of building a second UI.
     */
    private static boolean deepLinkHandled = false;
    private static boolean isFirstLaunch = true;

    public static boolean isNetworkReceiverRegistered = false;

    private static boolean bootstrapStarted = false;
    private static boolean connectionLostPending = false;
    private static boolean restartScheduled = false;

    public boolean isReady;
    public long lastLoadTime;
    public long lastActiveTime;
    private boolean isResumed;
    private long resumeTimestamp;
    private long lastAdShownTime;
    private long lastBottomNavSwitchTime;
    private boolean autoLoginPending;

    private Configuration lastConfiguration;

    private LottieAnimationView splashAnimation;
    public LottieAnimationView loadingAnimation;
    public MotionLayout initialAppLogoLayout;


    public boolean canShowContent;

    public CenteredTitleToolbar titleToolbar;

    public WelcomeTileController statusBarHolder;

    public View rootView, contentView;
    public BottomNavigationView bottomNav;

    public ClickBlockFrameLayout altBottomNavigation;

    private ClickBlockFrameLayout mainClickBlocker;

    public ClickBlockFrameLayout fragmentContainer, blockerTop, blockerExtra;

    public ImageView fragmentBackgroundBack, avatarIcon;

    private TextView altBottomNavLuckySpinBadge, altBottomNavMatchGameBadge, titleText, statusText, altBottomNavChatsBadge;

    private View altBottomNavMatchGameTouchArea, altBottomNavRadarTouchArea, altBottomNavContactsTouchArea, altBottomNavChatsTouchArea;

    private View altBottomNavLuckySpin, altBottomNavMatchGame, altBottomNavRadar, altBottomNavContacts, altBottomNavChats;

    private View altBottomNavMatchGameText, altBottomNavRadarText, altBottomNavContactsText, altBottomNavChatsText;

    private PropertiesBottomSheet adManager;
    private static volatile BillingManager sharedInstance;

    private SharedPreferences preferences;

    public long lastOnPauseTime;


    private ScheduledExecutorService scheduler;

    private ActivityResultLauncher<Intent> settingsLauncher;
    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;

    private final View.OnClickListener altBottomNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onAltBottomNavSelected(view.getId());
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

    private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;
    private final BroadcastReceiver lifecycleReceiver;
    private final BroadcastReceiver appStateReceiver;
    private final BroadcastReceiver userStateReceiver;
    private final BroadcastReceiver messageReceiver;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private final BroadcastReceiver badgeReceiver;
    private final BroadcastReceiver loginReceiver;
    private final BroadcastReceiver purchaseReceiver;
    private final BroadcastReceiver settingsReceiver;
    private final BroadcastReceiver logoutReceiver;
    private final Runnable pendingRunnable;

    /**
     * Checks run in order and the first match wins. Nothing else runs if finishIfDisconnected
     * returns true. ViewManager.onFragmentShown runs at the end on every path.
     */
    @Override
    public void onBackPressed() {
        Logger2.log("MainActivity", "backPressedDebug:    onBackPressed");

        Fragment legalFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_legals);
        Identifiers$PageIdentifier currPage = ViewManager.getInstance().getCurrentPage2();


        // Back is handled unless an internal notification is both fullscreen and expanded.
        if (!finishIfDisconnected() && (!InternalNotificationManager.getInstance().isFullscreenShown() ||
                !InternalNotificationManager.getInstance().isExpanded())) {

            // On these root pages, or when there is no previous page, back asks to close the app
            // instead of popping a page.
            if (currPage == Identifiers$PageIdentifier.PAGE_MAIN || currPage == Identifiers$PageIdentifier.PAGE_INITIAL_APP_START
                    || currPage == Identifiers$PageIdentifier.PAGE_RADAR_CIRCULAR || ViewManager.getInstance().getPreviousPage() == null) {
                Logger2.log("MainActivity", "userProfileDebug:    onBackPressed - Page_Main or PAGE_INITIAL_APP_START");

                postCloseAppNotification(false);

            } else if (DataService.getInstance().getCurrentUser().isAnonymous() && currPage == Identifiers$PageIdentifier.PAGE_LOGIN) {
                Logger2.log("MainActivity", "userProfileDebug:    onBackPressed - on login page and an anonymous user exists");
                postCloseAppNotification(false);

            } else if (ViewManager.getInstance().transitionInProgress) {
                // Don't proceed if transition in progress.
            } else if (DataService.getInstance().shouldExitOnBack()) {
                postCloseAppNotification(false);
            } else if (ViewManager.getInstance().isSplashScreenVisible()) {
                // Ignored while the splash screen is visible.
            } else if (legalFragment != null) {
                // Removes the legal fragment through the static instance, then clears debug mode
                // and shows the close-app notification.
                getInstance().getSupportFragmentManager().beginTransaction()
                        .remove(legalFragment)
                        .commit();
                MyApplication.getInstance().setDebugMode(false);
                HashMap<NotificationArgs, Object> startArgs = MyNotificationManager.getInstance().getArgsFactory().closeAppArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_CloseApp, startArgs);

            } else {
                // Back is ignored on the own-profile page while the fragment container blocks
                // clicks. It is also ignored while the main blocker is visible and blocking clicks
                // or touches.
                if ((currPage != Identifiers$PageIdentifier.Page_Profile_Own || !fragmentContainer.isBlockingClicks())) {
                    if (mainClickBlocker.getVisibility() != View.VISIBLE || (!mainClickBlocker.isBlockingClicks() && !mainClickBlocker.isBlockingTouches())) {
                        // An exception from the default back handling is only logged. The
                        // micropayments check below still runs afterwards.
                        try {
                            Logger2.log("MainActivity", "backPressedDebug:    onBackPressed - overridePendingTransition");
                            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            backKeyPressed = true;
                            super.onBackPressed();
                        } catch (Exception ex) {
                            Logger2.log("MainActivity", "backPressedDebug:    onBackPressed - overridePendingTransition - exception = " + ex.getMessage());
                        }
                        if (currPage == Identifiers$PageIdentifier.Page_Micropayments_Browser) {
                            HashMap<NotificationArgs, Object> startArgs = MyNotificationManager.getInstance().getArgsFactory().generalErrorArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, startArgs);
                        }
                    }
                }
            }
        }
        ViewManager.getInstance().onFragmentShown();
    }

    /**
     * Compares against the configuration saved in onCreate or at the previous change. A different
     * smallest width, density or language restarts the process.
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
        // A copy is kept so the next change is compared with this one.
        lastConfiguration = new Configuration(newConfiguration);

        if (mustRecreateUi) {
            // The restart intent is started before System.exit(0) so the app comes back up after
            // the process ends.
            startRestartIntent();
            System.exit(0);
        }
    }

    /**
     * The process-exit check must run before super.onCreate, so no fragments are restored into a
     * second instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A second creation without saved state ends the process.
        if (deepLinkHandled) {
            if (savedInstanceState == null) {
                System.exit(0);
                return;
            }
        }

        SharedPreferencesManager.getInstance().setBillingApiAvailable(true);

        deepLinkHandled = true;

        instance = this;
        super.onCreate(savedInstanceState);

        canShowContent = false;

        isResumed = true;
        // Both start at creation time. onPause treats a pause within 7 s of this as an early
        // pause.
        lastLoadTime = lastActiveTime = System.currentTimeMillis();


        setContentView(R.layout.activity_main);

        ViewManager.getInstance().showSplashScreen();


        FlirtFcmIdentificationService.createMessagesChannel(this);

        Configuration conf = getResources().getConfiguration();
        lastConfiguration = new Configuration(conf);
        String currentLang = Utils.getDeviceLanguageIso3(lastConfiguration);
        Logger2.log("MainActivity", "onConfigurationChanged/onCreate oldLang: " + currentLang);

        // LAST_ON_PAUSE outlives process restarts. It defaults to 0, so the first early-pause
        // check after install always passes the 14 s limit.
        preferences = getSharedPreferences("RESTART", Context.MODE_PRIVATE);
        lastOnPauseTime = preferences.getLong("LAST_ON_PAUSE", 0);

        rootView = findViewById(R.id.root_layout);
        // The root view gets bottom insets and the decor view gets status-bar insets.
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
        altBottomNavLuckySpinBadge.setVisibility(View.GONE);
        altBottomNavMatchGameBadge.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        altBottomNavChatsBadge.setVisibility(View.GONE);
        altBottomNavMatchGameText.setAlpha(0f);
        altBottomNavContactsText.setAlpha(0f);
        altBottomNavChatsText.setAlpha(0f);
        // Lifts the radar item by 40% of its height, for example a height of 150 px gives a
        // translationY of -60. If it has not been laid out yet, the listener applies this once and
        // then removes itself.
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

        Adjust.getGoogleAdId(this, this);

        PayManager.getInstance(this).connect(this, 0, false);

        initialAppLogoLayout = rootView.findViewById(R.id.initial_app_start_ml_app_logo);
        loadingAnimation = rootView.findViewById(R.id.activity_main_regflow_progress_lottie);
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        blockerExtra = rootView.findViewById(R.id.bottom_navigation_bar_container);
        fragmentBackgroundBack = rootView.findViewById(R.id.fragment_background_back);
        avatarIcon = rootView.findViewById(R.id.fragment_background_front);
        statusBarHolder = new WelcomeTileController(rootView.findViewById(R.id.welcome_sheet));
        // The blocker starts out blocking clicks and touches. While it is visible and blocking,
        // onBackPressed ignores back.
        mainClickBlocker.setBlockClicks(true);
        mainClickBlocker.setBlockTouches(true);
        registerBackStackListener();

        ViewManager.getInstance().goToPage2(Identifiers$PageIdentifier.PAGE_INITIAL_APP_START, null);

        ApiClient.getInstance().initialize();

        AnalyticsService.getOrCreate(true);

        GoogleLoginManager.getInstance().registerLaunchers(this);

        boolean hasInternet = Utils.isNetworkAvailable();
        Logger2.log("MainActivity", "connectionDebug onCreate. hasActiveInternetConnection? " + hasInternet);
        // An offline start is handled at once. The network callback below covers later changes.
        if (!hasInternet) {
            handleConnectionChange(hasInternet, true);
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(loginReceiver,
                new IntentFilter("NOTIF_API_LoginWithEMail_Request_Finsihed"));

        // settingsLauncher is only registered on API 33 and up, and stays null below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    MainActivity::handleIntentSenderResult);
        }

        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in onCreate.
        intentSenderLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult o) {

                        Logger2.log("MainActivity", "onActivityResult. updateAvailability. result code: " + (o == null ? "null" : o.getResultCode()));

                        int updateType = MyApplication.getInstance().getUpdateType();

                        // Only for update type 1: a null, cancelled or failed update flow triggers
                        // another update check.
                        if (updateType == 1) {
                            if (o == null || o.getResultCode() != RESULT_OK) {
                                MyApplication.getInstance().checkForAppUpdate(false, true);
                            }
                        }
                    }
                });

        // All tasks share one background thread and run one after another, never on the UI thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        scheduler.schedule(this::initializeAppServices, 0, TimeUnit.MILLISECONDS);

        // Runs 14.5 s after creation.
        scheduler.schedule(MainActivity::ensureInitialPage, 14500, TimeUnit.MILLISECONDS);


        // First run after 55 s, then every 55 s until the scheduler is shut down.
        scheduler.scheduleAtFixedRate(this::connectSocketIfNeeded, 55, 55, TimeUnit.SECONDS);

        warmUpKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // The cast throws if resources are not LokaliseResources. That is caught and reported,
            // and the menu is still shown.
            LokaliseResources res = (LokaliseResources) getResources();
            res.translateToolbarMenuItems(titleToolbar);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return true;
    }

    @Override
    protected void onDestroy() {

        Logger2.log("MainActivity", "startDebug:    onDestroy()");
        Logger2.log("MainActivity", "purchaseDebug:    onDestroy()");
        // Only IllegalArgumentException is caught. If unregisterReceiver throws it, the adManager
        // cleanup after it is skipped.
        try {
            PayManager.getInstance(this).disconnect();
            unregisterReceiver(lifecycleReceiver);
            PropertiesBottomSheet mgr = adManager;
            if (mgr != null) {
                mgr.cleanup(false);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // When finishing is set, the process ends before super.onDestroy runs.
        if (finishing) {
            finishing = false;
            System.exit(0);
        }
        super.onDestroy();

    }

    @Override
    public void onGoogleAdIdRead(String s) {
        // Null and empty ids are never cached. A non-empty id is cached only when
        // updateZeroAdidFlag returns false.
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
        // The id is passed on in every case, including null.
        ApiClient.getInstance().setGoogleAdId(s);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every back key press records the time, even when the event is consumed below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyPressed = true;
            lastBottomNavSwitchTime = System.currentTimeMillis();

            Logger2.log("MainActivity", "BOTTOMNAV KEYCODE_BACK");
            // Back is swallowed for 500 ms after lastAdShownTime. For example, an ad at t=10000
            // and back at t=10300 returns true.
            if (System.currentTimeMillis() < lastAdShownTime + 500) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Logger2.log("MainActivity", "intentStartupDebug:    onNewIntent()");
        Logger2.debug("MainActivity", "onNewIntent called");

        // setIntent runs first so that getIntent returns the new intent. Only intents whose data
        // has a non-empty path go on to handleStartupIntent.
        setIntent(intent);

        super.onNewIntent(intent);
        if (intent != null && intent.getData() != null && intent.getData().getPath() != null && !intent.getData().getPath().isEmpty()) {
            handleStartupIntent(intent);
        }
    }


    @Override
    protected void onPause() {
        // A pause within 7 s of the last activation counts as early. It triggers onStartup at most
        // once per 14 s, measured from the previous trigger.
        long now = System.currentTimeMillis();

        if (now < lastActiveTime + 7000) {

            Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. check..");

            // For example, with lastOnPauseTime = 100000 and now = 110000, 110000 is not above
            // 114000, so the limit applies and nothing is triggered.
            if (now > lastOnPauseTime + 14000) {

                lastOnPauseTime = now;
                // Resetting to 0 keeps the next pause outside the 7 s window until lastActiveTime
                // is set again.
                lastActiveTime = 0;
                autoLoginPending = true;

                MyApplication.getInstance().onStartup();

                Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. in limit..");

                // Saved so onCreate reloads it, and the 14 s limit holds across a restart. apply()
                // writes asynchronously.
                preferences.edit().putLong("LAST_ON_PAUSE", now).apply();

            } else {
                Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. limit exceeded");
            }
        } else {
            Logger2.debug("MainActivity", "recreateIfAutoLoginFailed. not checking");
            // Also cleared here. In the limit-exceeded branch it keeps its value.
            lastActiveTime = 0;
        }


        super.onPause();

        isResumed = false;

        // sharedInstance may never have been set, and it is only paused when present.
        if (sharedInstance != null) {
            sharedInstance.pause();
        }


        // Pending handler tasks are cancelled on every pause, after the pause bookkeeping above.
        HandlerManager.getInstance().cancelAll();
    }

}
