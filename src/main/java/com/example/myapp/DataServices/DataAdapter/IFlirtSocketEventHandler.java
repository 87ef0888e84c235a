/*
 * Callbacks that an implementer receives for the socket's connection life cycle (connect,
 * disconnect, reconnect) and for each kind of event the server pushes, each delivered with its
 * payload already turned into a typed object such as a chat message, a profile or a purchase.
 */
package com.example.myapp.DataServices.DataAdapter;

import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;

/**
 * Receives the socket's connection changes and the events the server pushes (DataService).
 */
public interface IFlirtSocketEventHandler
{
    void onSocketConnect();

    void onSocketDisconnect();

    void onSocketReconnect();

    void socketOnChatMessageReceived(MessageStructure message);

    /**
     * The read receipt arrives as its own response type, not as a MessageStructure like a new chat
     * message.
     */
    void socketOnChatMessageReadReceived(SocketMessageReadReceivedResponse message);

    void socketOnVisitReceived(UserProfile visitor);

    void socketOnCreditsSpentEventReceived(BalanceReportCreditEntry creditEntry);

    void socketOnLikeMeReceived(UserProfile profile);

    void socketOnMatchReceived(UserProfile profile);

    /**
     * Unlike the writing event, a wakeup carries an array of profile slugs rather than a single
     * one.
     */
    void socketOnProfileWakeupReceived(String[] profileSlugs);

    void socketOnProfileWritingReceived(String profileSlug);

    void socketOnCreditsBuyConfirmationEventReceived(PurchaseResponse purchase);
}
