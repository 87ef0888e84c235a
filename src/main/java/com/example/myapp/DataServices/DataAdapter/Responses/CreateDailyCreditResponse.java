/*
 * Holds the answer to a daily credit grant: Jackson fills the one count from the "credits" key and
 * skips unknown keys. The status comes from the base class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The daily credits granted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateDailyCreditResponse extends ResponseBase {
    /**
     * 0 when "credits" is absent, so a missing value and a grant of zero look the same.
     */
    private int credits;

    @JsonProperty("credits")
    public int getCredits() {
        return credits;
    }
    @JsonProperty("credits")
    public void setCredits(int credits) {
        this.credits = credits;
    }

    @Override
    public String toString() {
        return "CreateDailyCreditResponse{credits=" + credits + "}";
    }
}
