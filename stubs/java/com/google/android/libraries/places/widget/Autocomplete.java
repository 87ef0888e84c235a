// Stand-in for the Google Places SDK's autocomplete widget (see Places). No picker exists here,
// so no result ever carries a place.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        throw new IllegalArgumentException("The intent holds no place.");
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setTypesFilter(List<String> typesFilter) {
            return this;
        }

        public Intent build(Context context) {
            return new Intent();
        }
    }
}
