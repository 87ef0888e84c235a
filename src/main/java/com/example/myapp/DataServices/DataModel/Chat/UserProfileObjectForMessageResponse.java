/*
 * Carries a chat partner's slug, username and avatar in Jackson form, skipping unknown keys on
 * input and leaving out null fields on output. It can be filled from a UserProfile, and equality
 * and hashing use all three fields.
 */
package com.example.myapp.DataServices.DataModel.Chat;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The chat partner as a conversation's messages response names it: slug, username and avatar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileObjectForMessageResponse implements Serializable {
    private String slug;
    private String username;
    private UserProfileImage image;

    public UserProfileObjectForMessageResponse() {
        // Left blank intentionally
    }

    /**
     * Takes the three values straight from the profile and shares its avatar object; a null
     * profile throws NullPointerException.
     */
    public UserProfileObjectForMessageResponse(UserProfile userProfile) {
        this.slug = userProfile.getSlug();
        this.username = userProfile.getUsername();
        this.image = userProfile.getAvatarImage();
    }

    @JsonProperty("slug")
    public String getSlug() {
        return slug;
    }
    @JsonProperty("slug")
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }
    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The field is named image, but the JSON key is "avatar".
     */
    @JsonProperty("avatar")
    public UserProfileImage getImage() {
        return image;
    }
    @JsonProperty("avatar")
    public void setImage(UserProfileImage image) {
        this.image = image;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileObjectForMessageResponse that = (UserProfileObjectForMessageResponse) o;
        return Objects.equals(slug, that.slug) && Objects.equals(username, that.username) && Objects.equals(image, that.image);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always give equal
        // hashes.
        return Objects.hash(slug, username, image);
    }
}
