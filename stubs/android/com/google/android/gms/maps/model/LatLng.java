package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps LatLng (Google Play services is not on these hosts): a plain pair
 * of doubles. It does not clamp, since the app also keeps microdegrees in it.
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
        return latitude + " " + longitude;
    }
}
