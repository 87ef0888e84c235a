package com.example.myapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.LocationAwareListener;
import app.notifications.MyNotificationManager;
import store.StoreProduct;
import app.ui.PropertiesBottomSheet;
import app.util.Logger2;
import app.util.Utils;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Notifications.PushNotificationHelper;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.BootstrapHelper;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.example.myapp.constants.Identifiers$PageIdentifier;
import com.google.android.material.navigation.NavigationBarView;
import com.lokalise.sdk.Lokalise;
import java.util.HashMap;

/**
 * Main screen of the app. It handles runtime permission results, lifecycle-driven session work
 * such as auto login, broadcast receivers and location requests, and the close-app prompt.
 */
public class MainActivity extends AppCompatActivity implements LocationAwareListener, OnGoogleAdIdReadListener, g {

    /**
     * Static and volatile, so the instance is shared across the process and visible across
     * threads. It outlives a single activity object.
     */
    private static volatile MainActivity instance = null;

    private static volatile DeviceLocationManager deviceLocationManager;

    /**
     * Static flags keep their values across activity recreation until the process ends.
     */
    private static boolean isNetworkReceiverRegistered = false;

    private static boolean isFirstLaunch = true;

    private ActivityResultLauncher<Intent> settingsLauncher;


    public boolean canShowContent;
    private boolean isResumed;
    private boolean isStopped;
    private boolean hasFocus;

    private long lastTimestamp;

    private Handler mainHandler = null;



    private boolean bootstrapDone = false;
    private BootstrapHelper bootstrapHelper = null;

    private final NavigationBarView.OnItemSelectedListener navItemSelectedListener;

    /**
     * Bottom-nav clicks are dispatched by view id first. Haptic feedback is given only after the
     * selection has been handled.
     */
    private final View.OnClickListener bottomNavClickListener =
            view -> {
                onAltBottomNavSelected(view.getId());
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            };

    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;

    private final BroadcastReceiver eventReceiver;
    protected BroadcastReceiver networkReceiver;
    private final BroadcastReceiver updateReceiver;
    private final BroadcastReceiver stateReceiver;

    /**
     * Read by hasStoreItems: this map is checked for the "google" store and cachedSubscriptions
     * for "samsung".
     */
    final HashMap<String, StoreProduct> cachedProductDetails;
    final HashMap<String, StoreProduct> cachedSubscriptions;


    /**
     * This value is reloaded from SharedPreferences on every location result, so the stored
     * counter is the source of truth.
     */
    private int locationDeniedCount;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult()");

        boolean isLocationPermission = false;
        boolean isPostNotificationPermission = false;

        // Request code 2020 marks a location request and 2022 a notification request (API 33+).
        // Any other code is classified by the first recognised permission name, and the break
        // means a mixed request counts as one type only.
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
            // An empty grantResults means the request was interrupted, so it is treated as denied.
            // A length mismatch also counts as denied, as does any single non-granted entry.
            permissionsAccepted = grantResults.length != 0 && grantResults.length == permissions.length;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionsAccepted = false;
                    break;
                }
            }

            // The counter is read before branching, so the "denied twice" check below sees the
            // stored value. On a first denial without a rationale the count is 0 and nothing
            // happens.
            locationDeniedCount = SharedPreferencesManager.getInstance().getLocationPermissionDeniedCounter();
            Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - permissionsAccepted = " + permissionsAccepted + " - shouldShowRequestPermissionRationale? "
                    + shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) + " - locationPermissionDenied = " + locationDeniedCount);

            if (permissionsAccepted) {
                Logger2.debug("MainActivity", "ls_debug:    onRequestPermissionsResult() - locationPermission accepted");
                Intent onNotificationResponseIntent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_IS_GRANTED");
                LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(onNotificationResponseIntent);
                getBillingManager().requestCurrentLocation(true, true);
            } else {
                // A rationale flag of true means the user denied but can still be asked. The third
                // such denial (count == 3) also marks the permission as permanently denied.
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
                    // No rationale after at least one earlier denial means the system dialog will
                    // no longer appear. The first time, this sets the flag and broadcasts. Later
                    // times open the app's settings page, on API 30+ only.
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
                                // On API 33+ the result launcher is tried first. If it throws, a
                                // plain startActivity is used instead. The outer catch only logs,
                                // so a settings screen that cannot be opened does not crash the
                                // callback.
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

        // The SDK check guards the POST_NOTIFICATIONS constant, which exists only from API 33.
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
                // The grant event is tracked only when no earlier notification denial has been
                // recorded.
                if (postNotificationPermissionDeniedCounter == 0)
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_PUSH_NOTIFICATION_PERMISSION_GRANTED");
            } else {
                int postNotificationPermissionDeniedCounter = SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter();
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - postNotificationPermission shouldShowRequestPermissionRationale");
                    postNotificationPermissionDeniedCounter++;
                    SharedPreferencesManager.getInstance().setPostNotificationDeniedCounter(postNotificationPermissionDeniedCounter);

                    // This mirrors the location counter: the third denial with a rationale marks
                    // the permission as permanently denied. No broadcast is sent for
                    // notifications.
                    if (postNotificationPermissionDeniedCounter == 3)
                        SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(true);

                } else if (postNotificationPermissionDeniedCounter >= 1 && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    Logger2.debug("MainActivity", "notifPermissionDebug:    onRequestPermissionsResult() - postNotificationPermission denied twice");
                    SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(true);
                }
            }
        }
    }

    private PropertiesBottomSheet adManager;

    public CenteredTitleToolbar titleToolbar;
    private TextView statusText;
    public ClickBlockFrameLayout blockerTop;
    public ClickBlockFrameLayout blockerBottom;
    public ClickBlockFrameLayout blockerExtra;
    public ClickBlockFrameLayout altBottomNavigation;

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // canShowContent is cleared by most lifecycle callbacks. It is set to true only in
        // onSaveInstanceState while finishing.
        canShowContent = false;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Lokalise.updateTranslations();

        // The session start time is reset on every resume, not only on a cold start.
        MyApplication.sessionStartMillis = System.currentTimeMillis();
        canShowContent = false;

        isResumed = true;

        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            PushNotificationHelper.resetMarketingState();
            DataService.getInstance().onAppResume();
            // Runs only when a cached user exists. Without one, the branch below tries to log in
            // again with saved registration data.
            fetchPushTokenIfNeeded();
        } else {
            // The provider is chosen by loginStatus, and its id and token must both be non-empty.
            // Google and Apple log in only on the email verification page. Facebook logs in on any
            // page except its overview and legal consent pages. Username and password are used on
            // any page.
            if (BasicRegistrationInformation.getInstance().getPreviousLoginId() != null && !BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) {
                if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getGoogleUserId() != null && !BasicRegistrationInformation.getInstance().getGoogleUserId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getGoogleAuthToken() != null && !BasicRegistrationInformation.getInstance().getGoogleAuthToken().isEmpty()) {

                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers$PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION) {
                        DataService.getInstance().loginWithProvider("google",
                                BasicRegistrationInformation.getInstance().getGoogleUserId(),
                                BasicRegistrationInformation.getInstance().getGoogleAuthToken(),
                                false, false, null);
                    }

                } else if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getAppleUserId() != null && !BasicRegistrationInformation.getInstance().getAppleUserId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getAppleAuthToken() != null && !BasicRegistrationInformation.getInstance().getAppleAuthToken().isEmpty()) {

                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers$PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION) {
                        DataService.getInstance().loginWithProvider("apple",
                                BasicRegistrationInformation.getInstance().getAppleUserId(),
                                BasicRegistrationInformation.getInstance().getAppleAuthToken(),
                                false, false, null);
                    }

                } else if ((BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data || BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data) &&
                        BasicRegistrationInformation.getInstance().getFacebookId() != null && !BasicRegistrationInformation.getInstance().getFacebookId().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getFacebookAuthToken() != null && !BasicRegistrationInformation.getInstance().getFacebookAuthToken().isEmpty()) {
                    Identifiers$PageIdentifier currentPageIdentifier = ViewManager.getInstance().getCurrentPage2();
                    if (currentPageIdentifier != Identifiers$PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW &&
                            currentPageIdentifier != Identifiers$PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT) {
                        DataService.getInstance().loginWithProvider("facebook",
                                BasicRegistrationInformation.getInstance().getFacebookId(),
                                BasicRegistrationInformation.getInstance().getFacebookAuthToken(),
                                false, false, null);
                    }

                } else if (BasicRegistrationInformation.getInstance().getPreviousName() != null && !BasicRegistrationInformation.getInstance().getPreviousName().isEmpty() &&
                        BasicRegistrationInformation.getInstance().getPreviousPassword() != null && !BasicRegistrationInformation.getInstance().getPreviousPassword().isEmpty()) {
                    DataService.getInstance().loginWithCredentials("username",
                            BasicRegistrationInformation.getInstance().getPreviousName(),
                            BasicRegistrationInformation.getInstance().getPreviousPassword(),
                            false, false);
                }
            }
        }

        updateAvatarIcon(false);
        Context context = MyApplication.getInstance();

        // Request current location if permission is granted, the location toggle is on and a user is present
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                SharedPreferencesManager.getInstance().isLocationToggleOn() && DataCachingManager.getInstance().getCurrentUser() != null) {

            // A granted permission at resume clears the permanent-denial flag, since the user may
            // have granted it in Settings. The location denial counter is not reset here.
            SharedPreferencesManager.getInstance().setLocationPermissionDeniedPermanently(false);
            getBillingManager().requestCurrentLocation(true, false);

        } else {
            // Called only for its side effects; the return value is not used.
            getBillingManager();
        }

        // A granted notification permission resets the denial flag, the denial counter and the
        // unread chat counter.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            SharedPreferencesManager.getInstance().setPostNotificationDeniedPermanently(false);
            SharedPreferencesManager.getInstance().setPostNotificationDeniedCounter(0);
            SharedPreferencesManager.getInstance().setUnreadChatCounter(0);
        }

        // Click blockers are released only when a network connection exists. Offline, they keep
        // their current state.
        if (Utils.isNetworkConnected()) {
            if (blockerTop != null) blockerTop.setBlockClicks(false);
            if (blockerBottom != null) blockerBottom.setBlockClicks(false);
            if (blockerExtra != null) blockerExtra.setBlockClicks(false);
            if (altBottomNavigation != null) altBottomNavigation.setBlockClicks(false);
        }

        // Receivers are attached on every resume but detached only in onStop. A pause and resume
        // without a stop therefore calls attach again, so attachBroadcastListeners must tolerate
        // repeated calls.
        attachBroadcastListeners();

        // Posted notifications are cleared on resume unless the static connectionLostHandled flag
        // is set.
        if (!connectionLostHandled) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.cancelAll();
        }

        if (titleToolbar != null)
            titleToolbar.setViewsClickable(false);
    }

    @Override
    @Nullable
    public Object onRetainCustomNonConfigurationInstance() {
        Logger2.debug("MainActivity", "onConfigurationChanged onRetainCustomNonConfigurationInstance. exit.");
        Object result = super.onRetainCustomNonConfigurationInstance();
        startRestartIntent();
        // Instead of recreating on a configuration change, a restart is scheduled and the process
        // ends here. The result returned below is never used in practice.
        System.exit(0);
        return result;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // When finishing, content is allowed briefly and a cleanup runs 1000 ms later on the main
        // looper. This overload calls clearPendingFlagOnStop, while the PersistableBundle overload
        // calls clearPendingFlagOnPause.
        if (isFinishing()) {
            canShowContent = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.clearPendingFlagOnStop(), 1000);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // isResumed is set to true here, before onResume, and cleared only in onStop.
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

    @Override
    protected void onStop() {
        isResumed = false;
        isStopped = true;
        super.onStop();
        Logger2.debug("MainActivity", "facebookDebug:    onStop()");

        // Receivers are detached before the data service is told about the stop. This pairs with
        // attachBroadcastListeners in onResume.
        detachBroadcastListeners();

        // The helper is disposed of but not set to null, so later code still sees the disposed
        // object.
        if (bootstrapHelper != null) bootstrapHelper.dispose2();

        Logger2.info("MainActivity", "onStop called");

        DataService.getInstance().onAppStop();


        if (adManager != null) {
            adManager.releasePlayer(true);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The focus state is stored before super runs. Only a gained focus triggers further work.
        this.hasFocus = hasFocus;

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            canShowContent = false;
            DataService.getInstance().onWindowFocusGained();
        }
    }


    /**
     * An unknown or null storeType returns true, so only "samsung" and "google" can report an
     * empty catalogue.
     */
    public boolean hasStoreItems(String storeType) {
        if ("samsung".equals(storeType)) {
            return cachedSubscriptions.size() > 0;
        } else if ("google".equals(storeType)) {
            return cachedProductDetails.size() > 0;
        }
        return true;
    }

    private static boolean connectionLostHandled;

    public void postCloseAppNotification(boolean minimize) {
        // The close prompt is shown only when no other notification is visible. A yes answer
        // finishes the app or minimises it, depending on the minimize argument.
        if (!MyNotificationManager.getInstance().isShowing()) {
            Runnable onYes = () -> MainActivity.this.finishOrMinimize(minimize);
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createCloseAppArgs(onYes);
            MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_CloseApp, args);
        }
    }

    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        canShowContent = false;
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        if (isFinishing()) {
            canShowContent = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.this.clearPendingFlagOnPause(), 1000);
        }
        super.onSaveInstanceState(outState, outPersistentState);
    }

}
