package com.example.myapp;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

/** A link the manifest declares, opened while the app runs, shows its page. */
public class DeepLinkTest extends AppTestBase {

    @Test
    public void passwordResetLinkOpensTheForgotPasswordPageWithItsToken() {
        startApp();
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path(activity.getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX) + "/tok123").build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        idle(1000);
        assertEquals(Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD, ViewManager.getInstance().getCurrentPage2());
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("tok123", page.getArguments().getString(Identifiers.ParameterKeysIdentifiers.param1.name()));
    }

    @Test
    public void luckySpinLinkOpensTheLuckySpinForALoggedInUser() {
        loginAs("anna");
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path(activity.getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_PREFIX) + activity.getString(R.string.IDS_MANIFEST_DEEPLINK_PATH_TO_LUCKY_SPIN)).build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        idle(1000);
        assertEquals(Identifiers.PageIdentifier.PAGE_LUCKY_SPIN, ViewManager.getInstance().getCurrentPage2());
    }
}
