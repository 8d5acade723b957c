package com.norvolia.android.beretta.gunpod2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * LatLng fields hold degrees, e.g. 45.123456.
 */
public class GeoUtils {

	/**
	 * Bearing angle calculation
	 * @param loc Start location
	 * @param dest End location
	 * @return Bearing angle in degrees
	 */
	public static float initialBearing(LatLng loc, LatLng dest) {
		// Location.distanceBetween writes the initial bearing to the second slot, so the array
		// needs two elements.
		float[] res = new float[2];
		Location.distanceBetween(loc.latitude, loc.longitude, dest.latitude, dest.longitude, res);
		return res[1];
	}
	
	/**
	 * Calculates the distance between the given locations.
	 * @param loc Start location
	 * @param dest End location
	 */
	public static double distance(LatLng loc, LatLng dest) {
		float[] res = new float[1];
		Location.distanceBetween(loc.latitude, loc.longitude, dest.latitude, dest.longitude, res);
		// Distance in metres, returned as a float widened to double.
		return res[0];
	}
}
