package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.Chat.UserProfileObjectForMessageResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The messages of one conversation with the chat partner (slave profile). The list holds the
 * newest message at index 0. lastdate is the unix time of the oldest message loaded, which the
 * next page is requested from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationMessagesResponse extends ResponseBase implements Cloneable, Serializable {
    private int id;
    private int message_length;
    private int message_price;
    private long lastdate;
    private UserProfileObjectForMessageResponse slaveProfile;
    private ArrayList<MessageStructure> messagesList = new ArrayList<>();
    private boolean isPendingDispatchConversation = false;

    public ConversationMessagesResponse() {
        // Left blank intentionally
    }

    /**
     * A conversation known only locally so far: it holds the one message waiting to be sent.
     */
    public ConversationMessagesResponse(MessageStructure message, UserProfile chatPartner) {
        this.id = message.getConversationId();
        this.slaveProfile = new UserProfileObjectForMessageResponse(chatPartner);
        this.messagesList.add(message);
        this.isPendingDispatchConversation = true;
    }

    /**
     * The list is copied, the messages in it are shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ConversationMessagesResponse clone = (ConversationMessagesResponse) super.clone();
        clone.messagesList = this.messagesList != null ? new ArrayList<>(this.messagesList) : null;
        return clone;
    }

    // region GETTERS AND SETTERS
    @JsonProperty("id")
    public int getId() {
        return id;
    }
    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    @JsonProperty("message_length")
    public int getMessage_length() {
        return message_length;
    }
    @JsonProperty("message_length")
    public void setMessage_length(int message_length) {
        this.message_length = message_length;
    }

    @JsonProperty("message_price")
    public int getMessage_price() {
        return message_price;
    }
    @JsonProperty("message_price")
    public void setMessage_price(int message_price) {
        this.message_price = message_price;
    }

    @JsonProperty("lastdate")
    public long getLastdate() {
        return lastdate;
    }
    @JsonProperty("lastdate")
    public void setLastdate(long lastdate) {
        this.lastdate = lastdate;
    }

    @JsonProperty("profile")
    public UserProfileObjectForMessageResponse getSlaveProfile() {
        return slaveProfile;
    }
    @JsonProperty("profile")
    public void setSlaveProfile(UserProfileObjectForMessageResponse slaveProfile) {
        this.slaveProfile = slaveProfile;
    }

    @JsonProperty("messages")
    public ArrayList<MessageStructure> getMessagesList() {
        return messagesList;
    }
    @JsonProperty("messages")
    public void setMessagesList(ArrayList<MessageStructure> messagesList) {
        this.messagesList = messagesList;
    }

    @JsonIgnore
    public boolean getIsPendingDispatchConversation() {
        return isPendingDispatchConversation;
    }
    @JsonIgnore
    public void setIsPendingDispatchConversation(boolean isPendingDispatchConversation) {
        this.isPendingDispatchConversation = isPendingDispatchConversation;
    }
    // endregion

    // region METHODS
    /**
     * Adds one message. A message already in the list (same message id, or same pending id) is
     * replaced; a server answer given with the pending id it was sent under replaces that pending
     * message. asNewest puts a new message at index 0, otherwise at the end.
     */
    public void addMessageToList(MessageStructure message, boolean asNewest, String pendingDispatchMessageId) {
        if (messagesList == null) {
            messagesList = new ArrayList<>();
        }
        for (int i = 0; i < messagesList.size(); i++) {
            MessageStructure existing = messagesList.get(i);
            boolean sameMessage = message.getMessageId() > 0 && existing.getMessageId() == message.getMessageId();
            boolean samePending = existing.getPendingDispatchMessageId() != null
                    && (existing.getPendingDispatchMessageId().equals(pendingDispatchMessageId)
                    || existing.getPendingDispatchMessageId().equals(message.getPendingDispatchMessageId()));
            if (sameMessage || samePending) {
                messagesList.set(i, message);
                return;
            }
        }
        if (asNewest) {
            messagesList.add(0, message);
        } else {
            messagesList.add(message);
        }
    }

    /**
     * Merges messages of another page into the list: known message ids are replaced when they
     * changed, new ones added, and the list is kept newest first. Returns whether the list changed.
     */
    public boolean addMessagesToListAndReportChanges(List<MessageStructure> messages) {
        if (messagesList == null) {
            messagesList = new ArrayList<>();
        }
        boolean changed = false;
        for (MessageStructure message : messages) {
            if (ChatMessageTypeIdentifier.fromInt(message.getType()) == null) {
                continue;
            }
            int index = -1;
            for (int i = 0; i < messagesList.size(); i++) {
                if (messagesList.get(i).getMessageId() == message.getMessageId()) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                messagesList.add(message);
                changed = true;
            } else if (!messagesList.get(index).equals(message)) {
                messagesList.set(index, message);
                changed = true;
            }
        }
        if (changed) {
            messagesList.sort(Comparator.comparing(MessageStructure::getDateCreatedAt, Comparator.nullsFirst(Comparator.<java.util.Date>naturalOrder())).reversed());
        }
        return changed;
    }

    /**
     * Marks the user's own unread messages as read. Returns whether one changed.
     */
    public boolean markAllMessagesAsReadByChatPartner() {
        return markAsRead(true);
    }

    /**
     * Marks the partner's unread messages as read. Returns whether one changed.
     */
    public boolean markAllMessagesAsReadByMe() {
        return markAsRead(false);
    }

    private boolean markAsRead(boolean ownMessages) {
        boolean changed = false;
        if (messagesList != null) {
            for (MessageStructure message : messagesList) {
                if (message.isMaster() == ownMessages && !message.isRead()) {
                    message.setIsRead(true);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Marks the partner's gallery requests as answered (annotation 1). Returns whether one changed.
     */
    public boolean markAllIncomingGalleryRequestsAsResponded() {
        boolean changed = false;
        if (messagesList != null) {
            for (MessageStructure message : messagesList) {
                if (!message.isMaster()
                        && ChatMessageTypeIdentifier.fromInt(message.getType()) == ChatMessageTypeIdentifier.GALLERY_REQUEST
                        && message.getMessageContent() != null
                        && message.getMessageContent().getAnnotation() == 0) {
                    message.getMessageContent().setAnnotation(1);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public String toString() {
        return "ConversationMessagesResponse{id=" + id + ", message_length=" + message_length + ", message_price=" + message_price + ", lastdate=" + lastdate + ", messages=" + (messagesList != null ? messagesList.size() : 0) + "}";
    }
    // endregion
}
