/*
 * Draws a flight path or track as one stroked line over the map, above the waypoint symbols drawn
 * by the parent overlay, and labels the waypoints found in the same list. Three paints are kept in
 * step. paint strokes the line. A copy of it goes to the parent for the symbols. wpPaint is
 * derived from paint, with full opacity and fill style, and draws waypoint names and squares. The
 * style setters forward to each of these, and setPaint rebuilds the other two from the new line
 * paint.
 */
package com.zalrito.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;

import com.zalrito.navigation.Waypoint;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class FpAndTrackMapOverlay extends MarkersMapOverlay
{
	
	/**
	 * Raw list that mixes Location and Waypoint elements in drawing order; draw skips any other
	 * element type. The reference is kept, not copied, so changes the owner makes to the list show
	 * on the next draw.
	 */
	private ArrayList path;
	
	private Paint paint = null;
	private Paint wpPaint = null;

	public FpAndTrackMapOverlay(Context ctx)
	{
		super(ctx);
		
		initDefaultPaint();
	}

	public FpAndTrackMapOverlay(ResourceProxy pResourceProxy)
	{
		super(pResourceProxy);
		
		initDefaultPaint();
	}
	
	public void setPath(ArrayList path)
	{
		this.path = path;
	}
	
	public void setPaint(Paint linePaint)
	{
		if (linePaint != null) {
			// The caller's Paint is copied so later changes to it don't alter the track. The
			// parent copies it again and rebuilds its text paint, and createWpPaint then resets
			// wpPaint to 40 px bold text, so any earlier setTextSize or setTypeface on it is lost.
			this.paint = new Paint(linePaint);
			super.setLinePaint(this.paint);
		
			createWpPaint();
		}
	}
	
	@Override
	public void setARGB(int alpha, int red, int green, int blue)
	{
		paint.setARGB(alpha, red, green, blue);
		super.setARGB(alpha, red, green, blue);
		wpPaint.setARGB(255, red, green, blue);
	}
	
	@Override
	public void setAlpha(int alpha)
	{
		super.setAlpha(alpha);
		paint.setAlpha(alpha);
	}
	
	@Override
	public void setColor(int color)
	{
		paint.setColor(color);
		super.setColor(color);
		wpPaint.setColor(color);
	}
	
	public void setStrokeWidth(float width)
	{
		paint.setStrokeWidth(width);
		wpPaint.setStrokeWidth(width);
		// Symbol sizes scale with the line: a width of 6 gives symbol strokes of 4 and a symbol
		// size of 24.
		super.setSymbolLineWidth(2.0f * width / 3.0f);
		super.setSymbolSize(4 * width);
	}
	
	public void setPathEffect(PathEffect effect)
	{
		paint.setPathEffect(effect);
	}
	
	@Override
	public void setTextSize(float textSize)
	{
		// Only this overlay's waypoint labels change; the parent's marker names keep their own
		// text size.
		wpPaint.setTextSize(textSize);
	}
	
	@Override
	public Typeface setTypeface(Typeface typeface)
	{
		return wpPaint.setTypeface(typeface);
	}
	
	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow)
	{
		// The markers are drawn first, so the track line and its labels end up on top of them.
		super.draw(c, mapView, shadow);
		
		if (paint == null) {
			initDefaultPaint();
		}
		
		if (!shadow && path != null) {
			
			// Pixel positions are projected again on every draw, so the line follows panning and
			// zooming.
			Path path = new Path();
			Point locPoint = new Point();
			
			boolean first = true;
			
			for (Object o : this.path) {
			
				if (o instanceof Location) {
					Location location = (Location) o;
			
					GeoPoint locGeoPoint = new GeoPoint(location);
					mapView.getProjection().toPixels(locGeoPoint, locPoint);
					
					// The first Location starts the line, and each later one adds a straight
					// segment.
					if (first) {
						path.moveTo(locPoint.x, locPoint.y);
						
						first = false;
					} else {
						path.lineTo(locPoint.x, locPoint.y);
					}
				}
				
				if (o instanceof Waypoint) {
					Waypoint wp = (Waypoint) o;
					
					String name = wp.getName();
					
					// The label and square go at locPoint, the pixel position of the latest
					// Location in the list, which stays (0,0) if none came before. With the
					// default stroke of 4, the square spans 8 px and the text starts 6 px to the
					// right of the point.
					float w = paint.getStrokeWidth();
					
					c.drawText(name, locPoint.x + 1.5f * w, locPoint.y + wpPaint.getTextSize() / 3.0f, wpPaint);
					c.drawRect(locPoint.x - w, locPoint.y - w, locPoint.x + w, locPoint.y + w, wpPaint);
				}
				
				
			}
			
			// The whole line is stroked in one call after the loop, using the semi-transparent
			// line paint.
			c.drawPath(path, paint);
		}
	}
	
	private void initDefaultPaint()
	{
		paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAlpha(128);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.0f);
		
		super.setLinePaint(paint);
		
		createWpPaint();
	}

	private void createWpPaint() {
		// Starting from the line paint carries over its colour, which is then made opaque and
		// filled for text.
		wpPaint = new Paint(paint);
		wpPaint.setAlpha(255);
		wpPaint.setAntiAlias(true);
		wpPaint.setTextSize(40.0f);
		wpPaint.setTypeface(Typeface.DEFAULT_BOLD);
		wpPaint.setStyle(Paint.Style.FILL);
	}
}
