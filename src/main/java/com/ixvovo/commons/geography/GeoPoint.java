/*
 * Holds a latitude and longitude pair as public mutable fields that can be serialized, built from
 * explicit values or from an Android Location's coordinates.
 */
package com.ixvovo.commons.geography;

import android.location.Location;

import java.io.Serializable;

public class GeoPoint implements Serializable {

	private static final long serialVersionUID = 1470138703L;

	public double longitude,latitude;
	
	public GeoPoint() {
	}
	
	/**
	 * Arguments go latitude first, then longitude, which is the reverse of the field declaration
	 * order, so swapped arguments give a mirrored point with no error.
	 */
	public GeoPoint(double lat, double lon) {
		super();
		this.longitude = lon;
		this.latitude = lat;
	}
	
	public GeoPoint(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}
}
