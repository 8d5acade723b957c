/*
 * Shows one shooting session on a Google map: the session's recorded path as a translucent
 * polyline and its events as markers. When the map arrives in onMapReady, the session id comes
 * from the hosting activity's intent and the map type from default shared preferences. The route
 * is then drawn, followed by the markers. The markers are reloaded on each event broadcast
 * received while the view exists, and the map type is reapplied when the "map.type" preference
 * changes between onResume and onPause.
 */
package com.norvolia.android.beretta.gunpod2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragment extends SupportMapFragment implements 
		SharedPreferences.OnSharedPreferenceChangeListener, OnMapReadyCallback {
	
	/**
	 * Null until onMapReady stores the map delivered by getMapAsync; applyMapType and loadMarkers
	 * do nothing while it is null.
	 */
	private GoogleMap map = null;
	/**
	 * True until the first drawRoute call that finds a non-empty path; after that the camera is no
	 * longer moved by drawRoute.
	 */
	private boolean centerPending = true;
	/**
	 * Set from the "session_id" intent extra in onMapReady, and -1 when that extra is absent.
	 */
	private long sessionId = -1;
	private Polyline routeLine = null;
	private MarkerReloadReceiver markerReceiver = new MarkerReloadReceiver();
	/**
	 * Markers added by loadMarkers; each reload removes every one of these from the map before
	 * adding the current events.
	 */
	private ArrayList<Marker> markers =
			new ArrayList<Marker>();
	
	/**
	 * Ensures we have a map.
	 */
	private void ensureMap() {
		if (map == null) {
		    SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		    mapFragment.getMapAsync(this);
		}
	}
	
	/**
	 * Applies current map type.
	 */
	private void applyMapType() {
		if (map != null) {
			// The preference stores a layout view id rather than a GoogleMap constant, defaulting
			// to R.id.satellite; a stored id matching no case leaves the map type unchanged.
			switch (PreferenceManager.getDefaultSharedPreferences
					(getActivity()).getInt("map.type", R.id.satellite)) {
				case R.id.hybrid:
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				case R.id.normal:
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case R.id.terrain:
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
				case R.id.satellite:
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
			}
		}
	}
	
	/**
	 * Loads markers from database
	 */
	private void loadMarkers() {
		if (map != null) {
			
			for (Marker marker : markers) {
				marker.remove();
			}
			
			// Events are queried by current user and session; a null cursor means nothing is drawn
			// and nothing needs closing.
			Cursor events = MainApplication.getInstance().getDbHelper()
					.queryEvents(ShootingSession.getInstance().getUserId(), sessionId);
			if (events != null) {
				
				if (events.moveToFirst()) {
					do {
						
						// Rows missing either coordinate column are skipped; continue inside a
						// do-while still evaluates moveToNext, so the loop advances.
						if (events.isNull(3) || events.isNull(4)) {
							continue;
						}
						
						int drawable = R.drawable.ic_marker;
						
						// Icon choice: column 5 null gives ic_marker, otherwise column 7 greater
						// than 0 gives ic_marker3 and anything else ic_marker2.
						if (!events.isNull(5)) {
							drawable = events.getInt(7) > 0 ? R.drawable.ic_marker3 : R.drawable.ic_marker2;
						}
						
						// Column 4 is used as latitude and column 3 as longitude.
						markers.add(map.addMarker(new MarkerOptions().position(new LatLng(events.
								getDouble(4), events.getDouble(3))).icon
								(BitmapDescriptorFactory.fromResource(drawable)).draggable(true)));
						
					} while (events.moveToNext());
				}
				
				events.close();
			}
		}
	}
	
	/**
	 * Draws the route for the shooting session.
	 */
	private void drawRoute() {
		
		List<LatLng> path = MainApplication.getInstance().getDbHelper().
				getSessionPath(ShootingSession.getInstance().getUserId(), sessionId);
		
		if (routeLine != null) {
			
			routeLine.setPoints(path);
			routeLine = null;
			
		} else if (map != null) {
			
			// Alpha 112 of 255 makes the line about 44% opaque so the map stays visible under it.
			routeLine = map.addPolyline(new PolylineOptions().addAll(path).width(10.0F).
				color(Color.argb(112, 51, 181, 229)));
		}
		
		// Centers on the first path point only, e.g. a 50-point path puts path.get(0) in view at
		// zoom level 18.
		if (centerPending && path.size() > 0) {
			
			map.moveCamera(CameraUpdateFactory.newLatLng(path.get(0)));
			map.animateCamera(CameraUpdateFactory.zoomTo(18.0F));
			centerPending = false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map comes back asynchronously through onMapReady, which does all the drawing.
		getMapAsync(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Paired with the unregister in onDestroyView(); each broadcast reloads the markers.
		getActivity().registerReceiver(markerReceiver,
				new IntentFilter("com.norvolia.android.beretta.gunpod2.event"));
	}
	
	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(markerReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause(), so preference changes are observed only between the
		// two calls.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		ensureMap();
		sessionId = getActivity().getIntent().getLongExtra("session_id", -1);
		applyMapType();
		
		if (map != null) {
			
			// The route is drawn before the markers.
			drawRoute();
			loadMarkers();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Any other preference key is ignored.
		if ("map.type".equals(key)) {
			applyMapType();
		}
	}
	
	/**
	 * Reloads the markers when an event is broadcast
	 */
	class MarkerReloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Has no effect until onMapReady has set the map.
			loadMarkers();
		}
	}
	
}
