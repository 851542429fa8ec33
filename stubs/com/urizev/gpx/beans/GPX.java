/*
 * Stand-in for com.urizev.gpx.beans.GPX (GPX parser library, not served): a parsed GPX document,
 * holding its routes.
 */
package com.urizev.gpx.beans;

import java.util.HashSet;

public class GPX {

	private final HashSet<Route> routes = new HashSet<Route>();

	public HashSet<Route> getRoutes() {
		return routes;
	}
}
