/*
 * Runs profile flows as a seeded user: blocking and unblocking, editing one's own property, the
 * slogan sheet, reporting, liking and chatting, unlocking a hidden picture, and adding a picture
 * through the system picker and crop screen. Helpers find text in the activity or in the latest
 * Robolectric dialog, click prompt actions found that way, and assert that a control is shown with
 * a size and a word, or that a view fits vertically in its window. Results are checked against the
 * current page in ViewManager, the cached profile in DataCachingManager, or the server through
 * callAs. The server's gallery is counted by parsing the profile JSON with Jackson.
 */
package app.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTestBase {

    /**
     * The search is depth-first, checking the view itself before its children in order, and
     * returns the first TextView's text. An empty TextView returns "" and stops the search. A
     * group with no TextView below it, or any other kind of view, gives null.
     */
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

    /** Fails unless the control shows on the page with a size and a word. */
    private static void showsWord(View v) {
        // isShown requires the view and all its ancestors to be visible. A positive width and
        // height also require it to have been laid out.
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        String word = firstText(v);
        // Empty text fails just as missing text does.
        assertTrue(word != null && !word.isEmpty());
    }

    /** Fails unless the view lies within the window of its dialog or activity. */
    private static void inWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Only the vertical extent is checked: the top must be at or below 0 and the bottom within
        // the root's height. For example, a 100 px row at y 1800 in a 1850 px root fails, since
        // 1900 > 1850.
        assertTrue(v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= v.getRootView().getHeight());
    }

    private Fragment current() {
        // The fragment in the main container is what the tests compare with instanceof to know
        // that a profile opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The view showing the text on screen: in the activity (in-app notifications) or a dialog. */
    private View onScreen(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        // The activity is searched first. The latest dialog is searched only if nothing matched
        // there and that dialog is still showing, so text in a dismissed dialog is never returned.
        if (v == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return v;
    }

    /** How many pictures the user's gallery holds on the server. */
    private int picturesOnServer(String user) {
        try {
            // Counts the elements of the profile's gallery array. If the key is missing, path
            // returns a missing node whose size is 0.
            return new ObjectMapper().readTree(callAs(user, "GET", "api/profile", null)).path("gallery").size();
        } catch (IOException e) {
            // A parse failure fails the test, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
    }

    private void openProfile(String slug, String username) {
        Utils.showUserProfile(slug, username, true);
        // The profile counts as open once the container holds the profile fragment. The 1.5 s
        // advance then lets it fill its views before tests read them.
        waitFor(username + "'s profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        advance(1500);
    }

    /** Clicks the prompt action with the given label. */
    private void clickAction(int label) {
        String text = activity.getString(label);
        // Any view showing the label matches, in the activity or in the latest dialog, and that
        // view itself is clicked.
        waitFor("action " + text, 3000, () -> onScreen(text) != null);
        onScreen(text).performClick();
        advance(1000);
    }

    @Test
    public void blockFromProfileThenUnblockFromBlockedList() {
        loginAs("anna");
        Utils.showUserProfile("tom-5", "tom", true);
        waitFor("tom's profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        idle(1500);
        // The profile menu is opened by calling the fragment's menu handler with a fake item of
        // that id.
        current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile_menu));
        advance(300);
        clickAction(R.string.block_profile_prompt_block_option);
        idle(1500);

        Utils.openSettings();
        waitFor("settings", 5000, () -> activity.findViewById(R.id.settings_blocked_profiles_button) != null);
        advance(1000);
        activity.findViewById(R.id.settings_blocked_profiles_button).performClick();
        advance(2000);
        assertEquals(PageIdentifier.Page_BlockedUserList, ViewManager.getInstance().getCurrentPage2());
        RecyclerView list = activity.findViewById(R.id.blocked_users_list_recyclerview);
        // the list sits in its pull-to-refresh, which fills the page
        assertEquals(R.id.blocked_users_list_swipe_to_refresh_widget, ((View) list.getParent()).getId());
        // A list height equal to its grandparent's shows that the pull-to-refresh and the list
        // fill the page rather than collapsing.
        assertTrue(list.getHeight() > 0 && list.getHeight() == ((View) list.getParent().getParent()).getHeight());
        View name = findText(list, "tom");
        assertTrue(name != null);
        while (name.getParent() != list) name = (View) name.getParent();
        // The found text was climbed to the list's direct child, so the click goes to the whole
        // row.
        name.performClick();
        advance(300);
        clickAction(R.string.unblock_profile_prompt_release_option);
        // the unblocked profile leaves the list (an emptied list closes its page)
        waitFor("tom unblocked", 5000, () -> {
            // Either outcome passes: the page has closed and the list is gone, or the list no
            // longer shows the name.
            RecyclerView shown = activity.findViewById(R.id.blocked_users_list_recyclerview);
            return shown == null || findText(shown, "tom") == null;
        });
    }

    @Test
    public void ownPropertyEditedInTheSheetShowsAfterReload() {
        loginAs("anna");
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        advance(1500);
        // the own profile offers no like: its button is not left blank on the page
        View like = activity.findViewById(R.id.userprofile_fragment_user_details_like_btn);
        // The like button is checked only when it is shown. A hidden button passes.
        if (like.isShown()) showsWord(like);
        TextView relationship = activity.findViewById(R.id.userprofile_fragment_user_details_about_relationship_value_tv);
        relationship.performClick();
        advance(1000);
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_dialog_rv);
        // The third option is taken. It must differ from the current value, or the reload could
        // not show that anything changed.
        View option = options.getChildAt(2);
        inWindow(option);
        String chosen = firstText(option);
        assertNotEquals(chosen, relationship.getText().toString());
        option.performClick();
        advance(1500);

        // Going back and reopening by slug reloads the profile, so the value read afterwards comes
        // from the reload.
        ViewManager.getInstance().goBackOnce();
        advance(500);
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile again", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        advance(1500);
        // The view is looked up again because the reopened profile builds new views.
        relationship = activity.findViewById(R.id.userprofile_fragment_user_details_about_relationship_value_tv);
        assertEquals(chosen, relationship.getText().toString());
    }

    @Test
    public void theSloganSheetShowsTheLastSlogan() {
        loginAs("anna");
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        advance(1500);
        activity.findViewById(R.id.userprofile_fragment_user_slogan_tv).performClick();
        advance(1000);
        RecyclerView slogans = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_dialog_rv);
        String[] all = activity.getResources().getStringArray(R.array.slogan);
        // A RecyclerView lays out only rows near the visible area, so scrolling to the last
        // position is needed before findText can see the last slogan.
        slogans.scrollToPosition(slogans.getAdapter().getItemCount() - 1);
        advance(500);
        assertTrue(findText(slogans, all[all.length - 1]) != null);
    }

    @Test
    public void reportNeedsAReasonBeforeItIsSent() {
        loginAs("anna");
        Utils.showUserProfile("tom-5", "tom", true);
        waitFor("tom's profile", 5000, () -> current() instanceof UserProfileRedesignedFragment);
        advance(1500);
        current().onOptionsItemSelected(new RoboMenuItem(R.id.menu_profile_menu));
        advance(300);
        clickAction(R.string.block_profile_prompt_report_option);
        // Choosing report switches to the report page within the click's advance.
        assertEquals(PageIdentifier.Page_ReportUser, ViewManager.getInstance().getCurrentPage2());

        // no reason chosen: the send button is off and a click sends nothing
        View send = activity.findViewById(R.id.report_user_fragment_send_report_btn);
        assertFalse(send.isEnabled());
        send.performClick();
        advance(1000);
        assertEquals(PageIdentifier.Page_ReportUser, ViewManager.getInstance().getCurrentPage2());

        // the reason field shows a word before a reason is chosen, and the reasons show on screen
        TextView reason = activity.findViewById(R.id.report_user_fragment_reason_tv);
        assertTrue(reason.isShown() && reason.getHeight() > 0 && reason.getHint() != null && reason.getHint().length() > 0);
        reason.performClick();
        advance(500);
        RecyclerView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_dialog_rv);
        // The second reason row must fit inside the dialog before it is tapped.
        inWindow(reasons.getChildAt(1));
        reasons.getChildAt(1).performClick();
        advance(1000);
        // The same send button, held since before the choice, turns enabled once a reason is
        // picked.
        assertTrue(send.isEnabled());
        send.performClick();
        advance(1500);
        // A sent report returns to the profile page.
        assertEquals(PageIdentifier.Page_Profile, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void likeUnlikeAndChatFromAnotherProfile() {
        loginAs("anna");
        openProfile("tom-5", "tom");
        // chat and like show their words, and the like reads apart once taken back
        showsWord(activity.findViewById(R.id.userprofile_fragment_user_chat_fl));
        View like = activity.findViewById(R.id.userprofile_fragment_user_like_fl);
        showsWord(like);
        // Because the like is seeded, the button starts with the unlike label.
        assertEquals(activity.getString(R.string.profile_unlike_button), firstText(like));
        // anna likes tom already (seeded): the button takes the like back, a second tap gives it again
        activity.findViewById(R.id.userprofile_fragment_user_details_like_btn).performClick();
        // The unlike counts only once the slug is gone from the server's likes list.
        waitFor("unliked", 5000, () -> !callAs("anna", "GET", "api/likes", null).contains("tom-5"));
        waitFor("like offered", 5000, () -> activity.getString(R.string.profile_like_button).equals(firstText(like)));
        advance(3000); // the button takes a vote again 2 s after the profile shows the last one
        activity.findViewById(R.id.userprofile_fragment_user_details_like_btn).performClick();
        waitFor("liked", 5000, () -> callAs("anna", "GET", "api/likes", null).contains("tom-5"));

        activity.findViewById(R.id.userprofile_fragment_user_details_open_chat_btn).performClick();
        advance(1000);
        // The chat button opens the chat page.
        assertEquals(PageIdentifier.Page_Chat, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void tappingAHiddenPictureUnlocksTheGalleryForCredits() {
        loginAs("anna");
        openProfile("tom-5", "tom");
        // the page scrolls down to the gallery, whose pictures offer their report button
        RecyclerView gallery = activity.findViewById(R.id.userprofile_fragment_gallery_recyclerview);
        // The scroll view is moved to the gallery's top so its rows are laid out on screen.
        activity.findViewById(R.id.userprofile_fragment_sv).scrollTo(0, gallery.getTop());
        advance(300);
        int[] at = new int[2];
        gallery.getLocationInWindow(at);
        // The gallery's top must lie above the bottom of the window, so it is on screen.
        assertTrue(at[1] < activity.getWindow().getDecorView().getHeight());
        showsWord(firstShown(gallery, R.id.userprofile_gallery_item_remove_btn));
        // The gallery header opens the full gallery page.
        activity.findViewById(R.id.userprofile_fragment_gallery_header_ripple).performClick();
        advance(1000);
        assertEquals(PageIdentifier.Page_UserGallery, ViewManager.getInstance().getCurrentPage2());
        // tom's third picture is hidden (seeded); anna has 50 credits and the unlock costs 10
        RecyclerView strip = activity.findViewById(R.id.photo_gallery_fragment_rv);
        strip.scrollToPosition(2);
        advance(300);
        // Position 2 is the third picture. The strip is scrolled there first so its holder exists
        // to be clicked.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        // 50 credits minus the 10 the unlock costs leaves 40. The cache check that follows waits
        // for the third picture's URL and the visible status.
        waitFor("unlocked", 5000, () -> callAs("anna", "GET", "api/credits/balance", null).contains("\"credits\":40"));
        // the profile the unlock answers with shows the hidden picture itself, not the locked one
        waitFor("picture unlocked", 5000, () -> DataCachingManager.getInstance().getFullDetailsProfile("tom-5").getGallery()[2].getUrl().endsWith("tom-5-3.jpg")
                && "visible".equals(DataCachingManager.getInstance().getFullDetailsProfile("tom-5").getHiddenGalleryStatus()));
    }

    /** The first shown view with the id in the list's rows. */
    private static View firstShown(RecyclerView list, int id) {
        // Only laid-out children are searched. If no row shows the id, the test fails and names
        // the id's resource entry.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new AssertionError("no row shows " + list.getResources().getResourceEntryName(id));
    }

    /** anna on her own profile taps the add tile, which shows the photo-source prompt. */
    private void tapAddPictureTile() {
        loginAs("anna");
        openProfile("anna-1", "anna");
        RecyclerView gallery = activity.findViewById(R.id.userprofile_fragment_gallery_recyclerview);
        // On the own profile, a row's set-cover control must show with a word.
        showsWord(firstShown(gallery, R.id.userprofile_gallery_item_set_cover_btn));
        // The add tile's adapter position is found by scanning view types from position 0.
        int add = 0;
        while (gallery.getAdapter().getItemViewType(add) != 5) add++; // UserProfileGalleryAdapter's add tile
        // The list is scrolled first because findViewHolderForAdapterPosition gives null for rows
        // that are not laid out.
        gallery.scrollToPosition(add);
        advance(300);
        gallery.findViewHolderForAdapterPosition(add).itemView.findViewById(R.id.userprofile_gallery_item_image_iv).performClick();
        advance(500);
    }

    /** On the own profile: the add tile, "from gallery", and the picker hands back a picture of the size. */
    private void pickPicture(int size) throws IOException {
        tapAddPictureTile();
        clickAction(R.string.myprofile_add_pic_prompt_from_gallery_option);

        File picked = new File(activity.getCacheDir(), "picked.png");
        // Writes a black square PNG of size by size pixels into the cache dir to stand as the
        // picked file.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Takes the pick intent the app started for a result and answers it with RESULT_OK and the
        // file's URI, as a gallery app would.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void aGalleryThatCannotOpenLeavesTheAppTappable() {
        tapAddPictureTile();
        // no app on the device takes the pick, so the gallery does not open
        shadowOf(activity.getApplication()).checkActivities(true);
        clickAction(R.string.myprofile_add_pic_prompt_from_gallery_option);
        // Both click blockers must be released after the failed start, or the app would ignore
        // taps.
        assertFalse(activity.blockerTop.isBlockingClicks());
        assertFalse(activity.blockerExtra.isBlockingClicks());
    }

    @Test
    public void pictureFromThePickerIsCroppedAndUploaded() throws IOException {
        pickPicture(500);
        // the crop screen hands back its crop
        waitFor("crop screen", 5000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The real crop activity is built from the app's intent and set up, so its own result code
        // and intent are what is handed back.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // The 3 seeded pictures plus the upload make 4. Up to 15 s is allowed for the upload.
        waitFor("upload", 15000, () -> picturesOnServer("anna") == 4);
    }

    @Test
    public void pictureUnder400PixelsIsRefusedBeforeCropping() throws IOException {
        // At 300 px per side the picture is refused with a notice, so no crop screen is started.
        pickPicture(300);
        String refused = activity.getString(R.string.myprofile_add_pic_invalid_file_notif);
        waitFor("refusal", 5000, () -> shows(activity.getWindow().getDecorView(), refused));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // The server gallery keeps its 3 seeded pictures.
        assertEquals(3, picturesOnServer("anna"));
    }
}
