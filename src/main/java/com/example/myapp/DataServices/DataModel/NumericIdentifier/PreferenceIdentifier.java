package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum PreferenceIdentifier
{
	NOT_STATED, LIKE, DISLIKE;

	/**
	 * Numbers beyond the known identifiers (and negative ones) fall back to NOT_STATED.
	 */
	public static PreferenceIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return NOT_STATED;
		}
		return values()[value];
	}
}
