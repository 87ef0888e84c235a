/*
 * Tests anna's gallery request and access lists against the server. Requests made by julia and
 * marie are answered through DataService or the chat's refuse button. Each test then checks both
 * what the server returns for access and requests and what the lists and chat show afterwards,
 * including the empty state and revoking access from the access list.
 */
package app.gallery;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryAccessTest extends AppTestBase {

    /**
     * Returns the fragment now shown in the activity's fragment container; it is looked up anew on
     * each call, so it follows page changes.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void requestsListShowsTheRequestersWhoAreGrantedOrRefused() {
        callAs("julia", "POST", "api/gallery/requests/anna-1", null);
        callAs("marie", "POST", "api/gallery/requests/anna-1", null);
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST, null);
        waitFor("requests", 10000, () -> current() instanceof GalleryAccessAndRequestsContainerFragment
                && shows(current().getView(), "julia") && shows(current().getView(), "marie"));
        // the list fills the page: a request's row is not cut off at the list's edge
        View list = activity.findViewById(R.id.gallery_requests_list_recyclerview);
        // Climbing from the text view to the list's direct child gives the whole row, whose bottom
        // must not pass the list's height.
        View row = findText(list, "julia");
        while (row.getParent() != list) row = (View) row.getParent();
        assertTrue(row.getBottom() <= list.getHeight());

        DataService.getInstance().respondToGalleryRequest("julia-2", true);
        // julia is granted and marie refused. The wait polls the server until the grant shows,
        // after which marie must appear in neither the access list nor the pending requests.
        DataService.getInstance().respondToGalleryRequest("marie-3", false);
        waitFor("julia granted", 10000, () -> callAs("anna", "GET", "api/gallery/access", null).contains("julia"));
        assertFalse(callAs("anna", "GET", "api/gallery/access", null).contains("marie"));
        assertFalse(callAs("anna", "GET", "api/gallery/requests", null).contains("marie"));
    }

    @Test
    public void requestInTheChatOffersAllowAndRefuseAndARefusalReadsAsRefused() {
        callAs("julia", "POST", "api/gallery/requests/anna-1", null);
        loginAs("anna");
        Utils.openChatPage("julia-2", "julia");
        waitFor("refuse button", 10000, () -> refuseButton() != null);
        refuseButton().performClick();
        // the chat scrolls to a new message half a second after it arrives: the clock moves on while waiting
        String refused = activity.getString(R.string.request_gallery_did_reject_chat_text, "julia");
        waitFor("refusal in the chat", 10000, () -> {
            advance(200);
            return findText(activity.getWindow().getDecorView(), refused) != null;
        });
        // The refusal must not have granted access on the server.
        assertFalse(callAs("anna", "GET", "api/gallery/access", null).contains("julia"));
    }

    /** the refuse button of a gallery request shown in the chat */
    private View refuseButton() {
        View b = activity.findViewById(R.id.chatview_message_item_secondary_btn);
        // Returns null for a hidden button too, so waits keep polling until the button is visible.
        return b != null && b.isShown() ? b : null;
    }

    @Test
    public void accessGrantedShowsInTheAccessListAndIsWithdrawnThere() {
        callAs("julia", "POST", "api/gallery/requests/anna-1", null);
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_GALLERY_ACCESS_LIST, null);
        waitFor("access list", 10000, () -> activity.findViewById(R.id.gallery_access_list_recyclerview) != null);
        idle(1500);
        // the allow button of julia's request in the chat
        DataService.getInstance().respondToGalleryRequest("julia-2", true);
        // accessList is looked up anew on every poll, so a rebuilt list view is still found.
        waitFor("julia in the access list", 10000, () -> findText(accessList(), "julia") != null);

        View row = findText(accessList(), "julia");
        while (row.getParent() != accessList()) row = (View) row.getParent();
        // Tapping the row's top-level view opens the revoke prompt, which onScreen looks for in
        // the activity or in the latest dialog.
        row.performClick();
        advance(300);
        String revoke = activity.getString(R.string.revoke_gallery_access_prompt_revoke_option);
        waitFor("revoke prompt", 3000, () -> onScreen(revoke) != null);
        onScreen(revoke).performClick();
        advance(500);
        // The server must drop julia's access first, and then her row must leave the list.
        waitFor("access withdrawn", 10000, () -> !callAs("anna", "GET", "api/gallery/access", null).contains("julia"));
        waitFor("julia left the list", 10000, () -> findText(accessList(), "julia") == null);
    }

    @Test
    public void emptyListsShowTheirEmptyState() {
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST, null);
        String empty = activity.getString(R.string.empty_list_tile_header);
        // With no requests, the requests list shows the empty tile, and the second tab then shows
        // the access list with the same tile.
        waitFor("empty requests", 10000, () -> findText(activity.findViewById(R.id.gallery_requests_list_recyclerview), empty) != null);
        ((TabLayout) activity.findViewById(R.id.gallery_container_fragment_tab_layout)).getTabAt(1).select();
        waitFor("empty access list", 10000, () -> findText(accessList(), empty) != null);
    }

    private View accessList() {
        return activity.findViewById(R.id.gallery_access_list_recyclerview);
    }

    /** The view showing the text on screen: in the activity (in-app notifications) or a dialog. */
    private View onScreen(String text) {
        View v = findText(activity.getWindow().getDecorView(), text);
        // Only a dialog that is still showing is searched, so a dismissed earlier dialog cannot
        // supply the text.
        if (v == null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return v;
    }
}
