package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Polyline (see maps.SupportMapFragment).
 */
public final class Polyline {
    /**
     * Only the points are kept; the real polyline also keeps width and colour.
     */
    private List<LatLng> points;

    public Polyline(PolylineOptions options) {
        this.points = options.points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
