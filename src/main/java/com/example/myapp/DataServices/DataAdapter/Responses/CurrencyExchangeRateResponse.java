/*
 * Maps an exchange-rate answer onto two currency strings and a rate. Jackson reads the JSON keys
 * "source", "target" and "rate" through the annotated methods, so the Java names differ from the
 * keys. Unknown keys are ignored, and the status comes from the base class.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * Exchange rate from source to target currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrencyExchangeRateResponse extends ResponseBase {
    private String sourceCurrency;
    private String targetCurrency;
    /**
     * Stays 0.0 when "rate" is absent, and callers can't tell that from a real zero rate.
     */
    private double rate;

    @JsonProperty("source")
    public String getSourceCurrency() {
        return sourceCurrency;
    }
    @JsonProperty("source")
    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    @JsonProperty("target")
    public String getTargetCurrency() {
        return targetCurrency;
    }
    @JsonProperty("target")
    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    @JsonProperty("rate")
    public double getRate() {
        return rate;
    }
    @JsonProperty("rate")
    public void setRate(double rate) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "CurrencyExchangeRateResponse{sourceCurrency=" + sourceCurrency + ", targetCurrency=" + targetCurrency + ", rate=" + rate + "}";
    }
}
