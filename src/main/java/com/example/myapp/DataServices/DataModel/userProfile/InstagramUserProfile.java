/*
 * Maps an Instagram account id and username from the JSON keys id and username, ignoring any other
 * keys; both values are kept as strings.
 */
package com.example.myapp.DataServices.DataModel.userProfile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The Instagram account (id and username) of the user signing in with Instagram.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramUserProfile implements Serializable {
    private String instagramUserId;
    private String instagramUsername;

    @JsonProperty("id")
    public String getInstagramUserId() {
        return instagramUserId;
    }
    @JsonProperty("id")
    public void setInstagramUserId(String instagramUserId) {
        this.instagramUserId = instagramUserId;
    }

    @JsonProperty("username")
    public String getInstagramUsername() {
        return instagramUsername;
    }
    @JsonProperty("username")
    public void setInstagramUsername(String instagramUsername) {
        this.instagramUsername = instagramUsername;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null' inside the
        // quotes.
        return "InstagramUserProfile{id='" + instagramUserId + "', username='" + instagramUsername + "'}";
    }
}
