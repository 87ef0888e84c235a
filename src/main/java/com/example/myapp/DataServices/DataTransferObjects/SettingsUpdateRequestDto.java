/*
 * Holds a partial settings update. Each setting is a boxed Integer or Boolean that stays null
 * until a constructor or setter fills it in. Search gender is a primitive int that uses -1 to mean
 * "unset". The setters carry JSON names so Jackson can read the object, skipping unknown keys; the
 * getters carry none. equals and hashCode cover all ten fields.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsUpdateRequestDto implements Serializable
{
    public SettingsUpdateRequestDto()
    {
    }

    public SettingsUpdateRequestDto(int search_intention,
                                    int search_age_from,
                                    int search_age_to,
                                    boolean search_radar,
                                    boolean auto_unlock_images,
                                    boolean notification_email_daily,
                                    boolean notification_email_message,
                                    boolean notification_email_bookmark,
                                    boolean notification_email_visit)
    {
        // Each primitive argument is boxed into a non-null field, so an object built here has
        // every setting filled except _searchGender, which this constructor does not take and
        // which stays -1.
        this._searchIntention = search_intention;
        this._searchAgeFrom = search_age_from;
        this._searchAgeTo = search_age_to;
        this._searchRadar = search_radar;
        this._autoUnlockImages = auto_unlock_images;
        this._notificationEmailDaily = notification_email_daily;
        this._notificationEmailMessage = notification_email_message;
        this._notificationEmailBookmark = notification_email_bookmark;
        this._notificationEmailVisit = notification_email_visit;
    }

    /**
     * Being primitive, this field cannot be null, so -1 marks "not chosen". Only setSearchGender
     * changes it.
     */
    private int _searchGender = -1;
    // null until set: ApiClient.updateSettings leaves such values out of the update
    private Integer _searchIntention;
    private Integer _searchAgeFrom;
    private Integer _searchAgeTo;
    private Boolean _searchRadar;
    private Boolean _autoUnlockImages;
    private Boolean _notificationEmailDaily;
    private Boolean _notificationEmailMessage;
    private Boolean _notificationEmailBookmark;
    private Boolean _notificationEmailVisit;

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null || getClass() != obj.getClass())
            return false;

        SettingsUpdateRequestDto that = (SettingsUpdateRequestDto) obj;
        boolean isEqual = true;
        // Objects.equals counts two unset (null) values as equal, but null and false differ, so an
        // unset flag does not match one explicitly set to false.
        if(!Objects.equals(this._autoUnlockImages, that._autoUnlockImages))
            isEqual = false;

        if(!Objects.equals(this._searchRadar, that._searchRadar))
            isEqual = false;

        if(this._searchGender != that._searchGender)
            isEqual = false;

        if(!Objects.equals(this._searchIntention, that._searchIntention))
            isEqual = false;

        if(!Objects.equals(this._searchAgeFrom, that._searchAgeFrom))
            isEqual = false;

        if(!Objects.equals(this._searchAgeTo, that._searchAgeTo))
            isEqual = false;

        if(!Objects.equals(this._notificationEmailDaily, that._notificationEmailDaily))
            isEqual = false;

        if(!Objects.equals(this._notificationEmailMessage, that._notificationEmailMessage))
            isEqual = false;

        if(!Objects.equals(this._notificationEmailBookmark, that._notificationEmailBookmark))
            isEqual = false;

        if(!Objects.equals(this._notificationEmailVisit, that._notificationEmailVisit))
            isEqual = false;

        return isEqual;
    }

    public Boolean getAutoUnlockImages()
    {
        return this._autoUnlockImages;
    }

    public Boolean getNotificationEmailBookmark()
    {
        return this._notificationEmailBookmark;
    }

    public Boolean getNotificationEmailDaily()
    {
        return this._notificationEmailDaily;
    }

    public Boolean getNotificationEmailMessage()
    {
        return this._notificationEmailMessage;
    }

    public Boolean getNotificationEmailVisit()
    {
        return this._notificationEmailVisit;
    }

    public Integer getSearchAgeFrom()
    {
        return this._searchAgeFrom;
    }

    public Integer getSearchAgeTo()
    {
        return this._searchAgeTo;
    }

    public int getSearchGender()
    {
        // Returns -1 until setSearchGender has been called, even on an object made by the full
        // constructor.
        return this._searchGender;
    }

    public Integer getSearchIntention()
    {
        return this._searchIntention;
    }

    public Boolean getSearchRadar()
    {
        return this._searchRadar;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts the null fields, so hashing an object with nothing set does not
        // throw, and the result matches the equality rules above.
        return Objects.hash(this._autoUnlockImages, this._searchRadar,
                            this._searchGender, this._searchIntention,
                            this._searchAgeFrom, this._searchAgeTo,
                            this._notificationEmailDaily,
                            this._notificationEmailMessage,
                            this._notificationEmailBookmark,
                            this._notificationEmailVisit);
    }

    @JsonProperty("auto_unlock_images")
    public void setAutoUnlockImages(boolean value)
    {
        // These setters take primitives, so once a setting has been given a value, no setter here
        // can return it to the unset null state.
        this._autoUnlockImages = value;
    }

    @JsonProperty("notification_email_bookmark")
    public void setNotificationEmailBookmark(boolean value)
    {
        this._notificationEmailBookmark = value;
    }

    @JsonProperty("notification_email_daily")
    public void setNotificationEmailDaily(boolean value)
    {
        this._notificationEmailDaily = value;
    }

    @JsonProperty("notification_email_message")
    public void setNotificationEmailMessage(boolean value)
    {
        this._notificationEmailMessage = value;
    }

    @JsonProperty("notification_email_visit")
    public void setNotificationEmailVisit(boolean value)
    {
        this._notificationEmailVisit = value;
    }

    @JsonProperty("search_age_from")
    public void setSearchAgeFrom(int value)
    {
        this._searchAgeFrom = value;
    }

    @JsonProperty("search_age_to")
    public void setSearchAgeTo(int value)
    {
        this._searchAgeTo = value;
    }

    @JsonProperty("search_gender")
    public void setSearchGender(int value)
    {
        // The value is stored as given; -1 passed here makes the setting look unset again.
        this._searchGender = value;
    }

    @JsonProperty("search_intention")
    public void setSearchIntention(int value)
    {
        this._searchIntention = value;
    }

    @JsonProperty("search_radar")
    public void setSearchRadar(boolean value)
    {
        this._searchRadar = value;
    }
}
