/*
 * Collects the profile fields for an update. Every string stays null until it is set, and gender
 * uses -1 to mean "unset". No Jackson annotations appear, so plain getters and setters carry the
 * data. The birth date is stored only as a string; the Date overload of setDob formats it as
 * "yyyy-MM-dd" using Utils.formatDateBerlin. equals and hashCode cover all nine fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Utils;

public class UserProfileUpdateRequestDto implements Serializable
{
    public UserProfileUpdateRequestDto()
    {

    }
    /**
     * Both setDob overloads end by writing this string, so it is the single stored form of the
     * birth date.
     */
    private String dob;
    private String country;
    private String city;
    private String zip_code;
    private String googlePlaceID;
    private String regLatLon;
    private String slogan;
    private String description;
    /**
     * -1 marks a gender that was not chosen, since a primitive int cannot be null.
     */
    private int gender = -1;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        UserProfileUpdateRequestDto that = (UserProfileUpdateRequestDto) obj;
        boolean isEqual = true;
        // Two objects with nothing set compare equal, because both genders are -1 and
        // Objects.equals matches the paired nulls.
        if(this.gender != that.gender)
            isEqual = false;

        if(!Objects.equals(this.slogan, that.slogan))
            isEqual = false;

        if(!Objects.equals(this.regLatLon, that.regLatLon))
            isEqual = false;

        if(!Objects.equals(this.googlePlaceID, that.googlePlaceID))
            isEqual = false;

        if(!Objects.equals(this.zip_code, that.zip_code))
            isEqual = false;

        if(!Objects.equals(this.city, that.city))
            isEqual = false;

        if(!Objects.equals(this.country, that.country))
            isEqual = false;

        if(!Objects.equals(this.description, that.description))
            isEqual = false;

        if(!Objects.equals(this.dob, that.dob))
            isEqual = false;

        return isEqual;
    }

    public String getCity()
    {
        return this.city;
    }

    public String getCountry()
    {
        return this.country;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getDob()
    {
        return this.dob;
    }

    public int getGender()
    {
        return this.gender;
    }

    public String getGooglePlaceID()
    {
        return this.googlePlaceID;
    }

    public String getRegLatLon()
    {
        return this.regLatLon;
    }

    public String getSlogan()
    {
        return this.slogan;
    }

    public String getZipCode()
    {
        return this.zip_code;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.slogan, this.regLatLon,
                            this.googlePlaceID, this.zip_code,
                            this.city, this.country,
                            this.description, this.dob,
                            this.gender);
    }

    public void setCity(String value)
    {
        this.city = value;
    }

    public void setCountry(String value)
    {
        this.country = value;
    }

    public void setDescription(String value)
    {
        this.description = value;
    }

    /**
     * The string is stored as given, with no format check, so callers using this overload must
     * supply the same "yyyy-MM-dd" form the Date overload produces.
     */
    public void setDob(String value)  { this.dob = value; }
    /**
     * Delegates to the String overload, so a Date always ends up in the same formatted field.
     */
    public void setDob(Date value) { setDob(Utils.formatDateBerlin(value, "yyyy-MM-dd")); }

    public void setGender(int value)
    {
        this.gender = value;
    }

    public void setGooglePlaceID(String value)
    {
        this.googlePlaceID = value;
    }

    public void setRegLatLon(String value)
    {
        this.regLatLon = value;
    }

    public void setSlogan(String value)
    {
        this.slogan = value;
    }

    public void setZipCode(String value)
    {
        this.zip_code = value;
    }
}
