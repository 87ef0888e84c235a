/*
 * Maps hidden-gallery status strings to enum values and back.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum HiddenGalleryStatusIdentifier
{
	HIDDEN, REQUEST, VISIBLE;

	/**
	 * Matching ignores case; null gives VISIBLE, while any unknown string gives HIDDEN, so
	 * "Request" maps to REQUEST and "foo" to HIDDEN.
	 */
	public static HiddenGalleryStatusIdentifier fromHiddenGalleryStatusString( String hiddenGalleryStatusString )
	{
		if ( hiddenGalleryStatusString == null )
		{
			return VISIBLE;
		}

		switch ( hiddenGalleryStatusString.toLowerCase() )
		{
			case "visible":
				return VISIBLE;
			case "request":
				return REQUEST;
			case "hidden":
			default:
				return HIDDEN;
		}
	}

	/**
	 * Returns the lowercase form that fromHiddenGalleryStatusString accepts, so values round-trip.
	 */
	public static String getStringValueOf(HiddenGalleryStatusIdentifier i)
	{
		switch ( i )
		{
			case VISIBLE:
				return "visible";
			case REQUEST:
				return "request";
			case HIDDEN:
			default:
				return "hidden";
		}
	}
}
