/*
 * Starts from the app's first screen, taps the terms and the privacy links, and checks which legal
 * page and tab show. It also checks that the web views loaded their pages from this test's
 * StubServer. loadedUrls walks the decor view for web views and reads the last URL each one's
 * shadow recorded.
 */
package legal;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.myapp.ViewManager;
import com.google.android.material.tabs.TabLayout;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LegalJobsTest extends AppTestBase {

    /**
     * A depth-first walk that adds every WebView found anywhere under v to out, in tree order.
     */
    private static void collectWebViews(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectWebViews(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void termsLinkOnTheStartScreenShowsTheServersTerms() {
        startApp();
        activity.findViewById(R.id.initial_app_start_tv_generalterms).performClick();
        // Moves the main looper's clock on by 1000 ms, so the app's delayed page change runs
        // before the page is checked.
        advance(1000);
        assertEquals(PageIdentifier.Page_Legal_GeneralTerms, ViewManager.getInstance().getCurrentPage2());
        List<String> urls = loadedUrls();
        // The URL list is the failure message. An entry can be null for a web view that has loaded
        // nothing, hence the null check.
        assertTrue(urls.toString(), urls.stream().anyMatch(u -> u != null && u.startsWith(server.getBaseUrl()) && u.contains("terms")));
    }

    @Test
    public void privacyLinkShowsThePrivacyTabAndImprintTabItsPage() {
        startApp();
        activity.findViewById(R.id.initial_app_start_tv_privacy_policy).performClick();
        advance(1000);
        TabLayout tabs = activity.findViewById(R.id.legal_container_fragment_tab_layout);
        // Tab positions count from zero, so 1 is the second tab, the one the privacy link opens.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(loadedUrls().toString(), loadedUrls().contains(server.getBaseUrl() + "privacy"));

        // Clicks the third tab's view as a user tap would. The URL asserted next shows it is the
        // imprint tab.
        tabs.getTabAt(2).view.performClick();
        advance(1000);
        assertTrue(loadedUrls().toString(), loadedUrls().contains(server.getBaseUrl() + "imprint"));
    }

    /** The URLs the web views on screen loaded last. */
    private List<String> loadedUrls() {
        List<WebView> webViews = new ArrayList<>();
        collectWebViews(activity.getWindow().getDecorView(), webViews);
        List<String> urls = new ArrayList<>();
        for (WebView w : webViews) urls.add(shadowOf(w).getLastLoadedUrl());
        return urls;
    }
}
