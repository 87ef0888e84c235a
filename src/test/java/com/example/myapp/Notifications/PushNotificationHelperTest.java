/*
 * Covers campaigns that reach the user later. A push with a future notification time schedules an
 * alarm instead of posting, and firing that alarm through ShadowAlarmManager posts the
 * notification. A BOOT_COMPLETED broadcast to PushNotificationHelper has the campaigns fetched
 * into the cache again. Both tests stop the activity after login so this work runs with no screen
 * in front.
 */
package com.example.myapp.Notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.FlirtFcmIdentificationService;
import com.google.firebase.messaging.RemoteMessage;

import dating.tindoo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;


import testsupport.AppTestBase;

import static testsupport.Campaigns.HOUR;
import static testsupport.Campaigns.campaign;
import static testsupport.Campaigns.iso;
import static testsupport.Online.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationHelperTest extends AppTestBase {

    @Test
    public void scheduledMarketingAlarmFiresAndPosts() {
        startApp();
        // POST_NOTIFICATIONS is granted on the application shadow before login so the later
        // notification can be posted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login("anna", "secret123");
        controller.pause().stop();

        // a campaign push whose notification time is an hour ahead is scheduled, not shown
        Bundle data = new Bundle();
        data.putString("type", "marketing_direct_push_test");
        data.putString("response", campaign(8, "promo_tile_expired_notification", HOUR));
        Robolectric.setupService(FlirtFcmIdentificationService.class).onMessageReceived(new RemoteMessage(data));
        idle(300);
        NotificationManager notificationManager = (NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted yet: the notification time is an hour ahead.
        assertEquals(0, shadowOf(notificationManager).size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE));
        // peekNextScheduledAlarm returns the alarm without removing it, or null if none is
        // scheduled; assertNotNull shows the push scheduled one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // fireAlarm sends the alarm's intent at once, without waiting out the hour.
        alarms.fireAlarm(alarm);
        idle(500);

        // Firing the alarm must post exactly one notification, with the text of the resource named
        // in the push.
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals(activity.getString(R.string.promo_tile_expired_notification), shadowOf(notificationManager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootFetchesTheCampaignsAgain() {
        online();
        startApp();
        login("anna", "secret123");
        controller.pause().stop();
        // The cache is empty after login, so the later wait shows that the boot broadcast filled
        // it.
        assertTrue(DataCachingManager.getInstance().getMarketingMessages().isEmpty());

        // the alarms are gone after a reboot: MarketingMessageWorker asks the server for the campaigns again
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, PushNotificationHelper.class));

        waitFor("the server's campaigns cached", 10000, () -> !DataCachingManager.getInstance().getMarketingMessages().isEmpty());
    }
}
