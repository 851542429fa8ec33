/*
 * Keeps an ordered list of GeoPoint vertices, read as a closed ring where the last vertex joins
 * the first, and tests whether a point lies inside it by ray casting on raw latitude and longitude
 * values, so edges are straight lines in degree space. Vertices come in through add, addAll or
 * setPoints, and contains reads whatever the list holds at call time.
 */
package com.ixvovo.commons.geography;

import com.ixvovo.commons.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Polygon implements Serializable {

	private static final long serialVersionUID = 2016080201751007147L;

	private List<GeoPoint> points;
	
	public Polygon() {
		points = new ArrayList<GeoPoint>();
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = points;
	}

	public void add(GeoPoint p) {
		if (p != null) {
			// Stores a copy, so later changes to the caller's GeoPoint don't move the vertex;
			// addAll below stores the caller's own instances.
			points.add(new GeoPoint(p.latitude,p.longitude));
		}
	}
	
	public void addAll(Collection<GeoPoint> points) {
		if (points != null) {
			this.points.addAll(points);
		}
	}
	
	public void clear() {
		points.clear();
	}
	
	public void logPoints(String prefix) {
		for (GeoPoint pt : points) {
			Log.v(this,"%s %.7f° %.7f°", prefix, pt.latitude, pt.longitude);
		}
	}
	
	// Ray casting: each edge crossed on one side of p toggles the inside state
	public boolean contains(GeoPoint p) {
		// An empty ring returns false; for index 0 the previous vertex is the last one, which
		// closes the ring.
		boolean inside = false;
		for (int i=0; i<points.size(); i++) {
			GeoPoint current = points.get(i);
			GeoPoint previous = points.get( (i==0) ? points.size()-1 : i-1);
			// Only edges whose ends lie strictly on opposite sides of p's latitude count, which
			// also keeps the divisor nonzero; the second test checks the crossing lies east of p,
			// e.g. an edge from (0,10) to (10,10) with p = (5,2) crosses at longitude 10 > 2 and
			// toggles.
			if (
					( (current.latitude > p.latitude) != (previous.latitude > p.latitude) )
					&& (p.longitude < (previous.longitude - current.longitude) * (p.latitude - current.latitude) / (previous.latitude-current.latitude) + current.longitude)
					) {
				inside = (inside) ? false : true;
			}
		}
		return inside;
	}
}
