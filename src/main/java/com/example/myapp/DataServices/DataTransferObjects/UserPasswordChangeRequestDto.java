/*
 * Sends one password under the key password. The password is set only through the constructor; the
 * class has no setter and no toString override.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The new password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPasswordChangeRequestDto implements Serializable {
    private String password;

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    public UserPasswordChangeRequestDto(String password) {
        this.password = password;
    }

}
