/*
 * Maps the profile's characteristics and consent flags. Each characteristic is stored as an int
 * that starts at its identifier's NotStated ordinal, so a missing JSON key leaves that value in
 * place. The @JsonIgnore getters turn the stored int into an identifier through fromInt and are
 * skipped when writing JSON, so only the numbers go over the wire. Equality and hashing cover all
 * fifteen fields.
 */
package com.example.myapp.DataServices.DataModel.userProfile;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HousingIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.KidsIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ProfessionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SportIdentifier;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * The profile's characteristics (stored as the identifiers' numbers, keyed as in
 * PropertyKeyIdentifier) and the consent flags. The consent flags are 1 for yes, 0 for no and
 * another value when the server does not know; the DMA consent state is -2 until the server sent
 * one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserProfileProperties implements Serializable {
    /**
     * Because the default is NotStated.ordinal(), the stored number follows the enum's declaration
     * order. Reordering the constants of an identifier enum changes the number a profile without
     * this key holds.
     */
    private int relationship = RelationshipIdentifier.NotStated.ordinal();
    /**
     * Size has no identifier and no converting getter; it stays a plain int defaulting to 0.
     */
    private int size;
    private int body = BodyIdentifier.NotStated.ordinal();
    private int wants = IntentionIdentifier.NotStated.ordinal();
    private int profession = ProfessionIdentifier.NotStated.ordinal();
    private int sport = SportIdentifier.NotStated.ordinal();
    private int housing = HousingIdentifier.NotStated.ordinal();
    private int kids = KidsIdentifier.NotStated.ordinal();

    /**
     * False when the key is absent, so adult content stays off until the server sends true.
     */
    private boolean adult_content;
    /**
     * The three permission flags and eea default to -1, which is neither 1 nor 0. A profile read
     * without these keys therefore reports each of them as unknown.
     */
    private int marketing_permission = -1;
    private int google_analytics_permission = -1;
    private int facebook_analytics_permission = -1;
    private int eea = -1;
    private int client_dma_consent_state = -2;
    /**
     * This is the only reference-typed field, so it is the only one NON_NULL can drop. A null
     * confirmation date is left out of written JSON, while every int and the boolean, including
     * defaults such as -1 and -2, are always written.
     */
    private String email_confirmed;

    /**
     * Compares the fourteen primitives, then email_confirmed through Objects.equals, so two
     * profiles that are both unconfirmed (null) still match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserProfileProperties that = (UserProfileProperties) o;
        return relationship == that.relationship && size == that.size && body == that.body &&
                wants == that.wants && profession == that.profession && sport == that.sport &&
                housing == that.housing && kids == that.kids && adult_content == that.adult_content &&
                marketing_permission == that.marketing_permission &&
                google_analytics_permission == that.google_analytics_permission &&
                facebook_analytics_permission == that.facebook_analytics_permission &&
                eea == that.eea && client_dma_consent_state == that.client_dma_consent_state &&
                Objects.equals(email_confirmed, that.email_confirmed);
    }

    /**
     * Uses the same fifteen fields as equals, boxing each primitive for Objects.hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(relationship, size, body, wants, profession, sport, housing, kids,
                adult_content, marketing_permission, google_analytics_permission,
                facebook_analytics_permission, eea, client_dma_consent_state, email_confirmed);
    }

    // region CHARACTERISTICS
    @JsonProperty("relationship")
    public int getRelationship() {
        return relationship;
    }
    @JsonProperty("relationship")
    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }
    @JsonIgnore
    public RelationshipIdentifier getRelationshipIdentifier() {
        return RelationshipIdentifier.fromInt(relationship);
    }

    /**
     * Height in cm; 0 when not stated.
     */
    @JsonProperty("size")
    public int getSize() {
        return size;
    }
    @JsonProperty("size")
    public void setSize(int size) {
        this.size = size;
    }

    @JsonProperty("body")
    public int getBody() {
        return body;
    }
    @JsonProperty("body")
    public void setBody(int body) {
        this.body = body;
    }
    @JsonIgnore
    public BodyIdentifier getBodyIdentifier() {
        return BodyIdentifier.fromInt(body);
    }

    @JsonProperty("wants")
    public int getWants() {
        return wants;
    }
    @JsonProperty("wants")
    public void setWants(int wants) {
        this.wants = wants;
    }
    @JsonIgnore
    public IntentionIdentifier getWantsIdentifier() {
        return IntentionIdentifier.fromInt(wants);
    }

    @JsonProperty("profession")
    public int getProfession() {
        return profession;
    }
    @JsonProperty("profession")
    public void setProfession(int profession) {
        this.profession = profession;
    }
    @JsonIgnore
    public ProfessionIdentifier getProfessionIdentifier() {
        return ProfessionIdentifier.fromInt(profession);
    }

    @JsonProperty("sport")
    public int getSport() {
        return sport;
    }
    @JsonProperty("sport")
    public void setSport(int sport) {
        this.sport = sport;
    }
    @JsonIgnore
    public SportIdentifier getSportIdentifier() {
        return SportIdentifier.fromInt(sport);
    }

    @JsonProperty("housing")
    public int getHousing() {
        return housing;
    }
    @JsonProperty("housing")
    public void setHousing(int housing) {
        this.housing = housing;
    }
    @JsonIgnore
    public HousingIdentifier getHousingIdentifier() {
        return HousingIdentifier.fromInt(housing);
    }

    @JsonProperty("kids")
    public int getKids() {
        return kids;
    }
    @JsonProperty("kids")
    public void setKids(int kids) {
        this.kids = kids;
    }
    @JsonIgnore
    public KidsIdentifier getKidsIdentifier() {
        return KidsIdentifier.fromInt(kids);
    }
    // endregion

    // region CONSENT
    @JsonProperty("adult_content")
    public boolean showAdultContent() {
        return adult_content;
    }
    @JsonProperty("adult_content")
    public void setAdultContent(boolean adultContent) {
        this.adult_content = adultContent;
    }

    @JsonProperty("marketing_permission")
    public int hasMarketingPermission() {
        return marketing_permission;
    }
    @JsonProperty("marketing_permission")
    public void setMarketingPermission(int marketingPermission) {
        this.marketing_permission = marketingPermission;
    }

    @JsonProperty("google_analytics_permission")
    public int hasGoogleAnalyticsPermission() {
        return google_analytics_permission;
    }
    @JsonProperty("google_analytics_permission")
    public void setGoogleAnalyticsPermission(int googleAnalyticsPermission) {
        this.google_analytics_permission = googleAnalyticsPermission;
    }

    @JsonProperty("facebook_analytics_permission")
    public int hasFacebookAnalyticsPermission() {
        return facebook_analytics_permission;
    }
    @JsonProperty("facebook_analytics_permission")
    public void setFacebookAnalyticsPermission(int facebookAnalyticsPermission) {
        this.facebook_analytics_permission = facebookAnalyticsPermission;
    }

    /**
     * Returns an int despite the is prefix: 1, 0, or the -1 default when the server has not sent a
     * value.
     */
    @JsonProperty("eea")
    public int isUserInEEA() {
        return eea;
    }
    @JsonProperty("eea")
    public void setUserInEEA(int eea) {
        this.eea = eea;
    }

    @JsonProperty("client_dma_consent_state")
    public int getClientDMAConsentState() {
        return client_dma_consent_state;
    }
    @JsonProperty("client_dma_consent_state")
    public void setClientDMAConsentState(int clientDMAConsentState) {
        this.client_dma_consent_state = clientDMAConsentState;
    }

    /**
     * ISO date of the e-mail confirmation, or null while it is not confirmed.
     */
    @JsonProperty("email_confirmed")
    public String getEmailConfirmed() {
        return email_confirmed;
    }
    @JsonProperty("email_confirmed")
    public void setEmailConfirmed(String emailConfirmed) {
        this.email_confirmed = emailConfirmed;
    }
    // endregion
}
