/*
 * Maps one gallery image: an id, a URL and the avatar, hidden and checked flags, with the JSON key
 * id feeding imageId. NON_NULL only affects reference-typed fields, so url is the one field that
 * can be left out of written JSON; the int and the three booleans are always written. Equality and
 * hashing cover all five fields.
 */
package com.example.myapp.DataServices.DataModel.userProfile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * One image of a user's gallery or the avatar. Unknown JSON keys are skipped and null fields are
 * left out on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileImage implements Serializable {
    /**
     * Stays 0 when the JSON carries no id, since the primitive keeps its default.
     */
    private int imageId;
    private String url;
    private boolean avatar;
    private boolean hidden;
    private boolean checked;

    /**
     * Compares the four primitives first, then url through Objects.equals so two null URLs match;
     * comparing getClass() makes subclass instances unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileImage that = (UserProfileImage) o;
        return imageId == that.imageId &&
                avatar == that.avatar &&
                hidden == that.hidden &&
                checked == that.checked &&
                Objects.equals(url, that.url);
    }

    /**
     * Built from the same five fields as equals, so images that are equal by value share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(imageId, url, avatar, hidden, checked);
    }

    @JsonProperty("id")
    public int getImageId() {
        return imageId;
    }
    @JsonProperty("id")
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }
    @JsonProperty("url")
    public void setUrl(String url) {
        this.url = url;
    }

    @JsonProperty("avatar")
    public boolean isAvatar() {
        return avatar;
    }
    @JsonProperty("avatar")
    public void setAvatar(boolean avatar) {
        this.avatar = avatar;
    }

    @JsonProperty("hidden")
    public boolean isHidden() {
        return hidden;
    }
    @JsonProperty("hidden")
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Whether the image has been checked by the server.
     */
    @JsonProperty("checked")
    public boolean isChecked() {
        return checked;
    }
    @JsonProperty("checked")
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
