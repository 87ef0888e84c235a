/*
 * Drives the settings screen end to end as a logged-in seeded user and checks each result in the
 * UI, in the cached current user, or on the test server read back through callAs. The helpers
 * build on each other: openSettingsAs logs in, opens settings and waits for the control a test
 * needs, typePassword fills the password field, and clickAction finds a shown prompt button by its
 * label and clicks it. Most steps are followed by advance so queued UI work runs before the next
 * check. The tests cover a password change, logout with a restart, the password-length gate, the
 * birthday picker, the daily-mail switch and account deletion.
 */
package app.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsJobsTest extends AppTestBase {

    /** The in-app prompt's action button with the given label (the prompt's title may read the same). */
    private View actionButton(String text) {
        // Only the three prompt button slots are scanned. A slot matches only if it exists, is
        // shown and its text equals the label exactly, so a title with the same words is never
        // picked.
        for (int id : new int[]{R.id.tv_notification_button_1, R.id.tv_notification_button_2, R.id.tv_notification_button_3}) {
            TextView button = activity.findViewById(id);
            if (button != null && button.isShown() && text.contentEquals(button.getText())) return button;
        }
        // A null result means no shown button matches yet, which is what clickAction's wait
        // condition tests for.
        return null;
    }

    private void clickAction(int label) {
        String text = activity.getString(label);
        // The wait yields only a boolean, so the button is looked up again to be clicked. The 1 s
        // advance afterwards lets the prompt's action run.
        waitFor("action " + text, 3000, () -> actionButton(text) != null);
        actionButton(text).performClick();
        advance(1000);
    }

    /** Logs the user in and opens the settings, waiting for the given view. */
    private void openSettingsAs(String user, int view) {
        loginAs(user);
        Utils.openSettings();
        // Waiting on a view chosen by the caller lets each test wait for the control it uses,
        // which may sit on a later card of the settings list.
        waitFor("settings", 5000, () -> activity.findViewById(view) != null);
        advance(1000);
    }

    /** Types into the settings' password field (the list scrolls on to the next card meanwhile). */
    private EditText typePassword(String password) {
        // The field is returned so the caller can send it the editor action that submits the
        // password.
        EditText field = activity.findViewById(R.id.settings_password_et);
        field.requestFocus();
        field.setText(password);
        advance(800);
        return field;
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() {
        openSettingsAs("anna", R.id.settings_password_et);
        // IME_ACTION_GO submits the typed password the way the keyboard's go key does, which opens
        // the save prompt clicked next.
        typePassword("newsecret456").onEditorAction(EditorInfo.IME_ACTION_GO);
        clickAction(R.string.save);
        String changed = activity.getString(R.string.password_changed_prompt_head);
        // The success heading is searched in the whole decor view, with up to 10 s allowed for the
        // server round trip.
        waitFor("password changed", 10000, () -> findText(activity.getWindow().getDecorView(), changed) != null);

        activity.findViewById(R.id.settings_logout_button).performClick();
        advance(1000);
        // Logging in again only proves something once logout has cleared the cached current user.
        waitFor("logout", 5000, () -> DataCachingManager.getInstance().getCurrentUser() == null);
        login("anna", "newsecret456");
        // A current user named anna after logging in with the new password shows that the server
        // accepted the change.
        assertEquals("anna", DataCachingManager.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void logoutReturnsToTheStartScreenAndARestartStaysLoggedOut() {
        openSettingsAs("anna", R.id.settings_logout_button);
        // the user finds the button by its words
        View logout = findText(activity.getWindow().getDecorView(), activity.getString(R.string.settings_tabview_app_logout_label));
        assertTrue(logout.isShown());
        // the support card shows the app's version from the manifest
        assertEquals("1.0", ((android.widget.TextView) activity.findViewById(R.id.settings_version_text)).getText().toString());
        logout.performClick();
        advance(2000);
        // After logout the page state is back on the initial start page, with no splash over it.
        assertEquals(PageIdentifier.PAGE_INITIAL_APP_START, ViewManager.getInstance().getCurrentPage2());
        assertFalse(ViewManager.getInstance().isSplashScreenVisible());

        // restart: the activity and the process go, a new MainActivity starts with what is stored
        controller.pause().stop().destroy();
        // After the process restart, only what the app stored can bring a user back.
        newProcess();
        startApp();
        advance(3000);
        // No user after the restart means logout cleared the stored login as well as the cache.
        assertNull(DataCachingManager.getInstance().getCurrentUser());
        assertEquals(PageIdentifier.PAGE_INITIAL_APP_START, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void tooShortPasswordIsNotOfferedForSaving() {
        openSettingsAs("anna", R.id.settings_password_et);
        View button = activity.findViewById(R.id.settings_password_button);
        // A three-character password is submitted with the go action, which must not lead to
        // saving.
        typePassword("abc").onEditorAction(EditorInfo.IME_ACTION_GO);
        advance(1000);
        assertFalse(button.isEnabled());
        // No save label anywhere in the decor view means no save prompt was opened.
        assertNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.save)));
    }

    @Test
    public void birthdayPickedInSettingsReachesTheServer() {
        openSettingsAs("anna", R.id.settings_birthday_et);
        activity.findViewById(R.id.settings_birthday_et).performClick();
        advance(1000);
        // The picker is found by its fragment tag. Confirming it without moving it keeps its
        // initial date.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BirthdayPicker");
        picker.getDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        advance(1000);
        // the prompt names the change-lock period (30 days in the server's config), not an age
        assertTrue(shows(activity.getWindow().getDecorView(), "You can change it again in 30 days."));
        // Saving sends the picked date, after which the server profile is polled until the seeded
        // birthday is gone.
        clickAction(R.string.save);
        // the picker opens on the youngest allowed birthday, not anna's (seeded 1994-03-12)
        waitFor("birthday on the server", 10000, () -> !callAs("anna", "GET", "api/profile", null).contains("1994-03-12"));
    }

    @Test
    public void notificationSwitchReachesTheServer() {
        openSettingsAs("anna", R.id.settings_notifications_switch);
        CompoundButton daily = activity.findViewById(R.id.settings_notifications_switch);
        // The seeded user starts with the daily mail on, so one click turns it off.
        assertTrue(daily.isChecked());
        daily.performClick();
        // The server's JSON is matched as plain text, so the key, the value and the lack of spaces
        // must match exactly.
        waitFor("setting on the server", 10000,
                () -> callAs("anna", "GET", "api/settings", null).contains("\"notification_email_daily\":false"));
    }

    @Test
    public void deletedAccountIsLoggedOutAndCannotLogInAgain() {
        // with the consent given first, the login is handled in full, as a user's is
        startApp();
        acceptConsentSheet();
        login("anna", "secret123");
        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_delete_account_button) != null);
        advance(1000);
        // registered after the app's receivers, so it runs right after them, before any later 401
        List<Object> atBroadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                atBroadcast.add(DataCachingManager.getInstance().getCurrentUser());
                atBroadcast.add(ViewManager.getInstance().getCurrentPage2());
            }
        }, new IntentFilter("NOTIF_Delete_User_Finished"));
        // Deleting takes three clicks: the settings button, then the same label in two prompts one
        // after the other.
        activity.findViewById(R.id.settings_delete_account_button).performClick();
        advance(500);
        clickAction(R.string.settings_tabview_app_delete_account_label);
        clickAction(R.string.settings_tabview_app_delete_account_label);
        waitFor("deletion answered", 10000, () -> !atBroadcast.isEmpty());
        // At the broadcast, the user must already be null and the page must be the start page.
        // Arrays.asList keeps the null entry, so the list compares by position.
        assertEquals(Arrays.asList(null, PageIdentifier.PAGE_INITIAL_APP_START), atBroadcast);

        // The login goes straight through DataService instead of the UI. The current user must
        // still be null 3 s later because the account is gone.
        DataService.getInstance().authorizeUserNormally2("username", "anna", "secret123", true, true);
        advance(3000);
        assertNull(DataCachingManager.getInstance().getCurrentUser());
    }
}
