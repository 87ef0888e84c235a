/*
 * Maps the payment-page answer onto one string read from "url". Other keys are ignored, and the
 * status comes from the base class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The address of the payment page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OtherPaymentMethodsResponse extends ResponseBase {
    /**
     * Null when the answer has no "url" key.
     */
    private String URL;

    @JsonProperty("url")
    public String getURL() {
        return URL;
    }
    @JsonProperty("url")
    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public String toString() {
        return "OtherPaymentMethodsResponse{URL=" + URL + "}";
    }
}
