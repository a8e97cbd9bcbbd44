/*
 * Holds the last latitude and longitude and whether both are in range. Each call to set replaces
 * both values and works out validity again.
 */
package com.calvezo.app.api.model;

/**
 * The device's last known position; the init request sends it once it is valid.
 */
public class Location {

    private double mLatitude;
    private double mLongitude;
    private boolean mValid;

    public void set(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        // A NaN coordinate fails the comparison, so it makes the location invalid.
        mValid = Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public boolean isValid() {
        return mValid;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
