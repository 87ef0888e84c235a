/*
 * Jackson binds the single bookmark_me key into newBookmarkMe and ignores every other key.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Bookmark counters (new).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterFavoriteNewResponse extends ResponseBase {
    /**
     * Uses the same JSON key as counterAllBookmarkMe in CounterFavoriteAllResponse; an absent key
     * leaves 0.
     */
    private int newBookmarkMe;

    @JsonProperty("bookmark_me")
    public int getNewBookmarkMe() {
        return newBookmarkMe;
    }
    @JsonProperty("bookmark_me")
    public void setNewBookmarkMe(int newBookmarkMe) {
        this.newBookmarkMe = newBookmarkMe;
    }

    @Override
    public String toString() {
        return "CounterFavoriteNewResponse{newBookmarkMe=" + newBookmarkMe + "}";
    }
}
