/*
 * Logs in, hands a new token to a service instance built by Robolectric.setupService, and polls
 * the server for up to 10 seconds until that user's device tokens contain it.
 */
package com.example.myapp;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.AppTestBase;

/** FlirtFcmIdentificationService.onNewToken: a new push token is registered on the server. */
public class FcmTokenTest extends AppTestBase {

    @Test
    public void newTokenReachesTheServer() {
        loginAs("anna");

        Robolectric.setupService(FlirtFcmIdentificationService.class).onNewToken("device-token-1");

        waitFor("the token on the server", 10000, () -> server.getDeviceTokens("anna").contains("device-token-1"));
    }
}
