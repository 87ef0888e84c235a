/*
 * Drives anna's chat with tom from both ends: each test logs anna in through ChatTestBase and
 * opens the chat page for tom. It acts on the chat fragment's views, then checks the screen and
 * the server, where tom's own calls read the conversation back and anna's calls read her credit
 * balance. Clicks in the input area (options, sticker panel, gallery picker) go through
 * clickAndDraw, because its MotionLayout moves only while frames are drawn. Sticker tests set
 * anna's credits up on the server before the chat opens and pause the choreographer before a
 * locked sticker is tapped.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.ui.adapter.MessagesListAdapter;
import app.ui.adapter.ViewPagerViewAdapter;
import app.util.Utils;
import dating.tindoo.app.R;
import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatviewTest extends ChatTestBase {

    /**
     * Shared start of most tests: the chat counts as ready once the current fragment is the chat
     * view and it shows "Hi Anna!", the one message the conversation holds before a test adds any.
     */
    private void openChatWithTom() {
        login("anna");
        Utils.openChatPage("tom-5", "tom");
        waitFor("chat", 10000, () -> current() instanceof ChatviewRedesignedFragment && shows(current().getView(), "Hi Anna!"));
    }

    /**
     * Fills the input field and presses send without waiting for the message to appear, so callers
     * check the list or the server themselves.
     */
    private void send(String text) {
        ((EditText) current().getView().findViewById(R.id.chatview_fragment_message_input_et)).setText(text);
        idle(200);
        current().getView().findViewById(R.id.chatview_fragment_send_message_btn).performClick();
        idle(1000);
    }

    private RecyclerView messagesList() {
        return current().getView().findViewById(R.id.chatview_fragment_messages_list_recyclerview);
    }

    /** the messages of anna's conversation as tom reads them from the server */
    private JsonNode messagesSeenByTom() {
        // The same conversation has two ids: the app opens it as tom-5 on anna's side, while tom
        // reads it as anna-1.
        return json(callAs("tom", "GET", "api/conversations/anna-1/messages", null)).get("messages");
    }

    private JsonNode lastMessageSeenByTom() {
        JsonNode messages = messagesSeenByTom();
        // The last element of the array is the one the send tests compare with. On an empty array,
        // size() - 1 is -1 and get returns null.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void sentTextReachesTheServerAndTheList() {
        openChatWithTom();
        // laid out again (the clock moves on), the toolbar shows the partner's name with room to draw it
        advance(500);
        View name = findText(activity.findViewById(R.id.toolbar), "tom");
        // isShown together with a positive width means the name is visible and laid out, not only
        // present in the view tree.
        assertTrue(name != null && name.isShown() && name.getWidth() > 0);
        send("Hello Tom");
        waitFor("sent message in the list", 10000, () -> shows(messagesList(), "Hello Tom"));
        // path returns a missing node rather than null for an absent field, so a message without
        // text fails the equality instead of throwing.
        assertEquals("Hello Tom", lastMessageSeenByTom().path("content").path("text").asText());
    }

    @Test
    public void messageOfTheOtherUserArrivesOverTheSocketAndIsMarkedRead() {
        openChatWithTom();
        // Tom posts through the server API, not through the app, so anna's screen can only learn
        // of the message over the app's socket.
        callAs("tom", "POST", "api/conversations/anna-1/messages", "{\"text\":\"Are you there?\"}");
        waitFor("live message", 10000, () -> shows(messagesList(), "Are you there?"));
        // the app's own cache counts it read only when the server took the marking
        waitFor("message marked read", 10000, () -> lastMessageSeenByTom().path("read").asBoolean()
                && DataCachingManager.getInstance().getConversationMessagesResponse("tom-5").getMessagesList().stream().allMatch(m -> m.isMaster() || m.isRead()));
    }

    @Test
    public void incomingMessageShowsThePictureOfItsSender() {
        openChatWithTom();
        advance(500);
        View row = row(messagesList(), "Hi Anna!");
        View picture = row.findViewById(R.id.chatview_message_item_profile_image_fl);
        // The sender's picture frame must be visible and have a width, not merely exist in the
        // row.
        assertTrue(picture.isShown() && picture.getWidth() > 0);
    }

    @Test
    public void otherUserWritingShowsTheWritingView() throws Exception {
        openChatWithTom();
        // This second socket connects to the same server as the app; the finally block closes it
        // even when the wait below fails.
        Socket tom = IO.socket(server.getBaseUrl()).connect();
        try {
            // The socket names itself with tom's api key before announcing anything, the same step
            // login waits for on the app's socket. The idle gives the server time to tie the
            // socket to tom.
            tom.emit("apikey", apiKeyOf("tom"));
            idle(500);
            // anna-1 is tom's id for the conversation with anna.
            tom.emit("profile_writing", "anna-1");
            waitFor("writing view", 10000, () -> {
                // Only the attached child views are scanned, so the writing row has to be laid out
                // on screen, not merely present in the adapter.
                for (int i = 0; i < messagesList().getChildCount(); i++) {
                    if (messagesList().getChildViewHolder(messagesList().getChildAt(i)) instanceof WritingAnimationViewHolder) return true;
                }
                return false;
            });
        } finally {
            tom.close();
        }
    }

    /**
     * Clicks the view and lets the input area's MotionLayout transition run: it moves only while
     * the screen is drawn, which Robolectric does not do by itself.
     */
    private void clickAndDraw(View v) {
        v.performClick();
        drawFrames();
    }

    private void drawFrames() {
        // The 320x480 bitmap gives the decor view a canvas to draw into. Twenty-five frames, 20 ms
        // apart, move the clock 500 ms while drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 25; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            advance(20);
        }
    }

    /** the icon of sticker i in the sticker panel's page of group g */
    private View sticker(int g, int i) {
        ViewPager pager = current().getView().findViewById(R.id.chatview_fragment_stickers_vp);
        // Group g's page in the pager holds its sticker grid as its first child.
        RecyclerView grid = (RecyclerView) ((ViewGroup) ((ViewPagerViewAdapter) pager.getAdapter()).getView(g)).getChildAt(0);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // sticker i must be on screen when this is called.
        return grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.sticker_icon_imageview);
    }

    private boolean ownsStickerGroup(String user, String group) {
        // Scans the sticker groups the server lists for the user; a group that is not listed
        // counts as not owned.
        for (JsonNode g : json(callAs(user, "GET", "api/stickers", null))) {
            if (g.path("name").asText().equals(group)) return g.path("is_owned").asBoolean();
        }
        return false;
    }

    /** the view is shown with a size and lies on the chat page, above its input row when asked */
    private void assertOnPage(int id, boolean aboveInput) {
        View page = current().getView();
        View v = page.findViewById(id);
        // The resource entry name labels a failing assertion.
        String name = activity.getResources().getResourceEntryName(id);
        assertTrue(name + " is shown with a size", v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        int[] at = new int[2];
        int[] pageAt = new int[2];
        int[] inputAt = new int[2];
        v.getLocationInWindow(at);
        page.getLocationInWindow(pageAt);
        page.findViewById(R.id.chatview_fragment_message_input_background).getLocationInWindow(inputAt);
        // The lower limit is the top of the input background when aboveInput is set, otherwise the
        // bottom of the page. Example: with the page at y 0, 480 tall, and the input at y 400, a
        // view at y 350 that is 60 tall ends at 410 and passes only without aboveInput.
        int bottom = aboveInput ? inputAt[1] : pageAt[1] + page.getHeight();
        assertTrue(name + " lies on the page", at[1] >= pageAt[1] && at[1] + v.getHeight() <= bottom);
    }

    /** a control of the input area: on the page and drawing a background or an image */
    private void assertControlShows(int id) {
        assertOnPage(id, false);
        View v = current().getView().findViewById(id);
        // The control counts as drawing something when it has a background, or when it is an
        // ImageView with a drawable. && binds tighter than ||, so the cast runs only for
        // ImageViews.
        assertTrue(activity.getResources().getResourceEntryName(id) + " draws something",
                v.getBackground() != null || v instanceof ImageView && ((ImageView) v).getDrawable() != null);
    }

    /** opens the sticker panel, picks the hearts group (15 credits, not owned) and taps its first sticker */
    private void tapLockedHeartsSticker() {
        View root = current().getView();
        assertControlShows(R.id.chatview_fragment_toggle_message_options_btn_background_cl);
        // The options toggle is checked before its click, and the camera, gallery and sticker
        // buttons it reveals are checked after clickAndDraw has let the transition run.
        clickAndDraw(root.findViewById(R.id.chatview_fragment_toggle_message_options_btn_background_cl));
        assertControlShows(R.id.chatview_fragment_img_from_camera_btn);
        assertControlShows(R.id.chatview_fragment_img_from_gallery_btn);
        assertControlShows(R.id.chatview_fragment_show_stickers_btn);
        clickAndDraw(root.findViewById(R.id.chatview_fragment_show_stickers_btn));
        // the stickers state opens its panel above the input
        assertOnPage(R.id.chatview_fragment_stickergroup_recyclerview, true);
        assertOnPage(R.id.chatview_fragment_stickers_vp, true);
        assertOnPage(R.id.chatview_fragment_messages_list_recyclerview, true);
        ((RecyclerView) root.findViewById(R.id.chatview_fragment_stickergroup_recyclerview)).findViewHolderForAdapterPosition(1).itemView.performClick();
        advance(500);
        ShadowChoreographer.setPaused(true); // the prompt's animations take the clock time advance gives
        sticker(1, 0).performClick();
    }

    @Test
    public void stickerGroupIsBoughtForCreditsAndAStickerSent() {
        callAs("anna", "POST", "api/eyecatchers", null); // 50 - 20 = 30 credits
        openChatWithTom();
        View root = current().getView();
        tapLockedHeartsSticker();
        View banner = activity.findViewById(R.id.notification_layout_includer);
        // Each check moves the clock 100 ms. The banner belongs to the activity, not to the
        // fragment, so it is found on the activity.
        waitFor("buy prompt", 10000, () -> {
            advance(100);
            return shows(banner, activity.getString(R.string.buy_now));
        });
        findText(banner, activity.getString(R.string.buy_now)).performClick();
        waitFor("group bought", 10000, () -> {
            advance(100);
            return ownsStickerGroup("anna", "hearts");
        });
        // Buying hearts takes 15 of the 30 credits.
        assertEquals(15, json(callAs("anna", "GET", "api/credits/balance", null)).path("credits").asInt());

        advance(1000);
        // the bought group's sticker now goes to the preview and out with the send button
        clickAndDraw(sticker(1, 0));
        clickAndDraw(root.findViewById(R.id.chatview_fragment_send_message_btn));
        waitFor("sticker message on the server", 10000, () -> {
            advance(100);
            return "hearts_1".equals(lastMessageSeenByTom().path("content").path("sticker").asText());
        });
        // fewer credits than the app's default price (25) are enough: the message costs the price the server announced
        assertEquals(14, json(callAs("anna", "GET", "api/credits/balance", null)).path("credits").asInt());
    }

    @Test
    public void withTooFewCreditsTheStickerGroupLeadsToTheCreditsPage() {
        callAs("anna", "POST", "api/eyecatchers", null);
        callAs("anna", "POST", "api/stickers/animals/buy", null); // 50 - 20 - 25 = 5 credits left
        openChatWithTom();
        tapLockedHeartsSticker();
        View banner = activity.findViewById(R.id.notification_layout_includer);
        waitFor("no-credits prompt", 10000, () -> {
            advance(100);
            return shows(banner, activity.getString(R.string.no_credits_fullsize_prompt_purchase_sticker_pack_text));
        });
        // With too few credits, the banner's buy option leads to the credits page instead of
        // buying the group.
        findText(banner, activity.getString(R.string.no_credits_prompt_buy_option)).performClick();
        waitFor("credits page", 10000, () -> {
            advance(100);
            return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_BuyCredits;
        });
        // Neither the ownership nor the balance changes: hearts stays unowned and the 5 credits
        // remain.
        assertFalse(ownsStickerGroup("anna", "hearts"));
        assertEquals(5, json(callAs("anna", "GET", "api/credits/balance", null)).path("credits").asInt());
    }

    @Test
    public void pickedImageIsUploadedAndSentAsMediaMessage() throws Exception {
        openChatWithTom();
        View root = current().getView();
        // the diff thread counts a list with one more message: the count the list was told stays
        MessagesListAdapter adapter = (MessagesListAdapter) messagesList().getAdapter();
        int shown = adapter.getItemCount();
        // The first message is inserted again at index 0 of the cloned response. computeItemCount
        // therefore gets a list one message longer than the one the adapter shows.
        ConversationMessagesResponse pending = (ConversationMessagesResponse) DataCachingManager.getInstance().getConversationMessagesResponse("tom-5").clone();
        pending.getMessagesList().add(0, pending.getMessagesList().get(0));
        assertEquals(shown + 1, adapter.computeItemCount(pending));
        assertEquals(shown, adapter.getItemCount());
        clickAndDraw(root.findViewById(R.id.chatview_fragment_toggle_message_options_btn_background_cl));
        clickAndDraw(root.findViewById(R.id.chatview_fragment_img_from_gallery_btn));
        // the gallery answers with a picked image as the activity result would bring it
        File image = new File(activity.getCacheDir(), "picked.jpg");
        // A black 600x600 JPEG in the cache directory acts as the picked image; the result intent
        // carries its file URI.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery button started an activity for result; answering that request with RESULT_OK
        // and the image's URI makes the app treat it as a pick.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor("media preview", 15000, () -> {
            advance(100); // the image loader's own thread waits on the clock too
            return ((ImageView) root.findViewById(R.id.chatview_fragment_media_preview_iv)).getDrawable() != null;
        });
        // Frames are drawn after the preview appears, before send is pressed.
        drawFrames();
        clickAndDraw(root.findViewById(R.id.chatview_fragment_send_message_btn));
        waitFor("media message on the server", 15000, () -> {
            advance(100);
            // has checks only that the field is present, so any uploaded URL passes.
            return lastMessageSeenByTom().path("content").has("media_url");
        });
    }

    @Test
    public void olderMessagesLoadWhenTheListIsScrolledBack() {
        // Tom's 35 messages plus the greeting make 36, more than the 30 the first page loads, so
        // "Hi Anna!" is not on the first page.
        for (int i = 1; i <= 35; i++) {
            callAs("tom", "POST", "api/conversations/anna-1/messages", "{\"text\":\"Message " + i + "\"}");
        }
        // The messages are posted before login, so they are already on the server when the chat
        // first loads rather than arriving over the socket.
        login("anna");
        Utils.openChatPage("tom-5", "tom");
        waitFor("newest page", 10000, () -> current() instanceof ChatviewRedesignedFragment && messagesList().getAdapter() != null
                && messagesList().getAdapter().getItemCount() == 30);
        waitFor("older page", 15000, () -> {
            // Each round scrolls to the first position and then to the last, and repeats until the
            // list shows the greeting from the older page.
            messagesList().scrollToPosition(0);
            advance(200);
            messagesList().scrollToPosition(messagesList().getAdapter().getItemCount() - 1);
            advance(200);
            return shows(messagesList(), "Hi Anna!");
        });
    }

    @Test
    public void emptyMessageIsNotSent() {
        openChatWithTom();
        send("   ");
        // Whitespace-only text must not reach the server: tom still sees only the greeting.
        assertEquals(1, messagesSeenByTom().size());
    }
}
