package testsupport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps the people-area tests share: the app's own login, text on screen, and calls as another user. */
public abstract class PeopleSteps extends AppTestBase {

    protected void loginAs(String user) {
        startApp();
        DataService.getInstance().authorizeUserNormally2("username", user, "secret123", true, true);
        waitFor("login", 15000, () -> ViewManager.getInstance().getCurrentPage2() != Identifiers.PageIdentifier.PAGE_INITIAL_APP_START
                || com.example.myapp.DataServices.DataCachingManager.getInstance().getCurrentUser() != null);
        idle(1000);
    }

    protected static boolean shows(View v, String text) {
        if (v == null) return false;
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A REST call to the server stand-in as another seeded user (logs that user in first). */
    protected String callAs(String user, String method, String path, String json) {
        String login = http("POST", "api/auth/login", null, "{\"type\":\"username\",\"identifier\":\"" + user + "\",\"auth\":\"secret123\"}");
        String key = login.replaceAll(".*\"api_key\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        return http(method, path, key, json);
    }

    private String http(String method, String path, String key, String json) {
        try {
            String base = server.getBaseUrl();
            HttpURLConnection c = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + path).openConnection();
            c.setRequestMethod(method);
            if (key != null) c.setRequestProperty("X-API-KEY", key);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
