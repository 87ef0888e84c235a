/*
 * Jackson binds the list key of a conversations reply into an array of ConversationResponse and
 * ignores any other key.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The user's conversations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversationsResponse extends ResponseBase {
    /**
     * Null rather than empty when the reply has no list key; Arrays.toString in toString then
     * prints null.
     */
    private ConversationResponse[] list;

    @JsonProperty("list")
    public ConversationResponse[] getList() {
        return list;
    }
    @JsonProperty("list")
    public void setList(ConversationResponse[] list) {
        this.list = list;
    }

    @Override
    public String toString() {
        return "ConversationsResponse{list=" + java.util.Arrays.toString(list) + "}";
    }
}
