// Stand-in for the Google Places SDK's client (see Places).
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
