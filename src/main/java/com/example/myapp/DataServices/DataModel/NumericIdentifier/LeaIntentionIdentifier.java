package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum LeaIntentionIdentifier
{
	SEX, FRIENDSHIP, RELATIONSHIP, ONE_NIGHT_STAND, AFFAIR, NOT_STATED;

	/**
	 * Numbers beyond the known identifiers (and negative ones) fall back to NOT_STATED.
	 */
	public static LeaIntentionIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return NOT_STATED;
		}
		return values()[value];
	}
}
