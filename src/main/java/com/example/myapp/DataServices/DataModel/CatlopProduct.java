/*
 * Holds one catalogue product as Jackson maps it: each field is bound to a snake_case JSON key
 * through an annotated getter and setter pair, and unknown keys are skipped. Availability has two
 * layers: the "available" flag read from JSON, which the no-argument constructor starts at true,
 * and two override flags with no JSON key that only setAlwaysAvailable and setAlwaysUnavailable
 * change; isProductAvailable combines them. The copy constructor carries over every field
 * including both overrides, and getConvertedDAPIProduct rebuilds the product as a
 * ProductListElementGetResponse whose payment flags follow from the provider string.
 */
package com.example.myapp.DataServices.DataModel;

import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One product of the product catalogue (CatlopProductList): what it gives (contingent credits),
 * its price, sale and bundle details and the media shown on its card.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatlopProduct implements Serializable {
    /**
     * Bound to the JSON key "id", not "productId"; getProductOrProductId falls back to it as text,
     * and the converted list element carries it as the server product id.
     */
    private int productId;
    /**
     * Serves three roles below: the name in the converted list element, the text
     * getProductOrProductId returns when it is non-empty, and the package id when the provider is
     * "google".
     */
    private String product;
    /**
     * Compared case-sensitively with fixed lowercase strings in getConvertedDAPIProduct, so a
     * value such as "PayPal" or null sets none of the payment flags.
     */
    private String provider;
    private String country;
    /**
     * Passed on as the credit count of the converted list element.
     */
    private int contingent;
    /**
     * Reaches the converted list element only when priceFormattedString is null, through
     * String.valueOf: 4.99 gives "4.99" and 5 gives "5.0".
     */
    private double price;
    private String currency;
    private double msrp;
    private int discount;
    private String discountKey;
    private String priceText;
    private String priceFormattedString;
    private String googlePriceFormattedString;
    private float salePriceRotation;
    /**
     * Read by PaymentCard.setHasSaleProduct, where a single sale product is enough to mark the
     * whole payment card as on sale.
     */
    private boolean saleProduct;
    /**
     * Copied into the featured flag of the converted list element.
     */
    private boolean featured;
    private boolean forFemales;
    private boolean forMales;
    private String replacesProduct;
    private String bundlesProduct;
    private int bundledContingent;
    private double bundledMsrp;
    private String bundledDiscountKey;
    private DynamicText dynamicTextPrice;
    private DynamicText dynamicTextDiscount;
    private DynamicText bundledDynamicTextDiscount;
    private String mediaTopUrl;
    private String mediaMiddleUrl;
    private String mediaBottomUrl;
    private String mediaBackgroundUrl;
    private String bundledMediaTopUrl;
    private String bundledMediaMiddleUrl;
    private String bundledMediaBottomUrl;
    private String bundledMediaBackgroundUrl;
    /**
     * Stays true when the JSON has no "available" key, because the no-argument constructor sets
     * it; only an explicit false turns it off, and even then the override flags have the last word
     * in isProductAvailable.
     */
    private boolean available;

    /**
     * Each pair below uses the same key on getter and setter, so a product written out by Jackson
     * reads back into the same fields.
     */
    @JsonProperty("id")
    public int getProductId() {
        return productId;
    }
    @JsonProperty("id")
    public void setProductId(int productId) {
        this.productId = productId;
    }

    @JsonProperty("product")
    public String getProduct() {
        return product;
    }
    @JsonProperty("product")
    public void setProduct(String product) {
        this.product = product;
    }

    @JsonProperty("provider")
    public String getProvider() {
        return provider;
    }
    @JsonProperty("provider")
    public void setProvider(String provider) {
        this.provider = provider;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }
    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("contingent")
    public int getContingent() {
        return contingent;
    }
    @JsonProperty("contingent")
    public void setContingent(int contingent) {
        this.contingent = contingent;
    }

    @JsonProperty("price")
    public double getPrice() {
        return price;
    }
    @JsonProperty("price")
    public void setPrice(double price) {
        this.price = price;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }
    @JsonProperty("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonProperty("msrp")
    public double getMsrp() {
        return msrp;
    }
    @JsonProperty("msrp")
    public void setMsrp(double msrp) {
        this.msrp = msrp;
    }

    @JsonProperty("discount")
    public int getDiscount() {
        return discount;
    }
    @JsonProperty("discount")
    public void setDiscount(int discount) {
        this.discount = discount;
    }

    @JsonProperty("discount_key")
    public String getDiscountKey() {
        return discountKey;
    }
    @JsonProperty("discount_key")
    public void setDiscountKey(String discountKey) {
        this.discountKey = discountKey;
    }

    @JsonProperty("price_text")
    public String getPriceText() {
        return priceText;
    }
    @JsonProperty("price_text")
    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    @JsonProperty("price_formatted")
    public String getPriceFormattedString() {
        return priceFormattedString;
    }
    @JsonProperty("price_formatted")
    public void setPriceFormattedString(String priceFormattedString) {
        this.priceFormattedString = priceFormattedString;
    }

    @JsonProperty("google_price_formatted")
    public String getGooglePriceFormattedString() {
        return googlePriceFormattedString;
    }
    @JsonProperty("google_price_formatted")
    public void setGooglePriceFormattedString(String googlePriceFormattedString) {
        this.googlePriceFormattedString = googlePriceFormattedString;
    }

    @JsonProperty("sale_price_rotation")
    public float getSalePriceRotation() {
        return salePriceRotation;
    }
    @JsonProperty("sale_price_rotation")
    public void setSalePriceRotation(float salePriceRotation) {
        this.salePriceRotation = salePriceRotation;
    }

    @JsonProperty("sale")
    public boolean isSaleProduct() {
        return saleProduct;
    }
    @JsonProperty("sale")
    public void setSaleProduct(boolean saleProduct) {
        this.saleProduct = saleProduct;
    }

    @JsonProperty("featured")
    public boolean isFeatured() {
        return featured;
    }
    /**
     * The setter's name alone would imply the property "isFeatured"; the explicit key ties it to
     * the same "featured" key that isFeatured() uses.
     */
    @JsonProperty("featured")
    public void setIsFeatured(boolean featured) {
        this.featured = featured;
    }

    @JsonProperty("for_females")
    public boolean isForFemales() {
        return forFemales;
    }
    @JsonProperty("for_females")
    public void setForFemales(boolean forFemales) {
        this.forFemales = forFemales;
    }

    @JsonProperty("for_males")
    public boolean isForMales() {
        return forMales;
    }
    @JsonProperty("for_males")
    public void setForMales(boolean forMales) {
        this.forMales = forMales;
    }

    /**
     * Not a getter by bean naming; the annotation alone makes Jackson write this value under
     * "replaces_product".
     */
    @JsonProperty("replaces_product")
    public String replacesProduct() {
        return replacesProduct;
    }
    @JsonProperty("replaces_product")
    public void setReplacesProduct(String replacesProduct) {
        this.replacesProduct = replacesProduct;
    }

    /**
     * As with replacesProduct, the annotation is what makes this plain-named method the getter for
     * "bundles_product".
     */
    @JsonProperty("bundles_product")
    public String bundlesProduct() {
        return bundlesProduct;
    }
    @JsonProperty("bundles_product")
    public void setBundlesProduct(String bundlesProduct) {
        this.bundlesProduct = bundlesProduct;
    }

    @JsonProperty("bundled_contingent")
    public int getBundledContingent() {
        return bundledContingent;
    }
    @JsonProperty("bundled_contingent")
    public void setBundledContingent(int bundledContingent) {
        this.bundledContingent = bundledContingent;
    }

    @JsonProperty("bundled_msrp")
    public double getBundledMsrp() {
        return bundledMsrp;
    }
    @JsonProperty("bundled_msrp")
    public void setBundledMsrp(double bundledMsrp) {
        this.bundledMsrp = bundledMsrp;
    }

    @JsonProperty("bundled_discount_key")
    public String getBundledDiscountKey() {
        return bundledDiscountKey;
    }
    @JsonProperty("bundled_discount_key")
    public void setBundledDiscountKey(String bundledDiscountKey) {
        this.bundledDiscountKey = bundledDiscountKey;
    }

    @JsonProperty("dynamic_text_price")
    public DynamicText getDynamicTextPrice() {
        return dynamicTextPrice;
    }
    @JsonProperty("dynamic_text_price")
    public void setDynamicTextPrice(DynamicText dynamicTextPrice) {
        this.dynamicTextPrice = dynamicTextPrice;
    }

    @JsonProperty("dynamic_text_discount")
    public DynamicText getDynamicTextDiscount() {
        return dynamicTextDiscount;
    }
    @JsonProperty("dynamic_text_discount")
    public void setDynamicTextDiscount(DynamicText dynamicTextDiscount) {
        this.dynamicTextDiscount = dynamicTextDiscount;
    }

    @JsonProperty("bundled_dynamic_text_discount")
    public DynamicText getBundledDynamicTextDiscount() {
        return bundledDynamicTextDiscount;
    }
    @JsonProperty("bundled_dynamic_text_discount")
    public void setBundledDynamicTextDiscount(DynamicText bundledDynamicTextDiscount) {
        this.bundledDynamicTextDiscount = bundledDynamicTextDiscount;
    }

    @JsonProperty("media_top_url")
    public String getMediaTopUrl() {
        return mediaTopUrl;
    }
    @JsonProperty("media_top_url")
    public void setMediaTopUrl(String mediaTopUrl) {
        this.mediaTopUrl = mediaTopUrl;
    }

    @JsonProperty("media_middle_url")
    public String getMediaMiddleUrl() {
        return mediaMiddleUrl;
    }
    @JsonProperty("media_middle_url")
    public void setMediaMiddleUrl(String mediaMiddleUrl) {
        this.mediaMiddleUrl = mediaMiddleUrl;
    }

    @JsonProperty("media_bottom_url")
    public String getMediaBottomUrl() {
        return mediaBottomUrl;
    }
    @JsonProperty("media_bottom_url")
    public void setMediaBottomUrl(String mediaBottomUrl) {
        this.mediaBottomUrl = mediaBottomUrl;
    }

    @JsonProperty("media_background_url")
    public String getMediaBackgroundUrl() {
        return mediaBackgroundUrl;
    }
    @JsonProperty("media_background_url")
    public void setMediaBackgroundUrl(String mediaBackgroundUrl) {
        this.mediaBackgroundUrl = mediaBackgroundUrl;
    }

    @JsonProperty("bundled_media_top_url")
    public String getBundledMediaTopUrl() {
        return bundledMediaTopUrl;
    }
    @JsonProperty("bundled_media_top_url")
    public void setBundledMediaTopUrl(String bundledMediaTopUrl) {
        this.bundledMediaTopUrl = bundledMediaTopUrl;
    }

    @JsonProperty("bundled_media_middle_url")
    public String getBundledMediaMiddleUrl() {
        return bundledMediaMiddleUrl;
    }
    @JsonProperty("bundled_media_middle_url")
    public void setBundledMediaMiddleUrl(String bundledMediaMiddleUrl) {
        this.bundledMediaMiddleUrl = bundledMediaMiddleUrl;
    }

    @JsonProperty("bundled_media_bottom_url")
    public String getBundledMediaBottomUrl() {
        return bundledMediaBottomUrl;
    }
    @JsonProperty("bundled_media_bottom_url")
    public void setBundledMediaBottomUrl(String bundledMediaBottomUrl) {
        this.bundledMediaBottomUrl = bundledMediaBottomUrl;
    }

    @JsonProperty("bundled_media_background_url")
    public String getBundledMediaBackgroundUrl() {
        return bundledMediaBackgroundUrl;
    }
    @JsonProperty("bundled_media_background_url")
    public void setBundledMediaBackgroundUrl(String bundledMediaBackgroundUrl) {
        this.bundledMediaBackgroundUrl = bundledMediaBackgroundUrl;
    }

    @JsonProperty("available")
    public boolean isAvailable() {
        return available;
    }
    @JsonProperty("available")
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * Set by the server's always-available and always-unavailable lists; they win over "available".
     */
    private boolean alwaysAvailable;
    /**
     * Neither flag has a JSON key, getter or one-argument setter, so Jackson neither reads nor
     * writes them; they change only through setAlwaysAvailable and setAlwaysUnavailable, and each
     * of those clears the other, so at most one is true.
     */
    private boolean alwaysUnavailable;

    /**
     * Jackson builds products through this constructor, so every product parsed from JSON starts
     * as available before its keys are applied.
     */
    public CatlopProduct() {
        this.available = true;
    }

    /**
     * Copies every field of the original.
     */
    public CatlopProduct(CatlopProduct original) {
        // Plain assignments: the copy shares the original's DynamicText objects rather than
        // duplicating them, and a null original throws NullPointerException at this first read.
        this.productId = original.productId;
        this.product = original.product;
        this.provider = original.provider;
        this.country = original.country;
        this.contingent = original.contingent;
        this.price = original.price;
        this.currency = original.currency;
        this.msrp = original.msrp;
        this.discount = original.discount;
        this.discountKey = original.discountKey;
        this.priceText = original.priceText;
        this.priceFormattedString = original.priceFormattedString;
        this.googlePriceFormattedString = original.googlePriceFormattedString;
        this.salePriceRotation = original.salePriceRotation;
        this.saleProduct = original.saleProduct;
        this.featured = original.featured;
        this.forFemales = original.forFemales;
        this.forMales = original.forMales;
        this.replacesProduct = original.replacesProduct;
        this.bundlesProduct = original.bundlesProduct;
        this.bundledContingent = original.bundledContingent;
        this.bundledMsrp = original.bundledMsrp;
        this.bundledDiscountKey = original.bundledDiscountKey;
        this.dynamicTextPrice = original.dynamicTextPrice;
        this.dynamicTextDiscount = original.dynamicTextDiscount;
        this.bundledDynamicTextDiscount = original.bundledDynamicTextDiscount;
        this.mediaTopUrl = original.mediaTopUrl;
        this.mediaMiddleUrl = original.mediaMiddleUrl;
        this.mediaBottomUrl = original.mediaBottomUrl;
        this.mediaBackgroundUrl = original.mediaBackgroundUrl;
        this.bundledMediaTopUrl = original.bundledMediaTopUrl;
        this.bundledMediaMiddleUrl = original.bundledMediaMiddleUrl;
        this.bundledMediaBottomUrl = original.bundledMediaBottomUrl;
        this.bundledMediaBackgroundUrl = original.bundledMediaBackgroundUrl;
        this.available = original.available;
        // Copying the override flags keeps the copy's isProductAvailable answer equal to the
        // original's.
        this.alwaysAvailable = original.alwaysAvailable;
        this.alwaysUnavailable = original.alwaysUnavailable;
    }

    @JsonIgnore
    public boolean isProductAvailable() {
        // Checks in priority order: alwaysAvailable gives true even when available is false;
        // otherwise alwaysUnavailable gives false even when available is true; only with neither
        // set does the JSON flag decide. Example: available=false followed by a call to
        // setAlwaysAvailable gives true.
        if (alwaysAvailable) {
            return true;
        }
        return !alwaysUnavailable && available;
    }

    @JsonIgnore
    public void setAlwaysAvailable() {
        // Clearing the opposite flag lets the last of the two setters called decide; calling
        // setAlwaysUnavailable after this one makes the product unavailable.
        this.alwaysAvailable = true;
        this.alwaysUnavailable = false;
    }

    @JsonIgnore
    public void setAlwaysUnavailable() {
        this.alwaysUnavailable = true;
        this.alwaysAvailable = false;
    }

    /**
     * The store product id (sku) when there is one, else the server's product id as text.
     */
    @JsonIgnore
    public String getProductOrProductId() {
        // A null or empty product falls through to the numeric id: product "" with productId 42
        // gives "42". A string of spaces is not empty and is returned as is.
        if (product != null && !product.isEmpty()) {
            return product;
        }
        return String.valueOf(productId);
    }

    /**
     * The product in the form of the server's product list (ProductListElementGetResponse).
     */
    @JsonIgnore
    public ProductListElementGetResponse getConvertedDAPIProduct() {
        // Builds a fresh element on each call, so changing the result does not touch this product.
        ProductListElementGetResponse converted = new ProductListElementGetResponse();
        converted.setServerProductId(productId);
        converted.setName(product);
        // A formatted price of "" is not null and is used as is, so the numeric fallback applies
        // only when the formatted value is missing.
        converted.setPrice(priceFormattedString != null ? priceFormattedString : String.valueOf(price));
        converted.setCredits(contingent);
        converted.setFeatured(featured);
        // the methods the product is sold by: its provider's (the browser page reads them)
        PaymentMethod payments = new PaymentMethod();
        // Each flag is true only for its exact provider string, so at most one method is set per
        // product; "sofort" and "instant" both map to the sofort flag, and any other provider
        // leaves every flag false.
        payments.setPayPal("paypal".equals(provider));
        payments.setCreditCard("creditcard".equals(provider));
        payments.setPaysafecard("paysafecard".equals(provider));
        payments.setSofort("sofort".equals(provider) || "instant".equals(provider));
        payments.setPrepay("prepay".equals(provider));
        payments.setHandyPay("handypay".equals(provider));
        payments.setCall2Pay("call2pay".equals(provider));
        // Only a "google" product gets a package id, taken from the product string; for other
        // providers it stays unset on the new PaymentMethod.
        if ("google".equals(provider)) payments.setPackageId(product);
        converted.setPayments(payments);
        return converted;
    }

    @Override
    public String toString() {
        // Lists the raw available flag but neither override, so the printed availability can
        // differ from what isProductAvailable returns.
        return "CatlopProduct{productId=" + productId + ", product=" + product + ", provider=" + provider + ", country=" + country + ", contingent=" + contingent + ", price=" + price + ", currency=" + currency + ", msrp=" + msrp + ", discount=" + discount + ", discountKey=" + discountKey + ", priceText=" + priceText + ", priceFormattedString=" + priceFormattedString + ", googlePriceFormattedString=" + googlePriceFormattedString + ", salePriceRotation=" + salePriceRotation + ", saleProduct=" + saleProduct + ", featured=" + featured + ", forFemales=" + forFemales + ", forMales=" + forMales + ", replacesProduct=" + replacesProduct + ", bundlesProduct=" + bundlesProduct + ", bundledContingent=" + bundledContingent + ", bundledMsrp=" + bundledMsrp + ", bundledDiscountKey=" + bundledDiscountKey + ", dynamicTextPrice=" + dynamicTextPrice + ", dynamicTextDiscount=" + dynamicTextDiscount + ", bundledDynamicTextDiscount=" + bundledDynamicTextDiscount + ", mediaTopUrl=" + mediaTopUrl + ", mediaMiddleUrl=" + mediaMiddleUrl + ", mediaBottomUrl=" + mediaBottomUrl + ", mediaBackgroundUrl=" + mediaBackgroundUrl + ", bundledMediaTopUrl=" + bundledMediaTopUrl + ", bundledMediaMiddleUrl=" + bundledMediaMiddleUrl + ", bundledMediaBottomUrl=" + bundledMediaBottomUrl + ", bundledMediaBackgroundUrl=" + bundledMediaBackgroundUrl + ", available=" + available + "}";
    }
}
