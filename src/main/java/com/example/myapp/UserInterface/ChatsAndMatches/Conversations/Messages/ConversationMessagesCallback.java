/*
 * Callback contract with three methods for showing, receiving and clearing a per-user writing
 * indicator.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

public interface ConversationMessagesCallback {
    void setWritingVisible(boolean visible);

    void onWritingReceived(String userId, String source);

    void onWritingCleared();
}
