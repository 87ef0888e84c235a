/*
 * Holds login data sent under "username", "password", "identifier", "auth" and "type", plus two
 * flags with no JSON names. The only constructor requires the type. equals and hashCode compare
 * only the username or email, password, identifier and auth, so two objects that differ only in
 * type or in the flags count as equal.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAuthenticationDto implements Serializable
{
    public UserAuthenticationDto(String type)
    {
        // Goes through setType, so the type field is filled the same way as through the annotated
        // setter.
        setType(type);
    }

    private String auth;
    private String identifier;
    private String password;
    private boolean trackLinkedWithEvent;
    private String type;
    private boolean useProxyCall;
    private String usernameOrEmail;

    public boolean useProxyCall()
    {
        // These two accessors do not follow the get/is pattern, so Jackson's default property
        // detection does not write either flag to JSON.
        return this.useProxyCall;
    }

    public boolean trackLinkedWithEvent()
    {
        return this.trackLinkedWithEvent;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        UserAuthenticationDto that = (UserAuthenticationDto) obj;
        boolean isEqual = true;
        if(!Objects.equals(this.usernameOrEmail, that.usernameOrEmail))
            isEqual = false;

        if(!Objects.equals(this.password, that.password))
            isEqual = false;

        if(!Objects.equals(this.identifier, that.identifier))
            isEqual = false;

        if(!Objects.equals(this.auth, that.auth))
            isEqual = false;

        return isEqual;
    }

    @JsonProperty("auth")
    public String getAuth()
    {
        return this.auth;
    }

    @JsonProperty("identifier")
    public String getIdentifier()
    {
        return this.identifier;
    }

    @JsonProperty("password")
    public String getPassword()
    {
        return this.password;
    }

    @JsonProperty("type")
    public String getType()
    {
        return this.type;
    }

    @JsonProperty("username")
    public String getUsernameOrEmail()
    {
        // The key is "username" even though the value may be an email address; the server receives
        // both kinds under the same key.
        return this.usernameOrEmail;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.usernameOrEmail, this.password, this.identifier, this.auth);
    }

    @JsonProperty("auth")
    public void setAuth(String Value)
    {
        this.auth = Value;
    }

    @JsonProperty("identifier")
    public void setIdentifier(String Value)
    {
        this.identifier = Value;
    }

    @JsonProperty("password")
    public void setPassword(String Value)
    {
        this.password = Value;
    }

    public void setTrackLinkedWithEvent(boolean Value)
    {
        // Not annotated, so this flag is only set from code and is never read from JSON by name.
        this.trackLinkedWithEvent = Value;
    }

    @JsonProperty("type")
    public void setType(String Value)
    {
        this.type = Value;
    }

    @JsonProperty("username")
    public void setUsernameOrEmail(String Value)
    {
        this.usernameOrEmail = Value;
    }
}
