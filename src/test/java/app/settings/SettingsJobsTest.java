package app.settings;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.example.myapp.ViewManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import testsupport.AppTestBase;

import dating.tindoo.app.R;

import static org.junit.Assert.assertTrue;

public class SettingsJobsTest extends AppTestBase {

    /** Logs in through DataService as the login page's button does. */
    private void login(String user, String password) {
        DataService.getInstance().authorizeUserNormally2("username", user, password, true, true);
        waitFor("login", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        idle(1500);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        startApp();
        login("anna", "secret123");
        System.out.println("PAGE after login " + ViewManager.getInstance().getCurrentPage2() + " " + current());
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_Settings, null);
        idle(1500);
        System.out.println("PAGE settings " + ViewManager.getInstance().getCurrentPage2() + " " + current());
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BlockedUserList, null);
        idle(1500);
        System.out.println("PAGE blocked " + ViewManager.getInstance().getCurrentPage2() + " " + current());
    }
}
