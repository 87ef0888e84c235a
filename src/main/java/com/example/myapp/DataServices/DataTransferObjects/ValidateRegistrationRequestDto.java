/*
 * Carries the registration fields that are exchanged as JSON when a sign-up is validated, with
 * each property's JSON name given by Jackson annotations on its getter and setter. The date of
 * birth is stored only as a yyyy-MM-dd string and can be compared against a Date through
 * equalsDateOfBirth. The two gender enums are stored as enums but serialized as ordinals. equals
 * and hashCode use the same thirteen fields, so instances behave consistently as map keys or in
 * sets.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Utils;

/**
 * JSON properties with no matching setter are skipped during deserialization instead of raising an
 * error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidateRegistrationRequestDto implements Serializable {
  /**
   * Preset so that "android" is sent as the client value unless setClient replaces it, including
   * when Jackson builds the object from JSON that lacks the "client" key.
   */
  private String client = "android";
  private String city;
  private String country;
  /**
   * Held as already formatted text rather than as a Date, so equals, hashCode and getDateOfBirth
   * all work on the formatted string.
   */
  private String dateOfBirth;
  private String email;
  private GenderIdentifier       gender;
  private SearchGenderIdentifier searchGender;
  private String googlePlaceId;
  private String lastLatLon;
  private String password;
  private String regLatLon;
  private String username;
  private String zipCode;
  
  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } //if
    if((o == null) || (this.getClass() != o.getClass())) {
      return false;
    } //if
    final ValidateRegistrationRequestDto that = (ValidateRegistrationRequestDto) o;
    // The whole chain is false as soon as any one field differs, so the method returns true only
    // when all thirteen fields match; the enums are compared by identity, which is exact for enum
    // constants.
    return (!Objects.equals(this.username, that.username)) ||
           (!Objects.equals(this.email, that.email)) ||
           (!Objects.equals(this.password, that.password)) ||
           (!Objects.equals(this.dateOfBirth, that.dateOfBirth)) ||
           (this.gender != that.gender) ||
           (this.searchGender != that.searchGender) ||
           (!Objects.equals(this.googlePlaceId, that.googlePlaceId)) ||
           (!Objects.equals(this.country, that.country)) ||
           (!Objects.equals(this.city, that.city)) ||
           (!Objects.equals(this.zipCode, that.zipCode)) ||
           (!Objects.equals(this.regLatLon, that.regLatLon)) ||
           (!Objects.equals(this.lastLatLon, that.lastLatLon)) ||
           (!Objects.equals(this.client, that.client)) ? false : true;
  } //equals
  
  /**
   * Formats the given Date with the same utility and pattern that setDateOfBirth uses, so a value
   * that was stored from an equal calendar day compares equal; a null argument matches only when
   * no date of birth is stored.
   */
  public boolean equalsDateOfBirth(final Date dateOfBirth) {
    return dateOfBirth != null ? Utils.formatDateBerlin(dateOfBirth, "yyyy-MM-dd").equals(this.dateOfBirth) : this.dateOfBirth == null;
  } //equalsDateOfBirth
  
  @JsonProperty("city")
  public String getCity() {
    return city;
  } //getCity
  
  @JsonProperty("client")
  public String getClient() {
    return client;
  } //getClient
  
  @JsonProperty("country")
  public String getCountry() {
    return country;
  } //getCountry
  
  @JsonProperty("dob")
  public String getDateOfBirth() {
    return dateOfBirth;
  } //getDateOfBirth
  
  /**
   * Sends the enum's ordinal, with -1 when unset, so reordering the GenderIdentifier constants
   * changes the numbers sent.
   */
  @JsonProperty("gender")
  public Integer getGender() {
    return gender != null ? gender.ordinal() : -1;
  } //getGender
  
  @JsonProperty("google_place_id")
  public String getGooglePlaceId() {
    return googlePlaceId;
  } //getGooglePlaceId
  
  @JsonProperty("last_latlon")
  public String getLastLatLon() {
    return lastLatLon;
  } //getLastLatLon
  
  @JsonProperty("email")
  public String getMail() {
    return email;
  } //getMail
  
  @JsonProperty("password")
  public String getPassword() {
    return password;
  } //getPassword
  
  @JsonProperty("reg_latlon")
  public String getRegLatLon() {
    return regLatLon;
  } //getRegLatLon
  
  /**
   * Same scheme as getGender: SearchGenderIdentifier ordinal, or -1 when no value is set.
   */
  @JsonProperty("search_gender")
  public Integer getSearchGender() {
    return searchGender != null ? searchGender.ordinal() : -1;
  } //getSearchGender
  
  @JsonProperty("username")
  public String getUsername() {
    return username;
  } //getUsername
  
  @JsonProperty("zip_code")
  public String getZipCode() {
    return zipCode;
  } //getZipCode
  
  @Override
  public int hashCode() {
    return Objects.hash(
      username,
      email,
      password,
      dateOfBirth,
      gender,
      searchGender,
      googlePlaceId,
      country,
      city,
      zipCode,
      regLatLon,
      lastLatLon,
      client
    );
  } //hashCode
  
  @JsonProperty("city")
  public void setCity(final String city) {
    this.city = city;
  } //setCity
  
  @JsonProperty("client")
  public void setClient(final String client) {
    this.client = client;
  } //setClient
  
  @JsonProperty("country")
  public void setCountry(final String country) {
    this.country = country;
  } //setCountry
  
  /**
   * Accepts a Date but keeps only its yyyy-MM-dd text, so any time of day is dropped and
   * getDateOfBirth returns the string, not the Date.
   */
  @JsonProperty("dob")
  public void setDateOfBirth(final Date dateOfBirth) {
    this.dateOfBirth = Utils.formatDateBerlin(dateOfBirth, "yyyy-MM-dd");
  } //setDateOfBirth
  
  @JsonProperty("gender")
  public void setGender(final GenderIdentifier gender) {
    this.gender = gender;
  } //setGender
  
  @JsonProperty("google_place_id")
  public void setGooglePlaceId(final String googlePlaceId) {
    this.googlePlaceId = googlePlaceId;
  } //setGooglePlaceId
  
  @JsonProperty("last_latlon")
  public void setLastLatLon(final String lastLatLon) {
    this.lastLatLon = lastLatLon;
  } //setLastLatLon
  
  @JsonProperty("email")
  public void setMail(final String email) {
    this.email = email;
  } //setMail
  
  @JsonProperty("password")
  public void setPassword(final String password) {
    this.password = password;
  } //setPassword
  
  @JsonProperty("reg_latlon")
  public void setRegLatLon(final String regLatLon) {
    this.regLatLon = regLatLon;
  } //setRegLatLon
  
  @JsonProperty("search_gender")
  public void setSearchGender(final SearchGenderIdentifier searchGender) {
    this.searchGender = searchGender;
  } //setSearchGender
  
  @JsonProperty("username")
  public void setUsername(final String username) {
    this.username = username;
  } //setUsername
  
  @JsonProperty("zip_code")
  public void setZipCode(final String zipCode) {
    this.zipCode = zipCode;
  } //setZipCode
} //ValidateRegistrationRequestDto
