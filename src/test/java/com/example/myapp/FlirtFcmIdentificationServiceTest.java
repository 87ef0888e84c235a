/*
 * Feeds data pushes to FlirtFcmIdentificationService.onMessageReceived and checks the results:
 * notifications through the shadow NotificationManager, or effects on the server and the marketing
 * cache for the worker pushes. Each test logs in with POST_NOTIFICATIONS granted. Most then pause
 * and stop the activity so the pushes arrive with no screen in front. push idles 500 ms after each
 * message, so the asserts that follow see anything posted within that time.
 */
package com.example.myapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.example.myapp.DataServices.DataCachingManager;
import com.google.firebase.messaging.RemoteMessage;

import dating.tindoo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Base64;
import java.util.List;

import testsupport.AppTestBase;

import static testsupport.Campaigns.HOUR;
import static testsupport.Campaigns.campaign;
import static testsupport.Campaigns.iso;
import static testsupport.Online.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlirtFcmIdentificationServiceTest extends AppTestBase {

    @Test
    public void marketingPushPostsItsNotification() {
        logIn();
        // The activity is paused and stopped so the push arrives while no screen is in front.
        controller.pause().stop();

        // the message names its text by key (Lokalise, else the string resource of that name)
        push("marketing", "response", campaign(7, "promo_tile_unavailable_notification", -HOUR));

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        // Exactly one notification is expected; its text must equal the string resource named in
        // the push.
        assertEquals(1, posted.size());
        assertEquals(activity.getString(R.string.promo_tile_unavailable_notification), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void workerPushesRunTheirWorkers() {
        online();
        logIn();
        // The cache starts empty, so the later wait shows that the marketing_test push filled it.
        assertTrue(DataCachingManager.getInstance().getMarketingMessages().isEmpty());

        // create_profile_debug: ProfileDebugWorker sends the current profile to the server
        push("create_profile_debug");
        // Exactly one report is expected, so the push must trigger a single send.
        waitFor("the profile report on the server", 10000, () -> server.getDebugReportCount("anna") == 1);

        // marketing_test without id and title: MarketingMessageWorker fetches the campaigns instead
        push("marketing_test");
        waitFor("the server's campaigns cached", 10000, () -> !DataCachingManager.getInstance().getMarketingMessages().isEmpty());
    }

    @Test
    public void pushRules() {
        logIn();
        controller.pause().stop();
        long now = System.currentTimeMillis();

        // a campaign that has already ended is dropped
        push("marketing_direct_push_test", "response", Base64.getEncoder().encodeToString(("{\"messageID\":5,\"title\":\"Old\",\"text\":\"x\""
                + ",\"campaign_active_from\":\"" + iso(now - 48 * HOUR) + "\",\"campaign_active_to\":\"" + iso(now - 24 * HOUR)
                + "\",\"notification_time\":\"" + iso(now - 30 * HOUR) + "\"}").getBytes()));
        // Nothing may be posted for the ended campaign.
        assertEquals(0, shadowOf(notificationManager()).size());

        // marketing_test builds the campaign from its keys; a passed notification time shows it now, and only once
        String[] campaign = {"messageID", "9", "title", "Sale", "text", "promo_tile_expired_notification",
                "campaign_active_from", iso(now - 24 * HOUR), "campaign_active_to", iso(now + 24 * HOUR), "notification_time", iso(now - HOUR)};
        push("marketing_test", campaign);
        assertEquals(1, shadowOf(notificationManager()).size());
        assertEquals(activity.getString(R.string.promo_tile_expired_notification),
                shadowOf(notificationManager()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Clearing the posted notifications means the next size check sees only what the second,
        // identical push posts; it must be 0 because campaign 9 was already shown.
        notificationManager().cancelAll();
        push("marketing_test", campaign);
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void campaignIsShownAfterAnotherWhoseIdEndsWithItsId() {
        logIn();
        controller.pause().stop();

        // campaign 42 shown first does not count as campaign 2 shown
        push("marketing", "response", campaign(42, "promo_tile_unavailable_notification", -HOUR));
        // The second push must still post, so shown ids are compared whole and 42 does not count
        // as 2.
        assertEquals(1, shadowOf(notificationManager()).size());
        notificationManager().cancelAll();
        push("marketing", "response", campaign(2, "promo_tile_expired_notification", -HOUR));
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    private void logIn() {
        startApp();
        // Granted on the application's shadow so posting is permitted on SDK levels that require
        // the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login("anna", "secret123");
    }

    /** A data push of the type with the given key/value pairs, as FCM hands it to the service. */
    private void push(String type, String... keyValues) {
        Bundle data = new Bundle();
        data.putString("type", type);
        // Reads keyValues two at a time; an odd count throws ArrayIndexOutOfBoundsException at the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        // setupService builds a new service instance for every push, so the shown-once rule in
        // pushRules rests on state kept outside the service instance.
        Robolectric.setupService(FlirtFcmIdentificationService.class).onMessageReceived(new RemoteMessage(data));
        idle(500);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
