/*
 * Runs as a delayed click action from a marketing row and opens the marketing messages while the
 * main activity is alive.
 */
package app.ui.adapter;

import com.example.myapp.MainActivity;

import app.util.Utils;

class OpenRunnable implements Runnable {
    final ConversationsListAdapter adapter;

    OpenRunnable (ConversationsListAdapter a) {adapter = a;}

    @Override
    public void run() {
        if (MainActivity.getInstance().isActivityAlive()){
            Utils.openMarketingMessages();
        }
    }
}
