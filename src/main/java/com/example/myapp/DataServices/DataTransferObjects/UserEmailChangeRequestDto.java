/*
 * Wraps a single e-mail string under the JSON key email. The setter lets a caller fill it in
 * before sending, and toString prints the address in full.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The new e-mail address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserEmailChangeRequestDto implements Serializable {
    private String email;

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }
    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "UserEmailChangeRequestDto{email=" + email + "}";
    }
}
