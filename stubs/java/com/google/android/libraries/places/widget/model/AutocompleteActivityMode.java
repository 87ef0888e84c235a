// Stand-in for the Google Places SDK's autocomplete mode (see Places).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN
}
