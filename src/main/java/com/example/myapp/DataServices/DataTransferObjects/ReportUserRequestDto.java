/*
 * Carries a report reason number and a free-text message, which Jackson writes and reads under
 * "reason" and "message". equals and hashCode both use the same two fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ReportUserRequestDto
{
    public ReportUserRequestDto()
    {

    }
    public ReportUserRequestDto(int reasonId, String textMessage)
    {
        // The reason number is stored exactly as given; no range check happens here.
        this._reasonId = reasonId;
        this._textMessage = textMessage;
    }

    /**
     * Stays 0 when the no-argument constructor is used and setReasonId is never called.
     */
    private int _reasonId;
    private String _textMessage;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        ReportUserRequestDto that = (ReportUserRequestDto) obj;
        boolean isEqual = true;
        if(this._reasonId != that._reasonId)
            isEqual = false;

        // Objects.equals treats two null messages as equal, so two reports with the same reason
        // and no text compare equal.
        if(!Objects.equals(this._textMessage, that._textMessage))
            isEqual = false;

        return isEqual;
    }

    @JsonProperty("reason")
    public int getReasonId()
    {
        return this._reasonId;
    }

    @JsonProperty("message")
    public String getTextMessage()
    {
        return this._textMessage;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this._reasonId, this._textMessage);
    }

    @JsonProperty("reason")
    public void setReasonId(int reasonId)
    {
        this._reasonId = reasonId;
    }

    @JsonProperty("message")
    public void setTextMessage(String textMessage)
    {
        this._textMessage = textMessage;
    }
}
