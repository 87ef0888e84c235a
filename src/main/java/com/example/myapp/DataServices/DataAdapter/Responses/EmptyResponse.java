package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * An answer without content; only the status matters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmptyResponse extends ResponseBase {

    @Override
    public String toString() {
        return "EmptyResponse{}";
    }
}
