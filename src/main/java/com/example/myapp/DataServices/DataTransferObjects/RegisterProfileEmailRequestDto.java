/*
 * Email registration request holding an email address and a password, serialized as "email" and
 * "password". Both values are set through the constructor or the setters, and equality requires
 * both to match.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class RegisterProfileEmailRequestDto implements Serializable {
    private String _email,
            _password;

    /**
     * The email comes first and the password second.
     */
    public RegisterProfileEmailRequestDto(String email, String password) {
        _email = email;
        _password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RegisterProfileEmailRequestDto that = (RegisterProfileEmailRequestDto) o;

        // Both fields are compared null-safely, so two requests are equal only when email and
        // password both match.
        return !Objects.equals(_email, that._email) || !Objects.equals(_password, that._password) ? false : true;
    }

    @JsonProperty("email")
    public String getEmail() {
        return _email;
    }

    @JsonProperty("password")
    public String getPassword() {
        return _password;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Objects.hash(_email, _password);
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        _email = email;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        _password = password;
    }
}
