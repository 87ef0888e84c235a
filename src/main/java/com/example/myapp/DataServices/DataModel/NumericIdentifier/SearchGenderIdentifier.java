package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum SearchGenderIdentifier
{
	BOTH, FEMALE, MALE;

	/**
	 * Numbers beyond the known identifiers (and negative ones) give null.
	 */
	public static SearchGenderIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return null;
		}
		return values()[value];
	}
}
