/*
 * Carries a preference key and a preference identifier as one request. equals and hashCode use
 * both fields, so two requests with the same pair are equal.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.PreferenceIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Unknown JSON properties are skipped rather than failing the read; the class declares no explicit
 * JSON names, so Jackson takes its keys from the getter names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssignPreferenceRequestDto implements Serializable {
    PreferenceIdentifier _preferenceIdentifier;
    String _preferenceKey;

    public AssignPreferenceRequestDto(String preferenceKey, PreferenceIdentifier preferenceIdentifier) {
        _preferenceKey = preferenceKey;
        _preferenceIdentifier = preferenceIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AssignPreferenceRequestDto that = (AssignPreferenceRequestDto) o;

        // The key is compared null-safely with Objects.equals, but the identifier is compared by
        // reference with !=, so equality holds only when both fields match.
        return !Objects.equals(_preferenceKey, that._preferenceKey) || _preferenceIdentifier != that._preferenceIdentifier ? false : true;
    }

    public PreferenceIdentifier getPreferenceIdentifier() {
        return _preferenceIdentifier;
    }

    public String getPreferenceKey() {
        return _preferenceKey;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal requests give equal hash
        // codes.
        return Objects.hash(_preferenceKey, _preferenceIdentifier);
    }

    public void setPreferenceIdentifier(PreferenceIdentifier preferenceIdentifier) {
        _preferenceIdentifier = preferenceIdentifier;
    }

    public void setPreferenceKey(String preferenceKey) {
        _preferenceKey = preferenceKey;
    }
}
