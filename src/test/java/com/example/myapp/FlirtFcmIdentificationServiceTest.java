package com.example.myapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.google.firebase.messaging.RemoteMessage;

import dating.tindoo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FlirtFcmIdentificationServiceTest extends AppTestBase {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void marketingPushPostsItsNotification() {
        logIn();
        controller.pause().stop();

        // the message names its text by key (Lokalise, else the string resource of that name)
        push("marketing", marketingResponse(7, "promo_tile_unavailable_notification", -HOUR));

        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(activity.getString(R.string.promo_tile_unavailable_notification), posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void logIn() {
        startApp();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DataService.getInstance().authorizeUserNormally2("username", "anna", "secret123", true, true);
        waitFor("login", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
    }

    private void push(String type, String response) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("response", response);
        Robolectric.setupService(FlirtFcmIdentificationService.class).onMessageReceived(new RemoteMessage(data));
        idle(500);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A campaign running since yesterday, its notification time offset from now; base64 JSON as the server pushes it. */
    private static String marketingResponse(int messageId, String text, long notificationOffset) {
        long now = System.currentTimeMillis();
        String json = "{\"messageID\":" + messageId + ",\"title\":\"Sale\",\"text\":\"" + text + "\",\"use_device_time\":false"
                + ",\"campaign_active_from\":\"" + iso(now - 24 * HOUR) + "\",\"campaign_active_to\":\"" + iso(now + 24 * HOUR)
                + "\",\"notification_time\":\"" + iso(now + notificationOffset) + "\"}";
        return Base64.getEncoder().encodeToString(json.getBytes());
    }

    private static String iso(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date(millis));
    }
}
