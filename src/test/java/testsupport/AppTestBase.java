package testsupport;

import android.os.Looper;

import com.example.myapp.DataServices.ApiClient;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
            "app.chat.InternalNotificationManager"};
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
}
