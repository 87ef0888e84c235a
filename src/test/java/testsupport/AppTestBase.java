package testsupport;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

/**
 * Base of the job tests: each test gets its own server stand-in on a free loopback port, the app's
 * server setting points at it, and startApp() launches MainActivity as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** classes whose static state lives as long as the app's process */
    private static final String[] PROCESS_STATE = {"com.example.myapp.MainActivity", "com.example.myapp.ViewManager",
            "com.example.myapp.DataServices.DataService", "com.example.myapp.DataServices.DataCachingManager",
            "com.example.myapp.DataServices.SharedPreferencesManager", "session.SessionManager",
            "com.example.myapp.Shared.BasicRegistrationInformation", "com.example.myapp.RegistrationFormController",
            "app.notifications.MyNotificationManager", "com.example.myapp.Analytics.AnalyticsService", "app.util.ImageHelper",
            "app.chat.InternalNotificationManager", "androidx.work.impl.WorkManagerImpl"};
    private static Map<Field, Object> firstProcessState;

    /**
     * Robolectric keeps static state from test to test in one JVM (and MainActivity ends the
     * process when it is created a second time): this gives those classes back the static values
     * they had first, as a new process would. The stored preferences are kept.
     */
    protected static void newProcess() {
        try {
            if (firstProcessState == null) {
                firstProcessState = new HashMap<>();
                for (String name : PROCESS_STATE) {
                    for (Field f : Class.forName(name).getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                            f.setAccessible(true);
                            firstProcessState.put(f, f.get(null));
                        }
                    }
                }
            }
            for (Map.Entry<Field, Object> e : firstProcessState.entrySet()) {
                e.getKey().set(null, e.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void startServer() {
        newProcess();
        FakeAndroidKeyStore.install();
        server = new StubServer();
        server.start(0);
        ApiClient.setBaseUrl(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(500);
        return activity;
    }

    /** Taps the accept button of the consent sheet that the app shows on its first start. */
    protected void acceptConsentSheet() {
        waitFor("consent sheet", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(dating.tindoo.app.R.id.bottom_sheet_dialog_save_btn).performClick();
        idle(300);
    }

    /** Like idle, but also moves the main looper's clock on, so the app's delayed tasks run. */
    protected void advance(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle(10);
        }
    }

    /** Runs the main looper while the app's background requests work, for about the given time. */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after the given time. */
    protected void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle(50);
        }
    }

    /** The device has Google Play services (Robolectric's has none): the app offers what needs them. */
    protected static void playServicesPresent() {
        try {
            Field f = com.example.myapp.MyApplication.class.getDeclaredField("gmsConnectionResult");
            f.setAccessible(true);
            f.setInt(com.example.myapp.MyApplication.getInstance(), 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app and logs the seeded user in. */
    protected void loginAs(String user) {
        startApp();
        login(user, "secret123");
    }

    /** Logs anna in and waits for the credit balance (50) that the app asks the server for. */
    protected void loginAnnaWithCredits() {
        loginAs("anna");
        DataService.getInstance().refreshCounterBalance();
        waitFor("balance", 10000, () -> DataService.getInstance().getPendingIndex() == 50);
    }

    /** Logs in through DataService as the login page's button does, and waits for the user. */
    protected void login(String user, String password) {
        DataService.getInstance().authorizeUserNormally2("username", user, password, true, true);
        waitFor("login", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        idle(1500);
    }

    /** Whether the view or one of its children shows the text. */
    protected static boolean shows(View v, String text) {
        if (v == null) return false;
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The view (or child) whose text is exactly the given one. */
    protected static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
