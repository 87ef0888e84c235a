/*
 * Jackson maps the like, like_me and matches keys onto three int counters and ignores any others;
 * the class is Serializable, so it can be kept or passed whole.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Like counters (all).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterLikeAllResponse extends ResponseBase implements Serializable {
    /**
     * Each counter is a primitive and reads 0 when its key is absent.
     */
    private int counterAllLike;
    private int counterAllLikeMe;
    private int counterAllMatches;

    @JsonProperty("like")
    public int getCounterAllLike() {
        return counterAllLike;
    }
    @JsonProperty("like")
    public void setCounterAllLike(int counterAllLike) {
        this.counterAllLike = counterAllLike;
    }

    /**
     * like_me and matches are the same keys that CounterLikeNewResponse reads into newLikes and
     * newMatches, so which class holds them depends only on which one a reply is parsed into.
     */
    @JsonProperty("like_me")
    public int getCounterAllLikeMe() {
        return counterAllLikeMe;
    }
    @JsonProperty("like_me")
    public void setCounterAllLikeMe(int counterAllLikeMe) {
        this.counterAllLikeMe = counterAllLikeMe;
    }

    @JsonProperty("matches")
    public int getCounterAllMatches() {
        return counterAllMatches;
    }
    @JsonProperty("matches")
    public void setCounterAllMatches(int counterAllMatches) {
        this.counterAllMatches = counterAllMatches;
    }

    @Override
    public String toString() {
        return "CounterLikeAllResponse{counterAllLike=" + counterAllLike + ", counterAllLikeMe=" + counterAllLikeMe + ", counterAllMatches=" + counterAllMatches + "}";
    }
}
