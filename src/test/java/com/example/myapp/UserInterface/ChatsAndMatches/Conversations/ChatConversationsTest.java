/*
 * Logs the seeded user anna in, opens the conversations list and finds the row showing "Hi Anna!".
 * It checks that the row also shows the partner tom and the unanswered teaser, and that its card
 * spans the row. Tapping that card must then open the chat fragment showing the same message.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;

import static org.junit.Assert.assertTrue;

public class ChatConversationsTest extends ChatTestBase {

    @Test
    public void conversationsListOpensTheChat() {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        // The condition looks the row up afresh on each call because the list fills only after the
        // page has loaded. The row is looked up once more below because the lambda yields only a
        // boolean.
        waitFor("conversations list", 10000, () -> current() instanceof ChatConversationsFragment
                && row(current().getView().findViewById(R.id.chat_conversations_recyclerview), "Hi Anna!") != null);
        View row = row(current().getView().findViewById(R.id.chat_conversations_recyclerview), "Hi Anna!");
        assertTrue(shows(row, "tom"));
        // the row's card (its tap target) spans the row, and the row fits in the list
        RecyclerView list = current().getView().findViewById(R.id.chat_conversations_recyclerview);
        assertTrue(row.findViewById(R.id.chatview_list_item_normal_bg).getHeight() == row.getHeight() && row.getHeight() < list.getHeight());
        assertTrue(shows(row, activity.getString(R.string.chat_list_unanswered_teaser)));

        row.findViewById(R.id.chatview_list_item_normal_bg).performClick();
        advance(200);
        waitFor("chat", 10000, () -> current() instanceof ChatviewRedesignedFragment && shows(current().getView(), "Hi Anna!"));
    }
}
