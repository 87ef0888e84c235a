/*
 * Holds the configuration of one analytics event: its name and ids, flags for sending it and its
 * revenue to Firebase, Facebook and Adjust, a static value and currency, a trigger count, a
 * per-install limit and follow-up event names. Jackson fills it from JSON through the annotated
 * setters and skips unknown keys. Instances travel either by Java serialization or as a
 * Parcelable. The Parcelable path depends on writeToParcel and the Parcel constructor handling the
 * fields in exactly the same order.
 */
package com.example.myapp.Analytics;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventDefinition implements Serializable, Parcelable{

	/**
	 * Instances serialized under a different value fail to deserialize, so changing it breaks
	 * previously stored objects.
	 */
	private static final long serialVersionUID = 2861716245000L;
	private String id;
	private String eventName;
	private String adjustId;
	private String facebookEventCategorization;
	private boolean sendToFirebase;
	private boolean sendToFacebook;
	private boolean sendToFacebookAdditionallyAsStandardEvent;
	private boolean sendRevenueToFirebaseAndFacebook;
	private boolean sendRevenueToAdjust;
	private double staticValue;
	private String staticCurrency; // currency for the static value
	private int triggerAtCount;
	private int limitPerInstall;
	private boolean saveCount;
	private String[] followUpEvents;

	/**
	 * Jackson calls this constructor and then the setters, so a JSON without limit_per_install
	 * leaves the limit effectively unbounded and saveCount stays true.
	 */
	public EventDefinition() {
		limitPerInstall = Integer.MAX_VALUE;
		saveCount = true; // by default true
	}

	public String getAdjustId() {
		return adjustId;
	}

	public String getEventName() {
		return eventName;
	}

	public String getFacebookEventCategorization() {
		return facebookEventCategorization;
	}

	public String [] getFollowUpEvents() { return followUpEvents; }

	public String getId() {
		return id;
	}

	public String getStaticCurrency() {
		return staticCurrency;
	}

	public double getStaticValue() {
		return staticValue;
	}

	public int limitPerInstall() {
		return limitPerInstall;
	}

	public boolean saveCount() {
		// The flag is switched off in the field itself, so a parcel written after this call
		// carries false.
		if (saveCount) { // events named "_1x" or with id "_1X" never save their count
			// && binds tighter than ||, so either condition alone disables counting. The matches
			// are case-sensitive: a name ending "_1X" or an id ending "_1x" keeps the flag true.
			if (eventName != null && eventName.endsWith("_1x") || id != null && id.endsWith("_1X")) {
				saveCount = false;
			}
		}
		return saveCount;
	}

	@JsonProperty("send_revenue_to_adjust")
	public void sendRevenueToAdjust(boolean sendRevenueToAdjust) {
		this.sendRevenueToAdjust = sendRevenueToAdjust;
	}

	@JsonProperty("send_revenue_to_firebase_and_facebook")
	public void sendRevenueToFirebaseAndFacebook(boolean sendRevenueToFirebaseAndFacebook) {
		this.sendRevenueToFirebaseAndFacebook = sendRevenueToFirebaseAndFacebook;
	}
	
	@JsonProperty("send_to_facebook")
	public void sendToFacebook(boolean sendToFacebook) {
		this.sendToFacebook = sendToFacebook;
	}

	@JsonProperty("send_to_facebook_additionally_as_standard_event")
	public void sendToFacebookAdditionallyAsStandardEvent(boolean sendToFacebookAdditionallyAsStandardEvent) {
		this.sendToFacebookAdditionallyAsStandardEvent = sendToFacebookAdditionallyAsStandardEvent;
	}

	@JsonProperty("send_to_firebase")
	public void sendToFirebase(boolean sendToFirebase) {
		this.sendToFirebase = sendToFirebase;
	}

	@JsonProperty("adjust_id")
	public void setAdjustId(String adjustId) {
		this.adjustId = adjustId;
	}

	/**
	 * The value is ignored; the property is only accepted.
	 */
	@JsonProperty("samsung_adjust_id")
	public void setSamsungAdjustId(String id) {
	}

	@JsonProperty("event_name")
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@JsonProperty("facebook_event_categorization")
	public void setFacebookEventCategorization(String facebookEventCategorization) {
		this.facebookEventCategorization = facebookEventCategorization;
	}

	/**
	 * This key uses a hyphen, unlike the underscore-only keys of the other setters.
	 */
	@JsonProperty("follow-up_events")
	public void setFollowUpEvents(String[] followUpEvents) {
		this.followUpEvents = followUpEvents;
	}

	/**
	 * The JSON key is event_id, while the field and getter are named id.
	 */
	@JsonProperty("event_id")
	public void setId(String id) {
		this.id = id;
	}

	@JsonProperty("limit_per_install")
	public void setLimitPerInstall(int limitPerInstall) {
		this.limitPerInstall = limitPerInstall;
	}

	@JsonProperty("static_currency")
	public void setStaticCurrency(String staticCurrency) {
		this.staticCurrency = staticCurrency;
	}

	@JsonProperty("static_value")
	public void setStaticValue(double staticValue) {
		this.staticValue = staticValue;
	}

	@JsonProperty("trigger_at_count")
	public void setTriggerAtCount(int count) {
		this.triggerAtCount = count;
	}

	public int triggerAtCount() {
		return triggerAtCount;
	}

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		// The Parcel constructor reads values back positionally: five strings, two ints, a double,
		// six booleans as ints, then the array. Any field added or reordered here must change
		// there identically.
		dest.writeString(this.id);
		dest.writeString(this.eventName);
		dest.writeString(this.adjustId);
		dest.writeString(this.facebookEventCategorization);
		dest.writeString(this.staticCurrency);
		dest.writeInt(this.triggerAtCount);
		dest.writeInt(this.limitPerInstall);
		dest.writeDouble(this.staticValue);
		// Booleans are written as 1 or 0 because the reader tests for exactly 1.
		dest.writeInt(this.sendRevenueToFirebaseAndFacebook ? 1 : 0);
		dest.writeInt(this.sendRevenueToAdjust ? 1 : 0);
		dest.writeInt(this.sendToFirebase ? 1 : 0);
		dest.writeInt(this.sendToFacebook ? 1 : 0);
		dest.writeInt(this.sendToFacebookAdditionallyAsStandardEvent ? 1 : 0);
		dest.writeInt(this.saveCount ? 1 : 0);
		// A null array is written as a null marker, and createStringArray turns it back into null,
		// so followUpEvents may be null after a round trip.
		dest.writeStringArray(this.followUpEvents);
	}

	public static final Parcelable.Creator<EventDefinition> CREATOR = new Parcelable.Creator<EventDefinition>() {
		public EventDefinition createFromParcel(Parcel source) { return new EventDefinition(source); }
		public EventDefinition[] newArray(int size) {
			return new EventDefinition[size];
		}
	};

	public boolean sendRevenueToAdjust() {
		return sendRevenueToAdjust;
	}

	public boolean sendRevenueToFirebaseAndFacebook() {
		return sendRevenueToFirebaseAndFacebook;
	}

	public boolean sendToFacebook() {
		return sendToFacebook;
	}

	public boolean sendToFacebookAdditionallyAsStandardEvent() {
		return sendToFacebookAdditionallyAsStandardEvent;
	}

	public boolean sendToFirebase() {
		return sendToFirebase;
	}

	protected EventDefinition(Parcel in) {
		// This default is overwritten by the value read below, and limitPerInstall gets no
		// MAX_VALUE default here because it always comes from the parcel.
		saveCount = true; // by default true
		this.id = in.readString();
		this.eventName = in.readString();
		this.adjustId = in.readString();
		this.facebookEventCategorization = in.readString();
		this.staticCurrency = in.readString();
		this.triggerAtCount = in.readInt();
		this.limitPerInstall = in.readInt();
		this.staticValue = in.readDouble();
		// Any int other than 1 becomes false, so misaligned reads silently produce false flags
		// rather than an error.
		this.sendRevenueToFirebaseAndFacebook = in.readInt() == 1;
		this.sendRevenueToAdjust = in.readInt() == 1;
		this.sendToFirebase = in.readInt() == 1;
		this.sendToFacebook = in.readInt() == 1;
		this.sendToFacebookAdditionallyAsStandardEvent = in.readInt() == 1;
		this.saveCount = in.readInt() == 1;
		this.followUpEvents = in.createStringArray();
	}
}
