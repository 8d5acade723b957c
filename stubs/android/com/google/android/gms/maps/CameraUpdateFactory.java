package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (see SupportMapFragment).
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Unlike Google Maps, every method here ignores its arguments and returns an update that holds
     * nothing.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate();
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate();
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate();
    }
}
