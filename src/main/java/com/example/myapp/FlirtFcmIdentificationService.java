/*
 * Handles Firebase Cloud Messaging callbacks and creates the high-importance notification channel
 * for messages. When the app is in the foreground but not ready, onMessageReceived refreshes the
 * DataService connection. It then dispatches data payloads on their "type" key to marketing,
 * marketing test and profile debug handling. Depending on campaign timing and app state, marketing
 * content is shown now, scheduled for later or handed to MarketingMessageWorker. onNewToken passes
 * a changed registration token to DataService and caches it in DeviceConstants.cachedName.
 */
package com.example.myapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.MarketingMessageWorker;
import com.example.myapp.DataServices.ProfileDebugWorker;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Notifications.PushNotificationHelper;
import com.example.myapp.Shared.DeviceConstants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lokalise.sdk.Lokalise;

import dating.tindoo.app.R;

import app.util.Logger2;

public class FlirtFcmIdentificationService extends FirebaseMessagingService {

    /**
     * Tag used by every Logger2 call in this service.
     */
    private static final String TAG = "FlirtFcmIdentificationService";
    /**
     * Passed as the NotificationChannel id; notifications must name this same id to use the
     * channel created below.
     */
    private static final String NOTIFICATION_CHANNEL_NAME_LEGACY_MESSAGES = "NOTIFICATION_CHANNEL_NAME_LEGACY_MESSAGES";

    /**
     * Does nothing below API 26 (Android O), where notification channels do not exist, or when the
     * system returns no NotificationManager.
     */
    public static void createMessagesChannel (Context ctx){

        /* Create or update. */
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null != notificationManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // The user-visible name of the channel.
                CharSequence name = ctx.getResources().getString(R.string.text_notification_channel_name);
                // High importance lets notifications in this channel make a sound and appear as
                // heads-up notifications.
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel legacyMessagesChannel = new NotificationChannel(NOTIFICATION_CHANNEL_NAME_LEGACY_MESSAGES, name, importance);
                // Values alternate off and on durations in milliseconds: a 100 ms wait, then 200
                // ms of vibration, and so on.
                legacyMessagesChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
                legacyMessagesChannel.enableLights(true);
                legacyMessagesChannel.setLightColor(Color.WHITE);
                legacyMessagesChannel.enableVibration(true);
                legacyMessagesChannel.setShowBadge(true);

                // now create the channel
                notificationManager.createNotificationChannel(legacyMessagesChannel);

            }

    }

    /**
     * Nothing app-specific happens here; the call is only passed to the base class.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // With no data payload, the message is only logged if the app is in the foreground and
        // ready. It triggers a connection refresh if the app is in the foreground but not ready.
        // Otherwise nothing happens, and the base class is never called for such messages.
        if (remoteMessage.getData().size() == 0) {

            if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && MyApplication.getInstance().isReady()) {

                Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - is ignored because socket is connected and app in foreground");

            }
            else if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && !MyApplication.getInstance().isReady()) {

                DataService.getInstance().refreshConnection();

            }

        }
        else {
            Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - Message data payload: " + remoteMessage.getData());

            // The same refresh runs before type dispatch, so a data push that arrives in the
            // foreground while the app is not ready both reconnects and is processed.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && !MyApplication.getInstance().isReady()) {

                DataService.getInstance().refreshConnection();

            }

            // Payloads without a "type" key skip all handling below but still reach
            // super.onMessageReceived.
            if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("type")) {
                // Check if message contains a data payload.

                String type = remoteMessage.getData().get("type");
                if (type != null) {

                switch (type) {
                    // The whole content arrives encoded in "response"; without that key this type
                    // does nothing.
                    case "marketing_direct_push_test": {

                        Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - datamessage - datapush-Type is marketing_direct_push_test");
                        if (remoteMessage.getData().containsKey("response")){
                            MarketingMessageContent marketingMessageData = PushNotificationHelper.decodeMarketingMessageContent(remoteMessage.getData().get("response"));
                            // Ended campaigns are dropped; pending or running ones are scheduled
                            // if their notification time is still ahead, and shown at once
                            // otherwise.
                            if (marketingMessageData.campaignIsNotActiveYet() || marketingMessageData.campaignIsCurrentlyActive(true)) {
                                if (marketingMessageData.campaignPushNotificationTimeHasNotPassedYet()) {

                                    PushNotificationHelper.scheduleMarketingNotification(marketingMessageData);

                                }
                                else {

                                    PushNotificationHelper.showMarketingNotification(marketingMessageData);

                                }

                            }
                        }

                        break;
                    }
                    // Builds the content from separate keys instead of one encoded response; every
                    // field except messageID and title may stay null.
                    case "marketing_test": {

                        Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - datamessage - datapush-Type is marketing_test");
                        // parse message content
                        int messageID = -1;
                        if (remoteMessage.getData().containsKey("messageID")) {

                            String messageIdValue = remoteMessage.getData().get("messageID");
                            // A non-numeric messageID makes Integer.parseInt throw
                            // NumberFormatException, which is not caught in this method.
                            if (messageIdValue != null) messageID = Integer.parseInt(messageIdValue);

                        }
                        String title = null;
                        if (remoteMessage.getData().containsKey("title")) {

                            title = remoteMessage.getData().get("title");

                        }
                        String text = null;
                        if (remoteMessage.getData().containsKey("text")) {

                            text = remoteMessage.getData().get("text");

                        }
                        String mediaUrl = null;
                        if (remoteMessage.getData().containsKey("media_url")) {

                            mediaUrl = remoteMessage.getData().get("media_url");

                        }
                        String mediaType = null;
                        if (remoteMessage.getData().containsKey("media_type")) {

                            mediaType = remoteMessage.getData().get("media_type");

                        }
                        String buttonText = null;
                        if (remoteMessage.getData().containsKey("button_text")) {

                            buttonText = remoteMessage.getData().get("button_text");

                        }
                        String link = null;
                        if (remoteMessage.getData().containsKey("link")) {

                            link = remoteMessage.getData().get("link");

                        }
                        boolean useDeviceTime = false;
                        if (remoteMessage.getData().containsKey("use_device_time")) {

                            // parseBoolean gives true only for "true" in any letter case; any
                            // other value, null included, gives false.
                            Boolean val = Boolean.parseBoolean(remoteMessage.getData().get("use_device_time"));
                            if (val != null) useDeviceTime = val;

                        }
                        String pushTimestamp = null;
                        if (remoteMessage.getData().containsKey("notification_time")) {

                            pushTimestamp = remoteMessage.getData().get("notification_time");

                        }
                        String activeFromTimestamp = null;
                        if (remoteMessage.getData().containsKey("campaign_active_from")) {

                            activeFromTimestamp = remoteMessage.getData().get("campaign_active_from");

                        }
                        String activeToTimestamp = null;
                        if (remoteMessage.getData().containsKey("campaign_active_to")) {

                            activeToTimestamp = remoteMessage.getData().get("campaign_active_to");

                        }
                        // Without a usable id (still -1) or a non-empty title, nothing is shown
                        // and MarketingMessageWorker is enqueued instead; a payload with messageID
                        // "12" but no title takes this path.
                        if (messageID < 0 || title == null || title.isEmpty()) {

                            MarketingMessageWorker.enqueueWork();

                        }
                        else {

                            Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - minimum requirements for marketing-push fulfilled");
                            MarketingMessageContent marketingMessageData = new MarketingMessageContent(messageID, title, text, mediaUrl, mediaType, buttonText, link, null);
                            marketingMessageData.setUseDeviceTimezone(useDeviceTime);
                            // Timestamps are passed on as the raw strings received, or null when
                            // the key is absent.
                            marketingMessageData.setCampaignNotificationTime(pushTimestamp);
                            marketingMessageData.setCampaignActiveFrom(activeFromTimestamp);
                            marketingMessageData.setCampaignActiveTo(activeToTimestamp);
                            // Applies the same campaign timing rule as the direct test push above.
                            if (marketingMessageData.campaignIsNotActiveYet() || marketingMessageData.campaignIsCurrentlyActive(true)) {

                                if (marketingMessageData.campaignPushNotificationTimeHasNotPassedYet()) {

                                    PushNotificationHelper.scheduleMarketingNotification(marketingMessageData);

                                }
                                else {

                                    PushNotificationHelper.showMarketingNotification(marketingMessageData);

                                }

                            }

                        }
                        break;

                    }
                    case "marketing": {

                        Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - datamessage - datapush-Type is marketing");
                        // in the foreground, update the translations instead of showing the marketing push
                        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && MyApplication.getInstance().isReady()) {

                            Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - marketing msg - call Lokalise.updateTranslations");
                            // Refreshes Lokalise translations and stamps
                            // MyApplication.sessionStartMillis with the current time; no
                            // notification is shown in this state.
                            Lokalise.updateTranslations();
                            MyApplication.sessionStartMillis = System.currentTimeMillis();

                        }
                        else {

                            // Outside that state the worker is always enqueued. A decoded response
                            // whose notification time has already passed is also processed at
                            // once, and one still in the future is not processed here.
                            MarketingMessageWorker.enqueueWork();

                            if (remoteMessage.getData().containsKey("response")){

                                MarketingMessageContent marketingMessageData = PushNotificationHelper.decodeMarketingMessageContent(remoteMessage.getData().get("response"));
                                if (!marketingMessageData.campaignPushNotificationTimeHasNotPassedYet()) MarketingMessageWorker.processContent(marketingMessageData);

                            }

                        }
                        break;

                    }
                    case "create_profile_debug": {

                        Logger2.log(TAG, "FirebaseDebug:    onMessageReceived() - datamessage - datapush-Type is create_profile_debug");
                        // Only enqueues ProfileDebugWorker; no other payload key is read.
                        ProfileDebugWorker.enqueueWork();
                        break;

                    }
                    // Unknown types are ignored.
                    default: break;

                }

                }

            }

            // Reached for every data payload after the type dispatch, whether or not a type
            // matched.
            super.onMessageReceived(remoteMessage);

        }

    }

    /**
     * Called when the FCM registration token changes; a new token is passed on to the backend.
     */
    @Override
    public void onNewToken(@NonNull String newToken) {

        // The full token is logged before anything else runs.
        Logger2.log(TAG, "FirebaseDebug:    onNewToken(newToken = " + newToken + ")");

        super.onNewToken(newToken);

        // Registers only a token that differs from DeviceConstants.cachedName, so a repeated
        // identical token triggers no second registerFcmToken call; the cache is updated before
        // that call.
        if (!newToken.equals(DeviceConstants.cachedName)) {

            DeviceConstants.cachedName = newToken;
            DataService.getInstance().registerFcmToken(DeviceConstants.cachedName);

        }

    }
}
