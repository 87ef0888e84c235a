/*
 * Holds one marketing campaign message. It is filled by Jackson through the annotated setters, or
 * rebuilt from a Parcel, and is also Java-serializable. The setters for the time strings keep the
 * raw text and parse it into Date fields. The campaign-state checks compare those dates with the
 * server clock from ApiClient, or with the device clock, and with DataCachingManager's record of
 * failed coupon redeems. The display getters turn lokalise keys into text, falling back to Android
 * string resources. Parcel reading and writing share one fixed field order.
 */
package com.example.myapp.DataServices.DataModel.Chat;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.example.myapp.Analytics.EventDefinition;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MyApplication;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dating.tindoo.app.R;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.util.Logger2;
import app.util.Utils;

/**
 * Null fields are left out of JSON output, and unknown incoming keys are skipped instead of
 * failing deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MarketingMessageContent implements Serializable, Parcelable {

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either side alone
	 * shifts every later field and misreads the rest of the parcel.
	 */
	protected MarketingMessageContent(Parcel in) {
		this.messageId = in.readInt();
		this.lokaliseKeyTitle = in.readString();
		this.lokaliseKeyText = in.readString();
		this.mediaUrl = in.readString();
		this.mediaType = in.readString();
		this.lokaliseKeyButtonText = in.readString();
		this.buttonDeepLink = in.readString();
		this.useDeviceTimezone = in.readInt() == 1;
		this.notificationTimeDatabaseString = in.readString();
		// A leading 1 means a long timestamp follows; a 0 means nothing was written and the field
		// stays null.
		this.campaignNotificationDateWithLocalTimezone = in.readInt() == 1 ? new Date(in.readLong()) : null;
		// Read unconditionally because writeToParcel always writes these three longs.
		this.campaignNotificationDateWithServerTimezone = new Date(in.readLong());
		this.campaignActiveFromDatabaseString = in.readString();
		this.campaignActiveFromDateWithServerTimezone = new Date(in.readLong());
		this.campaignActiveToDateWithServerTimezone = new Date(in.readLong());
		this.campaignActiveToDatabaseString = in.readString();
		// A fresh map replaces the field default, so only parceled entries remain.
		this.eventDefinitions = new HashMap<>();
		// Uses this class's class loader so the Bundle can rebuild the EventDefinition values
		// stored in it.
		Bundle eventDefinitionsBundle = in.readBundle(getClass().getClassLoader());
		if (eventDefinitionsBundle != null) {
			for (String key : eventDefinitionsBundle.keySet()) {
				this.eventDefinitions.put(key, (EventDefinition) eventDefinitionsBundle.getParcelable(key));
			}
		}
		// The cached status strings travel with the object, so a receiver skips the resource
		// lookup.
		this.lastUsedTimestampAndCampaignActivityString = in.readString();
		this.unavailable = in.readString();
		this.expired = in.readString();
	}

	/**
	 * Android Parcelable factory that routes every unparcel through the Parcel constructor above.
	 */
	public static final Creator<MarketingMessageContent> CREATOR = new Creator<MarketingMessageContent>() {
		@Override
		public MarketingMessageContent createFromParcel(Parcel in) {
			return new MarketingMessageContent(in);
		}

		@Override
		public MarketingMessageContent[] newArray(int size) {
			return new MarketingMessageContent[size];
		}
	};

	private static final long serialVersionUID = 54115417153000L;

	private static final String TAG = "MarketingMessageContent";
	/**
	 * Computed once when the class loads, relative to that moment: one minute before, five minutes
	 * after and one minute after.
	 */
	private static long DEBUG_CAMPAIGN_ACTIVE_FROM = System.currentTimeMillis() - 60000L;
	private static long DEBUG_CAMPAIGN_ACTIVE_TO = System.currentTimeMillis() + 300000L;
	private static long DEBUG_NOTIFICATION_TIME = System.currentTimeMillis() + 60000L;
	private static boolean USE_DEBUG_PUSHES;

	private int messageId;
	private String lokaliseKeyTitle;
	private String lokaliseKeyText;
	private String mediaUrl;
	private String mediaType;
	private String lokaliseKeyButtonText;
	private String buttonDeepLink;
	private boolean useDeviceTimezone = false;

	private int debugAlteredTimes;

	private String notificationTimeDatabaseString;
	private Date campaignNotificationDateWithLocalTimezone;
	/**
	 * Defaults to the far future, so without a parsed notification_time the server-clock
	 * notification time is never reached.
	 */
	private Date campaignNotificationDateWithServerTimezone = new Date(Long.MAX_VALUE);

	private String campaignActiveFromDatabaseString;
	/**
	 * Has no default and stays null until setCampaignActiveFrom parses a value; the campaign
	 * checks and writeToParcel dereference it.
	 */
	private Date campaignActiveFromDateWithServerTimezone;

	private String campaignActiveToDatabaseString;
	/**
	 * Far-future default: a campaign without a parsed end date never ends.
	 */
	private Date campaignActiveToDateWithServerTimezone = new Date(Long.MAX_VALUE);

	/**
	 * Keyed by event id; setEventDefinitions clears and refills it.
	 */
	private HashMap<String, EventDefinition> eventDefinitions = new HashMap<>();

	private String lastUsedTimestampAndCampaignActivityString = "";
	/**
	 * Set lazily by getCurrentTimestampAndCampaignActivityString and then reused, together with
	 * expired below.
	 */
	private String unavailable;
	private String expired;


	/**
	 * No-argument constructor for Jackson, which then fills fields through the annotated setters.
	 */
	public MarketingMessageContent() {
	}

	/**
	 * Leaves the time fields at their defaults and stores the given map reference as the event
	 * map.
	 */
	public MarketingMessageContent(int messageId, String lokaliseKeyTitle, String lokaliseKeyText, String mediaUrl, String mediaType, String lokaliseKeyButtonText, String buttonDeepLink, HashMap<String, EventDefinition> eventDefinitions) {
		this.messageId = messageId;
		this.lokaliseKeyTitle = lokaliseKeyTitle;
		this.lokaliseKeyText = lokaliseKeyText;
		this.mediaUrl = mediaUrl;
		this.mediaType = mediaType;
		this.lokaliseKeyButtonText = lokaliseKeyButtonText;
		this.buttonDeepLink = buttonDeepLink;
		this.eventDefinitions = eventDefinitions;
	}

	private boolean hasDebugAlteredTimes() {
		Logger2.log(TAG, "hasDebugAlteredTimes messageId " + messageId);
		return false;
	}

	@JsonIgnore
	public boolean campaignIsCurrentlyActive() {
		// Strict check: the start must already lie before the current server time.
		return campaignIsCurrentlyActive(false);
	}

	@JsonIgnore
	public boolean campaignIsNotActiveYet() {
		// True while server time is before the start; e.g. start 10:00, server time 09:59 gives
		// true.
		return ApiClient.getInstance().getCurrentServerTime(true) < campaignActiveFromDateWithServerTimezone.getTime();
	}

	@JsonIgnore
	public boolean campaignPushNotificationTimeHasNotPassedYet() {
		// Device-time campaigns compare the device clock with the local-parse date; otherwise the
		// server clock is compared with the server-parse date.
		if (useDeviceTimezone) {
			return System.currentTimeMillis() < campaignNotificationDateWithLocalTimezone.getTime();
		} else {
			return ApiClient.getInstance().getCurrentServerTime(true) < campaignNotificationDateWithServerTimezone.getTime();
		}
	}

	@JsonIgnore
	public boolean hasValidImageMedia() {
		if (mediaUrl != null) {
			String mediaUrlLowerCase = mediaUrl.toLowerCase(Locale.US);
			if (hasValidMedia(mediaUrlLowerCase)) {
				return mediaUrlLowerCase.endsWith(".jpg")
						|| mediaUrlLowerCase.endsWith(".jpeg")
						|| mediaUrlLowerCase.endsWith(".gif")
						|| mediaUrlLowerCase.endsWith(".png")
						|| mediaUrlLowerCase.endsWith(".bmp")
						|| mediaUrlLowerCase.endsWith(".webp");
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean hasValidMedia() {
		// Same http prefix test as hasValidImageMedia, without requiring an image extension.
		return mediaUrl != null && hasValidMedia(mediaUrl.toLowerCase(Locale.US));
	}

	@JsonIgnore
	private boolean hasValidMedia(String mediaUrlLowerCase) {
		// The "http" prefix matches both http and https URLs.
		return mediaUrlLowerCase != null && mediaUrlLowerCase.startsWith("http");
	}

	/**
	 * @param roughlyNow - if the campaign start may lie up to one minute after the server time
	 */
	@JsonIgnore
	public boolean campaignIsCurrentlyActive(boolean roughlyNow) {
		Logger2.log(TAG, "marketingPushNotifDebug:    campaignIsCurrentlyActive(roughlyNow = " + roughlyNow + ") + useDeviceTimezone = " + useDeviceTimezone);
		long now = ApiClient.getInstance().getCurrentServerTime(true);
		Logger2.log(TAG, "marketingPushNotifDebug:    campaignIsCurrentlyActive() - now = " + now
						+ " | campaignActiveFromDateWithServerTimezone.getTime() = " + campaignActiveFromDateWithServerTimezone.getTime()
						+ " | campaignActiveToDateWithServerTimezone.getTime() = " + campaignActiveToDateWithServerTimezone.getTime()
						+ " | DataCachingManager.g().isMarketingDeeplinkInvalidatingOffer(buttonDeepLink) = " + DataCachingManager.getInstance().hasFailedCouponRedeem(buttonDeepLink)
		);
		// With roughlyNow the start may lie up to 60000 ms ahead: start = now + 30 s fails
		// strictly but passes roughly. The end bound is exclusive, and a failed coupon redeem for
		// the deep link makes the campaign inactive regardless of dates.
		return campaignActiveFromDateWithServerTimezone.getTime() < (roughlyNow ? (now + 60000L) : now)
				&& campaignActiveToDateWithServerTimezone.getTime() > now
				&& !DataCachingManager.getInstance().hasFailedCouponRedeem(buttonDeepLink);
	}

	/**
	 * In device mode this can be null when the notification time was never parsed.
	 */
	public Date getCampaignNotificationDate() {
		if (useDeviceTimezone) {
			return campaignNotificationDateWithLocalTimezone;
		} else {
			return campaignNotificationDateWithServerTimezone;
		}
	}

	public String getCurrentTimestampAndCampaignActivityString() {
		// Relative time of the notification date, with a status text appended when the campaign is
		// not active.
		String storedDate = Utils.getRelativeTimeString(MyApplication.getInstance(), getCampaignNotificationDate());
		// Checked in order: active, then not yet started. Everything else, including a failed
		// coupon redeem inside the date range, counts as expired.
		if (campaignIsCurrentlyActive()) {
			return storedDate;
		} else if (campaignIsNotActiveYet()) {
			// Looked up once per instance; the cached text is also written to the parcel.
			if (unavailable == null) {
				unavailable = (MyApplication.getInstance().getString(R.string.promo_tile_unavailable_notification));
			}
			return storedDate + "    " + unavailable;
		}
		if (expired == null) {
			expired = (MyApplication.getInstance().getString(R.string.promo_tile_expired_notification));
		}
		return storedDate + "    " + expired;
	}
	/**
	 * Jackson maps this to the JSON key "messageID", matching the setter.
	 */
	@JsonProperty("messageID")
	public int getMessageId() {
		return messageId;
	}

	/**
	 * @return lokalise string key - to have your push notif updated with lokalise values see {@link #getTitle()}
	 */
	@JsonProperty("title")
	public String getLokaliseKeyTitle() {
		return lokaliseKeyTitle;
	}

	public String getTitle() {
		String result;
		// A null or empty key yields null. Otherwise the order is: lokalise value, then an Android
		// string resource of the same name, then the generic fallback title.
		if (lokaliseKeyTitle != null && !lokaliseKeyTitle.isEmpty()) {
			Context ctx = MyApplication.getInstance();
			result = Utils.getLokaliseString(lokaliseKeyTitle);
			if (result == null || result.isEmpty()) {
				try {
					// getIdentifier returns 0 for an unknown name, and getString(0) throws, which
					// selects the fallback in the catch.
					result = ctx.getString(ctx.getResources().getIdentifier(lokaliseKeyTitle, "string", ctx.getPackageName()));
				} catch (Exception e) {
					result = ctx.getString(R.string.fallback_marketing_push_title);
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * @return lokalise string key - to have your push notif updated with lokalise values see {@link #getText()}
	 */
	@JsonProperty("text")
	public String getLokaliseKeyText() {
		return lokaliseKeyText;
	}

	public String getText() {
		String result;
		// Same three-step resolution as getTitle, with the fallback push body as the last resort.
		if (lokaliseKeyText != null && !lokaliseKeyText.isEmpty()) {
			Context ctx = MyApplication.getInstance();
			result = Utils.getLokaliseString(lokaliseKeyText);
			if (result == null || result.isEmpty()) {
				try {
					result = ctx.getString(ctx.getResources().getIdentifier(lokaliseKeyText, "string", ctx.getPackageName()));
				} catch (Exception e) {
					result = ctx.getString(R.string.fallback_marketing_push_body);
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	@JsonProperty("media_url")
	public String getMediaUrl() {
		return mediaUrl;
	}

	@JsonProperty("media_type")
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * @return lokalise string key - to have your push notif updated with lokalise values see {@link #getButtonText()}
	 */
	@JsonProperty("button_text")
	public String getLokaliseKeyButtonText() {
		return lokaliseKeyButtonText;
	}

	public String getButtonText() {
		String result;
		if (lokaliseKeyButtonText != null && !lokaliseKeyButtonText.isEmpty()) {
			Context ctx = MyApplication.getInstance();
			// Like getTitle but without a final fallback: if no resource matches, the lokalise
			// result (null or empty) is returned.
			result = Utils.getLokaliseString(lokaliseKeyButtonText);
			if (result == null || result.isEmpty()) {
				try {
					result = ctx.getString(ctx.getResources().getIdentifier(lokaliseKeyButtonText, "string", ctx.getPackageName()));
				} catch (Exception e) {
					// no fallback text for the button, keep the lokalise result
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	@JsonProperty("link")
	public String getButtonDeepLink() {
		return buttonDeepLink;
	}

	@JsonProperty("use_device_time")
	public boolean getUseDeviceTimezone() {
		return useDeviceTimezone;
	}

	@JsonProperty("notification_time")
	public String getCampaignNotificationTime() {
		// Returns the raw string, so a JSON round trip runs it through the parsing setter again.
		return notificationTimeDatabaseString;
	}

	@JsonProperty("campaign_active_from")
	public String getCampaignActiveFrom() {
		return campaignActiveFromDatabaseString;
	}

	public Date getCampaignActiveFromDate() {
		return campaignActiveFromDateWithServerTimezone;
	}

	@JsonProperty("campaign_active_to")
	public String getCampaignActiveTo() {
		return campaignActiveToDatabaseString;
	}

	public Date getCampaignActiveToDate() {
		return campaignActiveToDateWithServerTimezone;
	}

	@JsonProperty("events")
	public HashMap<String, EventDefinition> getEventDefinitions() {
		return eventDefinitions;
	}

	public String getLastUsedTimestampAndCampaignActivityString() {
		return lastUsedTimestampAndCampaignActivityString;
	}

	@JsonProperty("messageID")
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	/**
	 * @param lokaliseKeyTitle - lokalise string key to display in push notif
	 */
	@JsonProperty("title")
	public void setLokaliseKeyTitle(String lokaliseKeyTitle) {
		this.lokaliseKeyTitle = lokaliseKeyTitle;
	}

	/**
	 * @param lokaliseKeyText - lokalise string key to display in push notif
	 */
	@JsonProperty("text")
	public void setLokaliseKeyText(String lokaliseKeyText) {
		this.lokaliseKeyText = lokaliseKeyText;
	}

	@JsonProperty("media_url")
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	@JsonProperty("media_type")
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * @param lokaliseKeyButtonText - lokalise string key to display in push notif
	 */
	@JsonProperty("button_text")
	public void setLokaliseKeyButtonText(String lokaliseKeyButtonText) {
		this.lokaliseKeyButtonText = lokaliseKeyButtonText;
	}

	@JsonProperty("link")
	public void setButtonDeepLink(String buttonDeepLink) {
		this.buttonDeepLink = buttonDeepLink;
	}

	@JsonProperty("use_device_time")
	public void setUseDeviceTimezone(boolean useDeviceTimezone) {
		this.useDeviceTimezone = useDeviceTimezone;
	}

	@JsonProperty("notification_time")
	public void setCampaignNotificationTime(String notificationTimeDatabaseString) {
		this.notificationTimeDatabaseString = notificationTimeDatabaseString;
		try {
			// Parses the same string with parseIsoDate into the server-time field and with
			// parseIsoDateTime into the local-time field. Each is then shifted 60000 ms later,
			// e.g. 10:00 becomes 10:01.
			campaignNotificationDateWithServerTimezone = Utils.parseIsoDate(notificationTimeDatabaseString);
			campaignNotificationDateWithServerTimezone.setTime(campaignNotificationDateWithServerTimezone.getTime() + 60000L);
			campaignNotificationDateWithLocalTimezone = Utils.parseIsoDateTime(notificationTimeDatabaseString);
			campaignNotificationDateWithLocalTimezone.setTime(campaignNotificationDateWithLocalTimezone.getTime() + 60000L);
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
	}

	@JsonProperty("campaign_active_from")
	public void setCampaignActiveFrom(String campaignActiveFrom) {
		this.campaignActiveFromDatabaseString = campaignActiveFrom;
		try {
			// On failure the date keeps its previous value, which is null on a fresh instance.
			this.campaignActiveFromDateWithServerTimezone = Utils.parseIsoDate(campaignActiveFrom);
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
	}

	@JsonProperty("campaign_active_to")
	public void setCampaignActiveTo(String campaignActiveTo) {
		this.campaignActiveToDatabaseString = campaignActiveTo;
		try {
			// On failure the far-future default remains, so the campaign does not end.
			this.campaignActiveToDateWithServerTimezone = Utils.parseIsoDate(campaignActiveTo);
		} catch (Throwable t) {
			ErrorReporter.report(t);
		}
	}

	@JsonProperty("events")
	public void setEventDefinitions(Map<String, EventDefinition> eventsMap) {
		// Always clears first, so a null or empty input leaves no events.
		eventDefinitions.clear();
		if (eventsMap != null && eventsMap.size() > 0) {
			for (String id : eventsMap.keySet()) {
				EventDefinition eventDefinition = eventsMap.get(id);
				if (eventDefinition != null) {
					// Each definition receives its map key as id; null values are dropped.
					eventDefinition.setId(id);
					eventDefinitions.put(id, eventDefinition);
				}
			}
		}
	}

	public void setLastUsedTimestampAndCampaignActivityString(String lastUsedTimestampAndCampaignActivityString) {
		this.lastUsedTimestampAndCampaignActivityString = lastUsedTimestampAndCampaignActivityString;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MarketingMessageContent that = (MarketingMessageContent) o;
		// Compares content and parsed dates only. useDeviceTimezone, the raw time strings and the
		// cached display strings do not count. hashCode uses the same fields, so equal objects
		// hash alike.
		boolean isTheSame = messageId == that.messageId
				&& Objects.equals(lokaliseKeyTitle, that.lokaliseKeyTitle)
				&& Objects.equals(lokaliseKeyText, that.lokaliseKeyText)
				&& Objects.equals(mediaUrl, that.mediaUrl)
				&& Objects.equals(mediaType, that.mediaType)
				&& Objects.equals(lokaliseKeyButtonText, that.lokaliseKeyButtonText)
				&& Objects.equals(buttonDeepLink, that.buttonDeepLink)
				&& Objects.equals(eventDefinitions, that.eventDefinitions)
				&& Objects.equals(campaignNotificationDateWithLocalTimezone, that.campaignNotificationDateWithLocalTimezone)
				&& Objects.equals(campaignNotificationDateWithServerTimezone, that.campaignNotificationDateWithServerTimezone)
				&& Objects.equals(campaignActiveFromDateWithServerTimezone, that.campaignActiveFromDateWithServerTimezone)
				&& Objects.equals(campaignActiveToDateWithServerTimezone, that.campaignActiveToDateWithServerTimezone);
		Logger2.log("MessageContent", "server_time equals? " + isTheSame);
		return isTheSame;
	}

	@Override
	public int hashCode() {
		// Hashes the same twelve fields that equals compares.
		return Objects.hash(messageId, lokaliseKeyText, lokaliseKeyTitle, mediaUrl, mediaType, lokaliseKeyButtonText, buttonDeepLink, eventDefinitions, campaignNotificationDateWithLocalTimezone, campaignNotificationDateWithServerTimezone, campaignActiveFromDateWithServerTimezone, campaignActiveToDateWithServerTimezone);
	}

	public boolean shouldUpdateLokaliseFirst() {
		// 900000 ms is 15 minutes since MyApplication.sessionStartMillis; an older session always
		// asks for a lokalise refresh.
		if (System.currentTimeMillis() - MyApplication.sessionStartMillis > 900000L) {
			// more than fifteen minutes have passed - update lokalise first
			return true;
		}
		// Each non-empty key must resolve to non-empty text; the first one that does not returns
		// true.
		if (lokaliseKeyTitle != null && !lokaliseKeyTitle.isEmpty()) {
			String title = Utils.getLokaliseStringWithFallback(lokaliseKeyTitle, true);
			if (title == null || title.isEmpty()) {
				return true;
			}
		}
		if (lokaliseKeyText != null && !lokaliseKeyText.isEmpty()) {
			String text = Utils.getLokaliseStringWithFallback(lokaliseKeyText, true);
			if (text == null || text.isEmpty()) {
				return true;
			}
		}
		if (lokaliseKeyButtonText != null && !lokaliseKeyButtonText.isEmpty()) {
			String button = Utils.getLokaliseStringWithFallback(lokaliseKeyButtonText, true);
			if (button == null || button.isEmpty()) {
				return true;
			}
		}
		// Reached only in a session younger than 15 minutes where every present key resolved.
		return false;
	}

	@Override
	public int describeContents() {
		// No file descriptors are parceled.
		return 0;
	}

	@Override
	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeInt(messageId);
		dest.writeString(lokaliseKeyTitle);
		dest.writeString(lokaliseKeyText);
		dest.writeString(mediaUrl);
		dest.writeString(mediaType);
		dest.writeString(lokaliseKeyButtonText);
		dest.writeString(buttonDeepLink);
		dest.writeInt(useDeviceTimezone ? 1 : 0);
		dest.writeString(notificationTimeDatabaseString);
		// Presence flag followed by an optional long, mirrored by the Parcel constructor.
		dest.writeInt(campaignNotificationDateWithLocalTimezone != null ? 1 : 0);
		if (campaignNotificationDateWithLocalTimezone != null) {
			dest.writeLong(campaignNotificationDateWithLocalTimezone.getTime());
		}
		// These three are written unconditionally, so they must be non-null here; only the
		// active-from date has no default.
		dest.writeLong(campaignNotificationDateWithServerTimezone.getTime());
		dest.writeString(campaignActiveFromDatabaseString);
		dest.writeLong(campaignActiveFromDateWithServerTimezone.getTime());
		dest.writeLong(campaignActiveToDateWithServerTimezone.getTime());
		dest.writeString(campaignActiveToDatabaseString);
		// Events go into a Bundle keyed by id, so the reader gets the same keys back.
		Bundle bundle = new Bundle();
		for (String key : eventDefinitions.keySet()) {
			bundle.putParcelable(key, eventDefinitions.get(key));
		}
		dest.writeBundle(bundle);
		// The trailing strings keep cached display text across the parcel.
		dest.writeString(lastUsedTimestampAndCampaignActivityString);
		dest.writeString(unavailable);
		dest.writeString(expired);
	}
}
