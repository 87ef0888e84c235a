/*
 * Checks the first screen shown before login against what the test server allows. With the
 * server's config, the social login buttons are hidden, the terms, privacy and support links show
 * text, and the login button opens the login page. With social logins on, the Apple button loads
 * Apple's authorize page in a web view and the Google button falls back to Google's sign-in
 * activity. When either signs nobody in, the start screen stays current and no user is cached.
 * Each test starts the app and accepts the consent sheet before touching the screen.
 */
package com.example.myapp.UserInterface.StartView;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Map;

public class StartScreenTest extends AppTestBase {

    @Test
    public void socialButtonsFollowTheServerConfigAndLoginOpensTheLoginPage() {
        startApp();
        acceptConsentSheet();
        // the stand-in's api/config disables Facebook, Google and Apple login
        waitFor("config applied", 5000, () -> activity.findViewById(R.id.initial_app_start_btn_continue_with_facebook).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_btn_continue_with_apple).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_continue_with_google).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.initial_app_start_btn_continue_with_instagram).getVisibility());
        // the links to the terms, the privacy policy and the support show their words
        for (int link : new int[]{R.id.initial_app_start_tv_generalterms, R.id.initial_app_start_tv_privacy_policy, R.id.initial_app_start_tv_contact_support}) {
            View v = activity.findViewById(link);
            assertTrue(v.isShown() && v.getHeight() > 0 && ((TextView) v).getText().length() > 0);
        }

        activity.findViewById(R.id.initial_app_start_btn_login).performClick();
        // The page switch goes through ViewManager; 300 ms of idling lets it happen before the
        // current page is read.
        idle(300);
        assertEquals(PageIdentifier.PAGE_LOGIN, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void appleWebLoginThatSignsNobodyInShowsTheErrorAndReturnsToTheStartScreen() {
        // Social logins are switched on before the app starts, so the config it fetches shows the
        // Apple button.
        server.setSocialLogins(true);
        startApp();
        acceptConsentSheet();
        waitFor("Apple button", 5000, () -> activity.findViewById(R.id.initial_app_start_btn_continue_with_apple).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.initial_app_start_btn_continue_with_apple).performClick();
        idle(500);
        assertEquals(PageIdentifier.PAGE_WEB_LOGIN, ViewManager.getInstance().getCurrentPage2());
        WebView web = activity.findViewById(R.id.web_login_fragment_webview);
        // Only the start of the address is compared; the query parameters are not checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize"));

        // Apple's page sends the browser back to the app's address without an id token
        Uri back = Uri.parse("https://dating.example/auth/apple/callback.json#error=user_cancelled_authorize");
        // The web view's client is called by hand with a main-frame redirect to the callback
        // address, as the browser would be on Apple's answer. The part after # carries an error
        // and no id token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return back; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        String error = activity.getString(R.string.random_error_notif_text);
        // Each check moves the clock 200 ms; the whole decor view is searched, since the
        // notification is not part of the page's fragment.
        waitFor("error notification", 5000, () -> {
            advance(200);
            return shows(activity.getWindow().getDecorView(), error);
        });
        assertEquals(PageIdentifier.PAGE_INITIAL_APP_START, ViewManager.getInstance().getCurrentPage2());
        // The failed login leaves no current user in the cache.
        assertNull(DataCachingManager.getInstance().getCurrentUser());
    }

    @Test
    public void googleSignInThatSignsNobodyInHidesTheSplashAndStaysOnTheStartScreen() {
        // a device with Play services but no credential provider (Robolectric's own credential
        // system service takes requests and never answers, so it is switched off)
        playServicesPresent();
        ShadowServiceManager.setServiceAvailability("credential", false);
        server.setSocialLogins(true);
        startApp();
        acceptConsentSheet();
        View google = activity.findViewById(R.id.initial_app_start_continue_with_google);
        waitFor("Google button", 5000, () -> {
            advance(200);
            return google.getVisibility() == View.VISIBLE && !ViewManager.getInstance().isSplashScreenVisible();
        });
        // the button is as tall as its words need
        int shown = google.getHeight();
        // Measuring at the laid-out width with unbounded height gives the height the text needs.
        // The laid-out height must be at least that, so the words are not cut off.
        google.measure(View.MeasureSpec.makeMeasureSpec(google.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(shown >= google.getMeasuredHeight());
        google.performClick();
        idle(300);

        // the credential manager finds no provider twice; the app falls back to Google's sign-in screen
        assertTrue(ViewManager.getInstance().isSplashScreenVisible());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Matching only the class name's ending keeps the check independent of the sign-in
        // activity's package.
        assertTrue(signIn.intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        // A cancelled result with no data is what the sign-in screen returns when the user backs
        // out.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        waitFor("splash hidden", 5000, () -> {
            advance(200);
            return !ViewManager.getInstance().isSplashScreenVisible();
        });
        // After the cancel, the start page stays current and no user is cached.
        assertEquals(PageIdentifier.PAGE_INITIAL_APP_START, ViewManager.getInstance().getCurrentPage2());
        assertNull(DataCachingManager.getInstance().getCurrentUser());
    }
}
