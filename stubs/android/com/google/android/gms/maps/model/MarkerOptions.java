package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions (see maps.SupportMapFragment).
 */
public final class MarkerOptions {
    BitmapDescriptor icon;

    /**
     * The position and the draggable flag are dropped here, unlike Google Maps.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
