package com.norvolia.android.beretta.gunpod2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Coordinates are divided by 1,000,000, so LatLng fields must hold microdegrees; 45123456 becomes
 * 45.123456 degrees.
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
		Location.distanceBetween((double) loc.latitude / 1000000d, (double) loc.longitude / 1000000d, 
				(double) dest.latitude / 1000000d, (double) dest.longitude / 1000000d, res);
		return res[1];
	}
	
	/**
	 * Calculates the distance between the given locations.
	 * @param loc Start location
	 * @param dest End location
	 */
	public static double distance(LatLng loc, LatLng dest) {
		float[] res = new float[1];
		Location.distanceBetween((double) loc.latitude / 1000000d, (double) loc.longitude / 1000000d,
				(double) dest.latitude / 1000000d, (double) dest.longitude / 1000000d, res);
		// Distance in metres, returned as a float widened to double.
		return res[0];
	}
}
