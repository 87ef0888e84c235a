/*
 * After a full app start, checks that Robolectric's captured log under the FirebaseCrashlytics tag
 * has a line that begins with the report keys, with userId first and equal to the hashed device
 * id.
 */
package crashlytics.core;

import com.example.myapp.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestBase;

import static org.junit.Assert.assertTrue;

public class CrashLoggerTest extends AppTestBase {

    @Test
    public void appStartKeepsTheReportKeysInTheCrashLog() {
        startApp();

        // This is read after startApp, so the id compared is the one the app holds once it has
        // started.
        String deviceId = MyApplication.getInstance().getHashedDeviceId();
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").stream()
                .anyMatch(line -> line.msg.startsWith("keys: userId=" + deviceId)));
    }
}
