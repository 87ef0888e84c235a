/*
 * Runs as a delayed click action from the conversations list and opens the chat page for the
 * captured conversation's slug and username, but only while the main activity is alive.
 */
package app.ui.adapter;

import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.MainActivity;

import app.util.Utils;

class OpenChatRunnable implements Runnable {
    final ConversationsListAdapter adapter;
    final ConversationResponse response;

    OpenChatRunnable (ConversationsListAdapter a,  ConversationResponse r) {
        adapter = a;
        response = r;
    }

    @Override
    public void run() {
        if (MainActivity.getInstance().isActivityAlive()){
            Utils.openChatPage(response.getSlug(), response.getUsername());
        }
    }
}
