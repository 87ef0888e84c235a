package app.userprofile;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTestBase {

    /** Starts the app and logs in through DataService as the login page's button does. */
    private void loginAs(String user, String password) {
        startApp();
        DataService.getInstance().authorizeUserNormally2("username", user, password, true, true);
        waitFor("login", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        idle(1500);
    }

    /** Lets the app's delayed posts (menus, prompts) run: the main looper's clock moves on. */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(300);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view showing the text on screen: in the activity (in-app notifications) or a dialog. */
    private View onScreen(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        if (v == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return v;
    }

    /** Clicks the prompt action with the given label. */
    private void clickAction(int label) {
        String text = activity.getString(label);
        waitFor("action " + text, 3000, () -> onScreen(text) != null);
        onScreen(text).performClick();
        later(1000);
    }

    @Test
    public void blockFromProfileThenUnblockFromBlockedList() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        loginAs("anna", "secret123");
        Utils.showUserProfile2("tom-5", "tom", true);
        waitFor("tom's profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        idle(1500);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile_menu));
        later(300);
        clickAction(R.string.block_profile_prompt_block_option);
        idle(1500);

        Utils.openSettings();
        idle(1500);
        System.out.println("PAGE " + ViewManager.getInstance().getCurrentPage2() + " " + current());
        ViewManager.getInstance().goToPage2(PageIdentifier.Page_BlockedUserList, null);
        idle(2000);
        RecyclerView list = activity.findViewById(R.id.blocked_users_list_recyclerview);
        View name = findText(list, "tom");
        assertTrue(name != null);
        while (name.getParent() != list) name = (View) name.getParent();
        name.performClick();
        later(300);
        clickAction(R.string.unblock_profile_prompt_release_option);
        idle(2000);
        System.out.println("PAGE " + ViewManager.getInstance().getCurrentPage2() + " " + current());
    }
}
