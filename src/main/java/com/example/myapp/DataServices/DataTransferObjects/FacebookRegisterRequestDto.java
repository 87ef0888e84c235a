/*
 * Registration request for a Facebook sign-up, holding profile data, location fields and the
 * Facebook ID and token. The constructor takes the required values, and four location fields
 * (place ID, zip code, both lat/lon strings) stay null until their setters run. The birth date is
 * turned into a string once, when it is stored. The gender and search-gender enums are sent as
 * their ordinal numbers. Equality and hashing cover all thirteen stored values.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Utils;

public class FacebookRegisterRequestDto implements Serializable {
    /**
     * The birth date is kept as an already formatted string, so the JSON value is written exactly
     * as stored.
     */
    private String username,
            email,
            dateOfBirth, // format yyyy-mm-dd
            country,
            hometown,
            googlePlaceId,
            zipCode,
            regLatLon,
            lastLatLon,
            facebookId,
            facebookAccessToken;

    /**
     * The two enums are stored as constants, but their getters expose only their ordinal numbers
     * to JSON.
     */
    private GenderIdentifier genderIdentifier;
    private SearchGenderIdentifier searchGenderIdentifier;

    public FacebookRegisterRequestDto(@NonNull String username, @NonNull String email, @NonNull Date dateOfBirth, @NonNull GenderIdentifier genderIdentifier, @NonNull SearchGenderIdentifier searchGenderIdentifier, @NonNull String country, @NonNull String hometown, @NonNull String facebookId, @NonNull String facebookAccessToken) {
        this.username = username;
        this.email = email;
        // Formats the Date with the pattern yyyy-MM-dd, giving a string such as 1990-03-07 with a
        // four-digit year, two-digit month and two-digit day.
        this.dateOfBirth = Utils.formatDateBerlin(dateOfBirth, "yyyy-MM-dd");
        this.genderIdentifier = genderIdentifier;
        this.searchGenderIdentifier = searchGenderIdentifier;
        this.country = country;
        this.hometown = hometown;
        this.facebookId = facebookId;
        this.facebookAccessToken = facebookAccessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FacebookRegisterRequestDto that = (FacebookRegisterRequestDto) o;

        // All thirteen fields take part; the strings are compared null-safely and the two enums by
        // reference, which is sufficient for enum constants.
        return !Objects.equals(username, that.username) || !Objects.equals(email, that.email) || !Objects.equals(dateOfBirth, that.dateOfBirth) || genderIdentifier != that.genderIdentifier || searchGenderIdentifier != that.searchGenderIdentifier || !Objects.equals(googlePlaceId, that.googlePlaceId) || !Objects.equals(country, that.country) || !Objects.equals(hometown, that.hometown) || !Objects.equals(zipCode, that.zipCode) || !Objects.equals(regLatLon, that.regLatLon) || !Objects.equals(lastLatLon, that.lastLatLon) || !Objects.equals(facebookId, that.facebookId) || !Objects.equals(facebookAccessToken, that.facebookAccessToken) ? false : true;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    @JsonProperty("dob")
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("facebook_token")
    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    @JsonProperty("facebook_id")
    public String getFacebookId() {
        return facebookId;
    }

    @JsonProperty("gender")
    public int getGender() {
        // Sends the constant's declaration position, so the first constant is 0, the second is 1,
        // and so on. Reordering the enum changes the wire value, and a null gender throws
        // NullPointerException here.
        return genderIdentifier.ordinal();
    }

    @JsonProperty("google_place_id")
    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    /**
     * The hometown goes out under the JSON key "city".
     */
    @JsonProperty("city")
    public String getHometown() {
        return hometown;
    }

    @JsonProperty("last_latlon")
    public String getLastLatLon() {
        return lastLatLon;
    }

    @JsonProperty("reg_latlon")
    public String getRegLatLon() {
        return regLatLon;
    }

    @JsonProperty("search_gender")
    public int getSearchGender() {
        // Same ordinal encoding as gender: the value depends on constant order and fails on null.
        return searchGenderIdentifier.ordinal();
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("zip_code")
    public String getZipCode() {
        return zipCode;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares.
        return Objects.hash(username, email, dateOfBirth, genderIdentifier, searchGenderIdentifier, googlePlaceId, country, hometown, zipCode, regLatLon, lastLatLon, facebookId, facebookAccessToken);
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("dob")
    public void setDateOfBirth(Date dateOfBirth) {
        // Takes a Date although the getter returns a String, and applies the same yyyy-MM-dd
        // formatting as the constructor.
        this.dateOfBirth = Utils.formatDateBerlin(dateOfBirth, "yyyy-MM-dd");
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("facebook_token")
    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    @JsonProperty("facebook_id")
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    @JsonProperty("gender")
    public void setGender(GenderIdentifier genderIdentifier) {
        // Takes the enum constant while the matching getter emits an int, so the "gender" key is
        // not symmetric between reading and writing.
        this.genderIdentifier = genderIdentifier;
    }

    @JsonProperty("google_place_id")
    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    @JsonProperty("city")
    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    @JsonProperty("last_latlon")
    public void setLastLatLon(String lastLatLon) {
        this.lastLatLon = lastLatLon;
    }

    @JsonProperty("reg_latlon")
    public void setRegLatLon(String regLatLon) {
        this.regLatLon = regLatLon;
    }

    @JsonProperty("search_gender")
    public void setSearchGender(SearchGenderIdentifier searchGenderIdentifier) {
        // Like setGender, this stores the enum, while the getter emits its ordinal.
        this.searchGenderIdentifier = searchGenderIdentifier;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("zip_code")
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
