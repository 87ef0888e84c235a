/*
 * Maps a purchase record sent by the server onto an id, product, amount, sale count and source,
 * read from "id", "product", "amount", "sale_count" and "source". It does not extend ResponseBase,
 * so it carries no status, and unknown keys are ignored.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A purchase the server registered (sent on the socket).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseResponse implements Serializable {
    /**
     * The three int fields read 0 when their keys are missing, and the two strings read null, so 0
     * can't be told from a real zero.
     */
    private int purchaseId;
    private String product;
    private int amount;
    /**
     * Bound to "sale_count" only through the annotations on its getter and setter, so a renamed
     * key needs both annotations changed.
     */
    private int saleCount;
    private String source;

    @JsonProperty("id")
    public int getPurchaseId() {
        return purchaseId;
    }
    @JsonProperty("id")
    public void setPurchaseId(int purchaseId) {
        this.purchaseId = purchaseId;
    }

    @JsonProperty("product")
    public String getProduct() {
        return product;
    }
    @JsonProperty("product")
    public void setProduct(String product) {
        this.product = product;
    }

    @JsonProperty("amount")
    public int getAmount() {
        return amount;
    }
    @JsonProperty("amount")
    public void setAmount(int amount) {
        this.amount = amount;
    }

    @JsonProperty("sale_count")
    public int getSaleCount() {
        return saleCount;
    }
    @JsonProperty("sale_count")
    public void setSaleCount(int saleCount) {
        this.saleCount = saleCount;
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }
    @JsonProperty("source")
    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{purchaseId=" + purchaseId + ", product=" + product + ", amount=" + amount + ", saleCount=" + saleCount + ", source=" + source + "}";
    }
}
