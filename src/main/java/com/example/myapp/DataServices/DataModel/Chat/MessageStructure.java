/*
 * Represents one chat message, either filled by Jackson from server JSON or built locally by one
 * of two public constructors: an outgoing media message awaiting dispatch, or a marketing message.
 * The server date arrives as a string and is kept alongside its parsed Date, which
 * getCurrentTimestampString turns into a relative-time label. lastUsedTimestampString is plain
 * state where callers can store the label last shown. It is left out of equals and hashCode, so
 * changing it does not change equality.
 */
package com.example.myapp.DataServices.DataModel.Chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.DataServices.DataAdapter.CustomJsonParser.CustomDateParser;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.MyApplication;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import dating.tindoo.app.R;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import app.util.Logger2;
import app.util.Utils;

@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )
@SuppressWarnings("unused")
public class MessageStructure implements Serializable
{

	private int conversationId;
	private int messageId;

	// true -> the message was sent by this user, false -> the message was sent by the paired user
	private boolean master;

	private boolean read;
	private int type;

	private String lastUsedTimestampString = "";

	// if null -> not pending dispatch
	private String pendingDispatchMessageId;

	private String unparsedDateCreatedAt;
	private Date dateCreatedAt;

	private MessageContent messageContent;
	private MarketingMessageContent marketingMessageContent = null;

	public final static String TAG = "MessageStructure";

	/**
	 * Leaves ids at 0, flags false and content null until Jackson setters or callers fill them in.
	 */
	MessageStructure()
	{
		pendingDispatchMessageId = null;
	}

	@Override
	public boolean equals( Object o )
	{
		Logger2.log( TAG, "newMessageAdapterDebug2:      - equals()" );

		if ( this == o )
		{
			Logger2.log( TAG, "newMessageAdapterDebug2:      - equals() same instance! -> true" );
			return true;
		}

		if ( o == null || getClass() != o.getClass() )
		{
			Logger2.log( TAG, "newMessageAdapterDebug2:      - equals() object null or different class -> false" );
			return false;
		}

		MessageStructure that = ( MessageStructure ) o;

		Logger2.log( TAG, "newMessageAdapterDebug2:      - equals()lastUsedTimestampString = " + lastUsedTimestampString + " - that.lastUsedTimestampString = " + that.lastUsedTimestampString );

		// Compares every field except lastUsedTimestampString, which is only logged above;
		// hashCode uses the same set, so both must change together.
		return conversationId == that.conversationId
				&& messageId == that.messageId
				&& master == that.master
				&& read == that.read
				&& type == that.type
				&& Objects.equals( messageContent, that.messageContent )
				&& Objects.equals( marketingMessageContent, that.marketingMessageContent )
				&& Objects.equals( dateCreatedAt, that.dateCreatedAt )
				&& Objects.equals( pendingDispatchMessageId, that.pendingDispatchMessageId )
				&& Objects.equals( unparsedDateCreatedAt, that.unparsedDateCreatedAt );
	}

	/**
	 * Ignored getter with an annotated setter: Jackson reads "conversation_id" but does not write
	 * it, and getMessageId below behaves the same for "id".
	 */
	@JsonIgnore
	@JsonProperty( "conversation_id" )
	public int getConversationId()
	{
		return conversationId;
	}

	/**
	 * Returns the current timestamp string.
	 * @return String, formatted number of minutes/hours/days/weeks/years ago
	 */
	public String getCurrentTimestampString()
	{
		// A message with no server id yet (0 or below) but a non-empty pending id gets a fixed
		// one-second plural label. For example, the local media constructor sets messageId to -1
		// and a pending id, so the message shows this label until setMessageId stores a positive
		// id.
		if ( (messageId <= 0) && (pendingDispatchMessageId != null) && ( ! pendingDispatchMessageId.isEmpty()) )
		{
			return Utils.getCachedQuantityString( R.plurals.seconds_ago, 1 );
		}
		else
		{
			// Otherwise the label is computed from dateCreatedAt by Utils.getRelativeTimeString,
			// with the application instance passed in.
			return Utils.getRelativeTimeString( MyApplication.getInstance(), dateCreatedAt );
		}
	}

	@JsonIgnore
	public Date getDateCreatedAt()
	{
		return dateCreatedAt;
	}

	public String getLastUsedTimestampString()
	{
		return lastUsedTimestampString;
	}

	public MarketingMessageContent getMarketingMessageContent()
	{
		return marketingMessageContent;
	}

	@JsonProperty( "content" )
	public MessageContent getMessageContent()
	{
		return messageContent;
	}

	@JsonIgnore
	@JsonProperty( "id" )
	public int getMessageId()
	{
		return messageId;
	}

	public String getPendingDispatchMessageId()
	{
		return pendingDispatchMessageId;
	}

	@JsonProperty( "type" )
	public int getType()
	{
		return type;
	}

	/**
	 * The raw date string, not the parsed Date, is what gets written under "date", so reading and
	 * then writing keeps the server's original text.
	 */
	@JsonProperty( "date" )
	public String getUnparsedDateCreatedAt()
	{
		return unparsedDateCreatedAt;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(messageContent, marketingMessageContent, dateCreatedAt, pendingDispatchMessageId, unparsedDateCreatedAt, conversationId, messageId, master, read, type);
	}

	@JsonProperty( "master" )
	public boolean isMaster()
	{
		return master;
	}

	@JsonProperty( "read" )
	public boolean isRead()
	{
		return read;
	}

	@JsonProperty( "conversation_id" )
	public void setConversationId( int conversationId )
	{
		this.conversationId = conversationId;
	}

	@JsonProperty( "date" )
	public void setDateCreatedAt( String date )
	{
		this.unparsedDateCreatedAt = date;
		this.dateCreatedAt = CustomDateParser.parse( date );
	}

	@JsonProperty( "master" )
	public void setIsMaster( boolean master )
	{
		this.master = master;
	}

	@JsonProperty( "read" )
	public void setIsRead( boolean read )
	{
		this.read = read;
	}

	public void setLastUsedTimestampString( String lastUsedTimestampString )
	{
		this.lastUsedTimestampString = lastUsedTimestampString;
	}

	public void setMarketingMessageContent( MarketingMessageContent marketingMessageContent )
	{
		this.marketingMessageContent = marketingMessageContent;
	}

	@JsonProperty( "content" )
	public void setMessageContent( MessageContent messageContent )
	{
		this.messageContent = messageContent;
	}

	@JsonProperty( "id" )
	public void setMessageId( int messageId )
	{
		this.messageId = messageId;
	}

	public void setPendingDispatchMessageId( String pendingDispatchMessageId )
	{
		this.pendingDispatchMessageId = pendingDispatchMessageId;
	}

	@JsonProperty( "type" )
	public void setType( int type )
	{
		this.type = type;
	}

	/**
	 * Builds a local outgoing media message: the -1 ids mark it as not yet known to the server,
	 * the given messageID becomes the pending-dispatch id, master is true for this user's own
	 * message, and it starts unread.
	 */
	public MessageStructure(@NonNull  String messageID, @NonNull Date date, @Nullable String messageText, @NonNull String media_uri)
	{
		this.conversationId = -1;
		this.messageId = -1;
		this.pendingDispatchMessageId = messageID;
		this.dateCreatedAt = date;
		this.messageContent = new MessageContent( messageText, media_uri );
		this.master = true;
		this.read = false;
		this.type = ChatMessageTypeIdentifier.CHAT_MESSAGE_WITH_MEDIA.ordinal();
	}

	public MessageStructure(@NonNull MarketingMessageContent marketingMessageContent)
	{
		this.conversationId = -1;
		this.messageId = -1;
		this.pendingDispatchMessageId = null;
		// The message date comes from the campaign's notification date, and messageContent stays
		// null, so code reading content must check the type or null first.
		this.dateCreatedAt = marketingMessageContent.getCampaignNotificationDate();
		this.marketingMessageContent = marketingMessageContent;
		this.messageContent = null;
		this.master = false;
		this.read = false;
		this.type = ChatMessageTypeIdentifier.MARKETING_MESSAGE.ordinal();
	}
}
