/*
 * A Jackson-bound record of which payment options are on, plus the package ids for the two app
 * stores; unknown JSON keys are skipped. Each annotated getter and setter pair shares one JSON
 * name, so a value read under a key is written back under the same key.
 */
package com.example.myapp.DataServices.DataModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethod implements Serializable {
    private boolean paysafecard;
    private boolean sofort;
    private boolean call2pay;
    private boolean handypay;
    private boolean paypal;
    private boolean welcomeVoucher;
    private boolean creditcard;
    private boolean prepay;
    private String applePackageId; //apple
    private String packageId; //Google
    private boolean samsung;
    private boolean huawei;

    /**
     * Compares the eight payment flags and both package ids. samsung and huawei are left out, so
     * instances that differ only in those two flags are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PaymentMethod that = (PaymentMethod) o;
        return paysafecard == that.paysafecard && sofort == that.sofort && call2pay == that.call2pay && handypay == that.handypay && paypal == that.paypal && welcomeVoucher == that.welcomeVoucher && creditcard == that.creditcard && prepay == that.prepay && Objects.equals(applePackageId, that.applePackageId) && Objects.equals(packageId, that.packageId);
    }

    /**
     * Key "apple" maps to applePackageId and key "google" to packageId, in both directions.
     */
    @JsonProperty("apple")
    public String getApplePackageId() {
        return applePackageId;
    }

    @JsonProperty("google")
    public String getPackageId() {
        return packageId;
    }

    /**
     * Hashes exactly the fields that equals() compares, so equal instances always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(paysafecard, sofort, call2pay, handypay, paypal, welcomeVoucher, creditcard, prepay, applePackageId, packageId);
    }

    @JsonProperty("call2pay")
    public boolean isCall2Pay() {
        return call2pay;
    }

    @JsonProperty("creditcard")
    public boolean isCreditCard() {
        return creditcard;
    }

    @JsonProperty("handypay")
    public boolean isHandyPay() {
        return handypay;
    }

    public boolean isHuawei() {
        return huawei;
    }

    @JsonProperty("paypal")
    public boolean isPayPal() {
        return paypal;
    }

    @JsonProperty("paysafecard")
    public boolean isPaysafecard() {
        return paysafecard;
    }

    @JsonProperty("prepay")
    public boolean isPrepay() {
        return prepay;
    }

    public boolean isSamsung() {
        return samsung;
    }

    /**
     * The JSON key for this flag is "instant", and the setter reads the same key.
     */
    @JsonProperty("instant")
    public boolean isSofort() {
        return sofort;
    }

    public boolean isWelcomeVoucher() {
        return welcomeVoucher;
    }


    @JsonProperty("apple")
    public void setApplePackageId(String applePackageId) {
        this.applePackageId = applePackageId;
    }

    @JsonProperty("call2pay")
    public void setCall2Pay(boolean call2pay) {
        this.call2pay = call2pay;
    }

    @JsonProperty("creditcard")
    public void setCreditCard(boolean creditcard) {
        this.creditcard = creditcard;
    }

    @JsonProperty("handypay")
    public void setHandyPay(boolean handypay) {
        this.handypay = handypay;
    }

    public void setHuawei(boolean huawei) {
        this.huawei = huawei;
    }

    @JsonProperty("google")
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    @JsonProperty("paypal")
    public void setPayPal(boolean paypal) {
        this.paypal = paypal;
    }

    @JsonProperty("paysafecard")
    public void setPaysafecard(boolean paysafecard) {
        this.paysafecard = paysafecard;
    }

    @JsonProperty("prepay")
    public void setPrepay(boolean prepay) {
        this.prepay = prepay;
    }

    public void setSamsung(boolean samsung) {
        this.samsung = samsung;
    }

    @JsonProperty("instant")
    public void setSofort(boolean sofort) {
        this.sofort = sofort;
    }

    public void setWelcomeVoucher(boolean welcomeVoucher) {
        this.welcomeVoucher = welcomeVoucher;
    }

}
