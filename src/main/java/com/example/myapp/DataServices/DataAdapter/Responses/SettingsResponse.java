/*
 * Holds a user's search and e-mail notification settings as mapped from JSON. Intention and gender
 * are stored as raw integer codes and turned into enum constants only when read; -1 means unset
 * and reads as null. Age bounds are clamped as they are set. A copy constructor duplicates every
 * field, so a caller can edit a copy without changing the original.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LeaIntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsResponse extends ResponseBase {
    // region VARIABLES
    private int search_intention = -1;
    private int search_gender = -1;
    private int search_age_from;
    private int search_age_to;
    private boolean search_radar;

    private boolean auto_unlock_images;
    // endregion

    // region METHODS
    public SettingsResponse() {
        // Left blank intentionally
    }
    /**
     * A null original leaves the defaults in place: codes -1, ages 0, flags false. Fields are
     * copied directly, so the setters' age clamps are not applied again.
     */
    public SettingsResponse(SettingsResponse original) {
        if(original != null) {
            this.search_intention = original.search_intention;
            this.search_gender = original.search_gender;
            this.search_age_from = original.search_age_from;
            this.search_age_to = original.search_age_to;
            this.search_radar = original.search_radar;
            this.auto_unlock_images = original.auto_unlock_images;
            this.notification_email_daily = original.notification_email_daily;
            this.notification_email_message = original.notification_email_message;
            this.notification_email_bookmark = original.notification_email_bookmark;
            this.notification_email_visit = original.notification_email_visit;
        }
    }


    // region SEARCH SETTINGS GETTERS AND SETTERS
    // Flag for own intention
    @JsonProperty("wrong_search_intention")
    public LeaIntentionIdentifier getLeaSearch_intention() {
        // Serialized as "wrong_search_intention". It reads the same int as getSearch_intention,
        // used as a LeaIntentionIdentifier ordinal; values at or beyond that enum's constant
        // count give null.
        LeaIntentionIdentifier enumValue = null;
        // The lower bound turns the unset code -1 into null, just as the upper bound does for
        // codes past the enum.
        if(search_intention >= 0 && search_intention < LeaIntentionIdentifier.values().length) {
            enumValue = LeaIntentionIdentifier.values()[search_intention];
        }
        return enumValue;
    }
    @JsonProperty("search_intention")
    public void setSearch_intention(int search_intention) {
        this.search_intention = search_intention;
    }

    // Gender searched for
    @JsonProperty("search_gender")
    public SearchGenderIdentifier getSearch_gender() {
        // The unset code -1 gives null; any other value is used as an index into the constants in
        // declaration order.
        SearchGenderIdentifier enumValue = null;
        if(search_gender >= 0) {
            enumValue = SearchGenderIdentifier.values()[search_gender];
        }
        return enumValue;
    }
    @JsonProperty("search_gender")
    public void setSearch_gender(int search_gender) {
        this.search_gender = search_gender;
    }

    // Flag for own intention
    @JsonProperty("search_intention")
    public IntentionIdentifier getSearch_intention() {
        IntentionIdentifier enumValue = null;
        // Negative codes, including the unset -1, return null rather than NotStated.
        if(search_intention >= 0) {
            // Values beyond the known identifiers fall back to NotStated
            if(!(IntentionIdentifier.values().length > search_intention)) {
                enumValue = IntentionIdentifier.NotStated;
            } else {
                // In-range codes map by position, for example 0 to the first declared constant.
                enumValue = IntentionIdentifier.values()[search_intention];
            }
        }
        return enumValue;
    }

    // Search for users with a specific age, clamped to 18..99
    @JsonProperty("search_age_from")
    public int getSearch_age_from() {
        // Returns 0 on a fresh object, since the clamp applies only when the setter runs.
        return search_age_from;
    }
    @JsonProperty("search_age_from")
    public void setSearch_age_from(int search_age){
        // Only a lower limit applies: 16 is stored as 18, while 120 passes through unchanged.
        search_age_from = Math.max(search_age, 18);
    }
    @JsonProperty("search_age_to")
    public int getSearch_age_to() {
        return search_age_to;
    }
    @JsonProperty("search_age_to")
    public void setSearch_age_to(int search_age){
        // Only an upper limit applies: 120 is stored as 99, while 10 is kept as given.
        search_age_to = Math.min(search_age, 99);
    }

    @JsonProperty("search_radar")
    public boolean isSearch_radar() {
        return search_radar;
    }
    @JsonProperty("search_radar")
    public void setSearch_radar(boolean search_radar) {
        this.search_radar = search_radar;
    }
    // endregion

    // region NOTIFICATION SETTINGS GETTERS AND SETTERS
    // Whether credits are redeemed automatically to unlock images
    @JsonProperty("auto_unlock_images")
    public boolean redeemCreditsAutomatically() {
        // Jackson reads this under auto_unlock_images even though the name has no get or is
        // prefix, because @JsonProperty marks it explicitly.
        return auto_unlock_images;
    }
    @JsonProperty("auto_unlock_images")
    public void setRedeemCreditsAutomatically(boolean redeemCreditsAutomatically) {
        this.auto_unlock_images = redeemCreditsAutomatically;
    }

    /**
     * Each notification flag is declared next to its accessors; all four are copied by the copy
     * constructor and default to false.
     */
    private boolean notification_email_bookmark;
    @JsonProperty("notification_email_bookmark")
    public boolean isNotification_email_bookmark() {
        return notification_email_bookmark;
    }
    @JsonProperty("notification_email_bookmark")
    public void setNotification_email_bookmark(boolean notification_email_bookmark) {
        this.notification_email_bookmark = notification_email_bookmark;
    }

    private boolean notification_email_daily;
    @JsonProperty("notification_email_daily")
    public boolean isNotification_email_daily() {
        return notification_email_daily;
    }
    @JsonProperty("notification_email_daily")
    public void setNotification_email_daily(boolean notification_email_daily) {
        this.notification_email_daily = notification_email_daily;
    }

    private boolean notification_email_message;
    @JsonProperty("notification_email_message")
    public boolean isNotification_email_message() {
        return notification_email_message;
    }
    @JsonProperty("notification_email_message")
    public void setNotification_email_message(boolean notification_email_message) {
        this.notification_email_message = notification_email_message;
    }

    private boolean notification_email_visit;
    @JsonProperty("notification_email_visit")
    public boolean isNotification_email_visit() {
        return notification_email_visit;
    }
    @JsonProperty("notification_email_visit")
    public void setNotification_email_visit(boolean notification_email_visit) {
        this.notification_email_visit = notification_email_visit;
    }
    // endregion
    // endregion
}
