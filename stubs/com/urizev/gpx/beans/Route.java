/*
 * Stand-in for com.urizev.gpx.beans.Route (GPX parser library, not served): a GPX route, its points
 * in file order.
 */
package com.urizev.gpx.beans;

import java.util.ArrayList;

public class Route {

	private final ArrayList<Waypoint> routePoints = new ArrayList<Waypoint>();

	public ArrayList<Waypoint> getRoutePoints() {
		return routePoints;
	}
}
