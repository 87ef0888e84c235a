package com.example.myapp.UserInterface.ChatsAndMatches.Conversations;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertTrue;

public class ChatConversationsTest extends AppTestBase {

    private void login(String user) {
        startApp();
        com.example.myapp.DataServices.DataService.getInstance().authorizeUserNormally2("username", user, "secret123", true, true);
        waitFor("login", 15000, () -> com.example.myapp.DataServices.DataCachingManager.getInstance().getCurrentUser() != null);
        idle(1000);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static void dump(View v, String ind) {
        System.out.println("DUMP " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " h=" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
    }

    /** the row of the list that shows the text, scrolling the list to each position in turn */
    private View row(RecyclerView list, String text) {
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            idle(50);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(p);
            if (h != null) dump(h.itemView, "P" + p + " ");
            if (h != null && shows(h.itemView, text)) return h.itemView;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void conversationsListOpensTheChat() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        login("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST, null);
        waitFor("conversations list", 10000, () -> current() instanceof ChatConversationsFragment
                && row(current().getView().findViewById(R.id.chat_conversations_recyclerview), "Hi Anna!") != null);
        View row = row(current().getView().findViewById(R.id.chat_conversations_recyclerview), "Hi Anna!");
        assertTrue(shows(row, "tom"));
        row.findViewById(R.id.chatview_list_item_normal_bg).performClick();
        waitFor("chat", 10000, () -> current() instanceof ChatviewRedesignedFragment && shows(current().getView(), "Hi Anna!"));
    }
}
