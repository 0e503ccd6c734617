package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps SDK's coordinate pair (the Maps renderer is not served).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
