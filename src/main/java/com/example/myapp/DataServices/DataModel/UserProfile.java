/*
 * Holds one user's data and maps it to and from JSON through Jackson accessors. Setters for date
 * keys store both the raw string and a parsed Date. The birthday is also shifted by the Berlin
 * time zone offset. A missing slug, username or birthday is reported through ErrorReporter, but
 * the setter still continues. The last action date is routed through DataCachingManager, keyed by
 * slug, both when read from JSON and in updateAndGetLastActionDate, which also stores an
 * online-state bucket. Profiles sort by distance and then slug, while equality compares nearly
 * every field, with the last action date and online state optional.
 */
package com.example.myapp.DataServices.DataModel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.CustomJsonParser.CustomDateParser;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HiddenGalleryStatusIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.NotificationDeviceTokenTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.VoteIdentifier;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfilePreferences;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileProperties;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileSettings;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import app.util.Utils;

import age.AgeCalculator;
import age.AgeResult;

/**
 * Jackson binding for a user: unknown JSON keys are skipped and null fields are left out on
 * output. Date fields are kept twice, as the raw string and as the parsed Date, and both take part
 * in equals and hashCode, except the parsed last action date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfile implements Cloneable, Comparable<UserProfile>, Serializable {
    /**
     * Returned by getAge when AgeCalculator yields null. It is not cached, so later calls try the
     * calculation again.
     */
    private static final int AGE_IF_CALCULATION_IS_IMPOSSIBLE = 18;
    // 30 * 365 days in milliseconds
    private static final long DEFAULT_AGE_OFFSET_IN_MILLIS = 946080000000L;
    /**
     * Only setGallery applies this cap; addImageToGallery can grow the gallery past it.
     */
    private static final int MAXIMUM_IMAGE_COUNT = 10;
    /**
     * Expected result of Double.compare on distance in equals.
     */
    private static final int COMPARISON_WHEN_EQUAL = 0;

    private Date birthday;
    private UserProfileProperties properties;
    private Date registration_at;
    private Date last_action_at;
    private String lastNotificationDeviceId;
    private int lastNotificationDeviceIdType;
    private Date last_visit;
    /**
     * Cache for getAge, where 0 means not yet computed. It is not serialized and not part of
     * equals or hashCode, and clone copies the cached value.
     */
    @JsonIgnore
    private int ageInYears = 0;
    private UserProfileImage[] gallery;
    private UserProfileSettings settings;

    /**
     * Raw JSON strings as received, written back under the original keys by the getUnparsed
     * getters. Nothing here is reformatted from the parsed Dates.
     */
    private String unparsedBirthday;
    private String unparsedRegistrationAt;
    private String unparsedLastActionAt;
    private String unparsedLastVisit;
    private String unparsedcreatedAt;

    private String username;
    private String slug;
    private UserProfilePreferences preferences;
    private String email;
    private String city;
    private String slogan;

    private boolean fb_connected;
    private double distance = 0.0;
    private int gender;
    private boolean isNew = false;

    private String[] similarities;

    private String zip_code;
    private String country;
    private String description;
    private boolean isPremium;
    private boolean is_unlocked;
    private boolean email_anonymous;
    private String relationship;
    private UserProfileImage avatar;
    private int hiddenGalleryPrice;
    private String hiddenGalleryStatus;

    /**
     * Stays -1 until updateAndGetLastActionDate stores a bucket from Utils.getRecencyBucket.
     */
    private int lastUsedOnlineStateIdentifier = -1;

    private Date createdAt;



    /**
     * Orders by ascending distance, with ties broken by slug. For example, 2.5/"anna" versus
     * 2.5/"ben" returns a negative value because the distances tie and "anna" sorts first. On a
     * distance tie, a null slug in a throws NullPointerException.
     */
    public static final Comparator<UserProfile> COMPARATOR_USER_PROFILE_DISTANCE = new Comparator<UserProfile>() {
        @Override
        public int compare(UserProfile a, UserProfile b) {
            int res = Double.compare(a.distance, b.distance);

            if (res != 0) {
                return res;
            }

            return a.slug.compareTo(b.slug);
        }
    };


    /**
     * @param image Eine Instanz von {@link UserProfileImage}, welche an das Array von Bildern der Galerie
     *              angehängt werden soll.
     */
    @JsonIgnore
    public void addImageToGallery(UserProfileImage image) {
        // gallery must be non-null here, because Arrays.asList(null) throws. The copy into an
        // ArrayList is needed since Arrays.asList returns a fixed-size list that rejects add.
        List<UserProfileImage> galleryAsList = new ArrayList(Arrays.asList(this.gallery));
        galleryAsList.add(image);
        // Replaces the field with a new array, so an array obtained earlier from getGallery keeps
        // its old contents.
        this.gallery = galleryAsList.toArray(new UserProfileImage[0]);
    }

    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. The Dates are copied below because Date is mutable,
        // while gallery, avatar, properties, preferences, settings and similarities stay shared
        // with the original.
        UserProfile clone = (UserProfile) super.clone();

        if (this.birthday != null) {
            clone.birthday = new Date(this.birthday.getTime());
        }

        if (this.registration_at != null) {
            clone.registration_at = new Date(this.registration_at.getTime());
        }

        if (this.last_action_at != null) {
            clone.last_action_at = new Date(this.last_action_at.getTime());
        }

        if (this.last_visit != null) {
            clone.last_visit = new Date(this.last_visit.getTime());
        }

        if (this.createdAt != null) {
            clone.createdAt = new Date(this.createdAt.getTime());
        }

        return clone;
    }

    /**
     * @param imageId Eindeutige ID eines Bildes
     */
    @JsonIgnore
    public void deleteImageFromGallery(int imageId) {
        // Same requirement as addImageToGallery: a null gallery throws here.
        List<UserProfileImage> galleryAsList = new ArrayList(Arrays.asList(this.gallery));

        // Removes only the first image with a matching id; the break avoids index shifting after
        // the removal. If nothing matches, the gallery content stays the same but is copied into a
        // new array.
        for (int i = 0; i < galleryAsList.size(); i++) {
            if (galleryAsList.get(i).getImageId() == imageId) {
                galleryAsList.remove(i);
                break;
            }
        }

        this.gallery = galleryAsList.toArray(new UserProfileImage[0]);
    }

    @Override
    public boolean equals(Object obj) {
        // By default, the last action date and the online state are ignored, which matches what
        // hashCode covers.
        return equals(obj, false);
    }

    @JsonIgnore
    public int getAge() {
        // 0 serves as the "not computed" marker, so a real age of 0 is recalculated on every call.
        if (this.ageInYears == 0) {
            AgeResult ageResult = AgeCalculator.calculate(this.birthday);

            if (ageResult == null) {
                return AGE_IF_CALCULATION_IS_IMPOSSIBLE;
            }

            // Only a successful calculation is cached; the fallback of 18 above is returned
            // without being stored.
            this.ageInYears = ageResult.getYears();
        }

        return this.ageInYears;
    }

    @JsonProperty("avatar")
    public UserProfileImage getAvatarImage() {
        return this.avatar;
    }

    /**
     * @param shouldAvatarBeValid Ob das Objekt {@link #avatar} nur dann zurückgegeben werden soll,
     *                            wenn es eine gültige ID (ungleich 0) hat
     *                            oder ob einfach die URL von diesem Objekt zurückgegeben werden soll.
     */
    @JsonIgnore
    public String getAvatarImageUrl(boolean shouldAvatarBeValid) {
        // With true, an avatar whose id is 0 gives null; with false, the same avatar still gives
        // its URL. A null avatar gives null either way.
        if (shouldAvatarBeValid) {
            if (this.avatar == null || this.avatar.getImageId() == 0) {
                return null;
            }
            else {
                return this.avatar.getUrl();
            }
        }
        else {
            return this.getAvatarImageUrl();
        }
    }

    @JsonIgnore
    public Date getBirthday() {
        return this.birthday;
    }

    @JsonProperty("city")
    public String getCity() {
        return this.city;
    }

    @JsonProperty("country")
    public String getCountry() {
        return this.country;
    }

    /**
     * Methode gibt das Erstellungsdatum zurück
     * @return Instanz von {@link java.util.Date Date}
     */
    @JsonIgnore
    @Nullable
    public Date getCreatedAt() {
        return this.createdAt;
    }

    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @JsonIgnore
    @JsonProperty("distance")
    public double getDistance() {
        return this.distance;
    }

    @JsonProperty("email")
    public String getEmail() {
        return this.email;
    }

    @JsonProperty("gallery")
    public UserProfileImage[] getGallery() {
        return this.gallery;
    }

    @JsonProperty("gender")
    public int getGender() {
        return this.gender;
    }

    /**
     * setGenderIdentifier writes the enum ordinal into gender, so both directions go through the
     * same int field.
     */
    @JsonIgnore
    public GenderIdentifier getGenderIdentifier() {
        return GenderIdentifier.fromInt(this.gender);
    }

    @JsonIgnore
    @JsonProperty("hidden_gallery_price")
    public int getHiddenGalleryPrice() {
        return this.hiddenGalleryPrice;
    }

    @JsonIgnore
    @JsonProperty("hidden_gallery_status")
    public String getHiddenGalleryStatus() {
        return this.hiddenGalleryStatus;
    }

    @JsonIgnore
    public HiddenGalleryStatusIdentifier getHiddenGalleryStatusIdentifier() {
        return HiddenGalleryStatusIdentifier.fromHiddenGalleryStatusString(this.hiddenGalleryStatus);
    }

    @JsonProperty("premium")
    public boolean getIsPremium() {
        return this.isPremium;
    }

    @JsonIgnore
    public Date getLastActionDate() {
        return this.last_action_at;
    }

    @JsonProperty("deviceID")
    public String getLastRegisteredNotificationDeviceToken() {
        return this.lastNotificationDeviceId;
    }

    @JsonProperty("type")
    public int getLastRegisteredNotificationDeviceTokenType() {
        return this.lastNotificationDeviceIdType;
    }

    /**
     * Has no Jackson annotation. Jackson's default detection of public getters also writes this
     * value, under a name derived from the method, and the same holds for
     * getLastUsedOnlineStateIdentifier.
     */
    public NotificationDeviceTokenTypeIdentifier getLastRegisteredNotificationDeviceTokenTypeIdentifier() {
        return NotificationDeviceTokenTypeIdentifier.fromInt(this.lastNotificationDeviceIdType);
    }

    public int getLastUsedOnlineStateIdentifier() {
        return this.lastUsedOnlineStateIdentifier;
    }

    @JsonIgnore
    public Date getLastVisit() {
        return this.last_visit;
    }

    @JsonIgnore
    public long getMinutesAfterRegistration() {
        // Stays 0 when there is no registration date.
        long minutesAfterRegistration = 0;

        if (this.getRegistration_at() != null) {
            // Integer division truncates to whole minutes. For example, 150000 ms since
            // registration gives 2.
            minutesAfterRegistration = (ApiClient.getInstance().getCurrentTime(true) - this.getRegistration_at().getTime()) / 60000;

            // A registration time later than the current time reported by ApiClient is clamped to
            // 0 rather than returned as a negative value.
            if (minutesAfterRegistration < 0) {
                minutesAfterRegistration = 0;
            }
        }

        return minutesAfterRegistration;
    }

    @JsonProperty("preferences")
    public UserProfilePreferences getPreferences() {
        return this.preferences;
    }

    @JsonProperty("properties")
    public UserProfileProperties getProperties() {
        return this.properties;
    }

    /**
     * Methode gibt das Registrierungsdatum des Benutzers zurück
     * @return Instanz von {@link java.util.Date Date}
     */
    @JsonIgnore
    public Date getRegistration_at() {
        return this.registration_at;
    }

    @JsonProperty("relationship")
    public String getRelationship() {
        return this.relationship;
    }

    @JsonProperty("settings")
    public UserProfileSettings getSettings() {
        return this.settings;
    }

    @JsonProperty("similarities")
    public String[] getSimilarities() {
        return this.similarities;
    }

    @JsonProperty("slogan")
    public String getSlogan() {
        return this.slogan;
    }

    @JsonProperty("slug")
    public String getSlug() {
        return this.slug;
    }

    @JsonProperty("birthday")
    public String getUnparsedBirthday() {
        return this.unparsedBirthday;
    }

    @JsonProperty("created_at")
    @Nullable
    public String getUnparsedCreatedAt() {
        return this.unparsedcreatedAt;
    }

    @JsonProperty("last_action_at")
    public String getUnparsedLastActionDate() {
        return this.unparsedLastActionAt;
    }

    @JsonProperty("last_visit")
    public String getUnparsedLastVisit() {
        return this.unparsedLastVisit;
    }

    @JsonProperty("registration_at")
    public String getUnparsedRegistrationAt() {
        return this.unparsedRegistrationAt;
    }

    @JsonProperty("username")
    public String getUsername() {
        return this.username;
    }

    @JsonIgnore
    public VoteIdentifier getVoteIdentifier() {
        return VoteIdentifier.fromRelationshipString(this.relationship);
    }

    @JsonProperty("zip_code")
    public String getZip() {
        return this.zip_code;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals(obj) with both flags false. The last action date,
        // online state, device token fields and cached age are left out, so equal profiles hash
        // equally.
        int result = Objects.hash(
                this.avatar, this.properties, this.preferences, this.settings, this.birthday,
                this.registration_at,
                this.last_visit, this.createdAt, this.unparsedBirthday, this.unparsedRegistrationAt,
                this.unparsedLastActionAt, this.unparsedLastVisit, this.unparsedcreatedAt,
                this.username, this.slug, this.email, this.city, this.relationship, this.slogan,
                this.zip_code, this.country, this.description, this.hiddenGalleryStatus, this.gender,
                this.hiddenGalleryPrice, this.isPremium, this.is_unlocked, this.email_anonymous,
                this.fb_connected, this.distance, this.isNew
        );
        // Arrays are hashed by content here, because inside Objects.hash they would hash by
        // identity.
        result = 31 * result + Arrays.hashCode(this.gallery);
        result = 31 * result + Arrays.hashCode(this.similarities);

        return result;
    }

    @JsonProperty("email_anonymous")
    public boolean isEmailAnonymous() {
        return this.email_anonymous;
    }

    @JsonProperty("fb_connected")
    public boolean isFacebookConnected() {
        // Also reports true for the current user's own slug while a filter is active. In that
        // case, the serialized fb_connected can differ from the stored field, which equals and
        // hashCode use.
        return fb_connected || (DataCachingManager.getInstance().isCurrentUserSlug(this.slug) && DataCachingManager.getInstance().isFilterActive());
    }

    @JsonProperty("new")
    public boolean isNew() {
        return this.isNew;
    }

    @JsonProperty("is_unlocked")
    public boolean isUnlocked() {
        return this.is_unlocked;
    }

    @JsonProperty("avatar")
    public void setAvatarImage(UserProfileImage avatar) {
        this.avatar = avatar;
    }

    @JsonProperty("birthday")
    public void setBirthday(String birthday) {
        // null and the literal strings "false" and "true" count as no birthday. The date is set to
        // 30*365 days before now, and unparsedBirthday is left unchanged. The error message uses
        // whatever slug has been set so far.
        if (birthday == null || birthday.equals("false") || birthday.equals("true")) {
            this.birthday = new Date(System.currentTimeMillis() - DEFAULT_AGE_OFFSET_IN_MILLIS);

            Throwable stacktrace = new Throwable("birthday was null for slug " + this.slug);
            ErrorReporter.report(stacktrace, stacktrace.getMessage());
        }
        else {
            this.unparsedBirthday = birthday;
            // The parsed instant is moved forward by Berlin's offset at that instant, for example
            // +1 hour in winter and +2 hours in summer.
            this.birthday = CustomDateParser.parse(this.unparsedBirthday);
            TimeZone dateTimeZone = TimeZone.getTimeZone("Europe/Berlin");
            this.birthday = new Date(this.birthday.getTime() + dateTimeZone.getOffset(this.birthday.getTime()));
        }
    }

    @JsonProperty("city")
    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonIgnore
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("distance")
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("fb_connected")
    public void setFb_connected(boolean fb_connected) {
        this.fb_connected = fb_connected;
    }

    @JsonProperty("gallery")
    public void setGallery(UserProfileImage[] gallery) {
        // For example, an incoming array of 12 images keeps only the first 10. A null array or one
        // with 10 or fewer images is stored as the same array reference.
        if (gallery != null && gallery.length > MAXIMUM_IMAGE_COUNT) {
            UserProfileImage[] splitArray = new UserProfileImage[MAXIMUM_IMAGE_COUNT];
            System.arraycopy(gallery, 0, splitArray, 0, MAXIMUM_IMAGE_COUNT);

            this.gallery = splitArray;
        }
        else {
            this.gallery = gallery;
        }
    }

    @JsonProperty("gender")
    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGenderIdentifier(GenderIdentifier genderIdentifier) {
        // Stores the enum's ordinal as the gender int.
        this.gender = genderIdentifier.ordinal();
    }

    @JsonProperty("hidden_gallery_price")
    public void setHiddenGalleryPrice(int hiddenGalleryPrice) {
        this.hiddenGalleryPrice = hiddenGalleryPrice;
    }

    @JsonProperty("hidden_gallery_status")
    public void setHiddenGalleryStatus(String hiddenGalleryStatus) {
        this.hiddenGalleryStatus = hiddenGalleryStatus;
    }

    public void setHiddenGalleryStatusIdentifier(HiddenGalleryStatusIdentifier hiddenGalleryStatusIdentifier) {
        this.hiddenGalleryStatus = HiddenGalleryStatusIdentifier.getStringValueOf(hiddenGalleryStatusIdentifier);
    }

    /**
     * Methode setzt das über seine {@param imageId} eindeutig erkennbare Profilbild als neues
     * Profilbild und setzt bei den anderen das Flag {@code isAvatar} auf {@code false}
     * @param imageId - eindeutige ID eines Bildes
     */
    @JsonIgnore
    public void setImageAsAvatar(int imageId) {
        // Requires a non-null gallery. Images are flagged in place, so the objects themselves
        // change, not copies. If several images share the id, the last match becomes the avatar.
        // If none match, every flag is cleared and avatar keeps its previous value.
        List<UserProfileImage> userProfileImageList = new ArrayList<>(Arrays.asList(this.gallery));

        for (UserProfileImage userProfileImage : userProfileImageList) {
            if (userProfileImage.getImageId() == imageId) {
                userProfileImage.setAvatar(true);
                this.setAvatarImage(userProfileImage);
            }
            else {
                userProfileImage.setAvatar(false);
            }
        }
        this.gallery = userProfileImageList.toArray(new UserProfileImage[0]);
    }

    @JsonProperty("email_anonymous")
    public void setIsEmailAnonymous(boolean email_anonymous) {
        this.email_anonymous = email_anonymous;
    }

    @JsonProperty("new")
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    @JsonProperty("premium")
    public void setIsPremium(boolean isPremium) {
        this.isPremium = isPremium;
    }

    @JsonProperty("is_unlocked")
    public void setIs_unlocked(boolean is_unlocked) {
        this.is_unlocked = is_unlocked;
    }

    @JsonProperty("deviceID")
    public void setLastRegisteredNotificationDeviceToken(String lastRegisteredNotificationDeviceToken) {
        this.lastNotificationDeviceId = lastRegisteredNotificationDeviceToken;
    }

    @JsonProperty("type")
    public void setLastRegisteredNotificationDeviceTokenType(int lastRegisteredNotificationDeviceTokenType) {
        this.lastNotificationDeviceIdType = lastRegisteredNotificationDeviceTokenType;
    }

    public void setLastRegisteredNotificationDeviceTokenTypeIdentifier(NotificationDeviceTokenTypeIdentifier notificationDeviceTokenTypIdentifier) {
        this.lastNotificationDeviceIdType = notificationDeviceTokenTypIdentifier.ordinal();
    }

    @JsonProperty("last_visit")
    public void setLastVisit(String lastVisitAsJson) {
        // A null string clears the raw value but leaves any earlier parsed last_visit in place.
        this.unparsedLastVisit = lastVisitAsJson;

        if (lastVisitAsJson != null) {
            this.last_visit = CustomDateParser.parse(lastVisitAsJson);
        }
    }

    @JsonProperty("last_action_at")
    public void setLast_action_at(String last_action_atAsJson) {
        this.unparsedLastActionAt = last_action_atAsJson;

        // The parsed date is passed as the default to the cache lookup by slug. If the slug key
        // has not been set yet during deserialization, the lookup runs with a null slug.
        this.last_action_at = DataCachingManager.getInstance().getLastActionDateOrDefault(this.slug, CustomDateParser.parse(last_action_atAsJson));
    }

    @JsonProperty("preferences")
    public void setPreferences(UserProfilePreferences preferences) {
        this.preferences = preferences;
    }

    @JsonProperty("properties")
    public void setProperties(UserProfileProperties properties) {
        this.properties = properties;
    }

    @JsonProperty("registration_at")
    public void setRegistration_at(String registration_atAsJson) {
        this.unparsedRegistrationAt = registration_atAsJson;
        this.registration_at = CustomDateParser.parse(registration_atAsJson);
    }

    @JsonProperty("relationship")
    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    @JsonProperty("settings")
    public void setSettings(UserProfileSettings settings) {
        this.settings = settings;
    }

    @JsonProperty("similarities")
    public void setSimilarities(String[] similarities) {
        this.similarities = similarities;
    }

    @JsonProperty("slogan")
    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    @JsonProperty("slug")
    public void setSlug(String slug) {
        // A null slug is reported but still stored. The username in the message is whatever has
        // been set so far.
        if (slug == null) {
            Throwable stacktrace = new NullPointerException();
            ErrorReporter.report(stacktrace, "user with username " + this.username + " has value null as slug");
        }

        this.slug = slug;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        // A null username is reported but still stored. The slug in the message is whatever has
        // been set so far.
        if (username == null) {
            Throwable stacktrace = new NullPointerException();
            ErrorReporter.report(stacktrace, "user with slug " + this.slug + " has value null as username");
        }

        this.username = username;
    }

    public void setVoteIdentifier(VoteIdentifier voteIdentifier) {
        // Stores the relationship string mapped from the vote enum, so getRelationship and
        // getVoteIdentifier reflect the change.
        this.relationship = VoteIdentifier.getStringValueOf(voteIdentifier);
    }

    @JsonProperty("zip_code")
    public void setZip(String zip) {
        this.zip_code = zip;
    }

    /**
     * Methode setzt (und gibt anschließend auch zurück) die letzte Aktivität (= letztes Datum der
     * Onlineeinheit) des Benutzers zurück
     * @return Instanz von {@link java.util.Date Date}
     */
    @JsonIgnore
    public Date updateAndGetLastActionDate() {
        // The current value is passed as the default, so the cache lookup by slug can replace it.
        // The bucket is then derived from the resulting date and is what equals compares when
        // includeLastOnlineState is true.
        this.last_action_at = DataCachingManager.getInstance().getLastActionDateOrDefault(this.slug, this.last_action_at);
        this.lastUsedOnlineStateIdentifier = Utils.getRecencyBucket(this.last_action_at);

        return this.last_action_at;
    }

    /**
     * Diese Methode ersetzt ein {@link UserProfileImage} mit einem anderen.
     * @param userProfileImage neues {@link UserProfileImage}
     */
    @JsonIgnore
    public void updateImage(UserProfileImage userProfileImage) {
        // Does nothing when either the image or the gallery is null.
        if (userProfileImage != null && this.gallery != null) {
            for (int i = 0; i < this.gallery.length; i++) {
                // Overwrites the first slot with a matching id in place. Arrays previously
                // returned by getGallery, and clones that share the array, see the change. If no
                // id matches, nothing is replaced.
                if (this.gallery[i].getImageId() == userProfileImage.getImageId()) {
                    this.gallery[i] = userProfileImage;
                    break;
                }
            }
        }
    }


    @Override
    public int compareTo(UserProfile o) {
        // Returns 0 for any two profiles with equal distance and slug, even when equals is false,
        // so sorted collections treat such profiles as one.
        return COMPARATOR_USER_PROFILE_DISTANCE.compare(this, o);
    }

    public boolean equals(Object obj, boolean includeLastActionDate) {
        return equals(obj, includeLastActionDate, false);
    }

    @JsonProperty("created_at")
    public void setCreatedAt(@Nullable String createdAt) {
        this.unparsedcreatedAt = createdAt;
        this.createdAt = CustomDateParser.parse(createdAt);
    }

    @JsonIgnore
    public String getAvatarImageUrl() {
        // Returns the avatar's URL without checking its id; a null avatar gives null.
        return (this.avatar != null) ? this.avatar.getUrl() : null;
    }

    public boolean equals(Object obj, boolean includeLastActionDate, boolean includeLastOnlineState) {
        if (this == obj) {
            return true;
        }

        // getClass rather than instanceof, so an instance of a subclass is never equal to a plain
        // UserProfile.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        UserProfile that = (UserProfile) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. The raw and parsed
        // date fields are both compared, except that the parsed last action date is checked only
        // when includeLastActionDate is true.
        return this.gender == that.gender
                && this.hiddenGalleryPrice == that.hiddenGalleryPrice
                && this.isPremium == that.isPremium
                && this.is_unlocked == that.is_unlocked
                && this.email_anonymous == that.email_anonymous
                && this.fb_connected == that.fb_connected
                && Double.compare(that.distance, this.distance) == COMPARISON_WHEN_EQUAL
                && this.isNew == that.isNew
                && Objects.equals(this.avatar, that.avatar)
                && Objects.equals(this.properties, that.properties)
                && Objects.equals(this.preferences, that.preferences)
                && Objects.equals(this.settings, that.settings)
                && Arrays.equals(this.gallery, that.gallery)
                && Objects.equals(this.birthday, that.birthday)
                && Objects.equals(this.registration_at, that.registration_at)
                && (!includeLastActionDate || Objects.equals(this.last_action_at, that.last_action_at))
                && (!includeLastOnlineState || this.lastUsedOnlineStateIdentifier == that.lastUsedOnlineStateIdentifier)
                && Objects.equals(this.last_visit, that.last_visit)
                && Objects.equals(this.createdAt, that.createdAt)
                && Arrays.equals(this.similarities, that.similarities)
                && Objects.equals(this.unparsedBirthday, that.unparsedBirthday)
                && Objects.equals(this.hiddenGalleryStatus, that.hiddenGalleryStatus)
                && Objects.equals(this.unparsedRegistrationAt, that.unparsedRegistrationAt)
                && Objects.equals(this.unparsedLastActionAt, that.unparsedLastActionAt)
                && Objects.equals(this.unparsedLastVisit, that.unparsedLastVisit)
                && Objects.equals(this.unparsedcreatedAt, that.unparsedcreatedAt)
                && Objects.equals(this.username, that.username)
                && Objects.equals(this.slug, that.slug)
                && Objects.equals(this.email, that.email)
                && Objects.equals(this.city, that.city)
                && Objects.equals(this.relationship, that.relationship)
                && Objects.equals(this.slogan, that.slogan)
                && Objects.equals(this.zip_code, that.zip_code)
                && Objects.equals(this.country, that.country)
                && Objects.equals(this.description, that.description);
    }

}
