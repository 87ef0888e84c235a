package app.chat;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatConversationsFragment;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import app.notifications.MyNotificationManager;
import app.notifications.NotificationFactory;
import dating.tindoo.app.R;

public class InternalNotificationTest extends ChatTestBase {

    @Test
    public void messageArrivingOnAnotherPageShowsTheInAppNotification() {
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        waitFor("conversations list", 10000, () -> current() instanceof ChatConversationsFragment && shows(current().getView(), "Hi Anna!"));
        // an unpaused Choreographer runs the banner's 5 s timeout bar to its end in one step,
        // moving the clock past the 5 s dismiss: frames here take the clock time advance gives
        ShadowChoreographer.setPaused(true);
        callAs("tom", "POST", "api/conversations/anna-1/messages", "{\"text\":\"Are you there?\"}");
        waitFor("in-app notification", 10000, () -> {
            advance(100);
            return shows(activity.findViewById(R.id.notification_layout_includer), "tom sent you a new message.");
        });
    }

    @Test
    public void matchArisingOnAnotherPageShowsTheInAppNotification() {
        callAs("anna", "POST", "api/hotornot/max-6", "{\"hot\":true}");
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        waitFor("conversations list", 10000, () -> current() instanceof ChatConversationsFragment && shows(current().getView(), "Hi Anna!"));
        ShadowChoreographer.setPaused(true);
        // max likes anna back: the stand-in sends "bookmark" (its banner shows first) and "match"
        callAs("max", "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        waitFor("match notification", 20000, () -> {
            advance(100);
            return shows(activity.findViewById(R.id.notification_layout_includer), "You and max like each other!");
        });
    }

    @Test
    public void notificationShownJustAfterAHideKeepsTheQueuedOneForLater() {
        login("anna");
        ShadowChoreographer.setPaused(true);
        MyNotificationManager notifications = MyNotificationManager.getInstance();
        NotificationFactory args = notifications.getArgsFactory();
        notifications.showNotification(Identifiers.NotificationIdentifier.Unspecified, args.registrationBonusArgs(1));
        advance(500);
        // a second one waits in the queue while the first shows
        notifications.showNotification(Identifiers.NotificationIdentifier.Unspecified, args.registrationBonusArgs(2));
        InternalNotificationManager.getInstance().dismiss(null);
        waitFor("first hidden", 5000, () -> {
            advance(10);
            return !InternalNotificationManager.getInstance().isLive();
        });
        // a third one comes before the queue resumes; the queued one shows after it
        notifications.showNotification(Identifiers.NotificationIdentifier.Unspecified, args.registrationBonusArgs(3));
        advance(500);
        InternalNotificationManager.getInstance().dismiss(null);
        String queued = activity.getString(R.string.registration_bonus_notif_text, 2);
        waitFor("queued notification", 5000, () -> {
            advance(100);
            return shows(activity.findViewById(R.id.notification_layout_includer), queued);
        });
    }
}
