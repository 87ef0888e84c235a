package app.request;

import java.util.Objects;

/**
 * Pending-request key of a conversation messages page; equal for the same conversation, limit and offset.
 */
public class ChatMessagesRequest {
    private String conversationId;
    private int limit;
    private long offset;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMessagesRequest that = (ChatMessagesRequest) o;
        return Objects.equals(conversationId, that.conversationId) && limit == that.limit && offset == that.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(conversationId, limit, offset);
    }
}
