/*
 * Converts the relationship strings "in", "out", "both" and "none" to vote values and back.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum VoteIdentifier
{
	NO_VOTE, LIKE, LIKE_ME, MATCH;

	public static VoteIdentifier fromRelationshipString( String relationshipString)
	{
		// Requires a non-null string; matching ignores case, and any unrecognised value falls back
		// to NO_VOTE.
		switch ( relationshipString.toLowerCase())
		{
			case "in":
				return LIKE_ME;
			case "out":
				return LIKE;
			case "both":
				return MATCH;
			case "none":
			default:
				return NO_VOTE;
		}
	}

	public static String getStringValueOf(VoteIdentifier i)
	{
		switch ( i )
		{
			case LIKE_ME:
				return "in";
			case LIKE:
				return "out";
			case MATCH:
				return "both";
			case NO_VOTE:
			default:
				return "none";
		}
	}
}
