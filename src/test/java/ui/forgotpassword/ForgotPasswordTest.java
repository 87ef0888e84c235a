/*
 * Drives the whole forgot-password flow through the app's UI against the test server. It requests
 * a reset mail from the login page, opens the mailed link as a VIEW intent, and sets a new
 * password in the settings. It then logs out, checks that the old password fails and that the new
 * one logs julia in. The helpers find views by their shown text and advance the clock after each
 * step so the app's delayed work runs.
 */
package ui.forgotpassword;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ForgotPasswordTest extends AppTestBase {

    /** The shown view with the given text (the login page's button and link are found by their words). */
    private View shown(int text) {
        View v = findText(activity.getWindow().getDecorView(), activity.getString(text));
        // A match that is not visible counts as absent, so tap waits until the text is actually on
        // screen.
        return v != null && v.isShown() ? v : null;
    }

    private void tap(int text) {
        waitFor(activity.getString(text), 5000, () -> shown(text) != null);
        shown(text).performClick();
        // Gives the work started by the tap a second of clock time.
        advance(1000);
    }

    /** Types into the login page's fields and taps its button. */
    private void logIn(String password) {
        // The first tap opens the login page from the start screen; the second, after typing,
        // submits the form.
        tap(R.string.login);
        ((EditText) activity.findViewById(R.id.login_fragment_et_user_identity)).setText("julia");
        ((EditText) activity.findViewById(R.id.login_fragment_et_password)).setText(password);
        advance(2000);
        tap(R.string.login);
    }

    @Test
    public void mailedLinkLetsTheUserSetANewPasswordThatLogsIn() {
        startApp();
        acceptConsentSheet();
        tap(R.string.login);
        tap(R.string.login_forgot_password);
        assertEquals(PageIdentifier.PAGE_FORGOT_PASSWORD, ViewManager.getInstance().getCurrentPage2());
        ((EditText) activity.findViewById(R.id.forgot_password_fragment_et_email)).setText("julia@example.org");
        advance(2000);
        activity.findViewById(R.id.forgot_password_fragment_btn_reset_password).performClick();
        // The test server keeps the token it mailed, so waiting for it confirms that the reset
        // request reached the server.
        waitFor("mailed reset token", 10000, () -> server.getMailedToken("julia@example.org") != null);

        // the mailed link signs julia in and opens the settings, where she sets a new password
        Uri link = new Uri.Builder().scheme(activity.getString(R.string.IDS_MANIFEST_HTTPS_SCHEME))
                .authority(activity.getString(R.string.IDS_MANIFEST_HOST))
                .path(activity.getString(R.string.IDS_MANIFEST_RESET_PASSWORD_PATH_PREFIX) + "/" + server.getMailedToken("julia@example.org")).build();
        // The link is delivered to the running activity as a new intent; its path is the reset
        // prefix, a slash, then the mailed token.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        // The clock moves inside the condition, so each poll also lets the app proceed until both
        // the settings page and its password field exist.
        waitFor("settings", 15000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.Page_Settings && activity.findViewById(R.id.settings_password_et) != null;
        });
        EditText field = activity.findViewById(R.id.settings_password_et);
        field.requestFocus();
        field.setText("newsecret456");
        advance(800);
        // Sends the keyboard's GO action to the field, as a user finishing the input would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        tap(R.string.save);
        waitFor("password changed", 10000, () -> shown(R.string.password_changed_prompt_head) != null);

        activity.findViewById(R.id.settings_logout_button).performClick();
        waitFor("logged out", 5000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_INITIAL_APP_START;
        });
        // The old password must now fail: after the wait, no user is cached.
        logIn("secret123");
        advance(3000);
        assertNull(DataCachingManager.getInstance().getCurrentUser());
        ((EditText) activity.findViewById(R.id.login_fragment_et_password)).setText("newsecret456");
        advance(2000);
        // The failed attempt leaves the login form showing, so only the password is replaced
        // before tapping again.
        tap(R.string.login);
        waitFor("login", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        // The signed-in user is julia, the account whose password was reset.
        assertEquals("julia", DataCachingManager.getInstance().getCurrentUser().getUsername());
    }
}
