package com.example.myapp.DataServices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.PushNotificationHelper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

/**
 * Background work for marketing messages (WorkManager, configured by MyApplication). A request
 * run asks the server for the marketing message list; DataService caches the answer, which
 * schedules each message's alarm again. A periodic run does the same while a user is logged in.
 * A message run, scheduled for a message's notification time, shows that message in case its
 * alarm did not (the alarm's own delivery cancels it).
 */
public class MarketingMessageWorker extends Worker {

    private static final String TAG = "MarketingMessageWorker";
    private static final String WORK_NAME_REQUEST = "marketing_messages_request";
    private static final String WORK_NAME_REFRESH = "marketing_messages_refresh";
    private static final String WORK_NAME_MESSAGE_PREFIX = "marketing_message_";
    private static final String WORK_TAG_MESSAGE = "marketing_message";
    private static final String KEY_MESSAGE_ID = "message_id";
    /** A request started less than this before a run makes the run skip its own request. */
    private static final long MIN_REQUEST_INTERVAL_MILLIS = 60 * 1000L;
    private static final long REFRESH_INTERVAL_HOURS = 12L;

    /**
     * When the last marketing messages request started; DataService.requestMarketingPush sets it.
     */
    public static volatile long lastRequestTimestamp = 0L;

    public MarketingMessageWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private static WorkManager workManager() {
        return WorkManager.getInstance(MyApplication.getInstance());
    }

    private static Constraints networkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /**
     * Requests the marketing message list once the network is there. A request already queued is
     * kept.
     */
    public static void enqueueWork() {
        Logger2.log(TAG, "marketingPushNotifDebug:    enqueueWork()");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketingMessageWorker.class)
                .setConstraints(networkConstraints())
                .build();
        workManager().enqueueUniqueWork(WORK_NAME_REQUEST, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Starts the periodic list refresh. replaceExisting restarts its period (as after a login);
     * otherwise a running refresh is kept.
     */
    public static void schedule(boolean replaceExisting) {
        Logger2.log(TAG, "marketingPushNotifDebug:    schedule(replaceExisting = " + replaceExisting + ")");
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(MarketingMessageWorker.class, REFRESH_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraints())
                .build();
        workManager().enqueueUniquePeriodicWork(WORK_NAME_REFRESH,
                replaceExisting ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Called once a list from the server is cached (its messages are scheduled one by one through
     * PushNotificationHelper): keeps the periodic refresh running.
     */
    public static void schedule(@NonNull MarketingMessageContent[] marketingMessageContents) {
        Logger2.log(TAG, "marketingPushNotifDebug:    schedule() - cached messages: " + marketingMessageContents.length);
        schedule(false);
    }

    /**
     * After a reboot the alarms are gone: the list is requested again, which schedules them anew.
     */
    public static void refreshWork(boolean replaceExisting) {
        Logger2.log(TAG, "marketingPushNotifDebug:    refreshWork(replaceExisting = " + replaceExisting + ")");
        enqueueWork();
        schedule(replaceExisting);
    }

    /**
     * Schedules a run at the message's notification time; scheduling the same message again
     * replaces its run.
     */
    public static void scheduleWork(@NonNull MarketingMessageContent marketingMessageContent) {
        if (marketingMessageContent.getCampaignNotificationDate() == null) {
            return;
        }
        long delay = Math.max(0L, marketingMessageContent.getCampaignNotificationDate().getTime() - System.currentTimeMillis());
        Logger2.log(TAG, "marketingPushNotifDebug:    scheduleWork() - messageId = " + marketingMessageContent.getMessageId() + " - delay = " + delay);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MarketingMessageWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putInt(KEY_MESSAGE_ID, marketingMessageContent.getMessageId()).build())
                .addTag(WORK_TAG_MESSAGE)
                .build();
        workManager().enqueueUniqueWork(WORK_NAME_MESSAGE_PREFIX + marketingMessageContent.getMessageId(), ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Cancels every scheduled message run.
     */
    public static void cancelScheduledWork() {
        workManager().cancelAllWorkByTag(WORK_TAG_MESSAGE);
    }

    /**
     * On logout: cancels all marketing work.
     */
    public static void cancelAll() {
        Logger2.log(TAG, "marketingPushNotifDebug:    cancelAll()");
        workManager().cancelUniqueWork(WORK_NAME_REQUEST);
        workManager().cancelUniqueWork(WORK_NAME_REFRESH);
        workManager().cancelAllWorkByTag(WORK_TAG_MESSAGE);
        lastRequestTimestamp = 0L;
    }

    /**
     * The message's alarm has fired, so its scheduled run is not needed any more.
     */
    public static void onMessageReceived(@NonNull MarketingMessageContent marketingMessageContent) {
        workManager().cancelUniqueWork(WORK_NAME_MESSAGE_PREFIX + marketingMessageContent.getMessageId());
    }

    /**
     * A message whose notification time has passed is shown now (PushNotificationHelper shows each
     * message only once).
     */
    public static void processContent(@NonNull MarketingMessageContent marketingMessageContent) {
        Logger2.log(TAG, "marketingPushNotifDebug:    processContent() - messageId = " + marketingMessageContent.getMessageId());
        onMessageReceived(marketingMessageContent);
        PushNotificationHelper.showMarketingNotification(marketingMessageContent);
    }

    @NonNull
    @Override
    public Result doWork() {
        int messageId = getInputData().getInt(KEY_MESSAGE_ID, -1);
        if (messageId >= 0) {
            MarketingMessageContent cached = null;
            ArrayList<MarketingMessageContent> marketingMessages = DataCachingManager.getInstance().getMarketingMessages();
            synchronized (marketingMessages) {
                for (MarketingMessageContent marketingMessageContent : marketingMessages) {
                    if (marketingMessageContent.getMessageId() == messageId) {
                        cached = marketingMessageContent;
                        break;
                    }
                }
            }
            if (cached != null) {
                processContent(cached);
                return Result.success();
            }
            // Not cached in this process: the list is requested instead.
        }

        String loginStorage = SharedPreferencesManager.getInstance().restoreApiKeyAndLoginStatus();
        if (loginStorage == null || loginStorage.isEmpty()) {
            Logger2.log(TAG, "marketingPushNotifDebug:    doWork() - user is logged out");
            return Result.success();
        }
        if (System.currentTimeMillis() - lastRequestTimestamp < MIN_REQUEST_INTERVAL_MILLIS) {
            Logger2.log(TAG, "marketingPushNotifDebug:    doWork() - requested just now");
            return Result.success();
        }
        DataService.getInstance().requestMarketingPush(null);
        return Result.success();
    }
}
