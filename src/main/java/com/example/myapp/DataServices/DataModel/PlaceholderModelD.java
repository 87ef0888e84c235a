/*
 * Declares an empty final class with no fields or methods.
 */
package com.example.myapp.DataServices.DataModel;

public final class PlaceholderModelD {}
