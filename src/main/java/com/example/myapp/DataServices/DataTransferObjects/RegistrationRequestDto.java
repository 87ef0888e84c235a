/*
 * Holds the fields of a registration request for Jackson. The annotated getters write them under
 * snake_case JSON keys, and the annotated setters read them back, skipping unknown keys. Gender
 * and search gender are held as enums but written as their ordinal numbers. The birth date is
 * written as a "yyyy-MM-dd" string made by Utils.formatDateBerlin. The full constructor keeps only
 * that string, while setDateOfBirthday keeps both the Date and the string, so the two paths leave
 * dateOfBirth in different states.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegistrationRequestDto implements Serializable
{
    /**
     * Used when a request is filled through setters, for example by Jackson when reading. Every
     * field except client starts as null, so getGender and getSearchGender need their enums set
     * before they are called, since both call ordinal().
     */
    public RegistrationRequestDto()
    {
    }

    public RegistrationRequestDto(@NonNull String username,
                                  @NonNull String email,
                                  @NonNull String password,
                                  @NonNull Date dob,
                                  @NonNull GenderIdentifier gender,
                                  @NonNull SearchGenderIdentifier search_gender,
                                  @NonNull String country,
                                  @NonNull String city)
    {
        this.username = username;
        this.email = email;
        this.password = password;
        // Only the formatted string is stored on this path. dateOfBirth stays null, so
        // getDateOfBirth returns null, and equals treats this object as different from one built
        // through setDateOfBirthday for the same day.
        this.dateOfBirthString = Utils.formatDateBerlin(dob, "yyyy-MM-dd");
        this.genderIdentifier = gender;
        this.searchGenderIdentifier = search_gender;
        this.country = country;
        this.hometown = city;
    }

    private String auth;
    /**
     * Sent under the "client" key with this default unless setClient replaces it. Like the other
     * fields, it takes part in equals and hashCode.
     */
    private String client = "android";
    private String country;
    private Date dateOfBirth;
    /**
     * This string is what goes out under "dob". It is set by both the full constructor and
     * setDateOfBirthday.
     */
    private String dateOfBirthString;
    private String email;
    private GenderIdentifier genderIdentifier;
    private String googlePlaceId;
    private String hometown;
    private String identifier;
    private String lastLatLon;
    private String password;
    private String regLatLon;
    private SearchGenderIdentifier searchGenderIdentifier;
    private String type;
    private String username;
    private String zipCode;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        // Compares every field, including dateOfBirthString, which is the only birth date kept by
        // the full constructor. hashCode hashes the same set, so add or remove a field in both
        // places together.
        RegistrationRequestDto that = (RegistrationRequestDto) obj;
        boolean isEqual = true;
        if(!Objects.equals(this.type, that.type))
            isEqual = false;

        if(!Objects.equals(this.identifier, that.identifier))
            isEqual = false;

        if(!Objects.equals(this.auth, that.auth))
            isEqual = false;

        if(!Objects.equals(this.username, that.username))
            isEqual = false;

        if(!Objects.equals(this.email, that.email))
            isEqual = false;

        if(!Objects.equals(this.password, that.password))
            isEqual = false;

        if(!Objects.equals(this.dateOfBirth, that.dateOfBirth))
            isEqual = false;

        if(!Objects.equals(this.dateOfBirthString, that.dateOfBirthString))
            isEqual = false;

        if(this.genderIdentifier != that.genderIdentifier)
            isEqual = false;

        if(this.searchGenderIdentifier != that.searchGenderIdentifier)
            isEqual = false;

        if(!Objects.equals(this.googlePlaceId, that.googlePlaceId))
            isEqual = false;

        if(!Objects.equals(this.country, that.country))
            isEqual = false;

        if(!Objects.equals(this.hometown, that.hometown))
            isEqual = false;

        if(!Objects.equals(this.zipCode, that.zipCode))
            isEqual = false;

        if(!Objects.equals(this.regLatLon, that.regLatLon))
            isEqual = false;

        if(!Objects.equals(this.lastLatLon, that.lastLatLon))
            isEqual = false;

        if(!Objects.equals(this.client, that.client))
            isEqual = false;

        return isEqual;
    }

    @JsonProperty("auth")
    public String getAuth()
    {
        return this.auth;
    }

    @JsonProperty("client")
    public String getClient()
    {
        return this.client;
    }

    @JsonProperty("country")
    public String getCountry()
    {
        return this.country;
    }

    /**
     * Returns a Date only after setDateOfBirthday has run; after the full constructor it returns
     * null.
     */
    public Date getDateOfBirth() { return  this.dateOfBirth; }

    @JsonProperty("dob")
    public String getDateOfBirthday()
    {
        // The "dob" key is written from the string form, while setDateOfBirthday reads "dob" as a
        // Date and reformats it, so both directions share the key but use different types.
        return this.dateOfBirthString;
    }

    @JsonProperty("email")
    public String getEmail()
    {
        return this.email;
    }

    @JsonProperty("gender")
    public int getGender()
    {
        // The number sent is the enum's position in GenderIdentifier, so reordering its constants
        // changes what the server receives.
        return this.genderIdentifier.ordinal();
    }

    @JsonProperty("google_place_id")
    public String getGooglePlaceId()
    {
        return this.googlePlaceId;
    }

    @JsonProperty("city")
    public String getHometown()
    {
        return this.hometown;
    }

    @JsonProperty("identifier")
    public String getIdentifier()
    {
        return this.identifier;
    }

    @JsonProperty("last_latlon")
    public String getLastLatLon()
    {
        return this.lastLatLon;
    }

    // Opposite gender ordinal of the own one, -1 if no gender is set
    public int getLookingFor()
    {
        if(this.genderIdentifier != null)
            return this.genderIdentifier.ordinal() == 0 ? 1 : 0;

        return -1;
    }

    @JsonProperty("password")
    public String getPassword()
    {
        return this.password;
    }

    @JsonProperty("reg_latlon")
    public String getRegLatLon()
    {
        return this.regLatLon;
    }

    @JsonProperty("search_gender")
    public int getSearchGender()
    {
        // Uses the same rule as getGender: the JSON value is the position of the constant in
        // SearchGenderIdentifier.
        return this.searchGenderIdentifier.ordinal();
    }

    @JsonProperty("type")
    public String getType()
    {
        return this.type;
    }

    @JsonProperty("username")
    public String getUsername()
    {
        return this.username;
    }

    @JsonProperty("zip_code")
    public String getZipCode()
    {
        return this.zipCode;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.type, this.identifier, this.auth,
                            this.username, this.email, this.password,
                            this.dateOfBirth, this.dateOfBirthString, this.genderIdentifier, this.searchGenderIdentifier,
                            this.googlePlaceId, this.country, this.hometown, this.zipCode,
                            this.regLatLon, this.lastLatLon, this.client);
    }

    @JsonProperty("auth")
    public void setAuth(String value)
    {
        this.auth = value;
    }

    @JsonProperty("client")
    public void setClient(String value)
    {
        this.client = value;
    }

    @JsonProperty("country")
    public void setCountry(String value)
    {
        this.country = value;
    }

    @JsonProperty("dob")
    public void setDateOfBirthday(Date value)
    {
        // The Date and its derived string are set in one step, so getDateOfBirth and
        // getDateOfBirthday agree afterwards. Calling this after the full constructor replaces the
        // string that the constructor made.
        this.dateOfBirth = value;
        this.dateOfBirthString = Utils.formatDateBerlin(value, "yyyy-MM-dd");
    }

    @JsonProperty("email")
    public void setEmail(String value)
    {
        this.email = value;
    }

    @JsonProperty("gender")
    public void setGender(GenderIdentifier value)
    {
        this.genderIdentifier = value;
    }

    @JsonProperty("google_place_id")
    public void setGooglePlaceId(String value)
    {
        this.googlePlaceId = value;
    }

    @JsonProperty("city")
    public void setHometown(String value)
    {
        this.hometown = value;
    }

    @JsonProperty("identifier")
    public void setIdentifier(String value)
    {
        this.identifier = value;
    }

    @JsonProperty("last_latlon")
    public void setLastLatLon(String value)
    {
        this.lastLatLon = value;
    }

    @JsonProperty("password")
    public void setPassword(String value)
    {
        this.password = value;
    }

    @JsonProperty("reg_latlon")
    public void setRegLatLon(String value)
    {
        this.regLatLon = value;
    }

    @JsonProperty("search_gender")
    public void setSearchGender(SearchGenderIdentifier value)
    {
        this.searchGenderIdentifier = value;
    }

    @JsonProperty("type")
    public void setType(String value)
    {
        this.type = value;
    }

    @JsonProperty("username")
    public void setUsername(String value)
    {
        this.username = value;
    }

    @JsonProperty("zip_code")
    public void setZipCode(String value)
    {
        this.zipCode = value;
    }
}
