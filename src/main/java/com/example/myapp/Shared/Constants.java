/*
 * Declares a final class with no members, so it cannot be subclassed and holds nothing.
 */
package com.example.myapp.Shared;

public final class Constants {
}
