package com.example.myapp.UserInterface.ChatsAndMatches.Conversations;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

/** What the chat tests share: a seeded user logged in through the app, the screen, and the server seen as another user. */
public abstract class ChatTestBase extends AppTestBase {

    /** starts the app and logs the seeded user in the way the login form does */
    protected void login(String user) {
        loginAs(user);
        // the events of the other user reach the app only once its socket has named itself
        waitFor("the app's socket", 15000, () -> server.hasSocket(user));
        // the start-up loading waits for the credit balance but nothing asks for it on a first
        // connect yet (shell): the app's own refresh is called here, as a socket reconnect does
        DataService.getInstance().refreshCounterBalance();
        waitFor("credit balance", 15000, () -> DataService.getInstance().getPendingIndex() >= 0);
        advance(1000);
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** the row of the list that shows the text, scrolling the list to each position in turn */
    protected View row(RecyclerView list, String text) {
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            idle(50);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(p);
            if (h != null && shows(h.itemView, text)) return h.itemView;
        }
        return null;
    }

    /** the api key of a seeded user, logged in beside the app (for its own socket) */
    protected String apiKeyOf(String user) {
        return json(callAs(user, "POST", "api/auth/password", "{\"usernameOrEmail\":\"" + user + "\",\"password\":\"secret123\"}")).get("api_key").asText();
    }

    protected static JsonNode json(String text) {
        try {
            return new ObjectMapper().readTree(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
