/*
 * Holds one promotion tile as Jackson reads and writes it. Each getter and setter pair carries the
 * same @JsonProperty name, so the wire keys (name, image, image_redeemed, start_date, end_date,
 * voucher_code, redeemed) differ from the Java field names, and unknown keys are ignored. The
 * dates are kept as the raw strings the server sends, and nothing here parses them. Equality and
 * hashing cover all seven fields, so two tiles read from the same JSON compare equal.
 */
package com.example.myapp.DataServices.DataModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * One tile of a promotion (PromoTileEvent): its images, when it runs, the voucher it gives and
 * whether the user redeemed it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoTileItem implements Serializable {
    private String itemName;
    private String imageString;
    private String imageRedeemedString;
    /**
     * Start and end are stored unparsed, so an empty or malformed date string is kept exactly as
     * received.
     */
    private String startDateString;
    private String endDateString;
    private String voucherCode;
    /**
     * Stays false when the JSON has no redeemed key, because Jackson leaves the primitive at its
     * initial value.
     */
    private boolean redeemed;

    @JsonProperty("name")
    public String getItemName() {
        return itemName;
    }
    @JsonProperty("name")
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @JsonProperty("image")
    public String getImageString() {
        return imageString;
    }
    @JsonProperty("image")
    public void setImageString(String imageString) {
        this.imageString = imageString;
    }

    @JsonProperty("image_redeemed")
    public String getImageRedeemedString() {
        return imageRedeemedString;
    }
    @JsonProperty("image_redeemed")
    public void setImageRedeemedString(String imageRedeemedString) {
        this.imageRedeemedString = imageRedeemedString;
    }

    @JsonProperty("start_date")
    public String getStartDateString() {
        return startDateString;
    }
    @JsonProperty("start_date")
    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    @JsonProperty("end_date")
    public String getEndDateString() {
        return endDateString;
    }
    @JsonProperty("end_date")
    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    @JsonProperty("voucher_code")
    public String getVoucherCode() {
        return voucherCode;
    }
    @JsonProperty("voucher_code")
    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    @JsonProperty("redeemed")
    public boolean isRedeemed() {
        return redeemed;
    }
    @JsonProperty("redeemed")
    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    /**
     * Checks the redeemed flag first, then the six strings through Objects.equals, so a null field
     * matches only a null field; comparing getClass() instead of using instanceof makes an
     * instance of a subclass unequal to a plain PromoTileItem.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PromoTileItem that = (PromoTileItem) o;
        return redeemed == that.redeemed && Objects.equals(itemName, that.itemName) && Objects.equals(imageString, that.imageString)
                && Objects.equals(imageRedeemedString, that.imageRedeemedString) && Objects.equals(startDateString, that.startDateString)
                && Objects.equals(endDateString, that.endDateString) && Objects.equals(voucherCode, that.voucherCode);
    }

    /**
     * Hashes the same seven fields that equals compares. A tile changed after it is used as a
     * HashMap key or HashSet element gets a new hash and is no longer found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(itemName, imageString, imageRedeemedString, startDateString, endDateString, voucherCode, redeemed);
    }

    @Override
    public String toString() {
        return "PromoTileItem{itemName=" + itemName + ", imageString=" + imageString + ", imageRedeemedString=" + imageRedeemedString + ", startDateString=" + startDateString + ", endDateString=" + endDateString + ", voucherCode=" + voucherCode + ", redeemed=" + redeemed + "}";
    }
}
