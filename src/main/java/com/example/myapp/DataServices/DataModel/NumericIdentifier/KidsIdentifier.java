package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum KidsIdentifier
{
	No, Later, Yes_SharedHome, Yes_MovedOut, NotStated;

	/**
	 * Numbers beyond the known identifiers (and negative ones) fall back to NotStated.
	 */
	public static KidsIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return NotStated;
		}
		return values()[value];
	}
}
