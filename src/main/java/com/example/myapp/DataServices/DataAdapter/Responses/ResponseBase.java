package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Base of the server answers: status holds the HTTP status the answer came with (set by the
 * request classes, or read from a chain element), 0 while unknown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseBase implements Serializable {
    private int status;

    @JsonProperty("status")
    public int getStatus() {
        return status;
    }
    @JsonProperty("status")
    public void setStatus(int status) {
        this.status = status;
    }

}
