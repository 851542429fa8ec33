/*
 * Holds an ordered ring of SPoint vertices in integer coordinates, tests point containment by ray
 * casting, and builds an inset copy. inset walks each vertex with its previous and next neighbour,
 * insetCorner shifts the two edges meeting there by the given distance along their normals, and
 * getIntersection finds where the shifted lines meet; that point becomes the new vertex.
 * Coordinates are truncated to int on the way in and out, so results can move by up to one unit.
 */
package com.ixvovo.commons.graphics;

import android.graphics.Point;
import android.graphics.PointF;

import com.ixvovo.commons.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Polygon implements Serializable {

	private static final long serialVersionUID = 2015370501751007147L;

	private List<SPoint> points;
	
	public Polygon() {
		points = new ArrayList<SPoint>();
	}

	public List<SPoint> getPoints() {
		return points;
	}

	public void setPoints(List<SPoint> points) {
		this.points = points;
	}

	/**
	 * Shifts edge a1→a2 and edge a2→b2 by distance a along the normal (dy, -dx)/length, so the
	 * side depends on vertex order and the sign of a. Example: corner (0,0),(10,0),(10,10) with a
	 * = 2 moves the first edge to y = -2 and the second to x = 12, giving (12,-2). Returns null
	 * when either edge has zero length, as with a repeated vertex.
	 */
	private PointF insetCorner(double xa1, double ya1, double xa2, double ya2, double xb2, double yb2, double a) {
		PointF result;
		// For length a
		double ea_dx = (xa2-xa1);
        double ea_dy = (ya2-ya1);
        double norm_a = Math.sqrt(ea_dx*ea_dx + ea_dy*ea_dy);
		// For length b
		double eb_dx = (xb2-xa2);
        double eb_dy = (yb2-ya2);
        double norm_b = Math.sqrt(eb_dx*eb_dx + eb_dy*eb_dy);
        // If one of the points is the same, no intersection
        if ( (norm_a == 0) || (norm_b == 0) ) result = null;
        else {
        	// use a/norm(a) to scale the offset (scale)
        	double xa1_a = xa1+(ea_dy/norm_a*a);
        	double xa2_a = xa2+(ea_dy/norm_a*a);
        	double ya1_a = ya1+(-ea_dx/norm_a*a);
        	double ya2_a = ya2+(-ea_dx/norm_a*a);
        	double xb1_a = xa2+(eb_dy/norm_b*a);
        	double xb2_a = xb2+(eb_dy/norm_b*a);
        	double yb1_a = ya2+(-eb_dx/norm_b*a);
        	double yb2_a = yb2+(-eb_dx/norm_b*a);
        	// Collinear edges running on in the same direction give the same shifted point at a2,
        	// and getIntersection would treat them as parallel and return null, so that point is
        	// used directly.
        	if ( (xa2_a == xb1_a) && (ya2_a == yb1_a) ) {
        		result = new PointF((float)xa2_a, (float)ya2_a);
        	} else {
            	result = getIntersection(xa1_a, ya1_a, xa2_a, ya2_a, xb1_a, yb1_a, xb2_a, yb2_a);
        	}
        }
        return result;
	}

	/**
	 * Finds where the two infinite lines through A and B meet, not the segments, so the point may
	 * lie beyond either segment's ends; returns null for a zero-length segment or parallel lines.
	 */
	private PointF getIntersection(double xa1, double ya1, double xa2, double ya2, double xb1, double yb1, double xb2, double yb2) {
		PointF result;
		// Check whether points are the same
		if ( ((xa1 == xa2) && (ya1 == ya2)) || ((xb1 == xb2) && (yb1 == yb2))  ) {
			result = null;
		} else {
			// Translate coordinates to assume the first point p1 is origin [0,0]
			double ea_dx = (xa2-xa1);
	        double ea_dy = (ya2-ya1);
	        double eb1_dx = (xb1-xa1);
	        double eb1_dy = (yb1-ya1);
	        double eb2_dx = (xb2-xa1);
	        double eb2_dy = (yb2-ya1);
	        // Rotate all points so that segment A lies on the X axis
	        double norm_a = Math.sqrt(ea_dx*ea_dx + ea_dy*ea_dy);
	        double cos_a = ea_dx/norm_a;
	        double sin_a = ea_dy/norm_a;
	        // Rotating by minus A's angle puts A on the positive X axis, so B's rotated y values
	        // alone show where it crosses A's line.
	        double eb1_dx_new = eb1_dx*cos_a + eb1_dy*sin_a;
	        double eb1_dy_new = eb1_dy*cos_a - eb1_dx*sin_a;
	        double eb2_dx_new = eb2_dx*cos_a + eb2_dy*sin_a;
	        double eb2_dy_new = eb2_dy*cos_a - eb2_dx*sin_a;
	        // Equal rotated y values mean B runs parallel to A; the test is an exact
	        // floating-point comparison.
	        if (eb2_dy_new == eb1_dy_new) {
	        	// -- Parallel lines
	        	result = null;
	        } else {
		        // Where line B crosses the X axis (y=0)
		        double xb_new = eb2_dx_new + (eb1_dx_new - eb2_dx_new) * eb2_dy_new / (eb2_dy_new - eb1_dy_new);

		        // Rotate back and translate point to xa1
		        double xb_translated = xa1 + xb_new * cos_a;
		        // xb_new interpolates along B from b2 toward b1 to where rotated y is zero; in the
		        // example, A from (0,-2) to (10,-2) and B from (12,0) to (12,10) give rotated y
		        // values 2 and 12, so xb_new = 12 and the result is (12,-2).
		        double yb_translated = ya1 + xb_new * sin_a;

		        result = new PointF((float)xb_translated, (float)yb_translated);
	        }
		}
		return result;		
	}

	
	public void add(SPoint p) {
		if (p != null) {
			// Stores a copy of the point; addAll below keeps the caller's instances.
			points.add(new SPoint(p.x,p.y));
		}
	}
	
	public void addAll(Collection<SPoint> points) {
		if (points != null) {
			this.points.addAll(points);
		}
	}
	
	public void clear() {
		points.clear();
	}
	
	public void logPoints(String prefix) {
		for (SPoint pt : points) {
			Log.v(this,"%s %d %d", prefix, pt.getX(), pt.getY());
		}
	}
	
	// Ray casting: each edge crossed on one side of p toggles the inside state
	public boolean contains(Point p) {
		// An empty ring returns false; for index 0 the previous vertex is the last one.
		boolean inside = false;
		for (int i=0; i<points.size(); i++) {
			SPoint current = points.get(i);
			SPoint previous = points.get( (i==0) ? points.size()-1 : i-1);
			// Strict y comparisons keep the divisor nonzero; the crossing offset is cast to int
			// before current.x is added, truncating toward zero, so points within one unit of an
			// edge can land on either side.
			if (
					( (current.y > p.y) != (previous.y > p.y) )
					&& (p.x < (int) ((float) (previous.x - current.x) * (p.y - current.y) / (previous.y-current.y) ) + current.x)
					) {
				inside = (inside) ? false : true;
			}
		}
		return inside;
	}

	// Offsets every edge by A and joins consecutive offset edges at their intersection
	public Polygon inset(double A) {
		Polygon result;
		// Fewer than three vertices returns null rather than an empty polygon.
		if (points.size() < 3) result = null;
		else {
			int[] x_points = new int[points.size()];
			int[] y_points = new int[points.size()];
			
		    for (int i=0; i<points.size(); i++) {
		    	// Copies the vertex coordinates into int arrays, truncating them, so the loop
		    	// below can reach neighbours by index.
		    	x_points[i] = (int) points.get(i).x;
		    	y_points[i] = (int) points.get(i).y;
		    }
		    
		    double x_p, y_p; 
		    // q and r start at the last and first vertices, so the first pass has p = last, q =
		    // first, r = second, and the result's vertices follow the source order.
		    double x_q = x_points[x_points.length-1];
		    double y_q = y_points[y_points.length-1];
		    double x_r = x_points[0];
		    double y_r = y_points[0];
		    
		    result = new Polygon();
		    
		    for (int i=0; i<points.size(); i++) {
		    	x_p = x_q;
		    	y_p = y_q;
		    	x_q = x_r;
		    	y_q = y_r;
		    	// The modulo makes r wrap to the first vertex on the last pass, closing the ring.
		    	x_r = x_points[(i+1)%points.size()];
		    	y_r = y_points[(i+1)%points.size()];
		    	
		    	PointF result_point = insetCorner(x_p, y_p, x_q, y_q, x_r, y_r, A);
		    	// Corners with no intersection, from zero-length or parallel edges, are dropped,
		    	// so the result can have fewer vertices than the source.
		    	if (result_point != null) {
			    	SPoint newPoint = new SPoint((int)result_point.x,(int)result_point.y);
			    	result.add(newPoint);
		    	}
		    }
		}
		return result;
	}

}
