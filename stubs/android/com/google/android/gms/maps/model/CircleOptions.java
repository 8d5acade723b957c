package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CircleOptions (see maps.SupportMapFragment).
 */
public final class CircleOptions {
    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /**
     * Stroke width and fill colour are ignored here, unlike Google Maps.
     */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
