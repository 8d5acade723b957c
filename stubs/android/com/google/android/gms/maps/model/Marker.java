package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (see maps.SupportMapFragment): a marker kept on its map until
 * removed.
 */
public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public int getIconResourceId() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }

    public void remove() {
        map.remove(this);
    }
}
