package com.example.myapp;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import app.billing.pricing.ReferrerInfo;
import app.ui.PropertiesBottomSheet;
import app.util.CacheRefresher;
import app.util.Logger2;
import app.util.Utils;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.MarketingMessageWorker;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.PushNotificationHelper;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import dating.tindoo.app.R;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MainActivity – the central Activity of the app.
 *
 * Hosts the bottom navigation, coordinates broadcast receivers and handles auto-login,
 * notification permissions and deep links.
 */
public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {

  private static boolean connectionLostHandled;

  // Shared billing manager – lazily initialised in getBillingManager()
  private static volatile BillingManager sharedInstance;

  private static final AtomicBoolean receiversAttached = new AtomicBoolean(false);

  private static boolean deepLinkHandled = false;

  public static boolean autoLoginEnabled = false;

  public static boolean authErrorHandled = false;

  private PropertiesBottomSheet adManager;

  private View altBottomNavChatsTouchArea;
  private View altBottomNavMatchGameTouchArea;

  private TextView altBottomNavLuckySpinBadge;
  private TextView altBottomNavMatchGameBadge;
  private TextView statusText;
  private TextView altBottomNavChatsBadge;

  private LottieAnimationView splashAnimation;

  private Handler animationHandler;

  private long resumeTimestamp;

  private String currentRequestId;
  private String pendingAction;

  private ActivityResultLauncher<Intent> settingsLauncher;
  private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;

  private boolean autoLoginPending;

  private long lastAdShownTime;

  private boolean lifecycleRegistered;
  private boolean hasFocus;

  public boolean isReady;

  // --- Status-bar height (cached after the first measurement) ---
  private int statusBarHeight;

  public BottomNavigationView bottomNav;
  public final AtomicBoolean isBusy = new AtomicBoolean(false);
  // Intent kept until the user is logged in
  public Intent pendingIntent = null;
  private boolean bootstrapDone = false;
  private Handler mainHandler = null;
  private final View.OnClickListener bottomNavClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onAltBottomNavSelected(v.getId());
          // Haptic feedback
          v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
      };
  private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;
  private final BroadcastReceiver connectivityReceiver;
  private final BroadcastReceiver billingReceiver;
  private final BroadcastReceiver lifecycleReceiver;
  protected BroadcastReceiver appStateReceiver;
  private final BroadcastReceiver navigationReceiver;
  private final Runnable deferredRunnable;
  private final BroadcastReceiver facebookSetupReceiver;
  private final BroadcastReceiver chatMessageReceiver;
  private final BroadcastReceiver inAppPurchaseReceiver;
  private final BroadcastReceiver balanceRefreshReceiver;
  private final BroadcastReceiver fragmentReselectReceiver;
  private final BroadcastReceiver networkChangeReceiver;
  private final ConnectivityManager.NetworkCallback networkCallback;
  private final BroadcastReceiver facebookLoginReceiver;
  private final BroadcastReceiver creditsBuyConfirmationReceiver;
  private final BroadcastReceiver logoutReceiver;
  private final BroadcastReceiver loginReceiver;
  private final BroadcastReceiver facebookAuthReceiver;
  private final BroadcastReceiver counterReceiver;
  private final BroadcastReceiver appleAuthReceiver;
  private final BroadcastReceiver profileVisitReceiver;
  private final BroadcastReceiver bookmarkReceiver;
  private final BroadcastReceiver purchaseReceiver;
  private final BroadcastReceiver chatReceiver;
  private final Handler uiHandler;
  private final Runnable loadingCallback;
  private final Runnable pendingRunnable;
  final HashMap<String, ReferrerInfo> cachedProductDetails;
  final HashMap<String, ReferrerInfo> cachedSubscriptions;
  final HashMap<String, Purchase> pendingPurchases;
  final HashMap<String, String> deepLinkParams;

  /** Provides access to the ActivityResult launcher for IntentSender requests */
  public ActivityResultLauncher<IntentSenderRequest> getIntentSenderLauncher() {
    return intentSenderLauncher;
  }

  public PropertiesBottomSheet getFragmentRouter() {
    if (adManager == null) adManager = new PropertiesBottomSheet();
    return adManager;
  }

  /** Returns the shared instance of the BillingManager, creating it if needed */
  public BillingManager getBillingManager() {
    // The outer check also enters the lock when an instance exists but is not yet initialised. The
    // inner check only tests for null, so such an instance is returned as it is, not replaced. The
    // field is volatile so other threads see the fully published reference.
    if (sharedInstance == null || !sharedInstance.initialized) {
      synchronized (BillingManager.class) {
        if (sharedInstance == null) {
          // The activity that first reaches this point is the one handed to the shared instance.
          sharedInstance = new BillingManager(this);
        }
      }
    }
    return sharedInstance;
  }

  /** Looks up cached product details for the given store ("samsung" or "google") */
  public ReferrerInfo getProductDetails(
      String preloadTypeGooglePlayStoreOrAmazonStore, String productId) {
    Logger2.log("currencyDebug",
        "getProdcutDetails. productDetailsMap.size: " + cachedProductDetails.size());
    // "samsung" reads the subscriptions map and "google" reads the product details map. Any other
    // value, including null, returns null. The log line reports only the product details map size.
    if ("samsung".equals(preloadTypeGooglePlayStoreOrAmazonStore)) {
      return cachedSubscriptions.get(productId);
    } else if ("google".equals(preloadTypeGooglePlayStoreOrAmazonStore)) {
      return cachedProductDetails.get(productId);
    }
    return null;
  }

  /** Returns the status bar height, at least 24dp */
  public int getStatusBarHeight() {
    // Zero means "not measured yet". If the lookup throws before the floor is applied, the field
    // may still be zero and the whole measurement runs again on the next call.
    if (statusBarHeight == 0) {
      try {
        int resourceId =
            getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
          // The resource id comes from the activity's resources, but the pixel size is read
          // through the application's resources.
          statusBarHeight =
              MyApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
        }

        // Applied even when the system dimension is missing, so the result is never below 24dp
        // converted to pixels.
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
    Logger2.log("MainActivity", "FirebaseDebug:    logoutUser - userWasDeletedBefore: " + userWasDeletedBefore);
    // These three resets run on both branches, before the session check.
    MarketingMessageWorker.cancelAll();
    PushNotificationHelper.cancelAllNotifications();
    CacheRefresher.getInstance().clear();

    // With a live session the data service performs the logout. Without one, local state is wiped
    // here and a restart follows.
    if (DeviceConstants.currentSession != null) {

      DataService.getInstance().logout(userWasDeletedBefore);

      initServicesOnce();
    } else {
      // Set first, before the preference wipe and the delayed restart.
      connectionLostHandled = true;
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().clearUserData();
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().clearLoginData();
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setCachedUserId(null);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setProfileComplete(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setOnboardingFinished(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setSoundEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setVibrationEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setRatingDialogShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPhotoUploadHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setMatchHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setLikeHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPushEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setEmailNotificationsEnabled(true);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setPremiumHintShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setWelcomeShown(false);
      com.example.myapp.DataServices.SharedPreferencesManager.getInstance().setAppStartCount(0);
      initServicesOnce();
      // These handlers are bound to the main looper, so this works from any calling thread. Both
      // restart attempts are queued to run before logoutUser2, which is queued at 500 ms.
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
    Purchase result = null;
    if (process != null) {
      // The order id is tried first. The receipt id is only used when the order id is null or has
      // no match. A null process yields null.
      if (process.getGoogleOrderId() != null) result = pendingPurchases.get(process.getGoogleOrderId());
      if (null == result && process.getReceiptId() != null) result = pendingPurchases.get(process.getReceiptId());
    }
    /** if nothing found, return null */
    return result;
  }

  /** Stops the splash animation if it is visible */
  public void stopLoadingAnimation() {
    if (splashAnimation != null && splashAnimation.getVisibility() == View.VISIBLE) {
      splashAnimation.v();
    }
  }

  /**
   * Retrieves a Samsung purchase token for a given Samsung purchase ID
   */
  public String getSamsungPurchaseToken(
      String preloadTypeGooglePlayStoreOrAmazonStore, CatlopPaymentProcess catlop) {
    // Only the "samsung" store yields a token. It is looked up in deepLinkParams by the process's
    // purchase id.
    if ("samsung".equals(preloadTypeGooglePlayStoreOrAmazonStore)
        && null != catlop
        && catlop.getPurchaseId() != null) return deepLinkParams.get(catlop.getPurchaseId());
    return null;
  }

  public void scheduleSessionCheck() {
    // 60 s expressed in milliseconds: 60 × 1000 = 60000.
    schedulePeriodicStatePull(60L * 1000L);
  }

  /**
   * Opens the location settings or asks for the location permission, depending on
   * the provider state and the earlier answers of the user.
   */
  public void handleLocationProviderAndPermission2() {
    Logger2.log("MainActivity",
        "ls_debug:    handleLocationProviderAndPermission()");
    // Three outcomes: provider off opens location settings; permission missing goes to a
    // rationale, a request, or app settings; permission already granted does nothing.
    boolean locationProviderEnabled = getInstance().getBillingManager().isLocationProviderEnabled();
    if (!locationProviderEnabled) {
      Logger2.log("MainActivity",
          "ls_debug:    handleLocationProviderAndPermission() - location provider is NOT enabled --> redirecting to settings");
      try {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Targets the settings screen directly. If it does not resolve on this device, the generic
        // location-settings action is used instead.
        intent.setComponent(new ComponentName("com.android.settings",
            "com.android.settings.Settings$LocationSettingsActivity"));
        // NEW_TASK is required because the activity is started from the application context, not
        // from this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
        if (info == null) {
          Logger2.log("MainActivity",
              "ls_debug:    handleLocationProviderAndPermission() - LocationSettingsActivity not resolveable");
          intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        MyApplication.getInstance().startActivity(intent);
        // Only reached when startActivity did not throw; on failure isBusy keeps its previous
        // value.
        isBusy.set(true);
      } catch (Throwable e) {
        ErrorReporter.report(e);
      }
    } else if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) { /** permission does not exist or was denied */
      // The platform returns true here only after an earlier denial without "don't ask again". The
      // rationale is shown only if the user has not already declined it.
      if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && !SharedPreferencesManager.getInstance().wasLocationRationaleDeclined()) {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission on first try, we should explain, why we need it and then ask again");
        final Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.allow_location_services_prompt_header)
            .setMessage(R.string.permission_location_rationale)
            .setPositiveButton(R.string.ok, (di, which) -> onRationaleDismissed(di, which))
            .setNegativeButton(R.string.not_now, (di, which) -> onLocationRationaleCanceled(di, which))
            .setCancelable(false)
            .create();
        // The dialog is built either way, but it is only shown while the activity is alive.
        if (getInstance().isActivityAlive()) {
          dialog.show();
        }
      } else if (!SharedPreferencesManager.getInstance().wasLocationRationaleDeclined()) {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission and checked \"Never ask again\" or was never asked");
        requestLocationPermissions();
      } else {
        Logger2.log("MainActivity",
            "ls_debug:    handleLocationProviderAndPermission() - user has denied permission for this useCase on rationale");
        int sdkInt = Build.VERSION.SDK_INT;
        // After the user declined the rationale: on R and later the permission is requested again;
        // on older releases the app's details screen in settings is opened.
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
    if (isActivityAlive()) {
      // Coarse and fine location are requested together under request code 2020. The result
      // callback must match this code.
      requestPermissions(new String[] {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      }, 2020);
    }
  }

  /**
   * Requests POST_NOTIFICATIONS permission on Android 13 (TIRAMISU) and later.
   */
  public void requestPostNotificationPermission2() {
    Logger2.log("MainActivity",
        "notifPermissionDebug:    requestPostNotificationPermission()");
    if (isActivityAlive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Request code 2022 identifies the notification permission result. Below API 33 this
      // permission does not exist, so nothing is requested.
      this.requestPermissions(new String[] {
        Manifest.permission.POST_NOTIFICATIONS
      }, 2022);
    }
  }

  /** Updates the bottom navbar badges from the current counters */
  public void handleNavbarBadgesUpdate2() {
    Logger2.log("MainActivity",
        "CounterDebug:     handleNavbarBadgesUpdate()");
    final CounterLikeNewResponse counter = DataService.getInstance().getCounters();
    // Returns before touching any badge if counters are missing, the navigation is not set up, or
    // the activity is gone.
    if (counter == null || bottomNav == null || !isActivityAlive()) return;

    int badgeColor = ContextCompat.getColor(MyApplication.getInstance(),
        R.color.lov_color_redesign_badge_bubble_color);
    int badgeTextColor = ContextCompat.getColor(MyApplication.getInstance(),
        R.color.lov_color_redesign_normal_text_light);

    DataService service = DataService.getInstance();
    // When a free game is available the lucky-spin badge always shows a fixed "1".
    boolean freeGameEnabled = service.getGameConfig() != null && service.getGameConfig().isFree_game()
        && Utils.isFreeGameAvailable(service);
    if (freeGameEnabled) {
      final String matchCount = "1";
      altBottomNavLuckySpinBadge.setText(matchCount);
      altBottomNavLuckySpinBadge.setVisibility(View.VISIBLE);
    } else {
      altBottomNavLuckySpinBadge.setVisibility(View.GONE);
    }

    // Likes, visitors and matches share one badge. For example, 4 + 3 + 5 = 12 is shown as "9+" at
    // 9dip, while 7 is shown as "7" at 10dip.
    final int totalMatchAndLongpollCounts = counter.getNewLikes() + counter.getNewVisitors() + counter.getNewMatches();
    if (totalMatchAndLongpollCounts > 9) {
      statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
      statusText.setText("9+");
    } else {
      statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
      statusText.setText(String.valueOf(totalMatchAndLongpollCounts));
    }

    // A total of zero or below hides the badge. The text is still updated, so it is correct when
    // the badge appears again.
    if (totalMatchAndLongpollCounts <= 0) {
      statusText.setVisibility(View.GONE);
    } else {
      statusText.setVisibility(View.VISIBLE);
    }

    final int messageCount = counter.getNewMessages();
    // Same capping rule as above: more than 9 messages shows "9+" in the smaller size.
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
    // Compared against currentRequestId both when the check is scheduled and when it fires.
    pendingAction = id;
  }

  public void setNavigationEnabled(boolean enabled) {
    isReady = enabled;
  }

  public void showPopup(String message, int type) {
    handlePaymentSplash(message, type, false);
  }

  public void markUserInteraction() {
    lastAdShownTime = System.currentTimeMillis();
  }

  /**
   * Shows a popup after 5 seconds if the pending request is still the current one
   * and the app is not in the background.
   */
  public void scheduleStaleRequestCheck(boolean promptsReady) {
    // Schedules only when prompts are ready and the pending id matches the current request.
    if (promptsReady && pendingAction != null && pendingAction.equals(currentRequestId)) {
      if (animationHandler == null) {
        // Created once and reused, so several checks can be queued on the same main-thread
        // handler.
        animationHandler = new Handler(Looper.getMainLooper());
      }
      animationHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Re-checked after 5 s because either id may have changed, or the app may have gone to
          // the background, since scheduling. The popup uses type 8.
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
        // Dialog 24 opens when the caller's type equals the configured timing, or when it is the
        // last event code. This happens only while the permission is still missing on API 33 and
        // later.
        if (type == pushPermTiming
            || type == AnalyticsService.EventCodes.lastCode) {
          getFragmentRouter().openDialog(24, false, null, false);
        }
      }
    }
  }

  /**
   * Processes a deep-link Intent depending on whether a user is logged in.
   */
  public void handleStartupIntent(Intent firstIntent) {
    Logger2.log("MainActivity",
        "intentStartupDebug:    _handleStartupIntent");
    // Cleared on every call, so a pending intent saved by an earlier call is dropped unless it is
    // rebuilt below.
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
            // Each resource prefix is used inside a regular expression, so any regex
            // metacharacters in it take effect. A path matches only when the prefix is followed by
            // "/" and anything after it.
            if (path.matches("^" + getString(R.string.IDS_MANIFEST_REGISTER_PATH_PREFIX) + "/.*$") || path.matches("^" + getString(R.string.IDS_MANIFEST_REGISTER_PATH_PREFIX_BETA) + "/.*$")) { /** registration links need no handling here */ } else if (path.matches("^" + getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX) + "/.*$") || path.matches("^" + getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX_BETA) + "/.*$")) { /** redirect to password reset */
              // The last path segment is passed on as param1 to the password reset page. No
              // navigation happens if the navigation manager is null.
              String ticket = intentData.getLastPathSegment();
              NavigationManager navigationManager =
                  NavigationManager.getInstance();
              if (navigationManager != null) {
                Bundle bundle = new Bundle();
                bundle.putString(Identifiers.ParameterKeysIdentifiers.param1.name(), ticket);
                navigationManager.goToPage2(
                    Identifiers.PageIdentifier.Page_PasswordReset,
                    bundle);
              }
            } else {
              // A logged-out user's other view links are kept for after login and are also handled
              // immediately.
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
      // A "link" extra replaces any pending intent built above. That replacement carries the
      // original data but no action.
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
      // Data and the "link" extra are stripped, then the intent is set back. Later getIntent()
      // calls, such as the one in startAutoLogin3, will not see the same link again.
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
    Logger2.log("MainActivity",
        "intentStartupDebug:    _handleUserLogin");
    Logger2.log("MainActivity",
        "FirebaseDebug:    _handleUserLogin");
    // While the registration cooldown is active, login handling is skipped completely.
    if (!com.example.myapp.Shared.BasicRegistrationInformation.regCooldownActive) {
      bootstrapAfterLogin2();

      // The logout receiver is unregistered only if a user is present after the bootstrap has run.
      if (DataCachingManager.getInstance().getCurrentUser() != null) {
        MarketingMessageWorker.schedule(true);
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
            .unregisterReceiver(logoutReceiver);
      }
    }
  }

  /**
   * Starts the auto-login flow when no user is logged in yet.
   */
  public void startAutoLogin3(boolean recreateIfAutoLoginFailed) {
    Logger2.log("MainActivity",
        "startAutoLogin.. checkRecreateIfAutoLoginFailedOnly? " + recreateIfAutoLoginFailed);
    // If a login is already in progress while connected, nothing happens and no retry is
    // scheduled.
    if (!DataService.getInstance().isLoginInProgress()
        && DataService.getInstance().isConnected()) {
      if (recreateIfAutoLoginFailed && autoLoginPending) {
        // The pending flag is cleared before the page check, so a recreate-triggered auto-login is
        // attempted at most once per pending request.
        autoLoginPending = false;
        Identifiers.PageIdentifier currentPage = NavigationManager.getInstance().getCurrentPage2();
        if ((currentPage == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START || currentPage == Identifiers.PageIdentifier.PAGE_LOGIN) && DataCachingManager.getInstance().getCurrentUser() != null) {
          Logger2.log("MainActivity",
              "startAutoLogin. recreateIfAutoLoginFailed. autologin");
          startAutoLogin2();
        } else {
          Logger2.log("MainActivity",
              "startAutoLogin. recreateIfAutoLoginFailed. no auto-login");
        }
      } else if (!recreateIfAutoLoginFailed) {
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
          Logger2.log("MainActivity",
              "startDebug:    onResume() - startAutoLogin..");
          // After an auth error, auto-login is not attempted. The splash is hidden so the initial
          // start page shows.
          if (authErrorHandled) {
            Logger2.log("MainActivity",
                "startDebug:    onResume() - no startAutoLogin - show Initial AppStart-Fragment");
            NavigationManager.getInstance().hideSplashScreen(false);
          } else {
            Logger2.log("MainActivity",
                "startDebug:    onResume() - startAutoLogin");
            if (getIntent() != null
                && getIntent().getData() != null
                && getIntent().getData().getPath() != null
                && !getIntent().getData().getPath().isEmpty()) {
              // A startup intent with a non-empty path is kept so it can be handled once
              // auto-login completes.
              pendingIntent = getIntent();
            }
            startAutoLogin2();
          }
        } else {
          Logger2.log("MainActivity",
              "startDebug:    onResume() - no startAutoLogin - starting with already logged in user");
          // A user is already logged in, so the startup intent is processed right away.
          handleStartupIntent(getIntent());
        }
      }
    } else {
      if (!DataService.getInstance().isConnected()) {
        // While offline, the state is polled again after 3 s instead of the normal 60 s interval.
        schedulePeriodicStatePull(3_000L);
      }
    }
  }
}
