package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Circle (see maps.SupportMapFragment).
 */
public final class Circle {
    /**
     * Only the centre is kept; the real circle also keeps radius and colours.
     */
    private LatLng center;

    public Circle(CircleOptions options) {
        this.center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public LatLng getCenter() {
        return center;
    }
}
