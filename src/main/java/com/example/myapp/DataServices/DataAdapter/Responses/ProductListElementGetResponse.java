/*
 * Describes one product of a product list. Jackson fills the server fields through the setters
 * that carry explicit keys, while decoTime and decoFileName have no @JsonProperty name and are set
 * through their public field and setter. Equality and hashing cover every field, decoration
 * included, so two elements that differ only in decoration are not equal.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.PaymentMethod;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unknown keys in a product object are skipped instead of failing the mapping of the element.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductListElementGetResponse implements Serializable {
    // region CONSTANTS
    public static final int DEFAULT = 0;
    /**
     * Possible decoTime values next to DEFAULT; each new element starts at DEFAULT, 0, until
     * decoTime is assigned.
     */
    public static final int XMAS = 1;
    public static final int NEW_YEARS_EVE = 2;
    // endregion

    // region VARIABLES
    private int id;
    private String name;
    private String caption;
    private String description;
    private boolean featured;
    /**
     * Kept as the server's text; nothing here parses it into a number.
     */
    private String price;
    private int credits;
    private PaymentMethod payments;
    public int decoTime = DEFAULT;
    private String decoFileName;
    // endregion

    // region METHODS
    // region GETTERS AND SETTERS
    public int getServerProductId() {
        return id;
    }

    @JsonProperty("id")
    public void setServerProductId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    @JsonProperty("caption")
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFeatured() {
        return featured;
    }

    @JsonProperty("featured")
    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public String getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(String price) {
        this.price = price;
    }

    public int getCredits() {
        return credits;
    }

    @JsonProperty("credits")
    public void setCredits(int credits) {
        this.credits = credits;
    }

    public PaymentMethod getPaymentMethods() {
        return payments;
    }

    @JsonProperty("payments")
    public void setPayments(PaymentMethod payments) {
        this.payments = payments;
    }

    public String getDecoFileName() {
        return decoFileName;
    }

    public void setDecoFileName(String decoFileName) {
        this.decoFileName = decoFileName;
    }
    // endregion

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal elements give equal hashes as
        // hash-based collections require.
        return Objects.hash(id, name, caption, description, featured, price, credits, payments, decoTime, decoFileName);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
        // element.
        if(o == null || getClass() != o.getClass()) return false;

        ProductListElementGetResponse that = (ProductListElementGetResponse) o;

        // Primitives are compared with == and references with Objects.equals, so two null names or
        // prices count as equal.
        return id == that.id &&
                featured == that.featured &&
                credits == that.credits &&
                decoTime == that.decoTime &&
                Objects.equals(name, that.name) &&
                Objects.equals(caption, that.caption) &&
                Objects.equals(description, that.description) &&
                Objects.equals(price, that.price) &&
                Objects.equals(payments, that.payments) &&
                Objects.equals(decoFileName, that.decoFileName);
    }
    // endregion
}
