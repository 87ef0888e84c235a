/*
 * Exercises anna's own picture gallery from her profile: one picture becomes the avatar, another
 * is hidden and then deleted. Each change is checked by reading anna's profile from the server
 * rather than from the UI. select scrolls the picture strip so that the item's view exists before
 * clicking it. drawsArt checks that an image button is visible, sized, drawn and described.
 */
package ui.photogallery;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.io.IOException;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhotoGalleryJobsTest extends AppTestBase {

    /** The user's own profile as the server holds it. */
    private JsonNode profileOnServer(String user) {
        try {
            return new ObjectMapper().readTree(callAs(user, "GET", "api/profile", null));
        } catch (IOException e) {
            // A response that is not JSON fails the test rather than being passed on as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Fails unless the image button shows with a size, its art and a word for it. */
    private static void drawsArt(ImageView button) {
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        assertTrue(button.getDrawable() != null && button.getContentDescription().length() > 0);
    }

    /** Taps the picture at the position of the gallery's strip. */
    private void select(int position) {
        RecyclerView strip = activity.findViewById(R.id.photo_gallery_fragment_rv);
        // Scrolling first makes the RecyclerView bind the holder; a position that is not bound
        // would give null from findViewHolderForAdapterPosition.
        strip.scrollToPosition(position);
        advance(300);
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        advance(500);
    }

    @Test
    public void ownPictureBecomesAvatarAnotherIsHiddenThenDeleted() {
        loginAs("anna");
        Utils.showUserProfileBySlug("anna-1");
        waitFor("own profile", 5000, () -> activity.findViewById(R.id.userprofile_fragment_gallery_header_ripple) != null);
        advance(1500);
        activity.findViewById(R.id.userprofile_fragment_gallery_header_ripple).performClick();
        advance(1000);
        assertEquals(PageIdentifier.Page_UserGallery, ViewManager.getInstance().getCurrentPage2());
        drawsArt(activity.findViewById(R.id.photo_gallery_fragment_close_btn));

        // anna's pictures (seeded): 1 the avatar, 2, and 3 hidden
        select(1);
        drawsArt(activity.findViewById(R.id.photo_gallery_fragment_delete_btn));
        activity.findViewById(R.id.photo_gallery_fragment_toggle_avatar_btn).performClick();
        // With position 1 selected, the toggle makes the picture with id 2 the avatar, following
        // the seeded order.
        waitFor("avatar", 5000, () -> profileOnServer("anna").path("avatar").path("id").asInt() == 2);
        advance(1500);

        select(0);
        View hide = activity.findViewById(R.id.photo_gallery_fragment_toggle_hidden_btn);
        assertTrue(hide.isShown());
        hide.performClick();
        // After position 0 is toggled, the server's first gallery entry must report hidden.
        waitFor("hidden", 5000, () -> profileOnServer("anna").path("gallery").get(0).path("hidden").asBoolean());
        advance(1500);

        // Delete acts on the selected picture and asks for confirmation in a prompt whose option
        // is found by its text.
        activity.findViewById(R.id.photo_gallery_fragment_delete_btn).performClick();
        advance(500);
        String delete = activity.getString(R.string.myprofile_deletepic_prompt_deletepic_option);
        waitFor("delete prompt", 3000, () -> findText(activity.getWindow().getDecorView(), delete) != null);
        findText(activity.getWindow().getDecorView(), delete).performClick();
        // the picture is loaded before it is deleted: the image loader's batches wait for the clock
        for (int i = 0; i < 20 && profileOnServer("anna").path("gallery").size() != 2; i++) advance(500);
        assertEquals(2, profileOnServer("anna").path("gallery").size());
    }
}
