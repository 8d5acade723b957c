package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps LatLng (Google Play services is not on these hosts): a pair of
 * degrees that, as the real class, clamps the latitude to [-90, 90] and brings the longitude into
 * [-180, 180).
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public String toString() {
        return latitude + " " + longitude;
    }
}
