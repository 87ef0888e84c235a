/*
 * Runs process-wide startup and device-state services for the app through a singleton Application
 * that the rest of the code reaches with getInstance(). onCreate initialises localisation, the
 * error reporter's user id and Facebook SDK settings, then hands Play services checks to a
 * short-lived "fonts" thread that records the services result, installs the security provider and
 * shows an error dialog on the main thread if needed. checkForAppUpdate asks Play Core for update
 * info, picks an immediate, flexible or no prompt from the update's staleness and server
 * thresholds, and shows it as a notification; one cached listener then follows the download and
 * install. isLowMemoryDevice classifies the device once and caches the answer in lowMemoryState,
 * which onTrimMemory can also force to low.
 */
package com.example.myapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.work.Configuration;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.LokaliseFallbackStrategy;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.radar.RadarCircleViewFragment;
import app.notifications.MyNotificationManager;
import app.util.Decryptor;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import net.dorredex.lib.NetworkIdentity;

/**
 * Implements Configuration.Provider so WorkManager takes its configuration from
 * getWorkManagerConfiguration instead of a default, and ComponentCallbacks2 for onTrimMemory.
 */
public class MyApplication extends Application implements ComponentCallbacks2, Configuration.Provider {
    /**
     * Set in onCreate, so getInstance() returns null before the Application has been created.
     */
    private static MyApplication instance;

    /**
     * Created on first use by backupDataChanged and reused afterwards.
     */
    private BackupManager backupManager;

    private FirebaseRemoteConfig remoteConfig;
    /**
     * Created on demand by checkForAppUpdate or completeFlexibleUpdate; both paths share this one
     * instance and its registered listener.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Set to true after most update-info results and after any failure; while true, only calls
     * with isFromProfile set reach Play Core again.
     */
    private boolean updateCheckBlocked;
    private boolean ready;

    /**
     * Holds 1 when an immediate update was chosen, 0 for flexible, -1337 when a check found
     * nothing to prompt, and this starting value, which resetUpdateType restores after an install
     * finishes.
     */
    private int updateType = 0xfffffac7;
    public long lastUpdateCheckTime;
    private boolean providerInstalled;
    private String deviceId;
    private String hashedDeviceId;
    private boolean debugMode;
    /**
     * Last GoogleApiAvailability result; -1 means not checked yet, and 0 is
     * ConnectionResult.SUCCESS, which isGmsAvailable tests for.
     */
    private int gmsConnectionResult = -1;
    public boolean hasRunOnce = false;
    /**
     * Tri-state cache for isLowMemoryDevice: -1 not evaluated, 0 judged not low, 1 judged low;
     * once 1, no code here sets it back.
     */
    private int lowMemoryState = -1;
    /**
     * Flag flipped atomically by getAndSetProcessing so that only one caller at a time sees the
     * previous value false.
     */
    private final AtomicBoolean gate = new AtomicBoolean(false);
    /**
     * Reused between isLowMemory calls so getMemoryInfo fills one object instead of allocating
     * each time.
     */
    private ActivityManager.MemoryInfo memoryInfo;
    /**
     * Time of the last real memory query; isLowMemory compares against it to throttle itself.
     */
    private long lastMemoryCheckTime;
    private long createTimeMillis;
    public boolean hasPendingUpdate;
    public Utils.CountryInfo fontCallback;
    public static long sessionStartMillis;

    static {
        // Runs when the class is loaded; if the native library cannot be found, loading the class
        // fails with UnsatisfiedLinkError before onCreate runs.
        System.loadLibrary("my_lib");
    }

    /**
     * Implemented in the native library loaded above.
     */
    public static native String getKeyOne(String str);

    public static MyApplication getInstance() {
        return instance;
    }

    // Checks the memory state at most every 30 seconds
    private boolean isLowMemory(ActivityManager activityManager) {
        long currentTimeMillis = System.currentTimeMillis();
        // Within 30 seconds of the last real check this returns false even if that check found low
        // memory, so a true result is only seen once per window.
        if (currentTimeMillis - lastMemoryCheckTime <= 30000) {
            return false;
        }
        lastMemoryCheckTime = currentTimeMillis;
        // isLowMemoryDevice may pass null, in which case the service is fetched here by its
        // Context name.
        if (activityManager == null) {
            activityManager = (ActivityManager) getSystemService("activity");
        }
        if (activityManager == null) {
            return false;
        }
        if (this.memoryInfo == null) {
            this.memoryInfo = new ActivityManager.MemoryInfo();
        }
        activityManager.getMemoryInfo(this.memoryInfo);

        // Converts bytes to GiB; for example totalMem 2,147,483,648 gives 2.0, which is under the
        // 2.1 limit on SDK 28 and above and so counts as low.
        double totalRamInGB = this.memoryInfo.totalMem / 1_073_741_824d;
        double availableRamInGB = this.memoryInfo.availMem / 1_073_741_824d;

        // Newer Android versions get stricter limits: at least 2.1 GiB total and 0.6 GiB free on
        // SDK 28+, versus 1.1 and 0.3 below it.
        double totalRamLimit = (Build.VERSION.SDK_INT >= 28) ? 2.1 : 1.1;
        double availableRamLimit = (Build.VERSION.SDK_INT >= 28) ? 0.6 : 0.3;

        long maybeSdkWindowDependentViewParent = ErrorReporter.getAvailableMemory();
        // The error reporter's available-memory figure is compared with this floor, 200 on SDK 28+
        // and 100 otherwise, in the same units that getAvailableMemory returns.
        long stateNeededForRefreshToken = Build.VERSION.SDK_INT >= 28 ? 200L : 100L;
        ErrorReporter.setAvailableMemory(maybeSdkWindowDependentViewParent);
        Logger2.log("MyApplication", "detecting hasLowMemory.. total RAM in GB: " + totalRamInGB + " totalRamLimit: " + totalRamLimit + " available RAM in GB: " + availableRamInGB + " availableRamLimit: " + availableRamLimit + " memoryInfo.lowMemory? " + this.memoryInfo.lowMemory);

        // Any one signal is enough: the system low-memory flag, the reporter's figure under its
        // floor, or total or free RAM under its limit.
        return this.memoryInfo.lowMemory || maybeSdkWindowDependentViewParent < stateNeededForRefreshToken || totalRamInGB < totalRamLimit || availableRamInGB < availableRamLimit;
    }

    /**
     * Posted to the main thread by cacheFontsAndReport 9 seconds after a failed services check;
     * all errors are caught and reported so a dialog problem cannot crash the app.
     */
    private void showGmsErrorDialog() {
        try {
            if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
                // Only result code 2 gets a dialog; every other non-success result is just
                // reported.
                if (this.gmsConnectionResult != 2) {
                    return;
                }
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.getInstance(), this.gmsConnectionResult, 1234);
                // Activity state is checked again because it can change between the first check
                // and the dialog being built.
                if (errorDialog != null && !errorDialog.isShowing() && !MainActivity.getInstance().isBackgrounded() && MainActivity.getInstance().isActivityAlive()) {
                    errorDialog.show();
                }
            }
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Runs on the "fonts" handler thread; it must call checkGmsAvailability first because
     * installSecurityProvider and the check below both read gmsConnectionResult.
     */
    private void cacheFontsAndReport() {
        try {
            checkGmsAvailability();
            installSecurityProvider();
            int i = this.gmsConnectionResult;
            if (i != 0) {
                // UI work cannot run on this background thread, so the dialog is scheduled on the
                // main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> MyApplication.this.showGmsErrorDialog(), 9000L);

                // getPackageInfo throws if Play services is not installed; the catch below then
                // swallows it and nothing is reported.
                String str = "fonts could not be loaded from google play services. Version: " + PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo("com.google.android.gms", 0)) + " ConnectionResult: " + i;
                Exception exception = new Exception(str);
                if (i == 2) {
                    ErrorReporter.logException(exception);
                } else if (i == 9) {
                    ErrorReporter.logException(exception);
                } else {
                    ErrorReporter.logException(exception);
                }
            }
        } catch (Throwable ignored) {
        }

        // Outside the try, so the loading flag is cleared whether the checks succeed, fail or
        // throw.
        Utils.setFontsLoading(false);
    }

    /**
     * Does nothing before onCreate has set instance.
     */
    public void cacheFonts() {
        if (instance != null) {
            HandlerThread thread = new HandlerThread("fonts");
            thread.start();
            Handler fontHandler = new Handler(thread.getLooper());

            Logger2.log("fontdebug", "caching all fonts..");
            fontHandler.post(() -> cacheFontsAndReport());
            // quitSafely still runs messages already queued, so the posted task completes before
            // the thread's looper stops.
            thread.quitSafely();
        }
    }

    public void setReady(boolean b) {
        this.ready = b;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Called by the install listener once an update is installed, so getUpdateType no longer
     * reports a pending prompt.
     */
    public void resetUpdateType() {
        this.updateType = 0xfffffac7;
    }

    public void setRemoteConfig(FirebaseRemoteConfig config) {
        remoteConfig = config;
    }

    public void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    /**
     * A stored success is kept; any other stored result is re-queried, so a later call can move
     * from failure to success.
     */
    public void checkGmsAvailability() {
        if (isGmsAvailable()) {
            return;
        }
        try {
            int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            gmsConnectionResult = isGooglePlayServicesAvailable;
            Logger2.log("MyApplication", "googleMobileServicesAvailability: " + isGooglePlayServicesAvailable);
        } catch (Throwable t) {
            ErrorReporter.logException(t);
        }
    }

    /**
     * Does nothing once the async path has reported success, and does nothing when services are
     * not available.
     */
    public void installSecurityProvider() {
        try {
            if (!providerInstalled) {
                if (isGmsAvailable()) {
                    Logger2.log("MyApplication", "areGMSavailable true. trying to update..");
                    // installIfNeeded blocks, so on the main thread the async variant is used and
                    // its listener records the outcome in providerInstalled; the synchronous path
                    // leaves that flag unchanged.
                    if (Looper.getMainLooper().isCurrentThread()) {
                        ProviderInstaller.installIfNeededAsync(MyApplication.getInstance(), new ProviderInstaller.ProviderInstallListener() {
                            @Override // com.google.android.gms.security.ProviderInstaller.ProviderInstallListener
                            public void onProviderInstalled() {
                                MyApplication.this.providerInstalled = true;
                            }

                            @Override // com.google.android.gms.security.ProviderInstaller.ProviderInstallListener
                            public void onProviderInstallFailed(int errorCode, Intent intent) {
                                MyApplication.this.providerInstalled = false;
                            }
                        });
                        return;
                    } else {
                        ProviderInstaller.installIfNeeded(this);
                        return;
                    }
                }
                Logger2.log("MyApplication", "areGMSavailable false");
            }
        } catch (Throwable t) {
            ErrorReporter.logException(t);
        }
    }

    @SuppressLint("MissingPermission")
    public void onStartup() {
    }


    /**
     * Raises WorkManager's minimum log level so only warnings and errors from it are logged.
     */
    @Override
    @NonNull
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(5) // Log.WARN
                .build();
    }

    public boolean isGmsAvailable() {
        if (gmsConnectionResult == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tells the Android backup service that backed-up data changed, so it schedules a backup of
     * this app.
     */
    public void backupDataChanged() {
        if (backupManager == null) {
            backupManager = new BackupManager(this);
        }
        backupManager.dataChanged();
        Logger2.log("MyApplication/MyBackupAgent", "backupDataChanged");
    }

    /**
     * isAppStart only adds a 5-second delay before an immediate-update prompt; isFromProfile
     * bypasses updateCheckBlocked but not the services check.
     */
    public void checkForAppUpdate(final boolean isAppStart, boolean isFromProfile) {
        // Play Core needs Google Play services, so without a success result no update check is
        // made.
        if (isGmsAvailable() && (isFromProfile || !updateCheckBlocked)) {
            if (appUpdateManager == null) {
                appUpdateManager = AppUpdateManagerFactory.create(this);
            }
            Logger2.log("MyApplication", "checkForAppUpdate..");
            Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
            task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override // com.google.android.gms.tasks.OnSuccessListener
                public void onSuccess(final AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo == null) {
                        Logger2.log("MyApplication", "appUpdateInfo null!");
                        return;
                    }
                    // Only an available update that allows neither flexible nor immediate install
                    // leaves checks unblocked; any other result blocks repeat checks until
                    // isFromProfile is passed.
                    if (appUpdateInfo.updateAvailability() == 2 && !appUpdateInfo.isUpdateTypeAllowed(1) && !appUpdateInfo.isUpdateTypeAllowed(0)) {
                        updateCheckBlocked = false;
                    } else {
                        updateCheckBlocked = true;
                    }

                    int maybeMapConsistency;
                    maybeMapConsistency = 0;

                    // A null staleness counts as 0 days, so it still meets a threshold of 0.
                    Integer clientVersionStalenessDays = appUpdateInfo.clientVersionStalenessDays();
                    if (clientVersionStalenessDays != null) {
                        maybeMapConsistency = clientVersionStalenessDays;
                    }
                    Logger2.log("MyApplication", "AppUpdateDebug updateAvailability: " + appUpdateInfo.updateAvailability() + " FLEXIBLE? " + appUpdateInfo.isUpdateTypeAllowed(0) + " IMMEDIATE? " + appUpdateInfo.isUpdateTypeAllowed(1) + " clientVersionStalenessDays: " + maybeMapConsistency + " availableVersionCode: " + appUpdateInfo.availableVersionCode() + " updatePriority: " + appUpdateInfo.updatePriority() + " installStatus: " + appUpdateInfo.installStatus() + " updateInfoShowUntil: " + ApiClient.getInstance().getUpdateInfoShowUntil() + " updateForceFrom: " + ApiClient.getInstance().getUpdateForceFrom());
                    // A prompt is considered when an update is already in progress (availability
                    // 3) or one is available and allows immediate install; other cases show
                    // nothing.
                    if (appUpdateInfo.updateAvailability() == 3 || appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                        final AppUpdateOptions build;
                        // An update already in progress is resumed as immediate without checking
                        // any thresholds or registering the listener.
                        if (appUpdateInfo.updateAvailability() == 3) {
                            updateType = 1;
                            build = AppUpdateOptions.newBuilder(1).build();
                        } else if (appUpdateInfo.isUpdateTypeAllowed(1) && (ApiClient.getInstance().getUpdateForceFrom() >= 0 && maybeMapConsistency >= ApiClient.getInstance().getUpdateForceFrom())) {
                            updateType = 1;
                            build = AppUpdateOptions.newBuilder(1).build();
                            // The same cached listener instance is registered each time, which
                            // tracks download progress and install status.
                            appUpdateManager.registerListener(getInstallStateListener());
                        } else if (appUpdateInfo.isUpdateTypeAllowed(0) && (ApiClient.getInstance().getUpdateInfoShowUntil() >= 0 && maybeMapConsistency >= ApiClient.getInstance().getUpdateInfoShowUntil() && SharedPreferencesManager.getInstance().getLastAppUpdateInfo() < System.currentTimeMillis() - 21600000)) {
                            // flexible update is offered at most every 6 hours
                            updateType = 0;
                            build = AppUpdateOptions.newBuilder(0).build();
                            appUpdateManager.registerListener(getInstallStateListener());
                        } else {
                            // Thresholds not met: updateType records that nothing was chosen and
                            // no prompt is posted.
                            updateType = -1337;
                            build = null;
                        }
                        if (build != null) {
                            // Immediate updates show the splash screen right away; on app start
                            // the prompt waits 5000 ms, otherwise both kinds post with no delay.
                            long delay = 0;
                            if (updateType == 1) {
                                ViewManager.getInstance().showSplashScreen();
                                if (isAppStart) {
                                    delay = 5000;
                                }
                            }
                            // updateType is read again when this runs, so a change in the meantime
                            // decides which prompt is shown.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final HashMap<NotificationArgs, Object> args;
                                    if (updateType == 1) {
                                        ViewManager.getInstance().showSplashScreen();
                                        args = MyNotificationManager.getInstance().getArgsFactory().forceUpdatePromptArgs(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewManager.getInstance().showSplashScreen();
                                                // Uses the activity's intent sender launcher, so
                                                // MainActivity must exist when the user accepts the
                                                // prompt.
                                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, MainActivity.getInstance().getIntentSenderLauncher(), build);
                                            }
                                        });
                                    } else {
                                        args = MyNotificationManager.getInstance().getArgsFactory().updateInfoPromptArgs(new Runnable() {
                                            @Override
                                            public void run() {
                                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, MainActivity.getInstance().getIntentSenderLauncher(), build);
                                            }
                                        });
                                        // Records when the flexible prompt was shown so the 6-hour
                                        // check above skips it on later calls.
                                        SharedPreferencesManager.getInstance().markAppUpdateInfo();
                                    }
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                }
                            }, delay);
                        }
                    }
                }
            });
            // Any failure blocks further automatic checks; the specific error -6 with the Play
            // Store installed is additionally reported as no Google account.
            task.addOnFailureListener(new OnFailureListener() {
                @Override // com.google.android.gms.tasks.OnFailureListener
                public void onFailure(@NonNull Exception exc) {
                    updateCheckBlocked = true;
                    if ((exc instanceof InstallException) && ((InstallException) exc).getErrorCode() == -6 && NetworkIdentity.isPackageInstalled(MyApplication.this.getApplicationContext(), "com.android.vending")) {
                        Logger2.log("MyApplication", "checkForAppUpdate onFailure - maybe not logged into a google account!");
                        ErrorReporter.setGoogleAccountAvailable(false);
                    }
                }
            });
        }
    }

    /**
     * Finishes a flexible update that has downloaded; the listener calls this when status 11
     * arrives.
     */
    public void completeFlexibleUpdate() {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(this);
        }
        appUpdateManager.completeUpdate();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate()
    {

        super.onCreate();
        // Set first so getInstance() works for everything called later in onCreate, including
        // cacheFonts, which checks it.
        instance = this;
        createTimeMillis = System.currentTimeMillis();

        try {
            // The decoded parts must both be present and non-empty; otherwise Lokalise is left
            // uninitialised and only an error is logged.
            String[] split = Decryptor.decode("C4cBwv1S5nltdCeC2KHl3/e68yesHFXPLU+8apHgKN/+IwqsFQMDkkTkkmFfMy15YYcb4bUXeNsj66E7e/z+0+QjzjasQxFxy0YoRDx7OZXPopCoBeoGB0WshJ78EigSn/BXkmf185n5N2IdSRw/rw");
            if (split.length >= 2 && split[0] != null && !split[0].isEmpty() && split[1] != null && !split[1].isEmpty()) {
                Lokalise.init(this, split[0], split[1], LokaliseFallbackStrategy.WITH_BUNDLE_DEFAULT_LANGUAGE);
                Lokalise.setPreRelease(false);
            } else {
                Logger2.logError("MyApplication", "lokalise config invalid!");
            }

            // Uses the hashed device id, which also fills both device-id caches on first call.
            ErrorReporter.setUserId(getHashedDeviceId());
            com.facebook.FacebookSdk.setAutoInitEnabled(false);
            com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(false);
            // Only writes the setting when it is currently off.
            if (!com.facebook.FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                com.facebook.FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            }

            // onDelayedInit runs on its own single thread; shutdown after scheduling still lets
            // the already queued task run and then lets the thread end.
            ScheduledExecutorService delayedInitExecutor = Executors.newSingleThreadScheduledExecutor();
            delayedInitExecutor.schedule(() -> MyApplication.this.onDelayedInit(), 0, TimeUnit.MILLISECONDS);
            delayedInitExecutor.shutdown();

            // Font caching and the Play services checks continue on the "fonts" thread, so
            // onCreate does not wait for them.
            cacheFonts();
            onStartup();
        } catch (Exception e) {
            // Any exception here is reported and the rest of onCreate's steps are skipped.
            ErrorReporter.logException(e);
        }
    }

    private void onDelayedInit() {
    }


    @Override // android.app.Application
    public void onTerminate() {
        // Clears the data service before the superclass call; Android only calls onTerminate in
        // emulated processes.
        DataService.getInstance().clearAll(true);
        super.onTerminate();
    }

    @Override // android.app.Application, android.content.ComponentCallbacks2
    public void onTrimMemory(int i) {
        Logger2.log("MyApplication", "onTrimMemory level: " + i);
        // Level 15 is TRIM_MEMORY_RUNNING_CRITICAL: the device is marked low-memory for the rest
        // of the process and cached images are dropped.
        if (i == 15) {
            Logger2.log("MyApplication", "hasLowMemory set to true in onTrimMemory");
            this.lowMemoryState = 1;
            if (ImageHelper.isReady()) {
                ImageHelper.getInstance().clearMemoryCache();
            }
            // The radar view is reset only when it is attached and none of the three radar pages
            // is showing, so a visible radar is kept.
            if (RadarCircleViewFragment.isRadarViewAttached()) {
                Identifiers.PageIdentifier currentPage2 = ViewManager.getInstance().getCurrentPage2();
                if (currentPage2 != Identifiers.PageIdentifier.PAGE_RADAR_CONTAINER && currentPage2 != Identifiers.PageIdentifier.PAGE_RADAR_LIST && currentPage2 != Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR) {
                    RadarCircleViewFragment.resetRadarView();
                }
            }
        }
        super.onTrimMemory(i);
    }

    /**
     * Returns the previous value; a caller that passes true and gets false has claimed the flag,
     * and every other caller gets true until it is set back to false.
     */
    public boolean getAndSetProcessing(boolean processing) {
        return this.gate.getAndSet(processing);
    }

    /**
     * Fetched once and cached; later calls return the same value.
     */
    public String getAndroidDeviceId() {
        if (deviceId == null) {
            deviceId = NetworkIdentity.getAndroidId(this, false);
        }
        return deviceId;
    }

    public int getUpdateType() {
        return updateType;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Last install status the listener saw; status-change handling below runs only when a new
     * status differs from it.
     */
    private int installStatus;

    public int getInstallStatus() {
        return installStatus;
    }

    private InstallStateUpdatedListener installStateListener;

    /**
     * Created once and reused so register and unregister calls all refer to the same object.
     */
    private InstallStateUpdatedListener getInstallStateListener() {
        if (installStateListener == null) {
            installStateListener = new InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(@NonNull final InstallState installState) {

                    // Progress is shown on every downloading update, not only on status changes.
                    if (installState.installStatus() == 2) {
                        // Percent downloaded, floored, e.g. 512 of 2048 bytes gives 25; 0 of 0
                        // gives NaN, which becomes 0.
                        double floor = Math.floor((double) installState.bytesDownloaded() / installState.totalBytesToDownload() * 100.0d);
                        int i = Double.isNaN(floor) ? 0 : (int) floor;
                        ViewManager.getInstance().showSplashLoaderText(0, "\n\n" + i + "%", true);
                    }

                    // Everything below reacts only to a status transition, so repeated reports of
                    // one status do nothing more.
                    if (installStatus != installState.installStatus()) {
                        installStatus = installState.installStatus();
                        Logger2.log("MyApplication", "InstallStateUpdatedListener onStateUpdate: " + installStatus);

                        // Status 11 means the flexible download finished, so the update is
                        // completed and the splash screen hidden.
                        if (installStatus == 11) {
                            completeFlexibleUpdate();
                            ViewManager.getInstance().hideSplashScreen(false);
                        } else if (installStatus == 2) {
                             ViewManager.getInstance().showSplashScreen();
                        } else if (installState.installStatus() == 4 || installState.installStatus() == 3) {
                            SharedPreferencesManager.getInstance().setShowAppUpdateSuccess(true);
                            if (installState.installStatus() == 4) {
                                appUpdateManager.unregisterListener(this);
                                MyApplication.getInstance().resetUpdateType();
                                ViewManager.getInstance().showSplashLoader(0);
                                ViewManager.getInstance().hideSplashScreenDelayed(true, true);
                                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().updateCompleteArgs());
                            }
                        } else if (installState.installStatus() == 5) {
                            appUpdateManager.unregisterListener(this);
                            SharedPreferencesManager.getInstance().setShowAppUpdateSuccess(false);
                        } else if (installState.installStatus() == 6) {
                            appUpdateManager.unregisterListener(this);
                        }

                    }
                }
            };
        }
        return installStateListener;
    }

    /**
     * Computed from the Android id once and cached.
     */
    public String getHashedDeviceId() {
        if (hashedDeviceId == null) {
            hashedDeviceId = NetworkIdentity.sha1Hex(getAndroidDeviceId());
        }
        return hashedDeviceId;
    }

    /**
     * Answers once and caches: the first call classifies the device, later calls reuse
     * lowMemoryState, and a not-low answer is re-checked through the throttled isLowMemory.
     */
    public boolean isLowMemoryDevice() {
        float memoryClass;
        float divisor;
        int state = this.lowMemoryState;
        // A cached low result is final; nothing here recomputes it.
        if (state == 1) {
            return true;
        }
        // A device judged not low can still turn low when a live memory check says so; image
        // caches are then cleared once.
        if (state == 0) {
            if (isLowMemory(null)) {
                this.lowMemoryState = 1;
                ImageHelper.getInstance().clearMemoryCache();
                return true;
            }
            return false;
        }
        // Set to low before the checks so that an exception below leaves the device classified as
        // low.
        this.lowMemoryState = 1;
        try {
            // Any version below SDK 28 counts as low without further checks.
            if (Build.VERSION.SDK_INT < 28) {
                return true;
            }
            ActivityManager activityManager = (ActivityManager) getSystemService("activity");
            // A system low-RAM flag, power-save mode on SDK 27 and below, or a Samsung device on
            // SDK 26 or 27 marks the device low.
            if ((activityManager != null && activityManager.isLowRamDevice()) || ((Build.VERSION.SDK_INT <= 27 && ((PowerManager) getSystemService("power")).isPowerSaveMode()) || (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 27 && DeviceConstants.isSamsung))) {
                this.lowMemoryState = 1;
                return true;
            } else if (isLowMemory(activityManager)) {
                this.lowMemoryState = 1;
                return true;
            } else {
                if (Build.VERSION.SDK_INT <= 29) {
                    if (DeviceConstants.isTecno || DeviceConstants.isWiko || DeviceConstants.isCat || DeviceConstants.isSpecialDevice) {
                        this.lowMemoryState = 1;
                    }
                }
                if (activityManager == null) {
                    memoryClass = 0.0f;
                } else {
                    memoryClass = (float) activityManager.getMemoryClass();
                }
                // Starts from the current window's width plus height; the loop below replaces it
                // with a larger physical display mode if there is one.
                float biggestWidthHeight = (getResources().getDisplayMetrics().widthPixels + getResources().getDisplayMetrics().heightPixels);
                // The display modes can only be read through a live MainActivity; without one, the
                // window metrics alone are used.
                if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().getWindowManager() != null && MainActivity.getInstance().getWindowManager().getDefaultDisplay() != null) {
                    Display.Mode[] supportedModes = MainActivity.getInstance().getWindowManager().getDefaultDisplay().getSupportedModes();
                    if (supportedModes != null) {
                        for (int i = 0; i < supportedModes.length; i++) {
                            if (supportedModes[i] != null && (supportedModes[i].getPhysicalWidth() + supportedModes[i].getPhysicalHeight()) > biggestWidthHeight) {
                                biggestWidthHeight = (supportedModes[i].getPhysicalWidth() + supportedModes[i].getPhysicalHeight());
                            }
                        }
                    }
                }
                // The divisor turns screen size into a memory threshold and is larger on SDK 28+,
                // giving a lower threshold there.
                if (Build.VERSION.SDK_INT >= 28) {
                    divisor = 20.8f;
                } else {
                    divisor = 15.624f;
                }
                // Example: 1080 + 2400 = 3480 pixels over 20.8 gives about 167.3, so a memory
                // class of 192 passes and one of 128 does not.
                float limit = biggestWidthHeight / divisor;
                Logger2.log("MyApplication", "detecting hasLowMemory.. biggestWidthHeight: " + biggestWidthHeight + " mem: " + memoryClass + " limit: " + limit);
                // A memory class of 96 or less is always low; above that the heap must also exceed
                // the screen-based limit.
                if (memoryClass <= 96.0f || memoryClass <= limit) {
                    this.lowMemoryState = 1;
                    Logger2.log("MyApplication", "hasLowMemory true");
                } else {
                    this.lowMemoryState = 0;
                    Logger2.log("MyApplication", "hasLowMemory false");
                }
            }
        } catch (Throwable t) {
            ErrorReporter.logException(t);
        }
        // Also reached after an exception, returning the value set before the checks.
        return this.lowMemoryState == 1;
    }

    /**
     * Delegates to buildKeyToken, which returns one of two fixed strings.
     */
    public final String getKeyToken() {
        return buildKeyToken();
    }

    /**
     * Returns the first literal only when currentTimeMillis and nanoTime read the same value; in
     * every other case it returns the second.
     */
    private String buildKeyToken() {
        return System.currentTimeMillis() == System.nanoTime() ? "1Y2ByK3Rr6h3f6PoQdf8b375d" : "8YxByKEHr623ffKoQdJMbr95E";
    }

}
