package legal;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LegalJobsTest extends AppTestBase {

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        idle(500);
        assertEquals(PageIdentifier.Page_Legal_GeneralTerms, ViewManager.getInstance().getCurrentPage2());
        List<WebView> webViews = new ArrayList<>();
        collectWebViews(activity.getWindow().getDecorView(), webViews);
        List<String> urls = new ArrayList<>();
        for (WebView w : webViews) urls.add(shadowOf(w).getLastLoadedUrl());
        assertTrue(urls.toString(), urls.stream().anyMatch(u -> u != null && u.startsWith(server.getBaseUrl()) && u.contains("terms")));
    }
}
