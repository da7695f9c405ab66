/*
 * An immutable value: both coordinates are final, set only by the constructor, with no range
 * checks.
 */
package com.ixneren.readerapi.entity;

/**
 * A latitude/longitude pair in degrees.
 */
public class LocationInfo {
    private final double lat;
    private final double lon;

    public LocationInfo(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
}
