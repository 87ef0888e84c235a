/*
 * Provides one static method that does nothing when called.
 */
package com.example.myapp.DataServices.DataModel;

public final class PlaceholderHelper {

    public static void noOp() {
    }
}
