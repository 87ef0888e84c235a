/*
 * Holds one set of search filters as plain fields with getters and setters, value equality, and a
 * copying clone. Defaults of -1 mark gender and both age bounds as unset, and the search row
 * checks for -1 to fill them in. Coordinates of 0 mean no location has been chosen.
 */
package app.search;

import java.util.Objects;

/**
 * clone copies field by field. Every field is a primitive or an immutable String, so the copy
 * shares no mutable state with the original.
 */
public class SearchPreferences implements Cloneable {

    private float latitude = 0;
    private float longitude = 0;
    private String city;

    private int gender = -1;
    private int intention = -2;

    private int ageFrom = -1;
    private int ageTo = -1;

    private int radius = 0;
    /**
     * There is no setter for this field, so it keeps its default of -1.
     */
    private int sortIndex = -1;

    public float getLatitude()
    {
        return latitude;
    }

    public float getLongitude()
    {
        return longitude;
    }

    /**
     * Any non-zero coordinate overrides the stored radius, and -1 is returned. With both
     * coordinates at 0, the stored radius (0 by default) is returned.
     */
    public int getRadius()
    {
        if (latitude != 0 || longitude != 0)
        {
            return -1;
        }
        return radius;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public int getAgeFrom()
    {
        return ageFrom;
    }

    public int getAgeTo()
    {
        return ageTo;
    }


    /**
     * Compares every field, using the raw radius field rather than getRadius. Float.compare treats
     * 0.0f and -0.0f as different. The search row relies on this method to decide whether edits
     * differ from the cached filter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchPreferences settings = (SearchPreferences) o;
        return Float.compare(settings.latitude, latitude) == 0 &&
                Float.compare(settings.longitude, longitude) == 0 &&
                gender == settings.gender &&
                intention == settings.intention &&
                ageFrom == settings.ageFrom &&
                ageTo == settings.ageTo &&
                radius == settings.radius && sortIndex == settings.sortIndex &&
                Objects.equals(city, settings.city);
    }

    public String getCity() {
        return city;
    }

    public int getGender() {
        return gender;
    }

    public int getIntention() {
        return intention;
    }

    /**
     * Hashes the same fields that equals compares, which keeps the two methods consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(city, latitude, longitude, gender, intention, ageFrom, ageTo, radius, sortIndex);
    }

    public int getSortIndex() {
        return this.sortIndex;
    }

    /** The search settings offer no online-only filter, so searches include offline users. */
    public boolean getOnlineOnly() {
        return false;
    }

    public void setLatitude(float lat)
    {
        this.latitude = lat;
    }

    public void setLongitude(float lon)
    {
        this.longitude = lon;
    }

    public void setAgeFrom(int ageFrom)
    {
        this.ageFrom = ageFrom;
    }

    public void setAgeTo(int ageTo)
    {
        this.ageTo = ageTo;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public void setGender(int gender)
    {
        this.gender = gender;
    }

    public void setIntention(int intention)
    {
        this.intention = intention;
    }
}
