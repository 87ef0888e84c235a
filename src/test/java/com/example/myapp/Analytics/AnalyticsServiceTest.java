/*
 * Checks analytics and consent side effects in the running app: a page visit counted against a
 * configured event, the consent sheet's write to the server settings, and a marketing push shown
 * as a fullscreen message and then closed. The event configuration is set into the analytics
 * service by reflection, and the push is handed straight to the messaging service rather than
 * arriving from outside.
 */
package com.example.myapp.Analytics;

import android.os.Bundle;
import android.view.View;

import com.example.myapp.FlirtFcmIdentificationService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import dating.tindoo.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.Campaigns.HOUR;
import static testsupport.Campaigns.iso;

public class AnalyticsServiceTest extends AppTestBase {

    @Test
    public void legalConsentScreenRecordsItsEvent() throws Exception {
        startApp();
        // The event configuration is hidden text the build can't read (Decryptor); the test gives it one event.
        EventConfiguration configuration = new ObjectMapper().readValue(
                "{\"events\":{\"EVENT_ID_ONBOARDING_LEGALS_SHOWN\":{\"event_name\":\"onboarding_legals_shown\",\"limit_per_install\":1,\"send_to_firebase\":true}}}",
                EventConfiguration.class);
        // Replaces the service's private configuration field, so this one event is defined for the
        // visit below.
        ReflectionHelpers.setField(AnalyticsService.getInstance(), "eventConfiguration", configuration);

        // Opening the consent page is what records the event. The idle lets that work run.
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
        idle(500);

        // One visit gives a count of 1.
        assertEquals(1, AnalyticsService.getInstance().getCountForTrackingEvent("EVENT_ID_ONBOARDING_LEGALS_SHOWN"));
    }

    @Test
    public void acceptedConsentTurnsTheDailyMailOnAndLeavesTheOtherSettings() {
        // Turns the daily mail off on the server first and keeps the full settings JSON it answers
        // with.
        String before = callAs("anna", "PUT", "api/settings", "{\"notification_email_daily\":false}");
        loginAs("anna");
        // the consent sheet comes before the app has loaded the settings
        acceptConsentSheet();
        waitFor("daily mail on", 10000, () -> callAs("anna", "GET", "api/settings", null).contains("\"notification_email_daily\":true"));
        // Only that one key may change: the whole settings text must equal the earlier answer with
        // that value flipped.
        assertEquals(before.replace("\"notification_email_daily\":false", "\"notification_email_daily\":true"), callAs("anna", "GET", "api/settings", null));
    }

    @Test
    public void marketingMessageWithoutEventsIsShownAndClosed() {
        loginAs("anna");
        // a marketing push built from its keys carries no event definitions; id 0 is tracked on every showing
        long now = System.currentTimeMillis();
        Bundle data = new Bundle();
        // The payload is built from string pairs. The campaign window spans a day on each side of
        // now and the notification time lies an hour back, so the message is due.
        for (String[] kv : new String[][]{{"type", "marketing_test"}, {"messageID", "0"}, {"title", "Sale"}, {"text", "promo_tile_expired_notification"},
                {"campaign_active_from", iso(now - 24 * HOUR)}, {"campaign_active_to", iso(now + 24 * HOUR)}, {"notification_time", iso(now - HOUR)}}) {
            data.putString(kv[0], kv[1]);
        }
        // The push is delivered straight to the messaging service's receive handler.
        Robolectric.setupService(FlirtFcmIdentificationService.class).onMessageReceived(new RemoteMessage(data));
        View close = activity.findViewById(R.id.notification_close_fullscreen_touch);
        waitFor("the fullscreen message", 10000, close::isShown);

        close.performClick();
        advance(1000);
        // The close area is hidden after the click, so the message has closed.
        assertFalse(close.isShown());
    }
}
