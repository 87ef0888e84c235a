/*
 * Maps one credit-history entry onto an amount, a reference name and a date, read from "amount",
 * "reference_name" and "date". It carries no status and ignores unknown keys.
 */
package com.example.myapp.DataServices.DataModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the credit history (also sent on the socket when credits are spent).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceReportCreditEntry implements Serializable {
    /**
     * 0 when "amount" is absent.
     */
    private int amount;
    /**
     * Bound to "reference_name" only through the annotations on its getter and setter; null when
     * absent.
     */
    private String referenceName;
    /**
     * How the JSON value becomes a Date depends on the mapper's date settings. Null when "date" is
     * absent.
     */
    private Date date;

    @JsonProperty("amount")
    public int getAmount() {
        return amount;
    }
    @JsonProperty("amount")
    public void setAmount(int amount) {
        this.amount = amount;
    }

    @JsonProperty("reference_name")
    public String getReferenceName() {
        return referenceName;
    }
    @JsonProperty("reference_name")
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @JsonProperty("date")
    public Date getDate() {
        return date;
    }
    @JsonProperty("date")
    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "BalanceReportCreditEntry{amount=" + amount + ", referenceName=" + referenceName + ", date=" + date + "}";
    }
}
