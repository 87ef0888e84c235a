package com.example.myapp.DataServices.DataModel.Chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties( ignoreUnknown = true )
@JsonInclude( JsonInclude.Include.NON_NULL )
@SuppressWarnings("unused")
public class MessageContent implements Serializable
{

	private int    annotation;
	/**
	 * Starts as true, so content read from JSON without a "confirmed" field counts as confirmed.
	 */
	private boolean confirmed = true;

	private String text;

	private String sticker;

	private String image_1x;
	private String image_2x;
	private String image_3x;
	private String image_4x;

	private String mediaType;
	private String mediaUri;
	private String mediaUrl;

	public final static String TAG = "MessageContent";

	public MessageContent() {}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MessageContent that = (MessageContent) o;
		// Every field takes part, including the local mediaUri; hashCode hashes the same fields,
		// so a field added here must be added there too.
		return annotation == that.annotation && confirmed == that.confirmed && Objects.equals(text, that.text) && Objects.equals(sticker, that.sticker) && Objects.equals(image_1x, that.image_1x) && Objects.equals(image_2x, that.image_2x) && Objects.equals(image_3x, that.image_3x) && Objects.equals(image_4x, that.image_4x) && Objects.equals(mediaUrl, that.mediaUrl) && Objects.equals(mediaUri, that.mediaUri) && Objects.equals(mediaType, that.mediaType);
	}

	/**
	 * The getter is ignored while the setter carries the name, so Jackson reads "annotation" from
	 * JSON but does not write it; "confirmed" below works the same way.
	 */
	@JsonIgnore
	@JsonProperty( "annotation" )
	public int getAnnotation()
	{
		return annotation;
	}

	@JsonIgnore
	@JsonProperty( "confirmed" )
	public boolean getConfirmed()
	{
		return confirmed;
	}

	@JsonProperty( "sticker_url_1x" )
	public String getImage_1x()
	{
		return image_1x;
	}

	@JsonProperty( "sticker_url_2x" )
	public String getImage_2x()
	{
		return image_2x;
	}

	@JsonProperty( "sticker_url_3x" )
	public String getImage_3x()
	{
		return image_3x;
	}

	@JsonProperty( "sticker_url_4x" )
	public String getImage_4x()
	{
		return image_4x;
	}

	@JsonProperty( "media_type" )
	public String getMediaType() { return mediaType; }

	/**
	 * With the getter ignored and the setter unannotated, mediaUri is neither read from nor
	 * written to JSON.
	 */
	@JsonIgnore
	public String getMediaUri() { return mediaUri; }

	@JsonProperty( "media_url" )
	public String getMediaUrl() { return mediaUrl; }

	@JsonProperty( "sticker" )
	public String getSticker()
	{
		return sticker;
	}

	@JsonProperty( "text" )
	public String getText()
	{
		return text;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(text, annotation, confirmed, sticker, image_1x, image_2x, image_3x, image_4x, mediaUrl, mediaUri, mediaType);
	}

	@JsonProperty( "annotation" )
	public void setAnnotation( int annotation )
	{
		this.annotation = annotation;
	}

	@JsonProperty( "confirmed" )
	public void setConfirmed( boolean confirmed )
	{
		this.confirmed = confirmed;
	}

	@JsonProperty( "sticker_url_1x" )
	public void setImage_1x( String image_1x )
	{
		this.image_1x = image_1x;
	}

	@JsonProperty( "sticker_url_2x" )
	public void setImage_2x( String image_2x )
	{
		this.image_2x = image_2x;
	}

	@JsonProperty( "sticker_url_3x" )
	public void setImage_3x( String image_3x )
	{
		this.image_3x = image_3x;
	}

	@JsonProperty( "sticker_url_4x" )
	public void setImage_4x( String image_4x )
	{
		this.image_4x = image_4x;
	}

	@JsonProperty( "media_type" )
	public void setMediaType( String type) { this.mediaType = type; }

	public void setMediaUri( String uri ) { this.mediaUri = uri; }

	@JsonProperty( "media_url" )
	public void setMediaUrl( String url) { this.mediaUrl = url; }

	@JsonProperty( "sticker" )
	public void setSticker( String sticker )
	{
		this.sticker = sticker;
	}

	@JsonProperty( "text" )
	public void setText( String text )
	{
		// a null text leaves the current text unchanged; links are upgraded to https
		if(text != null) {
			text = text.replace( "http://", "https://" );
			this.text = text;
		}
	}

	/**
	 * Builds content from a local media URI and optional text; the text gets the same https
	 * rewrite as in setText, and a null text stays null.
	 */
	MessageContent(@Nullable  String text, @NonNull String mediaUri)
	{
		if(text != null) {
			text = text.replace( "http://", "https://" );
		}

		this.text = text;
		this.mediaUri = mediaUri;
	}
}
