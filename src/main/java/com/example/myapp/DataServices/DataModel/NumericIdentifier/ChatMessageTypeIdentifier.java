package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum ChatMessageTypeIdentifier
{
	CHAT_MESSAGE_WITHOUT_STICKER, CHAT_MESSAGE_WITH_STICKER, CHAT_MESSAGE_WITH_MEDIA, CHAT_MESSAGE_WITH_GIFT, GALLERY_REQUEST, GALLERY_REQUEST_RESPONSE, MARKETING_MESSAGE;

	/**
	 * Numbers beyond the known identifiers (and negative ones) give null.
	 */
	public static ChatMessageTypeIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return null;
		}
		return values()[value];
	}
}
