/*
 * Login request that sends a Facebook user ID and access token, serialized by Jackson as "id" and
 * "token". Both values come from the constructor and can be replaced through the setters. Two
 * requests are equal only when ID and token both match.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class FacebookLoginRequestDto implements Serializable {
    private String _facebook_id,
            _facebook_access_token;

    /**
     * The access token is the first parameter and the ID the second, the reverse of the field
     * order, so callers must pass them in this order.
     */
    public FacebookLoginRequestDto(String facebookAccessToken, String facebookId) {
        _facebook_id = facebookId;
        _facebook_access_token = facebookAccessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FacebookLoginRequestDto that = (FacebookLoginRequestDto) o;

        // Both fields are compared with Objects.equals, so null values match each other.
        return !Objects.equals(_facebook_id, that._facebook_id) || !Objects.equals(_facebook_access_token, that._facebook_access_token) ? false : true;
    }

    @JsonProperty("token")
    public String getAccessToken() {
        return _facebook_access_token;
    }

    @JsonProperty("id")
    public String getFacebookId() {
        return _facebook_id;
    }

    @Override
    public int hashCode() {
        // Covers the same two fields as equals.
        return Objects.hash(_facebook_id, _facebook_access_token);
    }

    @JsonProperty("token")
    public void setAccessToken(String facebookAccessToken) {
        _facebook_access_token = facebookAccessToken;
    }

    @JsonProperty("id")
    public void setFacebookId(String facebookId) {
        _facebook_id = facebookId;
    }
}
