package app.settings;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import java.time.Duration;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTestBase {

    /** Lets the app's delayed posts (prompts) run: the main looper's clock moves on. */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(300);
    }

    private void clickAction(int label) {
        String text = activity.getString(label);
        waitFor("action " + text, 3000, () -> findText(activity.getWindow().getDecorView(), text) != null);
        findText(activity.getWindow().getDecorView(), text).performClick();
        later(1000);
    }

    /** Types into the settings' password field (the list scrolls on to the next card meanwhile). */
    private EditText typePassword(String password) {
        EditText field = activity.findViewById(R.id.settings_password_et);
        field.requestFocus();
        field.setText(password);
        later(800);
        return field;
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        startApp();
        login("anna", "secret123");
        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_password_et) != null);
        later(1000);
        typePassword("newsecret456").onEditorAction(EditorInfo.IME_ACTION_GO);
        clickAction(R.string.save);
        String changed = activity.getString(R.string.password_changed_prompt_head);
        waitFor("password changed", 10000, () -> findText(activity.getWindow().getDecorView(), changed) != null);

        activity.findViewById(R.id.settings_logout_button).performClick();
        later(1000);
        waitFor("logout", 5000, () -> DataCachingManager.getInstance().getCurrentUser() == null);
        login("anna", "newsecret456");
        assertEquals("anna", DataCachingManager.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void tooShortPasswordIsNotOfferedForSaving() {
        startApp();
        login("anna", "secret123");
        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_password_et) != null);
        later(1000);
        View button = activity.findViewById(R.id.settings_password_button);
        typePassword("abc").onEditorAction(EditorInfo.IME_ACTION_GO);
        later(1000);
        assertFalse(button.isEnabled());
        assertNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.save)));
    }
}
