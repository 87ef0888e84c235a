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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTestBase {

    /** Lets the app's delayed posts (menus, prompts) run: the main looper's clock moves on. */
    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(300);
    }

    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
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
        loginAs("anna");
        Utils.showUserProfile2("tom-5", "tom", true);
        waitFor("tom's profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        idle(1500);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile_menu));
        later(300);
        clickAction(R.string.block_profile_prompt_block_option);
        idle(1500);

        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_blocked_profiles_button) != null);
        later(1000);
        activity.findViewById(R.id.settings_blocked_profiles_button).performClick();
        later(2000);
        assertEquals(PageIdentifier.Page_BlockedUserList, ViewManager.getInstance().getCurrentPage2());
        RecyclerView list = activity.findViewById(R.id.blocked_users_list_recyclerview);
        View name = findText(list, "tom");
        assertTrue(name != null);
        while (name.getParent() != list) name = (View) name.getParent();
        name.performClick();
        later(300);
        clickAction(R.string.unblock_profile_prompt_release_option);
        // the unblocked profile leaves the list (an emptied list closes its page)
        waitFor("tom unblocked", 5000, () -> {
            RecyclerView shown = activity.findViewById(R.id.blocked_users_list_recyclerview);
            return shown == null || findText(shown, "tom") == null;
        });
    }

    @Test
    public void ownPropertyEditedInTheSheetShowsAfterReload() {
        loginAs("anna");
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        later(1500);
        TextView relationship = activity.findViewById(R.id.userprofile_fragment_user_details_about_relationship_value_tv);
        relationship.performClick();
        later(1000);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_dialog_rv);
        View option = options.getChildAt(2);
        String chosen = firstText(option);
        assertNotEquals(chosen, relationship.getText().toString());
        option.performClick();
        later(1500);

        ViewManager.getInstance().goBackOnce();
        later(500);
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile again", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        later(1500);
        relationship = activity.findViewById(R.id.userprofile_fragment_user_details_about_relationship_value_tv);
        assertEquals(chosen, relationship.getText().toString());
    }

    @Test
    public void reportNeedsAReasonBeforeItIsSent() {
        loginAs("anna");
        Utils.showUserProfile2("tom-5", "tom", true);
        waitFor("tom's profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        later(1500);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile_menu));
        later(300);
        clickAction(R.string.block_profile_prompt_report_option);
        assertEquals(PageIdentifier.Page_ReportUser, ViewManager.getInstance().getCurrentPage2());

        // no reason chosen: the send button is off and a click sends nothing
        View send = activity.findViewById(R.id.report_user_fragment_send_report_btn);
        assertFalse(send.isEnabled());
        send.performClick();
        later(1000);
        assertEquals(PageIdentifier.Page_ReportUser, ViewManager.getInstance().getCurrentPage2());

        activity.findViewById(R.id.report_user_fragment_reason_tv).performClick();
        later(500);
        RecyclerView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_dialog_rv);
        reasons.getChildAt(1).performClick();
        later(1000);
        assertTrue(send.isEnabled());
        send.performClick();
        later(1500);
        assertEquals(PageIdentifier.Page_Profile, ViewManager.getInstance().getCurrentPage2());
    }
}
