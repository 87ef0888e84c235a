/*
 * A request body whose key and value are fixed by the constructor. There are getters but no
 * setters, so Jackson writes both fields through the getters and they cannot change after
 * construction.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Sets one profile property (key as in PropertyKeyIdentifier) to a number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SetPropertyRequestDto implements Serializable {
    private String key;
    private int value;

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("value")
    public int getValue() {
        return value;
    }

    public SetPropertyRequestDto(String key, int value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "SetPropertyRequestDto{key=" + key + ", value=" + value + "}";
    }
}
