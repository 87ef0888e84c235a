/*
 * Holds one resolved address (coordinates, postcode, city, country code and name, place ID) and
 * maps it to and from JSON with Jackson, using the key names given in the @JsonProperty
 * annotations. Each annotated getter and setter pair shares one key, so reading and writing use
 * the same names. The country-code setter rewrites "GB" to "UK" on the way in. The exact-hit flag
 * has no JSON annotation and is left out of Java serialization.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AddressDetailsDto implements Serializable {
    /**
     * Both coordinates start at Double.MAX_VALUE, far outside any real latitude or longitude, so a
     * coordinate that was never set can be told apart from a real 0.0.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;
    private String postcode, city, countryCode, countryName, googlePlaceId;
    /**
     * Transient, so Java serialization skips this flag and a deserialized copy reads false.
     */
    private transient boolean exactHit;

    @JsonProperty("city")
    public String getCity() {
        return city;
    }

    @JsonProperty("countrycode")
    public String getCountryCode() {
        return countryCode;
    }

    @JsonProperty("country")
    public String getCountryName() {
        return countryName;
    }

    @JsonProperty("placeID")
    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    @JsonProperty("latitude")
    public double getLatitude() {
        return latitude;
    }

    @JsonProperty("longitude")
    public double getLongitude() {
        return longitude;
    }

    @JsonProperty("postcode")
    public String getPostcode() {
        return postcode;
    }

    public boolean isExactHit() {
        return exactHit;
    }

    @JsonProperty("city")
    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("countrycode")
    public void setCountryCode(String countryCode) {
        // The match is exact and case-sensitive, so "GB" is stored as "UK" while "gb", null and
        // every other code are stored unchanged; this also runs when Jackson fills the field from
        // JSON.
        if ("GB".equals(countryCode)) {
            countryCode = "UK";
        }
        this.countryCode = countryCode;
    }

    @JsonProperty("country")
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setExactHit(boolean exactHit) {
        this.exactHit = exactHit;
    }

    @JsonProperty("placeID")
    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    @JsonProperty("latitude")
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @JsonProperty("longitude")
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @JsonProperty("postcode")
    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }
}
