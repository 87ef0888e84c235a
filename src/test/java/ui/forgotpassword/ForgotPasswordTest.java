package ui.forgotpassword;

import android.widget.EditText;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

public class ForgotPasswordTest extends AppTestBase {

    @Test
    public void resetIsSentFromTheLoginPage() {
        startApp();
        acceptConsentSheet();
        activity.findViewById(R.id.initial_app_start_btn_login).performClick();
        idle(300);
        activity.findViewById(R.id.login_fragment_tv_forgot_password).performClick();
        idle(300);
        assertEquals(PageIdentifier.PAGE_FORGOT_PASSWORD, ViewManager.getInstance().getCurrentPage2());

        ((EditText) activity.findViewById(R.id.forgot_password_fragment_et_email)).setText("julia@example.org");
        advance(2000);
        activity.findViewById(R.id.forgot_password_fragment_btn_reset_password).performClick();
        waitFor("mailed reset token", 10000, () -> server.getMailedToken("julia@example.org") != null);
    }
}
