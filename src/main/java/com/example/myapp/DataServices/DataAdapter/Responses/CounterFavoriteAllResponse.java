/*
 * Jackson maps the bookmark and bookmark_me keys onto two int counters. The Java names differ from
 * the keys, so the @JsonProperty annotations alone decide the mapping.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Bookmark counters (all).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterFavoriteAllResponse extends ResponseBase {
    /**
     * Both counters read 0 when their key is absent.
     */
    private int counterAllBookmark;
    /**
     * Bound from bookmark_me, the same key that CounterFavoriteNewResponse binds to newBookmarkMe.
     */
    private int counterAllBookmarkMe;

    @JsonProperty("bookmark")
    public int getCounterAllBookmark() {
        return counterAllBookmark;
    }
    @JsonProperty("bookmark")
    public void setCounterAllBookmark(int counterAllBookmark) {
        this.counterAllBookmark = counterAllBookmark;
    }

    @JsonProperty("bookmark_me")
    public int getCounterAllBookmarkMe() {
        return counterAllBookmarkMe;
    }
    @JsonProperty("bookmark_me")
    public void setCounterAllBookmarkMe(int counterAllBookmarkMe) {
        this.counterAllBookmarkMe = counterAllBookmarkMe;
    }

    @Override
    public String toString() {
        return "CounterFavoriteAllResponse{counterAllBookmark=" + counterAllBookmark + ", counterAllBookmarkMe=" + counterAllBookmarkMe + "}";
    }
}
