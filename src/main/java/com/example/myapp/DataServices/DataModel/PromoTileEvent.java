/*
 * A Jackson-bound promo tile event: a name, an optional gender target, day strings for the event
 * and visibility windows, a column count, a fullscreen flag and the tile items. The day strings
 * and flags are kept as raw JSON values, and nothing here parses them. Setting the tiles shuffles
 * them with a seed taken from the slug of the current user held by DataCachingManager, so the
 * order depends on who is logged in when the JSON is read. Identity rests on the event name alone.
 */
package com.example.myapp.DataServices.DataModel;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoTileEvent implements Serializable {
    private String targetGender;
    private String eventName;
    /**
     * Start and end days stay as the raw JSON strings; this class does no date parsing or timezone
     * handling.
     */
    private String eventStartDateString;
    private String eventEndDateString;
    private String visibilityStartDateString;
    private String visibilityEndDateString;
    private PromoTileItem[] promoTileItems;
    /**
     * Stored as given; it is 0 when the key is absent.
     */
    private int columns;
    private boolean hasFullscreenPage;
    /**
     * Only stored and exposed here; nothing in this class reads it.
     */
    private boolean timestampsReferToDeviceTimezone;

    /**
     * Events are equal when their names match, whatever their tiles, dates or targets, and two
     * nameless events are equal too. hashCode() hashes the same name, so the two agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PromoTileEvent that = (PromoTileEvent) o;
        return Objects.equals(eventName, that.eventName);
    }

    @JsonProperty("columns")
    public int getColumns() {
        return columns;
    }

    @JsonProperty("event_end_day")
    public String getEventEndDateString() {
        return eventEndDateString;
    }

    @JsonProperty("name")
    public String getEventName() {
        return eventName;
    }

    @JsonProperty("event_start_day")
    public String getEventStartDateString() {
        return eventStartDateString;
    }

    @JsonProperty("has_fullscreen_page")
    public boolean getHasFullscreenPage() {
        return hasFullscreenPage;
    }

    @JsonProperty("fields")
    public PromoTileItem[] getPromoTileItems() {
        return promoTileItems;
    }

    /**
     * when targetGender is null, it applies to everyone
     */
    @JsonProperty("target_gender")
    public String getTargetGender() {
        return targetGender;
    }

    /**
     * returns null if event is available for everyone
     */
    public GenderIdentifier getTargetGenderIdentifier() {
        // This check is needed because a switch on a null String throws NullPointerException.
        if (targetGender == null) {
            return null;
        }
        GenderIdentifier targetGenderIdentifier = null;
        // Matching is exact and case-sensitive, so "Female" or any other value also gives null,
        // the same result as no target at all.
        switch (targetGender) {
            case "female":
                targetGenderIdentifier = GenderIdentifier.FEMALE;
                break;
            case "male":
                targetGenderIdentifier = GenderIdentifier.MALE;
                break;
        }
        return targetGenderIdentifier;
    }

    @JsonProperty("timestamps_refer_to_device_timezone")
    public boolean getTimestampsReferToDeviceTimezone() {
        return timestampsReferToDeviceTimezone;
    }

    @JsonProperty("visibility_end_day")
    public String getVisibilityEndDateString() {
        return visibilityEndDateString;
    }

    @JsonProperty("visibility_start_day")
    public String getVisibilityStartDateString() {
        return visibilityStartDateString;
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventName);
    }

    @JsonProperty("columns")
    public void setColumns(int columns) {
        this.columns = columns;
    }

    @JsonProperty("event_end_day")
    public void setEventEndDateString(String eventEndDateString) {
        this.eventEndDateString = eventEndDateString;
    }

    @JsonProperty("name")
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @JsonProperty("event_start_day")
    public void setEventStartDateString(String eventStartDateString) {
        this.eventStartDateString = eventStartDateString;
    }

    @JsonProperty("has_fullscreen_page")
    public void setHasFullscreenPage(boolean hasFullscreenPage) {
        this.hasFullscreenPage = hasFullscreenPage;
    }

    /**
     * Reorders the tiles with a Random seeded from the current user's slug hash, so one user gets
     * a repeatable order. With no user or slug, every user shares seed 2022. The array is shuffled
     * in place and stored as is. A null "fields" value throws NullPointerException in Arrays.asList.
     */
    @JsonProperty("fields")
    public void setPromoTileItems(PromoTileItem[] promoTileItems) {
        // String.hashCode() is an int widened to long, so the seed only takes int values.
        long randomSeed;
        if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getSlug() != null)
            randomSeed = DataCachingManager.getInstance().getCurrentUser().getSlug().hashCode();
        else {
            randomSeed = 2022;
        }
        // The same seed and the same incoming order give the same permutation, so a user's order
        // repeats only while the items arrive in the same order.
        Random rnd = new Random(randomSeed);
        // The list view is backed by the array, so shuffling it reorders the array itself.
        Collections.shuffle(Arrays.asList(promoTileItems), rnd);
        // The array is kept by reference, so the caller's array and the stored one are the same
        // shuffled object.
        this.promoTileItems = promoTileItems;
    }

    @JsonProperty("target_gender")
    public void setTargetGender(String targetGender) {
        this.targetGender = targetGender;
    }

    @JsonProperty("timestamps_refer_to_device_timezone")
    public void setTimestampsReferToDeviceTimezone(boolean timestampsReferToDeviceTimezone) {
        this.timestampsReferToDeviceTimezone = timestampsReferToDeviceTimezone;
    }

    @JsonProperty("visibility_end_day")
    public void setVisibilityEndDateString(String visibilityEndDateString) {
        this.visibilityEndDateString = visibilityEndDateString;
    }

    @JsonProperty("visibility_start_day")
    public void setVisibilityStartDateString(String visibilityStartDateString) {
        this.visibilityStartDateString = visibilityStartDateString;
    }
}
