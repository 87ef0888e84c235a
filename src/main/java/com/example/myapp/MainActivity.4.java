package com.example.myapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.billing.LocationAwareListener;
import app.notifications.MyNotificationManager;
import app.util.ImageHelper;
import app.util.ImageLoadCallback;
import app.util.Logger2;
import app.util.Utils;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.g;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BootstrapHelper;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.Shared.ClickBlockFrameLayout;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.constants.Identifiers$ImageWidthIdentifier;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.google.android.material.navigation.NavigationBarView;
import com.squareup.picasso.Picasso;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity
        extends
            AppCompatActivity
        implements
            LocationAwareListener,
            OnGoogleAdIdReadListener,
            g
{
    /**
     * These flags are static, so they persist across activity recreation for the life of the
     * process.
     */
    public static boolean sessionReady = false;
    public static boolean startupFinished = false;
    private static boolean loggedInEventTracked = false;
    private static boolean bootstrapped = false;
    private static boolean autoLoginEnabled = true;

    private ClickBlockFrameLayout paymentSplashLayout;

    public View containerContent;

    public LottieAnimationView splashScreenAnimationView;

    public CenteredTitleToolbar toolbar;

    public ImageView logoImageView;

    private View overlayView;
    private View placeholderView;

    private TextView titleTextView;
    private TextView subtitleTextView;

    private Handler paymentSplashHandler;

    private long lastReselectTime;

    private String paymentSplashSku;
    private String pendingPaymentSku;

    private ActivityResultLauncher<IntentSenderRequest> intentSenderLauncher;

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
    public Intent pendingIntent = null;

    private boolean autoPurchaseHandled = false;

    private Handler delayedHandler = null;

    private BootstrapHelper bootstrapHelper = null;

    private final NavigationBarView.OnItemReselectedListener itemReselectedListener;

    private final BroadcastReceiver logoutReceiver;
    private final BroadcastReceiver profileReceiver;
    private final BroadcastReceiver chatMessageReceiver;
    private final BroadcastReceiver connectionLostReceiver;
    private final BroadcastReceiver refreshReceiver;
    private final BroadcastReceiver dataUpdateReceiver;
    private final BroadcastReceiver signInReceiver;

    private final Handler tilesHandler;
    private final Runnable tilesRunnable;

    final Handler navigationHandler;
    private final Runnable navigationRunnable;

    // visibility: 0 = VISIBLE, 4 = INVISIBLE, 8 = GONE
    private void handlePaymentSplash(String sku, int visibility, boolean showError) {
        Logger2.log("MainActivity", "handlePaymentSplash. sku: " + sku + " visibility: " + visibility);
        // With no layout, the call returns before any flag or sku changes.
        ClickBlockFrameLayout layout = paymentSplashLayout;
        if (layout == null) {
            return;
        }
        // Clicks and touches are blocked only while the splash is shown; any other visibility
        // value unblocks them at once, even though a fade-out may still be running.
        layout.setBlockClicks(visibility == 0);
        paymentSplashLayout.setBlockTouches(visibility == 0);
        if (visibility == 0) {
            paymentSplashSku = sku;
            paymentSplashLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Alpha is reset before the view becomes visible so the fade-in always starts
                    // from transparent.
                    MainActivity.this.paymentSplashLayout.setAlpha(0.0F);
                    MainActivity.this.paymentSplashLayout.setVisibility(visibility);
                    // Clearing the listener keeps the one set by an earlier fade-out from running
                    // when this fade-in ends. The splash is fully opaque about 600 ms after the
                    // post (200 ms delay plus 400 ms).
                    MainActivity.this.paymentSplashLayout.animate().alpha(1.0F).setDuration(400L).setStartDelay(200L)
                            .setInterpolator(new DecelerateInterpolator()).setListener(null).start();
                }
            });
        } else if (visibility == 8) {
            String currentSku = paymentSplashSku;
            // A hide goes ahead only if no sku is recorded, the sku matches, or the sku is null
            // (which hides whatever is shown). A hide for a different sku leaves the splash and
            // the recorded sku untouched.
            if (currentSku == null || currentSku.equals(sku) || sku == null) {
                paymentSplashSku = null;
                // The error is shown only if the splash is still visible at the time of the hide,
                // so hiding an already gone splash shows no error.
                if (showError && paymentSplashLayout.getVisibility() == 0) {
                    HashMap<NotificationArgs, Object> errorArgs = MyNotificationManager.getInstance().getArgsFactory().createGeneralErrorArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, errorArgs);
                }
                paymentSplashLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fade-out waits 980 ms and then runs 400 ms, so the splash disappears
                        // about 1.38 s after this runs.
                        MainActivity.this.paymentSplashLayout.animate().alpha(0.0F).setDuration(400L).setStartDelay(980L)
                                .setInterpolator(new AccelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {
                            // The final visibility is applied only after the fade-out. It also
                            // drops pending splash handler work and the pending sku.
                            private void applyVisibility(int newVisibility) {
                                MainActivity.this.paymentSplashLayout.setVisibility(newVisibility);
                                if (MainActivity.this.paymentSplashHandler != null) {
                                    MainActivity.this.paymentSplashHandler.removeCallbacksAndMessages(null);
                                }
                                MainActivity.this.pendingPaymentSku = null;
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animator, boolean isReverse) {
                                super.onAnimationEnd(animator, isReverse);
                                View view = MainActivity.this.paymentSplashLayout;
                                int targetVisibility = visibility;
                                // The final visibility is posted rather than set inside the
                                // animator callback, so it runs on a later pass of the view's
                                // message queue.
                                view.post(() -> applyVisibility(targetVisibility));
                            }
                        }).start();
                    }
                });
            }
        } else if (visibility == 4 && paymentSplashLayout.getVisibility() == 8) {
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

    private void showChatNotification(UserProfile profile) {
        // Nothing is shown for a null profile or when that profile's conversation is already open.
        if (profile != null && !DataCachingManager.getInstance().isConversationOpen(profile.getSlug())) {
            Runnable openAction = () -> openChat(profile);
            Runnable profileAction = () -> openProfile(profile);
            HashMap<NotificationArgs, Object> chatArgs = MyNotificationManager.getInstance().getArgsFactory().createChatMessageArgs(profile, openAction, profileAction);
            MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_ChatMessage_Received, chatArgs);
        }
    }

    /**
     * After a lost connection, all four containers are unblocked so no earlier block leaves the
     * screen unresponsive. Each container may be null.
     */
    private void onNetworkConnectionLost() {
        NavigationManager.getInstance().refreshNavigation();
        HashMap<NotificationArgs, Object> connectionLostArgs = MyNotificationManager.getInstance().getArgsFactory().createConnectionLostArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_NetworkConnectionLost, connectionLostArgs);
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

    private void bootstrapAfterLogin() {
        Logger2.log("MainActivity", "startDebug:    bootstrapAfterLogin()");
        Logger2.log("MainActivity", "intentStartupDebug:    _bootstrapAfterLogin()");
        Logger2.log("MainActivity", "FirebaseDebug:    _bootstrapAfterLogin()");
        Logger2.log("MainActivity", "facebookDebug:    _bootstrapAfterLogin()");
        // Cleanup runs before the navigation and tiles runnables are posted.
        cleanupBeforeBootstrap();
        navigationHandler.post(navigationRunnable);
        tilesHandler.post(tilesRunnable);
        MainActivity.bootstrapped = true;
        AnalyticsService.getInstance().startSession();
        prepareAfterLogin();
        // Any earlier helper is cancelled before it is replaced, so only one loading run is
        // active.
        BootstrapHelper previousHelper = bootstrapHelper;
        if (previousHelper != null) {
            previousHelper.cancel();
        }
        DataService.getInstance().initAfterLogin();
        Logger2.log("MainActivity", "startDebug:    _bootstrapAfterLogin() - initialize BootstrapHelper");
        // The Handler binds to the looper of the calling thread and routes every loading message
        // to handleLoadingMessage.
        bootstrapHelper = new BootstrapHelper(new Handler(message -> handleLoadingMessage(message)));
        Logger2.log("MainActivity", "startDebug:    _bootstrapAfterLogin() - startLoading BootstrapHelper");
        NavigationManager.getInstance().setActivePage(0);
        NavigationManager.getInstance().refreshNavigation();
        // Loading starts last, after the handler is in place and the active page has been reset to
        // 0.
        bootstrapHelper.startLoading();
    }

    private void startAutoLogin() {
        // A restored api key ends this method. Everything below runs only without one.
        if (!DataService.getInstance().restoreApiKey(autoLoginEnabled)) {
            Logger2.log("MainActivity", "startDebug:    startAutoLogin() - no encrypted api-key found");
            // The IP is requested directly only while tracking is not ready. Otherwise it is just
            // flagged as pending.
            if (!AnalyticsService.getInstance().isTrackingReady()) {
                DataService.getInstance().requestData("request_ip", true, false, true);
            } else {
                AnalyticsService.getInstance().setIpRequestPending(true);
            }
            // restoreUserCredentials is not called when autoLoginEnabled is false, and that case
            // falls into the else branch.
            if (autoLoginEnabled && !DataService.getInstance().restoreUserCredentials()) {
                // Without stored credentials, startup counts as finished at once and legacy login
                // data is loaded off the main thread.
                startupFinished = true;
                sessionReady = true;
                Logger2.log("MainActivity", "startDebug:    startAutoLogin() - no encrypted old login-data found");
                new Thread(() -> loadLegacyLoginData()).start();
            } else {
                Logger2.log("MainActivity", "startDebug:    startAutoLogin() - restoredUserCredentials");
            }
        } else {
            Logger2.log("MainActivity", "startDebug:    startAutoLogin() - restoredApiKey");
        }
    }

    // Tries several ways to get the app started again
    private static void startRestartIntent() {
        try {
            Logger2.log("MainActivity", "startRestartIntent");
            Intent restartIntent = new Intent("com.example.client");
            // NEW_TASK is required because these activities are started from the application
            // context, not from an activity.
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

    private void updateAvatarIcon(boolean triggerAnimation) {
        DataService.getInstance();
        UserProfile user = DataCachingManager.getInstance().getCurrentUser();
        // The icon is updated only for a current user while the toolbar is visible.
        if (user != null) {
            View toolbarView = toolbar;
            if (toolbarView != null && toolbarView.getVisibility() == View.VISIBLE) {
                UserProfileImage picture = user.getAvatarImage();
                if (picture != null) {
                    String strImgUrl = picture.getUrl();
                    // The image is requested at an eighth of the display width and scaled to a 34
                    // dp icon.
                    int thumborMinImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers$ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
                    int neededIconSizeInPixels = Utils.dpToPx(34.0F);
                    Logger2.log("imageCacheDebug", "onCreateOptionsMenu - neededIconSizeInPixels - dp: " + 48 + " -> px: " + neededIconSizeInPixels + "; thumborMinImgWidth: " + thumborMinImgWidth + " strImgUrl: " + strImgUrl);
                    ImageHelper.getInstance().loadImageWithCallback(strImgUrl, thumborMinImgWidth, neededIconSizeInPixels, true, new ImageLoadCallback() {
                        @Override
                        public void onError(Exception e, Drawable errorDrawable) {

                        }

                        @Override
                        public void onSuccess(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            // The toolbar is checked again because the callback may arrive after
                            // it is gone.
                            if (MainActivity.this.toolbar != null) {
                                BitmapDrawable pp = new BitmapDrawable(MainActivity.this.getResources(), bitmap);
                                MainActivity.this.toolbar.setAndCacheLeftIcon(pp);
                            }
                        }
                    });
                }
                // The hearts count is updated even when the user has no avatar image.
                toolbar.updateHeartsCount(triggerAnimation);
            }
        }
    }

    /**
     * Only a bundle with FINISH_LOADING acts, and only while the activity is alive. Every message
     * is reported as handled, and exceptions are reported rather than rethrown.
     */
    private boolean handleLoadingMessage(Message msg) {
        try {
            BaseBundle b = msg.getData();
            if (b != null) {
                if (isActivityAlive()) {
                    if (b.containsKey("FINISH_LOADING")) {
                        startupFinished = true;
                        sessionReady = true;
                        NavigationManager.getInstance().goBackCompletely();
                        // The pending flag is set before the check and cleared again when no
                        // welcome page will be posted. The page itself is posted 500 ms later.
                        WelcomeTileController.pending = true;
                        Utils.openRadarCircular();
                        if (Utils.hasToShowCasinoPage()) {
                            new Handler(Looper.getMainLooper()).postDelayed(new WelcomePageRunnable(this), 500L);
                        } else {
                            WelcomeTileController.pending = false;
                        }
                        NavigationManager.getInstance().hideSplashScreenDelayed(false, true);
                        UserProfile mainUserObj = DataCachingManager.getInstance().getCurrentUser();
                        if (mainUserObj != null) {
                            // The static flag limits the logged-in event to once per process,
                            // across activity instances.
                            if (!loggedInEventTracked) {
                                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_LOGGEDIN", mainUserObj.getSlug());
                                loggedInEventTracked = true;
                            }

                            // A deeplink login runs only when every deeplink field is set and the
                            // user's email equals deeplinkUsername.
                            if (NavigationManager.deeplinkPending &&
                                    NavigationManager.deeplinkTarget != null &&
                                    NavigationManager.deeplinkExtra != null &&
                                    NavigationManager.deeplinkSource != null &&
                                    mainUserObj.getEmail() != null &&
                                    mainUserObj.getEmail().equals(NavigationManager.deeplinkUsername)) {

                                // A facebook deeplink for an already connected account shows a
                                // notification instead of logging in again.
                                if ("facebook".equals(NavigationManager.deeplinkSource) && mainUserObj.isFacebookConnected()) {
                                    HashMap<NotificationArgs, Object> loggedinArgs = MyNotificationManager.getInstance().getArgsFactory().createLoggedInArgs();
                                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_ChatMessage_Received, loggedinArgs);
                                } else {
                                    UserAuthenticationDto loginDto = new UserAuthenticationDto(NavigationManager.deeplinkSource);
                                    loginDto.setIdentifier(NavigationManager.deeplinkTarget);
                                    loginDto.setAuth(NavigationManager.deeplinkExtra);
                                    DataService.getInstance().loginWithDto(loginDto, true);
                                }
                            }
                            DataService.getInstance().syncUserState(true, true);
                        }
                        // The pending state is reset whether or not a current user exists.
                        NavigationManager.getInstance().resetPendingState();
                        // Location is requested only with coarse location granted, the toggle on,
                        // and a current user present.
                        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && SharedPreferencesManager.getInstance().isLocationToggleOn() && DataCachingManager.getInstance().getCurrentUser() != null) {
                            getBillingManager().requestCurrentLocation(true, false);
                        }
                        // The notification prompt is scheduled only on API 33 and above, while the
                        // permission is not granted, has never been denied permanently and has a
                        // denial counter of zero.
                        if (Build.VERSION.SDK_INT >= 33 &&
                                ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                                !SharedPreferencesManager.getInstance().isPostNotificationDeniedPermanently() &&
                                SharedPreferencesManager.getInstance().getPostNotificationDeniedCounter() == 0) {
                            // Low memory devices wait 2900 ms instead of 2100 ms.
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

    private static void resetAppFlag() {
        Utils.openBuyCreditsPageWithFlag(false);
    }

    private static void setAppFlag() {
        Utils.openBuyCreditsPageWithFlag(true);
    }

}
