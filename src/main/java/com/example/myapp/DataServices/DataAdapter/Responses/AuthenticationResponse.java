/*
 * Jackson binds a login or registration reply into this bean. Each field is read and written
 * through a getter and setter pair, and both carry the same @JsonProperty that maps the JSON's
 * snake_case key. Because ignoreUnknown is set, extra keys in the reply do not make
 * deserialization fail.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Answer of login and registration: the api key that the following calls send, and who signed in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationResponse extends ResponseBase {
    /**
     * Stays null until the setter runs, so a reply without an api_key key still deserializes and
     * leaves this null.
     */
    private String apiKey;
    private String slug;
    private String username;
    private String persistID;
    private String instagramUserId;
    private String instagramToken;

    /**
     * Getter and setter carry the same key, so renaming a JSON key means changing both annotations
     * together, here and in every pair below.
     */
    @JsonProperty("api_key")
    public String getApiKey() {
        return apiKey;
    }
    @JsonProperty("api_key")
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @JsonProperty("slug")
    public String getSlug() {
        return slug;
    }
    @JsonProperty("slug")
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }
    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The key is persist_id while the Java name spells ID in capitals; Jackson goes by the
     * annotation, not by the accessor name.
     */
    @JsonProperty("persist_id")
    public String getPersistID() {
        return persistID;
    }
    @JsonProperty("persist_id")
    public void setPersistID(String persistID) {
        this.persistID = persistID;
    }

    @JsonProperty("instagram_user_id")
    public String getInstagramUserId() {
        return instagramUserId;
    }
    @JsonProperty("instagram_user_id")
    public void setInstagramUserId(String instagramUserId) {
        this.instagramUserId = instagramUserId;
    }

    @JsonProperty("instagram_token")
    public String getInstagramToken() {
        return instagramToken;
    }
    @JsonProperty("instagram_token")
    public void setInstagramToken(String instagramToken) {
        this.instagramToken = instagramToken;
    }

    @Override
    public String toString() {
        // A field whose key was missing prints as the text null.
        return "AuthenticationResponse{apiKey=" + apiKey + ", slug=" + slug + ", username=" + username + ", persistID=" + persistID + ", instagramUserId=" + instagramUserId + ", instagramToken=" + instagramToken + "}";
    }
}
