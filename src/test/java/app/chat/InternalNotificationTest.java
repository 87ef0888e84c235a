package app.chat;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;

public class InternalNotificationTest extends ChatTestBase {

    @Test
    public void messageArrivingOnAnotherPageShowsAnInAppNotification() {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        idle(1000);
        rest("POST", "api/conversations/anna-1/messages", apiKeyOf("tom"), "{\"text\":\"Coffee later?\"}");
        waitFor("in-app notification", 10000, () -> shows(activity.findViewById(R.id.notification_layout_includer), "Coffee later?"));
    }
}
