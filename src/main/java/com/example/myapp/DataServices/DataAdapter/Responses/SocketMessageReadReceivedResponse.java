/*
 * Maps a socket event saying a conversation was read onto the conversation id from
 * "conversation_id" and the time from "date". It carries no status, and other keys are ignored.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Socket event: the chat partner read the conversation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SocketMessageReadReceivedResponse implements Serializable {
    /**
     * 0 when "conversation_id" is missing.
     */
    private int conversationId;
    /**
     * How the JSON value becomes a Date depends on the mapper's date settings. Null when "date" is
     * absent.
     */
    private Date date;

    @JsonProperty("conversation_id")
    public int getConversationId() {
        return conversationId;
    }
    @JsonProperty("conversation_id")
    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    @JsonProperty("date")
    public Date getDate() {
        return date;
    }
    @JsonProperty("date")
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "SocketMessageReadReceivedResponse{conversationId=" + conversationId + ", date=" + date + "}";
    }
}
