package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' CameraUpdate (see SupportMapFragment): the stand-in map has no camera
 * to move, so an update holds nothing.
 */
public final class CameraUpdate {
    CameraUpdate() {
    }
}
