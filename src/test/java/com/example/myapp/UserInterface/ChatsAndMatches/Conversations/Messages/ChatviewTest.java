package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.widget.EditText;

import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.ChatTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

import app.util.Utils;
import dating.tindoo.app.R;

import static org.junit.Assert.assertEquals;

public class ChatviewTest extends ChatTestBase {

    private void openChatWithTom() {
        login("anna");
        Utils.openChatPage("tom-5", "tom");
        waitFor("chat", 10000, () -> current() instanceof ChatviewRedesignedFragment && shows(current().getView(), "Hi Anna!"));
    }

    private void send(String text) {
        ((EditText) current().getView().findViewById(R.id.chatview_fragment_message_input_et)).setText(text);
        idle(200);
        current().getView().findViewById(R.id.chatview_fragment_send_message_btn).performClick();
        idle(1000);
    }

    /** the messages of anna's conversation as tom reads them from the server */
    private JsonNode messagesSeenByTom() {
        return rest("GET", "api/conversations/anna-1/messages", apiKeyOf("tom"), null).get("messages");
    }

    @Test
    public void sentTextReachesTheServerAndTheList() {
        openChatWithTom();
        send("Hello Tom");
        waitFor("sent message in the list", 10000, () -> shows(current().getView().findViewById(R.id.chatview_fragment_messages_list_recyclerview), "Hello Tom"));
        JsonNode messages = messagesSeenByTom();
        assertEquals("Hello Tom", messages.get(messages.size() - 1).path("content").path("text").asText());
    }

    @Test
    public void messageOfTheOtherUserArrivesOverTheSocket() {
        openChatWithTom();
        rest("POST", "api/conversations/anna-1/messages", apiKeyOf("tom"), "{\"text\":\"Are you there?\"}");
        waitFor("live message", 10000, () -> shows(current().getView().findViewById(R.id.chatview_fragment_messages_list_recyclerview), "Are you there?"));
    }

    @Test
    public void emptyMessageIsNotSent() {
        openChatWithTom();
        send("   ");
        assertEquals(1, messagesSeenByTom().size());
    }
}
