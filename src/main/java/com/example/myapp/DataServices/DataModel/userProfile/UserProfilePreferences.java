/*
 * Collects every top-level key of the preferences object. @JsonAnySetter puts each key and value
 * into an insertion-ordered map, and @JsonAnyGetter writes them back as flat keys in that order,
 * so keys the app does not know still survive a round trip.
 */
package com.example.myapp.DataServices.DataModel.userProfile;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The profile's preferences as the server sends them: each key (for example "cuddle") with the
 * number of its PreferenceIdentifier.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfilePreferences implements Serializable {
    private final LinkedHashMap<String, Integer> preferences = new LinkedHashMap<>();

    /**
     * Returns the live map, so a caller changing it changes this object.
     */
    @JsonAnyGetter
    public Map<String, Integer> getPreferences() {
        return preferences;
    }

    /**
     * A repeated key overwrites the earlier value but keeps its first position in the
     * LinkedHashMap; a null value is stored as null.
     */
    @JsonAnySetter
    public void setPreference(String key, Integer value) {
        preferences.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Compares map contents only; Map.equals ignores order, so the same pairs in a different
        // order still match.
        return preferences.equals(((UserProfilePreferences) o).preferences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(preferences);
    }
}
