package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (see SupportMapFragment): draws nothing and moves no
 * camera, but keeps its markers, circles, polylines and map type, and reports the device's last
 * GPS fix as its location once that layer is on, which, as on the real map, needs a location
 * permission.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // as the real map: the location layer needs a location permission
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        return myLocationEnabled ? ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    }

    /**
     * Both camera calls do nothing here, while the real map moves its camera.
     */
    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * The real GoogleMap has no getters for markers, circles or polylines. These three let code
     * read back what was added.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }
}
