/*
 * Jackson binds a coupon reply's code, amount, valid_from and valid_to keys. The two validity
 * bounds become java.util.Date values, converted by the date handling the ObjectMapper is
 * configured with.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A coupon: its code, the credits it gives and when it is valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponCodeResponse extends ResponseBase implements Serializable {
    private String code;
    /**
     * A primitive, so a missing amount key reads as 0 credits.
     */
    private int amount;
    /**
     * Both dates stay null when their key is missing; with Jackson's defaults a numeric value is
     * read as epoch milliseconds.
     */
    private Date validFromDate;
    private Date validToDate;

    @JsonProperty("code")
    public String getCode() {
        return code;
    }
    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    @JsonProperty("amount")
    public int getAmount() {
        return amount;
    }
    @JsonProperty("amount")
    public void setAmount(int amount) {
        this.amount = amount;
    }

    @JsonProperty("valid_from")
    public Date getValidFromDate() {
        return validFromDate;
    }
    @JsonProperty("valid_from")
    public void setValidFromDate(Date validFromDate) {
        this.validFromDate = validFromDate;
    }

    @JsonProperty("valid_to")
    public Date getValidToDate() {
        return validToDate;
    }
    @JsonProperty("valid_to")
    public void setValidToDate(Date validToDate) {
        this.validToDate = validToDate;
    }

    @Override
    public String toString() {
        // The dates print through Date.toString, in the JVM's default time zone, and a missing
        // date prints as null.
        return "CouponCodeResponse{code=" + code + ", amount=" + amount + ", validFromDate=" + validFromDate + ", validToDate=" + validToDate + "}";
    }
}
