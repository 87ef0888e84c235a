/*
 * Turns marketing-campaign payloads into either an in-app fullscreen view or a system
 * notification, and schedules and cancels alarm-driven deliveries. A scheduled alarm broadcasts
 * back to onReceive, which passes the content to showMarketingNotification; that picks the
 * fullscreen path when MainActivity is alive and in the foreground, and the system notification
 * otherwise. buildAndShowPushNotification is re-entered from Lokalise update callbacks and from
 * the two image callbacks, each time with flags that skip the step already done. Scheduled and
 * shown message ids live in SharedPreferencesManager, and the static notificationShown flag links
 * a posted notification to a later resetMarketingState call.
 */
package com.example.myapp.Notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.MarketingMessageWorker;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.ota.LokaliseOtaUpdateCallback;
import com.lokalise.sdk.ota.LokaliseOtaUpdateErrorType;

import dating.tindoo.app.R;

import java.io.File;

import app.notifications.MyNotificationManager;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

public class PushNotificationHelper extends BroadcastReceiver {

    /**
     * Set only after notify succeeds; resetMarketingState clears it and then requests a marketing
     * push, so that request happens at most once per posted notification.
     */
    private static boolean notificationShown = false;

    /**
     * Only logs when the campaign is not active. The foreground branch checks the fullscreen-shown
     * flag and the background branch checks the push-shown flag for the same message id. The
     * background branch passes true for the Lokalise wait and for isMarketingMessage, which is
     * what allows the image-loading path later.
     */
    public static void showMarketingNotification(@NonNull MarketingMessageContent marketingMessageContent) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification()");
        if(marketingMessageContent.campaignIsCurrentlyActive(true)) {
            if(MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground()) {
                if(!SharedPreferencesManager.getInstance().isFullscreenMarketingShown(marketingMessageContent.getMessageId())) {
                    Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    app is in foreground, trigger fullscreen notification");
                    // Listeners of the cached marketing-message list are told it changed before
                    // the fullscreen view is requested.
                    Intent notifFreshIntent = new Intent("NOTIF_CACHED_CHAT_MARKETING_MESSAGES_LIST_CHANGED");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(notifFreshIntent);
                    MyNotificationManager.getInstance().showMarketingFullscreenNotification2(marketingMessageContent, true);
                }
            } else {
                if(!SharedPreferencesManager.getInstance().isMarketingShown(marketingMessageContent.getMessageId())) {
                    // The notification-click link uses the non-button deep-link segment chosen in
                    // buildDeeplinkUrl.
                    String url = buildDeeplinkUrl(false);
                    buildAndShowPushNotification(marketingMessageContent, true, null, url, true);
                }
            }
        } else {
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - marketing marketing campaign isn't active");
        }
    }

    /**
     * Works as a chain of gates. When it must wait for translations or an image, it returns and is
     * called again from a callback with shouldCheckForLokaliseUpdateFirst false; the image
     * callbacks also pass isMarketingMessage false and the loaded bitmap. Each re-entry runs the
     * permission, login and already-shown checks again, so a message marked shown in the meantime
     * is not posted twice.
     */
    static void buildAndShowPushNotification(@NonNull final MarketingMessageContent marketingMessageContent, boolean shouldCheckForLokaliseUpdateFirst, final Bitmap imageMediaBitmap, final String deepLinkString, final boolean isMarketingMessage) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - shouldCheckForLokaliseUpdateFirst = " + shouldCheckForLokaliseUpdateFirst);

        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without it
        // the method returns before anything is recorded, so a later call can still show the
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - push permission not given");
            return;
        }

        String loginStorage = SharedPreferencesManager.getInstance().restoreApiKeyAndLoginStatus();
        // A null or empty stored login value counts as logged out. In that case, or when the id is
        // already marked as shown, only a log line is written.
        if(loginStorage == null || loginStorage.isEmpty() || SharedPreferencesManager.getInstance().isMarketingShown(marketingMessageContent.getMessageId())) {
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - user is logged out or marketing message was already shown");
        } else {
            // Waiting happens only when the caller asks for it and the content itself needs fresh
            // translations.
            if(shouldCheckForLokaliseUpdateFirst && marketingMessageContent.shouldUpdateLokaliseFirst()) {
                //Wait until possible lokalise content download for this campaign finishes before creating the notification.
                Lokalise.addCallback(new LokaliseOtaUpdateCallback() {
                    // Each of the four outcomes, success or failure, unregisters this listener
                    // before re-entering, so it fires once and does not stay registered for later
                    // updates. The re-entry passes false, so it does not wait again.
                    @Override
                    public void onUpdateFailed(@NonNull LokaliseOtaUpdateErrorType error) {
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - LokaliseOtaUpdateCallback() onUpdateFailed: " + error.name());
                        Lokalise.removeCallback(this);
                        buildAndShowPushNotification(marketingMessageContent, false, imageMediaBitmap, deepLinkString, isMarketingMessage);
                    }

                    @Override
                    public void onUpdateFailedNotEnoughSpace() {
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - LokaliseOtaUpdateCallback() onUpdateFailedNotEnoughSpace");
                        Lokalise.removeCallback(this);
                        buildAndShowPushNotification(marketingMessageContent, false, imageMediaBitmap, deepLinkString, isMarketingMessage);
                    }

                    @Override
                    public void onUpdateNotNeeded() {
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - LokaliseOtaUpdateCallback() onUpdateNotNeeded()");
                        Lokalise.removeCallback(this);
                        buildAndShowPushNotification(marketingMessageContent, false, imageMediaBitmap, deepLinkString, isMarketingMessage);
                    }

                    @Override
                    public void onUpdated(long downloadedSize, long totalSize) {
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - LokaliseOtaUpdateCallback() onUpdated()");
                        Lokalise.removeCallback(this);
                        buildAndShowPushNotification(marketingMessageContent, false, imageMediaBitmap, deepLinkString, isMarketingMessage);
                    }
                });
                // The listener is added before the update starts, so an outcome reported right
                // away is not missed.
                Lokalise.updateTranslations();
                MyApplication.sessionStartMillis = System.currentTimeMillis();
            } else {
                String title = marketingMessageContent.getTitle();
                String text = marketingMessageContent.getText();
                String buttonText = marketingMessageContent.getButtonText();
                Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - marketingMessageId = " + marketingMessageContent.getMessageId() + " - title = " + title + " - text = " + text + " - buttonText = " + buttonText + " - mediaType = " + marketingMessageContent.getMediaType() + " - mediaUrl = " + marketingMessageContent.getMediaUrl() + " - imageMediaBitmap != null : " + (imageMediaBitmap != null) + " - buttonClickDeeplink = " + marketingMessageContent.getButtonDeepLink() + " - notificationClickDeeplink = " + deepLinkString);
                boolean hasValidImageMedia = marketingMessageContent.hasValidImageMedia();
                // Minimum content is a non-negative id, a non-empty title, and either non-empty
                // text or valid image media. Example: title set, text empty, valid image passes;
                // an empty title means nothing is posted or recorded.
                if (!(marketingMessageContent.getMessageId() >= 0) || (title == null || title.isEmpty()) || ((text == null || text.isEmpty()) && !hasValidImageMedia)) {
                    //Missing title or text
                } else {
                    Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - minimum content is valid");
                    String imageFileName = null;
                    boolean isImageFileCached = false;
                    File targetImageFile = null;
                    // The cache file name is "mm_image_" plus the 64-bit hash of the media URL,
                    // the same name scheduleMarketingNotification preloads into. File.length()
                    // returns 0 for a missing file, so only a non-empty file counts as cached.
                    if(isMarketingMessage && hasValidImageMedia && imageMediaBitmap == null) {
                        if(hasValidImageMedia && imageMediaBitmap == null) {
                            imageFileName = "mm_image_" + NetworkIdentity.hash64(marketingMessageContent.getMediaUrl());
                            targetImageFile = new File(MyApplication.getInstance().getCacheDir(), imageFileName);
                            isImageFileCached = (targetImageFile.length() > 0L);
                        }
                    }

                    //Load the image first; the image callbacks show the notification afterwards.
                    if(isMarketingMessage && hasValidImageMedia && (isImageFileCached || Utils.isNetworkConnectedOrConnecting())) {
                        // Image loading starts only if the file is cached or a network is up;
                        // otherwise the else branch posts the notification without a large icon.
                        // Loads are posted to the main looper so they start on the main thread,
                        // whatever thread this runs on.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        if(isImageFileCached) {
                            // targetImageFile is assigned more than once, so the lambda can only
                            // capture this effectively final copy.
                            File _targetImageFile = targetImageFile;
                            mainHandler.post(() -> {
                                showNotificationWithCachedImage(_targetImageFile, marketingMessageContent, deepLinkString);
                            });
                        } else {
                            mainHandler.post(() -> {
                                showNotificationWithDownloadedImage(marketingMessageContent, deepLinkString);
                            });
                        }
                    } else {
                        Context context = MyApplication.getInstance();

                        // The id is whole seconds since the epoch cast to int, and it also serves
                        // as the PendingIntent request code. For example, 5,000,999 ms gives
                        // 5,000, so two notifications built in the same second share an id and the
                        // later one replaces the earlier.
                        int notificationId = (int) (System.currentTimeMillis() / 1000L);
                        NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NOTIFICATION_CHANNEL_NAME_LEGACY_MESSAGES");
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - notificationId = " + notificationId);

                        // Priority and defaults govern behaviour on versions without notification
                        // channels; on later versions the channel's own settings apply.
                        builder.setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setColor(context.getResources().getColor(R.color.notification, null))
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setShowWhen(true)
                                .setOngoing(false)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                                .setAutoCancel(true);

                        if(imageMediaBitmap != null) {
                            builder.setLargeIcon(imageMediaBitmap);
                        }
                        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - setup builder");

                        String packageName = context.getPackageName();
                        // Tapping opens MainActivity with the deep link as data and the content as
                        // a Parcelable extra; the cast fails at runtime unless the content class
                        // is Parcelable. FLAG_IMMUTABLE is needed because Android 12 and later
                        // require an explicit mutability flag.
                        PendingIntent intent = PendingIntent.getActivity(context, notificationId, new Intent(context, MainActivity.class).setPackage(packageName).setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLinkString)).putExtra("marketing_message_content", (android.os.Parcelable) marketingMessageContent),  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(intent);

                        // The action button is added only when both its label and the content's
                        // button deep link are non-empty. The intent itself carries the generic
                        // button-pressed link from buildDeeplinkUrl(true).
                        if(buttonText != null && !buttonText.isEmpty() && marketingMessageContent.getButtonDeepLink() != null && !marketingMessageContent.getButtonDeepLink().isEmpty()) {
                            // This intent shares its request code with the content intent, but its
                            // data URI differs. Intent.filterEquals therefore treats it as a
                            // different intent, and FLAG_UPDATE_CURRENT does not overwrite the tap
                            // action.
                            intent = PendingIntent.getActivity(context, notificationId, new Intent(context, MainActivity.class).setPackage(packageName).setAction(Intent.ACTION_VIEW).setData(Uri.parse(buildDeeplinkUrl(true))).putExtra("marketing_message_content", (android.os.Parcelable) marketingMessageContent), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(R.drawable.notification_icon, buttonText, intent);
                        }

                        // BigTextStyle shows the full text when the notification is expanded,
                        // instead of one truncated line.
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle(title);
                        bigTextStyle.bigText(text);
                        builder.setStyle(bigTextStyle);

                        Notification notification = builder.build();
                        // Vibration is added to the built notification's defaults, on top of the
                        // sound and lights set on the builder.
                        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                        // If notify throws, the method returns before the bookkeeping below, so
                        // the message is not recorded and notificationShown stays unchanged.
                        try {
                            notificationManager.notify(notificationId, notification);
                        } catch (Exception e) {
                            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    buildAndShowNewMarketingMessagePushNotification() - notify-exception = " + e);
                            return;
                        }

                        // Once posted, the message id leaves the scheduled list and is recorded
                        // through addPushMarketingId, and notificationShown becomes true for
                        // resetMarketingState.
                        SharedPreferencesManager.getInstance().removePredefinedNotificationId(marketingMessageContent.getMessageId());
                        SharedPreferencesManager.getInstance().addPushMarketingId(marketingMessageContent.getMessageId());
                        notificationShown = true;
                    }
                }
            }
        }

    }

    //Cancels all scheduled predefined marketing notifications.
    public static void cancelAllMarketingNotifications() {
        // Negative stored ids are skipped. Each remaining id goes through cancelNotification,
        // which also removes it from storage and cancels scheduled worker work.
        int[] previousNotificationIds = SharedPreferencesManager.getInstance().getPredefinedNotificationIds();
        if(previousNotificationIds != null) {
            for(int previousNotificationId : previousNotificationIds) {
                if(previousNotificationId >= 0) {
                    cancelNotification(previousNotificationId);
                }
            }
        }
    }

    public static void cancelNotification(int notificationId) {
        Context context = MyApplication.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is rebuilt with the same request code and receiver class used when
        // scheduling. Extras are ignored when intents are matched, so this matches the stored
        // alarm and AlarmManager.cancel removes it.
        alarmManager.cancel(PendingIntent.getBroadcast(context, notificationId, new Intent(context, PushNotificationHelper.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        SharedPreferencesManager.getInstance().removePredefinedNotificationId(notificationId);
        // cancelScheduledWork takes no id, so it runs for every cancelled notification id.
        MarketingMessageWorker.cancelScheduledWork();
    }

    /**
     * Returns true, after cancelling, only if notificationId is in the stored scheduled list; the
     * first match ends the search. A null list or no match returns false.
     */
    public static boolean cancelIfScheduled(int notificationId) {
        int[] previousNotificationIds = SharedPreferencesManager.getInstance().getPredefinedNotificationIds();
        if(previousNotificationIds != null) {
            for(int previousNotificationId : previousNotificationIds) {
                if(notificationId == previousNotificationId) {
                    cancelNotification(notificationId);
                    return true;
                }
            }
        }

        return false;
    }

    //Schedules a marketing notification to be shown at the campaign notification date.
    public static void scheduleMarketingNotification(MarketingMessageContent marketingMessageContent) {
        Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    createOrUpdatePredefinedMarketingPushNotification()");
        try {
            // Nothing is scheduled when the content is null or its campaign notification time has
            // already passed.
            if(marketingMessageContent != null && marketingMessageContent.campaignPushNotificationTimeHasNotPassedYet()) {
                AlarmManager alarmManager = (AlarmManager) MyApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
                Intent localIntent = new Intent(MyApplication.getInstance(), PushNotificationHelper.class);
                localIntent.putExtra("type", "marketing");
                localIntent.putExtra("marketing_message_content", (android.os.Parcelable) marketingMessageContent);

                // The request code is the message id. Scheduling the same message again reuses
                // that PendingIntent, FLAG_UPDATE_CURRENT replaces its extras, and setting the
                // alarm replaces the earlier one, leaving one alarm per message.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getInstance(), marketingMessageContent.getMessageId(), localIntent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP with setAndAllowWhileIdle wakes the device at the wall-clock campaign
                // time and may fire even while the device is idle.
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, marketingMessageContent.getCampaignNotificationDate().getTime(), pendingIntent);
                SharedPreferencesManager.getInstance().addPredefinedNotificationId(marketingMessageContent.getMessageId());

                Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    createOrUpdatePredefinedMarketingPushNotification() - planned push notification for " + Utils.formatDate(marketingMessageContent.getCampaignNotificationDate(), java.text.DateFormat.FULL) + " - " + Utils.formatTime(marketingMessageContent.getCampaignNotificationDate(), java.text.DateFormat.SHORT) + " local time");

                // Work is also scheduled through MarketingMessageWorker for the same content;
                // onReceive informs the worker when the alarm delivers.
                MarketingMessageWorker.scheduleWork(marketingMessageContent);

                //Preload the image into the cache if it isn't cached yet.
                if(marketingMessageContent.hasValidImageMedia()) {
                    String imageFileName = "mm_image_" + NetworkIdentity.hash64(marketingMessageContent.getMediaUrl());
                    File targetImageFile = new File(MyApplication.getInstance().getCacheDir(), imageFileName);
                    // The image is downloaded now only if no non-empty cache file exists, using
                    // the file name buildAndShowPushNotification checks later.
                    if(targetImageFile.length() <= 0L) {
                        Utils.downloadFileAsync(marketingMessageContent.getMediaUrl(), null, targetImageFile, null);
                    }
                }

            } else {
                Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    createOrUpdatePredefinedMarketingPushNotification() - marketingMessageContent == null");
            }
        } catch(Throwable throwable) {
            ErrorReporter.report(throwable);
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    createOrUpdatePredefinedMarketingPushNotification() - catched throwable: " + throwable.getMessage());
        }
    }

    /**
     * Returns null when the input is null or empty, when decoding yields nothing, or when JSON
     * mapping throws, so callers must handle null. Unknown JSON properties are ignored, so extra
     * fields in the payload do not fail the mapping.
     */
    public static MarketingMessageContent decodeMarketingMessageContent(String marketingMessageContentBase64Encoded) {
        MarketingMessageContent marketingMessageContentMapped = null;
        if(marketingMessageContentBase64Encoded != null && marketingMessageContentBase64Encoded.length() > 0) {
            String marketingMessageContentBase64Decoded = Utils.decodeBase64(marketingMessageContentBase64Encoded);
            if(marketingMessageContentBase64Decoded != null && marketingMessageContentBase64Decoded.length() > 0) {
                Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    getMarketingMessageContentFromBase64EncodedString() decoded successfully finished: " + marketingMessageContentBase64Decoded);

                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    marketingMessageContentMapped = mapper.readValue(marketingMessageContentBase64Decoded, MarketingMessageContent.class);
                    Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    getMarketingMessageContentFromBase64EncodedString()mapping successfully finished");
                } catch (Throwable t) {
                    Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    getMarketingMessageContentFromBase64EncodedString()mapping failed, throwable = " + t.getMessage());
                }

            } else {
                Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    getMarketingMessageContentFromBase64EncodedString()marketingMessageContentBase64Decoded is null or empty");
            }
        } else {
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    getMarketingMessageContentFromBase64EncodedString()marketingMessageContentBase64Encoded is null or empty");
        }
        return marketingMessageContentMapped;
    }

    private static String buildDeeplinkUrl(boolean isButtonClick) {
        Context context = MyApplication.getInstance();
        StringBuilder url = new StringBuilder(context.getResources().getString(R.string.IDS_MANIFEST_HTTPS_SCHEME));
        url.append("://");
        url.append(context.getResources().getString(R.string.IDS_MANIFEST_HOST));
        url.append("/");
        if(isButtonClick) {
            url.append(context.getResources().getString(R.string.DEEPLINK_ID_MARKETING_BUTTON_PRESSED));
        } else {
            url.append(context.getResources().getString(R.string.DEEPLINK_ID_MARKETING_IAN));
        }
        return url.toString();
    }

    private static void showNotificationWithCachedImage(File imageFile, MarketingMessageContent marketingMessageContent, String deeplinkUrl) {
        // Decodes the cached file at an eighth of the display width and hands the result to
        // PreloadedIconCallback, which posts the notification whether the decode succeeds or
        // fails.
        ImageHelper.getInstance().loadBitmapFromFile(imageFile, ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH), true, new PreloadedIconCallback(marketingMessageContent, deeplinkUrl));
    }

    private static void showNotificationWithDownloadedImage(MarketingMessageContent marketingMessageContent, String deeplinkUrl) {
        // The media URL is used exactly as given, since URL paths are case-sensitive.
        ImageHelper.getInstance().loadImageUrl(marketingMessageContent.getMediaUrl(), ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH), true,new IconLoadCallback(marketingMessageContent, deeplinkUrl));
    }

    public static void resetMarketingState() {
        // Acts only when a notification has been posted since the last reset, and requests a
        // marketing push only when a current user is cached.
        if(notificationShown) {
            notificationShown = false;
            //RE-OPEN DEFAULT CHAT
            if(DataCachingManager.getInstance().getCurrentUser() != null) {
                DataService.getInstance().requestMarketingPush(null);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Logger2.log("PushNotificationHelper", "marketingPushNotifDebug:    onReceive");

            // The system drops all alarms on reboot, so the stored scheduled ids are cleared; for
            // a logged-in user, worker scheduling is refreshed.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                SharedPreferencesManager.getInstance().clearPredefinedNotificationIds();
                String loginStorage = SharedPreferencesManager.getInstance().restoreApiKeyAndLoginStatus();
                if(loginStorage != null && !loginStorage.isEmpty()) {
                    MarketingMessageWorker.refreshWork(false);
                }
            }

            //Show marketing notification
            boolean marketingMessageButtonClicked = false;
            // Extras are read inside try blocks because reading a malformed or unknown Parcelable
            // can throw. Failures are reported, and the value keeps its default.
            try {
                marketingMessageButtonClicked = intent.getBooleanExtra("marketing_message_button_clicked", false);
            } catch(Throwable throwable) {
                ErrorReporter.report(throwable);
            }
            try {
                boolean wasDismissed = intent.getBooleanExtra("notification_was_dismissed", false);
            } catch(Throwable throwable) {
                ErrorReporter.report(throwable);
            }

            String notificationType = null;
            MarketingMessageContent marketingMessageContent = null;
            try {
                if(intent.hasExtra("type")) {
                    notificationType = intent.getStringExtra("type");
                }
                if(intent.hasExtra("marketing_message_content")) {
                    marketingMessageContent = intent.getParcelableExtra("marketing_message_content");
                }

            } catch(Throwable throwable) {
                ErrorReporter.report(throwable);
            }


            // Only a broadcast of type "marketing" with content, as built by
            // scheduleMarketingNotification, leads to a notification. The worker is informed
            // first, then the normal show path runs with its active-campaign and shown checks.
            if("marketing".equals(notificationType)) {
                if(marketingMessageContent != null) {
                    MarketingMessageWorker.onMessageReceived(marketingMessageContent);
                    showMarketingNotification(marketingMessageContent);
                }
            }
        }
    }
}
