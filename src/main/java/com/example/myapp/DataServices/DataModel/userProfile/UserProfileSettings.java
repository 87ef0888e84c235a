/*
 * Maps the search settings. Gender and intention are stored as ints and converted by fromInt in
 * @JsonIgnore getters, while the age range is two plain ints. The JSON keys carry a search_ prefix
 * (search_gender, search_intention, search_age_from, search_age_to) that most field names lack, so
 * the annotations, not the fields, set the wire format.
 */
package com.example.myapp.DataServices.DataModel.userProfile;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LeaIntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The search settings stored in a profile: the identifiers are kept as their numbers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileSettings implements Serializable {
    /**
     * Gender and intention start at -1 rather than at an identifier's ordinal, so settings read
     * without these keys pass -1 to fromInt.
     */
    private int search_gender = -1;
    private int intention = -1;
    /**
     * Both age bounds default to 0, and nothing here checks that age_from is not above age_to.
     */
    private int age_from;
    private int age_to;

    /**
     * Compares all four ints; hashCode hashes the same four, so equal settings share a hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileSettings that = (UserProfileSettings) o;
        return search_gender == that.search_gender && intention == that.intention &&
                age_from == that.age_from && age_to == that.age_to;
    }

    @Override
    public int hashCode() {
        return Objects.hash(search_gender, intention, age_from, age_to);
    }

    @JsonProperty("search_gender")
    public int getSearchGender() {
        return search_gender;
    }
    @JsonProperty("search_gender")
    public void setSearchGender(int searchGender) {
        this.search_gender = searchGender;
    }
    @JsonIgnore
    public SearchGenderIdentifier getSearchGenderIdentifier() {
        return SearchGenderIdentifier.fromInt(search_gender);
    }

    @JsonProperty("search_intention")
    public int getIntention() {
        return intention;
    }
    @JsonProperty("search_intention")
    public void setIntention(int intention) {
        this.intention = intention;
    }
    @JsonIgnore
    public LeaIntentionIdentifier getLeaIntentionIdentifier() {
        return LeaIntentionIdentifier.fromInt(intention);
    }

    @JsonProperty("search_age_from")
    public int getAge_from() {
        return age_from;
    }
    @JsonProperty("search_age_from")
    public void setAge_from(int age_from) {
        this.age_from = age_from;
    }

    @JsonProperty("search_age_to")
    public int getAge_to() {
        return age_to;
    }
    @JsonProperty("search_age_to")
    public void setAge_to(int age_to) {
        this.age_to = age_to;
    }
}
