/*
 * Jackson maps four keys, like_me, matches, visitors and messages, onto int counters. The Java
 * names carry a "new" prefix that the keys lack, so the annotations decide the binding. The class
 * is Serializable.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Counters of what is new since the last look.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterLikeNewResponse extends ResponseBase implements Serializable {
    /**
     * Each counter is a primitive that reads 0 when its key is missing from the reply.
     */
    private int newLikes;
    private int newMatches;
    private int newVisitors;
    private int newMessages;

    /**
     * The key like_me is stored as newLikes, so the accessor name and the key differ; renaming the
     * key means changing both annotations of the pair.
     */
    @JsonProperty("like_me")
    public int getNewLikes() {
        return newLikes;
    }
    @JsonProperty("like_me")
    public void setNewLikes(int newLikes) {
        this.newLikes = newLikes;
    }

    @JsonProperty("matches")
    public int getNewMatches() {
        return newMatches;
    }
    @JsonProperty("matches")
    public void setNewMatches(int newMatches) {
        this.newMatches = newMatches;
    }

    @JsonProperty("visitors")
    public int getNewVisitors() {
        return newVisitors;
    }
    @JsonProperty("visitors")
    public void setNewVisitors(int newVisitors) {
        this.newVisitors = newVisitors;
    }

    @JsonProperty("messages")
    public int getNewMessages() {
        return newMessages;
    }
    @JsonProperty("messages")
    public void setNewMessages(int newMessages) {
        this.newMessages = newMessages;
    }

    @Override
    public String toString() {
        return "CounterLikeNewResponse{newLikes=" + newLikes + ", newMatches=" + newMatches + ", newVisitors=" + newVisitors + ", newMessages=" + newMessages + "}";
    }
}
