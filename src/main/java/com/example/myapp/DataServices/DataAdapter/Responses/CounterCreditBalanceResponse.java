/*
 * Jackson maps the credits and sales keys of a counter reply onto two ints and ignores any other
 * key.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;


/**
 * The credit balance and the number of purchases made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CounterCreditBalanceResponse extends ResponseBase {
    /**
     * Both counters are primitives, so an absent key reads as 0, which looks the same as a real
     * zero balance.
     */
    private int credits;
    private int sales;

    @JsonProperty("credits")
    public int getCredits() {
        return credits;
    }
    @JsonProperty("credits")
    public void setCredits(int credits) {
        this.credits = credits;
    }

    @JsonProperty("sales")
    public int getSales() {
        return sales;
    }
    @JsonProperty("sales")
    public void setSales(int sales) {
        this.sales = sales;
    }

    @Override
    public String toString() {
        return "CounterCreditBalanceResponse{credits=" + credits + ", sales=" + sales + "}";
    }
}
