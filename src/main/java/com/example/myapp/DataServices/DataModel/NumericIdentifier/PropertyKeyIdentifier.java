/*
 * Eight lowercase property keys; unlike its sibling enums, it has no fromInt lookup.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum PropertyKeyIdentifier
{
	relationship, size, body, wants, profession, sport, housing, kids
}
