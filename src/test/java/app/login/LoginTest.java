/*
 * Covers logging in through the login page. openLogin reaches the page from a fresh start and
 * asserts it, and logIn fills both fields and taps the button. The first test logs julia in, tears
 * the activity down, calls newProcess and starts again, expecting the same user back without
 * typing. The second checks that the legal links show text, that an empty password leaves the
 * button disabled and nobody logged in, and that a wrong password brings up the login-failed
 * header while the page stays on login.
 */
package app.login;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /** Starts the app, accepts the consent sheet and taps the start screen's login button. */
    private void openLogin() {
        startApp();
        acceptConsentSheet();
        activity.findViewById(R.id.initial_app_start_btn_login).performClick();
        idle(300);
        // Asserting the page here makes a test fail at the navigation step, not later when the
        // login fields cannot be found.
        assertEquals(PageIdentifier.PAGE_LOGIN, ViewManager.getInstance().getCurrentPage2());
    }

    /** Types both fields, waits out the fields' delayed validation and taps login. */
    private void logIn(String userOrEmail, String password) {
        ((EditText) activity.findViewById(R.id.login_fragment_et_user_identity)).setText(userOrEmail);
        ((EditText) activity.findViewById(R.id.login_fragment_et_password)).setText(password);
        advance(2000);
        activity.findViewById(R.id.login_fragment_btn_login).performClick();
    }

    @Test
    public void userLogsInAndTheSessionSurvivesARestart() {
        openLogin();
        logIn("julia", "secret123");
        waitFor("login", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        assertEquals("julia", DataCachingManager.getInstance().getCurrentUser().getUsername());

        // restart: the activity and the process go, a new MainActivity starts with the stored api key
        controller.pause().stop().destroy();
        newProcess();
        startApp();
        waitFor("restored session", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        assertEquals("julia", DataCachingManager.getInstance().getCurrentUser().getUsername());
    }

    @Test
    public void emptyFieldOrWrongPasswordLogsNobodyIn() {
        openLogin();
        // the links to the support, the terms and the privacy policy show their words
        for (int link : new int[]{R.id.login_fragment_tv_contact_support, R.id.login_fragment_tv_generalterms,
                R.id.login_fragment_tv_privacy_policy, R.id.login_fragment_tv_terms_and_privacy_disclaimer}) {
            TextView v = activity.findViewById(link);
            // Each link must pass all three checks: a view that is hidden or has zero height fails
            // even when its text is set.
            assertTrue(v.isShown() && v.getHeight() > 0 && v.getText().length() > 0);
        }
        logIn("julia", "");
        assertFalse(activity.findViewById(R.id.login_fragment_btn_login).isEnabled());
        // The pause gives any request from the tap time to finish before the check that no user
        // was set.
        idle(1000);
        assertNull(DataCachingManager.getInstance().getCurrentUser());

        logIn("julia", "wrongpass1");
        String failed = activity.getString(R.string.regflow_login_failed_notif_header);
        waitFor("login failed notification", 10000, () -> {
            // Each poll moves the clock on by 200, so the delayed failure notification gets a
            // chance to appear between checks.
            advance(200);
            return shows(activity.getWindow().getDecorView(), failed);
        });
        assertNull(DataCachingManager.getInstance().getCurrentUser());
        // Staying on PAGE_LOGIN shows the failed login did not navigate anywhere.
        assertEquals(PageIdentifier.PAGE_LOGIN, ViewManager.getInstance().getCurrentPage2());
    }
}
