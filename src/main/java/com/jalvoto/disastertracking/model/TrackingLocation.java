/*
 * Copies a Location's coordinates and provider name at construction, so the snapshot does not
 * follow later changes to that object.
 */
package com.jalvoto.disastertracking.model;

import android.location.Location;

import java.io.Serializable;

/**
 * A device location as broadcast by LocationService
 */
public class TrackingLocation implements Serializable {

	/**
	 * Being Serializable lets it travel as the "data" intent extra.
	 */
	private static final long serialVersionUID = 1L;

	private double latitude;
	private double longitude;
	private String provider;

	public TrackingLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.provider = location.getProvider();
	}

	public double getLocationLatitude() {
		return latitude;
	}

	public double getLocationLongitude() {
		return longitude;
	}

	public String getLocationProvider() {
		return provider;
	}
}
