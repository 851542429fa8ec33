/*
 * Stand-in for com.urizev.gpx.beans.Waypoint (GPX parser library, not served): a GPX point with
 * its name, description, position (degrees) and elevation (metres, as GPX gives it).
 */
package com.urizev.gpx.beans;

public class Waypoint {

	private String name;
	private String description;
	private Double latitude;
	private Double longitude;
	private Double elevation;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getElevation() {
		return elevation;
	}

	public void setElevation(Double elevation) {
		this.elevation = elevation;
	}
}
