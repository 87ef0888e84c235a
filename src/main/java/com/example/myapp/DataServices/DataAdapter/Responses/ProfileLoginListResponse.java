/*
 * Maps one login entry onto a type and an identifier read from "type" and "identifier". Despite
 * the plural name it holds a single entry, and it carries no status because it does not extend
 * ResponseBase.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One login method connected to the profile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileLoginListResponse implements Serializable {
    /**
     * Both strings stay null when their keys are absent, and any other keys are ignored.
     */
    private String type;
    private String identifier;

    @JsonProperty("type")
    public String getType() {
        return type;
    }
    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("identifier")
    public String getIdentifier() {
        return identifier;
    }
    @JsonProperty("identifier")
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "ProfileLoginListResponse{type=" + type + ", identifier=" + identifier + "}";
    }
}
