/*
 * Ten characteristic constants, declared alone with no lookup helper.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum UserCharacteristicsIdentifier
{
	Relationship, Size, Figure, Gender, SearchGender, Intention, Profession, SportActivity, LivingSituation, ChildCount
}
