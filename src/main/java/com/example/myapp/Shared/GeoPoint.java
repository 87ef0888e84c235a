/*
 * Holds a latitude/longitude pair as floats next to the comma-separated text it was built from or
 * parsed from. Equality and hashing go by that text alone, not by the numbers, so points built
 * from "1,2" and "1.0,2.0" hold the same floats but are not equal. Parse failures are sent to
 * ErrorReporter and are not thrown, so a caller always gets an object back.
 */
package com.example.myapp.Shared;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.Analytics.ErrorReporter;

public class GeoPoint {
    private String coordinateText;
    private float latitude;
    private float longitude;

    /**
     * The text is built from the doubles' default string form before they are narrowed to float,
     * so (52.5, 13) gives "52.5,13.0" and the text can keep digits that the floats lose.
     */
    public GeoPoint(double latitude, double longitude) {
        this.coordinateText = latitude + "," + longitude;
        this.latitude = (float) latitude;
        this.longitude = (float) longitude;
    }

    /**
     * On null text, a split count other than two, or a parse failure, both coordinates stay 0.
     * coordinateText is stored as given.
     */
    public GeoPoint(String coordinateText) {
        this.coordinateText = coordinateText;
        if (coordinateText != null) {
            String[] latitudeAndLongitude = coordinateText.split(",");
            // String.split drops trailing empty parts, so "1," yields one part and "1,2,3" yields
            // three; both skip parsing.
            if (latitudeAndLongitude.length == 2)
                try {
                    latitude = Float.parseFloat(latitudeAndLongitude[0]);
                    longitude = Float.parseFloat(latitudeAndLongitude[1]);
                } catch (Throwable t) {
                    // Latitude is assigned before longitude is parsed, so when only the second
                    // part fails, latitude keeps its parsed value.
                    ErrorReporter.logError(t);
                }
        }
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // A point whose text is null equals no GeoPoint, itself included; any other type is
        // compared by identity through Object.
        if (obj instanceof GeoPoint) {
            return coordinateText != null && coordinateText.equals(((GeoPoint) obj).coordinateText);
        } else
            return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses the same text as equals, so equal points share a hash code.
        return coordinateText != null ? coordinateText.hashCode() : super.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the stored text as given, not a string rebuilt from the floats.
        return coordinateText;
    }
}
