package com.example.myapp.Analytics;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

public class AnalyticsServiceTest extends AppTestBase {

    @Test
    public void legalConsentScreenRecordsItsEvent() throws Exception {
        startApp();
        // The event configuration is hidden text the build can't read (Decryptor); the test gives it one event.
        EventConfiguration configuration = new ObjectMapper().readValue(
                "{\"events\":{\"EVENT_ID_ONBOARDING_LEGALS_SHOWN\":{\"event_name\":\"onboarding_legals_shown\",\"limit_per_install\":1,\"send_to_firebase\":true}}}",
                EventConfiguration.class);
        ReflectionHelpers.setField(AnalyticsService.getInstance(), "eventConfiguration", configuration);

        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
        idle(500);

        assertEquals(1, AnalyticsService.getInstance().getCountForTrackingEvent("EVENT_ID_ONBOARDING_LEGALS_SHOWN"));
    }

    @Test
    public void acceptedConsentTurnsTheDailyMailOnAndLeavesTheOtherSettings() {
        String before = callAs("anna", "PUT", "api/settings", "{\"notification_email_daily\":false}");
        loginAs("anna");
        // the consent sheet comes before the app has loaded the settings
        acceptConsentSheet();
        waitFor("daily mail on", 10000, () -> callAs("anna", "GET", "api/settings", null).contains("\"notification_email_daily\":true"));
        assertEquals(before.replace("\"notification_email_daily\":false", "\"notification_email_daily\":true"), callAs("anna", "GET", "api/settings", null));
    }
}
