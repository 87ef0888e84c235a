/*
 * Checks that a remote-config value replaces the server's setting. The test reads the server's
 * image-messages flag and expects BasicRegistrationInformation to agree. It then passes a new
 * FirebaseRemoteConfig to configureRemoteConfig, together with a JSON object holding the opposite
 * value. Afterwards the application must hold that config instance, the image flag must be
 * flipped, and the smallest-product flag, which the JSON leaves out, must still equal the
 * server's.
 */
package app.remoteconfig;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rule the app reads remote config by: a key with a value (source not static) overrides the
 * server's setting; a key without one keeps the server's setting.
 */
public class RemoteConfigTest extends AppTestBase {

    @Test
    public void configuredValuesOverrideTheServersSettings() throws Exception {
        startApp();
        BasicRegistrationInformation info = BasicRegistrationInformation.getInstance();
        boolean serverImageMessages = ApiClient.getInstance().getEnableImageMessages();
        assertEquals(serverImageMessages, info.isImageMessagesEnabled());

        FirebaseRemoteConfig remoteConfig = new FirebaseRemoteConfig();
        AnalyticsService.getInstance().configureRemoteConfig(remoteConfig,
                new ObjectMapper().readTree("{\"enable_image_messages\":\"" + !serverImageMessages + "\"}"));
        idle(200);

        // assertSame checks identity, proving the app keeps the instance it was passed and does
        // not make its own.
        assertSame(remoteConfig, MyApplication.getInstance().getRemoteConfig());
        assertEquals(!serverImageMessages, info.isImageMessagesEnabled());
        assertEquals(ApiClient.getInstance().getHideSmallestProductUntilFirstSale(), info.isSmallestProductHidden());
    }
}
