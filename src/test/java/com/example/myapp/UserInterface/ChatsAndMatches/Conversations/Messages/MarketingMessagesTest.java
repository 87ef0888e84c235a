/*
 * Checks the marketing messages reached from the conversations list. Tapping the marketing row
 * opens MarketingMessagesFragment showing the app's fallback text. A campaign added to the cache
 * afterwards reaches the list's item count only once the main thread's clock moves. Both tests
 * take the same path: log anna in, open the conversations list and wait for the marketing row
 * before tapping it.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.Notifications.PushNotificationHelper;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatConversationsFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import app.util.Utils;
import dating.tindoo.app.R;

import static org.junit.Assert.assertEquals;
import static testsupport.Campaigns.HOUR;
import static testsupport.Campaigns.campaign;

public class MarketingMessagesTest extends ChatTestBase {

    @Test
    public void marketingRowOpensTheMarketingMessages() {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        // The row is waited for because the list fills after the page opens; until then
        // findViewById returns null.
        waitFor("marketing row", 10000, () -> current() instanceof ChatConversationsFragment
                && current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg) != null);
        View card = current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg);
        card.performClick();
        advance(200);
        // the stand-in's title and text are no string keys, so the app shows its fallback text
        waitFor("marketing messages", 10000, () -> current() instanceof MarketingMessagesFragment
                && shows(current().getView(), activity.getString(R.string.fallback_marketing_push_body)));
    }

    @Test
    public void aNewMarketingMessageKeepsTheShownCountUntilTheListShowsIt() throws Exception {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        waitFor("marketing row", 10000, () -> current() instanceof ChatConversationsFragment
                && current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg) != null);
        current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg).performClick();
        advance(200);
        waitFor("marketing messages", 10000, () -> current() instanceof MarketingMessagesFragment
                && shows(current().getView(), activity.getString(R.string.fallback_marketing_push_body)));
        RecyclerView list = current().getView().findViewById(R.id.marketing_messages_fragment_messages_list_recyclerview);
        // The list starts with a single marketing message.
        assertEquals(1, list.getAdapter().getItemCount());

        // a second campaign, due an hour ago, joins the cached list and the screen is told
        DataCachingManager.getInstance().addMarketingMessage(PushNotificationHelper.decodeMarketingMessageContent(campaign(9, "Sale", -HOUR)));
        // sendBroadcastSync runs the matching receivers before it returns, so the screen has been
        // told before the next line runs.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("NOTIF_CACHED_CHAT_MARKETING_MESSAGES_LIST_CHANGED"));
        // the diff has run on its thread and waits for the main thread: a layout now still gets the shown count
        Utils.getPrimaryExecutor().submit(() -> { }).get();
        assertEquals(1, list.getAdapter().getItemCount());
        advance(500);
        // Moving the clock 500 ms lets the main thread take the diff's result, and the count
        // reaches 2.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
