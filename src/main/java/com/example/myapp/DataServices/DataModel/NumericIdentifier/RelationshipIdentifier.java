package com.example.myapp.DataServices.DataModel.NumericIdentifier;

/**
 * The server sends these as numbers: the number is the constant's ordinal, so the order of the
 * constants must not change.
 */
public enum RelationshipIdentifier
{
	Single, Coupled, Married, Divorced, Widowed, NotStated;

	/**
	 * Numbers beyond the known identifiers (and negative ones) fall back to NotStated.
	 */
	public static RelationshipIdentifier fromInt( int value )
	{
		if ( value < 0 || value >= values().length )
		{
			return NotStated;
		}
		return values()[value];
	}
}
