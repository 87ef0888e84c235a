/*
 * Holds the answer to registering a device for notifications: Jackson reads the "token" key into
 * one string and drops any other keys besides the inherited status.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The registered notification device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateDeviceNotificationResponse extends ResponseBase {
    /**
     * Null when the answer has no "token" key.
     */
    private String token;

    @JsonProperty("token")
    public String getToken() {
        return token;
    }
    @JsonProperty("token")
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "CreateDeviceNotificationResponse{token=" + token + "}";
    }
}
