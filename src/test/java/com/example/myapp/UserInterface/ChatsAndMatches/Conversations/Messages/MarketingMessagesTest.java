package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.view.View;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatConversationsFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;

public class MarketingMessagesTest extends ChatTestBase {

    @Test
    public void marketingRowOpensTheMarketingMessages() {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        waitFor("marketing row", 10000, () -> current() instanceof ChatConversationsFragment
                && current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg) != null);
        View card = current().getView().findViewById(R.id.chatview_list_marketing_item_normal_bg);
        card.performClick();
        advance(200);
        // the stand-in's title and text are no string keys, so the app shows its fallback text
        waitFor("marketing messages", 10000, () -> current() instanceof MarketingMessagesFragment
                && shows(current().getView(), activity.getString(R.string.fallback_marketing_push_body)));
    }
}
