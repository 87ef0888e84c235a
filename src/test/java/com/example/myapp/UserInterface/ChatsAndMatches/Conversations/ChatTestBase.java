package com.example.myapp.UserInterface.ChatsAndMatches.Conversations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

/** What the chat tests share: a seeded user logged in through the app, the screen, and the server seen as another user. */
public abstract class ChatTestBase extends AppTestBase {

    /** starts the app and logs the seeded user in the way the login form does */
    protected void login(String user) {
        startApp();
        acceptConsentSheet();
        DataService.getInstance().authorizeUserNormally2("username", user, "secret123", true, true);
        waitFor("login", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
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

    /** one REST call to the server stand-in as another client would make it (apiKey may be null) */
    protected JsonNode rest(String method, String path, String apiKey, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (apiKey != null) c.setRequestProperty("X-API-KEY", apiKey);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                return body.length == 0 ? null : new ObjectMapper().readTree(body);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** the api key of a seeded user, logged in beside the app */
    protected String apiKeyOf(String user) {
        return rest("POST", "api/auth/password", null, "{\"usernameOrEmail\":\"" + user + "\",\"password\":\"secret123\"}").get("api_key").asText();
    }
}
