/*
 * Jackson fills the credit entries from the credits key of a balance report reply and ignores any
 * other key; the class is Serializable, so it can be stored or passed whole.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The user's credit history, newest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceReportResponse extends ResponseBase implements Serializable {
    /**
     * Null, not empty, when the reply has no credits key; Arrays.toString in toString then prints
     * null.
     */
    private BalanceReportCreditEntry[] credits;

    @JsonProperty("credits")
    public BalanceReportCreditEntry[] getCredits() {
        return credits;
    }
    @JsonProperty("credits")
    public void setCredits(BalanceReportCreditEntry[] credits) {
        this.credits = credits;
    }

    @Override
    public String toString() {
        return "BalanceReportResponse{credits=" + java.util.Arrays.toString(credits) + "}";
    }
}
