/*
 * Shows the current shooting session on a Google map: one marker per stored event that has
 * coordinates, a filled circle at the newest track point, and a camera that follows GPS fixes. The
 * GoogleMap arrives asynchronously in onMapReady, so the drawing methods return early while map is
 * null, and onMapReady draws everything once it is set. Two broadcast receivers registered in
 * onViewCreated redraw the markers on event broadcasts and move the circle on position broadcasts.
 * GPS updates and the preference listener that reapplies the map type run only between onResume
 * and onPause.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;


import java.util.ArrayList;
import java.util.Iterator;

public class MapFragment extends SupportMapFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener, OnMapReadyCallback {
    private GoogleMap map;
    /**
     * True until the first non-null fix after the map is ready has zoomed the camera to 18;
     * onViewCreated resets it so a recreated view zooms in again.
     */
    private boolean firstFix = true;
    /**
     * Added on the first redraw that finds both a track point and a ready map, then only recentred
     * by later redraws.
     */
    private Circle accuracyCircle = null;

    private PositionReceiver positionReceiver = new PositionReceiver();
    private EventReceiver eventReceiver = new EventReceiver();

    /**
     * Markers currently on the map; refreshMarkers removes every one of them and rebuilds the list
     * from the database.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Requests the map if it is not ready yet and centres the camera on the device's current location
     */
    private void moveToLastLocation() {
        // If the map is not set yet, it is requested from the child fragment with id map, and
        // onMapReady receives it.
        if(this.map == null) {
            ((SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        }

        // The location layer needs the location permission
        if (!MediaUtils.hasLocationPermission(this.getContext())) return;
        this.map.setMyLocationEnabled(true);
        // getMyLocation returns null until the location layer has a fix, in which case the camera
        // is left where it is.
        Location location = this.map.getMyLocation();
        if(location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Zoom 15 here, while the first fix in onLocationChanged animates to 18.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /**
     * Applies the map type based on the current preferences
     */
    private void applyMapType() {
        if(this.map == null) return;

        // The stored value is a view resource id, not a GoogleMap constant; any id not listed
        // falls through to default and leaves the current type unchanged.
        int mapType =  PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getInt("map.type", R.id.satellite);
        switch(mapType) {
            case R.id.hybrid:
                this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.terrain:
                this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.satellite:
                this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.normal:
                this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            default: break;
        }
    }

    /**
     * Rebuilds all markers from scratch: removes the old ones, queries the session's events, and
     * adds one marker per row that has both coordinates, skipping rows missing either.
     */
    private void refreshMarkers() {
        if(this.map == null) return;

        // Remove any stale markers
        Marker marker;
        for(Iterator<Marker> it = this.markers.iterator(); it.hasNext();) {
            marker = it.next();
            marker.remove();
        }
        this.markers.clear();

        Cursor cursor = MainApplication.getInstance().getDbHelper().queryEvents(ShootingSession.getInstance().getUserId(), ShootingSession.getInstance().getSessionId());
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int glyph;
                MarkerOptions mo;
                do {
                    // column 3 holds the longitude, column 4 the latitude
                    if(!cursor.isNull(3) && !cursor.isNull(4)) {
                        // The icon is ic_marker when column 5 is null; otherwise it is ic_marker3
                        // if column 7 is positive and ic_marker2 if not, e.g. column 7 = 0 gives
                        // ic_marker2.
                        glyph = R.drawable.ic_marker;
                        if(!cursor.isNull(5)) {
                            glyph = cursor.getInt(7) > 0 ? R.drawable.ic_marker3 : R.drawable.ic_marker2;
                        }
                        this.map.getMyLocation();
                        mo = new MarkerOptions();
                        // LatLng takes latitude first, so column 4 is passed before column 3.
                        mo.position(new LatLng(cursor.getDouble(4), cursor.getDouble(3)));
                        mo.icon(BitmapDescriptorFactory.fromResource(glyph));
                        mo.draggable(false);
                        this.markers.add(map.addMarker(mo));
                    }
                }
                while(cursor.moveToNext());
            }
            // The cursor is closed once every row has been read; a null cursor leaves the map with
            // no markers.
            cursor.close();
        }
    }

    /**
     * Refreshes the accuracy "circle" on the map
     */
    private void refreshAccuracyCircle() {
        // The circle is created once and afterwards only moved. Until the map is ready nothing is
        // drawn, and position broadcasts arriving then are dropped, as are those with no track
        // point.
        if (ShootingSession.getInstance().getTrack().isEmpty()) return;
        if (accuracyCircle != null) {
            // The last element of the track is the newest position, e.g. a track of 3 points
            // centres the circle on index 2.
            this.accuracyCircle.setCenter(ShootingSession.getInstance().getTrack().get(ShootingSession.getInstance().getTrack().size() - 1));
        } else {
            if(this.map == null) return;
            CircleOptions options = new CircleOptions();
            options.center(ShootingSession.getInstance().getTrack().get(ShootingSession.getInstance().getTrack().size() - 1));
            options.strokeWidth(10.0F);
            // Alpha 112 of 255 makes the fill about 44% opaque, so the map stays visible beneath
            // it.
            options.fillColor(Color.argb(112, 51, 181, 229));
            this.accuracyCircle = map.addCircle(options);
        }
    }

    @Override
    public void onDestroyView() {
        this.getActivity().unregisterReceiver(positionReceiver);
        this.getActivity().unregisterReceiver(eventReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The updates asked for in onResume stop here
        ((LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        // Paired with the register in onResume, so map type changes are applied only while the
        // fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(this.getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationManager locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS updates come no more often than every 1000 ms and only after at least 1 m of
        // movement, and only with the location permission.
        if (MediaUtils.hasLocationPermission(this.getContext())) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
        }

        PreferenceManager.getDefaultSharedPreferences(this.getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Reset so that the first fix after the view is recreated zooms in again.
        this.firstFix = true;

        this.applyMapType();

        if(this.map != null) {
            // The last known GPS fix may be null, which onLocationChanged ignores.
            if(MediaUtils.hasLocationPermission(this.getContext())) {
                LocationManager locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
                Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Feeds the last known fix through the same path as live updates, so the camera
                // jumps to it at once.
                this.onLocationChanged(l);
                this.refreshAccuracyCircle();
                this.refreshMarkers();
            }
        }

        // Both receivers are unregistered in onDestroyView().
        this.getActivity().registerReceiver(positionReceiver, new IntentFilter("com.norvolia.android.beretta.gunpod2.position"));
        this.getActivity().registerReceiver(eventReceiver, new IntentFilter("com.norvolia.android.beretta.gunpod2.event"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is requested from this fragment itself; onMapReady receives it.
        this.getMapAsync(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(this.map == null) return;

        if(location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng latLng = new LatLng(latitude, longitude);

            // Every fix recentres the camera without animation and keeps the current zoom.
            this.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

            if (firstFix) {
                this.map.animateCamera(CameraUpdateFactory.zoomTo(18.0F));
                firstFix = false;
            }
        }
    }

    /**
     * Provider status changes are not acted on; these three callbacks exist only to satisfy
     * LocationListener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        this.applyMapType();
        // The map usually comes after the view, so the session drawn so far goes on it now
        this.refreshAccuracyCircle();
        this.refreshMarkers();
        // Runs after the map is set, so the location layer can be enabled and the camera centred
        // at zoom 15.
        this.moveToLastLocation();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other preference key are ignored.
        if("map.type".equals(key)) this.applyMapType();
    }

    /**
     * Ignores the intent's contents and rebuilds every marker from the database.
     */
    class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MapFragment.this.refreshMarkers();
        }
    }

    /**
     * Ignores the intent's contents; the position comes from the last point of the session track.
     */
    class PositionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MapFragment.this.refreshAccuracyCircle();
        }
    }
}
