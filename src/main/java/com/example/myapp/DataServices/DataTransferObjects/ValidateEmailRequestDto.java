/*
 * Carries an email address to validate and a previous address. mail uses the "email" key in both
 * directions, while oldMail is read from "oldMail". equals and hashCode use both fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class ValidateEmailRequestDto implements Serializable
{
    public ValidateEmailRequestDto() { }
    private String mail;
    private String oldMail;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        ValidateEmailRequestDto that = (ValidateEmailRequestDto) obj;
        boolean isEqual = true;
        if(!Objects.equals(this.mail, that.mail))
            isEqual = false;

        // Two requests with the same new address but different previous addresses are not equal.
        if(!Objects.equals(this.oldMail, that.oldMail))
            isEqual = false;

        return isEqual;
    }

    @JsonProperty("email")
    public String getMail()
    {
        return this.mail;
    }

    /**
     * This getter is not annotated. Its get-prefixed name maps to "oldMail" under Jackson's
     * default naming, which matches the key its setter reads.
     */
    public String getOldMail()
    {
        return this.oldMail;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.mail, this.oldMail);
    }

    @JsonProperty("email")
    public void setMail(String value)
    {
        this.mail = value;
    }

    @JsonProperty("oldMail")
    public void setOldMail(String value)
    {
        this.oldMail = value;
    }
}
