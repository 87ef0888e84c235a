/*
 * Builds https links from the manifest's string resources, hands them to the running activity
 * through controller.newIntent, and checks the page ViewManager shows. A password reset link with
 * an unknown ticket ends on the login page with no current user. The lucky spin link opens the
 * lucky spin page for a logged-in user.
 */
package com.example.myapp;

import android.content.Intent;
import android.net.Uri;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A link the manifest declares, opened while the app runs. */
public class DeepLinkTest extends AppTestBase {

    @Test
    public void passwordResetLinkWithAnUnknownTicketSignsNobodyIn() {
        startApp();
        acceptConsentSheet();
        // The path is the reset prefix plus /tok123, a ticket the server does not know.
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path(activity.getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX) + "/tok123").build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        // Each poll calls advance(200) before checking the page, and the wait gives up after 10000
        // ms.
        waitFor("login page", 10000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LOGIN;
        });
        // The unknown ticket must leave the cache without a current user.
        assertNull(DataCachingManager.getInstance().getCurrentUser());
    }

    @Test
    public void luckySpinLinkOpensTheLuckySpinForALoggedInUser() {
        loginAs("anna");
        // The prefix and the lucky spin part are joined with no separator added here, so any slash
        // between them must come from the string resources.
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path(activity.getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_PREFIX) + activity.getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_LUCKY_SPIN)).build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        // The check follows a fixed one-second idle rather than a poll, so slower navigation would
        // fail the assert.
        idle(1000);
        assertEquals(Identifiers.PageIdentifier.PAGE_LUCKY_SPIN, ViewManager.getInstance().getCurrentPage2());
    }
}
