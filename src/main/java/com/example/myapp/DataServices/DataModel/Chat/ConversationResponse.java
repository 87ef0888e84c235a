package com.example.myapp.DataServices.DataModel.Chat;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataCachingManager;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Utils;

/**
 * Unknown JSON fields are ignored on read, and null fields are left out on write. Both
 * constructors below assign conversationId -1, so a -1 id marks an entry built locally rather than
 * parsed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConversationResponse implements Cloneable, Serializable {

    private int conversationId;
    private boolean isPendingDispatchConversation;
    private boolean isMarketingChannel;
    private String username;
    private String slug;
    private UserProfileImage image;
    private Date lastActionAt;
    private int lastUsedOnlineStateIdentifier;
    private int messages;
    private int unread;
    private boolean writing;
    private long timestamp;
    private MessageStructure last_message;
    private MessageStructure lastPendingDispatchMessage;

    /**
     * Marks the online-state bucket as not yet computed; updateAndGetLastActionDate fills it in.
     */
    public ConversationResponse() {
        isPendingDispatchConversation = false;
        isMarketingChannel = false;
        lastUsedOnlineStateIdentifier = -1;
    }

    /**
     * A conversationId of 0 on either side matches any id, so an object whose id has not been set
     * yet can still equal a fully parsed one. All other fields must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConversationResponse that = (ConversationResponse) o;
        return  (conversationId == 0 || that.conversationId == 0 || conversationId == that.conversationId) &&
                isPendingDispatchConversation == that.isPendingDispatchConversation &&
                isMarketingChannel == that.isMarketingChannel &&
                messages == that.messages &&
                unread == that.unread &&
                writing == that.writing &&
                timestamp == that.timestamp &&
                Objects.equals(username, that.username) &&
                Objects.equals(slug, that.slug) &&
                Objects.equals(image, that.image) &&
                Objects.equals(lastActionAt, that.lastActionAt) &&
                lastUsedOnlineStateIdentifier == that.lastUsedOnlineStateIdentifier &&
                Objects.equals(last_message, that.last_message) &&
                Objects.equals(lastPendingDispatchMessage, that.lastPendingDispatchMessage);
    }

    @JsonProperty("conversation_id")
    @JsonIgnore
    public int getConversationId() {
        return conversationId;
    }

    /**
     * Jackson treats this one-argument method as a writer for "id", like setId. Unlike setId, it
     * assigns 0 as well.
     */
    @JsonProperty("id")
    public void getId(int id) {
        this.conversationId = id;
    }

    @JsonProperty("avatar")
    public UserProfileImage getImage() {
        return image;
    }

    @JsonIgnore
    public boolean getIsMarketingChannel() {
        return isMarketingChannel;
    }

    @JsonIgnore
    public boolean getIsPendingDispatchConversation() {
        return isPendingDispatchConversation;
    }

    @JsonProperty("last_action_at")
    public Date getLastActionAt() {
        return lastActionAt;
    }

    @JsonIgnore
    public Date getLastActionDate() {
        return lastActionAt;
    }

    @JsonIgnore
    public MessageStructure getLastPendingDispatchMessage() {
        return lastPendingDispatchMessage;
    }

    public int getLastUsedOnlineStateIdentifier() {
        return lastUsedOnlineStateIdentifier;
    }

    @JsonProperty("last_message")
    public MessageStructure getLast_message() {
        return last_message;
    }

    @JsonProperty("messages")
    public int getMessagesCount() {
        return messages;
    }

    @JsonProperty("slug")
    public String getSlug() {
        return slug;
    }

    @JsonProperty("timestamp")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("unread")
    public int getUnread() {
        return unread;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationId, isPendingDispatchConversation,messages, unread, writing, timestamp, username, slug, image, lastActionAt, lastUsedOnlineStateIdentifier, last_message, lastPendingDispatchMessage);
    }

    @JsonProperty("writing")
    public boolean isWriting() {
        return writing;
    }

    /**
     * Both "conversation_id" and "id" write the same field, and a 0 is ignored. A payload that
     * sends one key as 0 or leaves it out keeps the id taken from the other key.
     */
    @JsonProperty("conversation_id")
    public void setConversationId(int conversationId) {
        if (conversationId != 0) {
            this.conversationId = conversationId;
        }
    }

    @JsonProperty("id")
    public void setId(int id) {
        if (id != 0) {
            this.conversationId = id;
        }
    }

    @JsonProperty("avatar")
    public void setImage(UserProfileImage image) {
        this.image = image;
    }

    public void setIsMarketingChannel(boolean isMarketingChannel) {
        this.isMarketingChannel = isMarketingChannel;
    }

    public void setIsPendingDispatchConversation(boolean pendingDispatchConversation) {
        this.isPendingDispatchConversation = pendingDispatchConversation;
    }

    @JsonProperty("last_action_at")
    public void setLastActionAt(Date lastActionAt) {
        this.lastActionAt = lastActionAt;
    }

    public void setLastPendingDispatchMessage(MessageStructure lastPendingDispatchMessage) {
        this.lastPendingDispatchMessage = lastPendingDispatchMessage;
    }

    @JsonProperty("last_message")
    public void setLast_message(MessageStructure last_message) {
        this.last_message = last_message;
    }

    @JsonProperty("messages")
    public void setMessagesCount(int messages) {
        this.messages = messages;
    }

    @JsonProperty("slug")
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("timestamp")
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonProperty("unread")
    public void setUnread(int unread) {
        this.unread = unread;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("writing")
    public void setWriting(boolean writing) {
        this.writing = writing;
    }

    /**
     * Takes the cached last-action date for this slug when one exists and falls back to the
     * current value. It then recomputes the recency bucket, so the two fields stay in step.
     */
    @JsonIgnore
    public Date updateAndGetLastActionDate() {
        lastActionAt = DataCachingManager.getInstance().getLastActionDateOrDefault(slug, lastActionAt);
        lastUsedOnlineStateIdentifier = Utils.getRecencyBucket(lastActionAt);
        return lastActionAt;
    }

    /**
     * Object.clone copies fields shallowly, so the image, date and message objects are shared with
     * the original.
     */
    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Builds a local entry for a conversation whose first message has not been dispatched yet.
     * There is no server id, and the count is one pending message.
     */
    public ConversationResponse(
            @NonNull MessageStructure lastPendingDispatchMessage,
            @NonNull UserProfile userProfile) {
        isPendingDispatchConversation = true;
        isMarketingChannel = false;

        conversationId = -1;
        username = userProfile.getUsername();
        slug = userProfile.getSlug();
        image = userProfile.getAvatarImage();
        lastActionAt = userProfile.getLastActionDate();
        lastUsedOnlineStateIdentifier = -1;
        messages = 1;
        unread = 0;
        writing = false;
        // Milliseconds since the epoch, taken straight from the Date.
        timestamp = lastPendingDispatchMessage.getDateCreatedAt().getTime();
        last_message = null;
        this.lastPendingDispatchMessage = lastPendingDispatchMessage;
    }

    /**
     * Builds the fixed-slug marketing channel entry around a single message. It counts as unread
     * only if that message is unread.
     */
    public ConversationResponse(
            @NonNull String username,
            MessageStructure marketingMessageStructure) {
        isPendingDispatchConversation = false;
        isMarketingChannel = true;

        conversationId = -1;
        this.username = username;
        slug = "tindoo-help";
        image = null;
        lastActionAt = null;
        lastUsedOnlineStateIdentifier = -1;
        messages = 1;
        unread = marketingMessageStructure.isRead() ? 0 : 1;
        writing = false;
        // Divided to seconds, unlike the pending-dispatch constructor: 1700000000123 ms gives
        // 1700000000.
        timestamp = marketingMessageStructure.getDateCreatedAt().getTime() / 1000;
        last_message = marketingMessageStructure;
        lastPendingDispatchMessage = null;
    }
}
