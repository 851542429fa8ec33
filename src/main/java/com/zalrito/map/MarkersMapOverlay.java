/*
 * Draws a symbol for each waypoint in a list, picking the shape by the waypoint's type, and writes
 * the name beside most of them. Points are added or cleared through wrapper methods on the list.
 * draw holds the list's monitor while it walks the list and projects each point to screen pixels.
 * linePaint strokes the symbols, and textPaint is always rebuilt from it and draws the names at
 * full opacity.
 */
package com.zalrito.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.zalrito.graphics.SymbolPrimitives;
import com.zalrito.navigation.Waypoint;

import java.util.ArrayList;
import java.util.Collection;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MarkersMapOverlay extends Overlay {
	
	/**
	 * Outline paint for the symbols; its stroke width also shifts where a name starts.
	 */
	private Paint linePaint;
	private Paint textPaint;
	/**
	 * Size in pixels passed to every symbol primitive; it also sets how far to the right of the
	 * point a name starts.
	 */
	private float symbolSize = 25.0f;
	
	/**
	 * Protected, so subclasses can use the list; draw and resetMarkers both synchronize on this
	 * object.
	 */
	protected ArrayList<Waypoint> points = new ArrayList<Waypoint>();
	

	public MarkersMapOverlay(Context ctx) {
		super(ctx);
		
		initDefaultPaint();
	}

	public MarkersMapOverlay(ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		
		initDefaultPaint();
	}
	
	public void setLinePaint(Paint p)
	{
		// The caller's Paint is copied, and the text paint is rebuilt from the copy, so earlier
		// setTextSize or setTypeface calls are dropped.
		linePaint = new Paint(p);
		
		createTextPaint();
	}
	
	public void setARGB(int alpha, int red, int green, int blue)
	{
		linePaint.setARGB(alpha, red, green, blue);
		// The requested alpha is not applied to the names, which stay opaque.
		textPaint.setARGB(255, red, green, blue);
	}
	
	public void setAlpha(int alpha)
	{
		// Only the symbols fade; the names keep full opacity.
		linePaint.setAlpha(alpha);
	}
	
	public void setColor(int color)
	{
		linePaint.setColor(color);
		textPaint.setColor(color);
	}
	
	public void setSymbolLineWidth(float width)
	{
		linePaint.setStrokeWidth(width);
	}

	public void setTextSize(float textSize)
	{
		textPaint.setTextSize(textSize);
	}
	
	public Typeface setTypeface(Typeface typeface)
	{
		return textPaint.setTypeface(typeface);
	}
	
	public boolean addPoint(Waypoint object)
	{
		return points.add(object);
	}
	
	public boolean addAllPoints(Collection<? extends Waypoint> collection)
	{
		return points.addAll(collection);
	}
	
	public boolean containsPoint(Object object)
	{
		return points.contains(object);
	}
	
	public int pointsSize()
	{
		return points.size();
	}
	
	public void clearPoints()
	{
		points.clear();
	}
	
	public void setSymbolSize(float symbolSize) {
		this.symbolSize = symbolSize;
	}
	
	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		
		// Shadow passes draw nothing, and an empty or null list skips the lock entirely.
		if (!shadow && points != null && points.size() > 0) {
			synchronized (points) {
				for (Waypoint wpt : points) {
					GeoPoint gPt = new GeoPoint(wpt);
					
					Point center = new Point();
					osmv.getProjection().toPixels(gPt, center);
					
					// On a rotated map, the canvas is turned back about this point so the symbol
					// and name stay upright on screen. The matching rotate at the end restores the
					// canvas before the next point, whose pivot is different.
					if (osmv.getMapOrientation() != 0.0f) {
						c.rotate(-osmv.getMapOrientation(), center.x, center.y);
					}
					
					// Names are written by default; obstacles and the climb and descent markers
					// clear this flag below.
					boolean writeName = true;
					
					if (wpt.getIntType() == Waypoint.TYPE_AIRFIELD) {
						// Types are tested in order and the first match wins. VORTAC reuses the
						// VOR symbol, and any type not listed falls back to the user-point symbol.
						SymbolPrimitives.drawAfAd(c, symbolSize, center, linePaint, 45.0f);
					} else if (wpt.getIntType() == Waypoint.TYPE_ULTRALIGHT) {
						SymbolPrimitives.drawAfUlm(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_HELI) {
						SymbolPrimitives.drawAfH(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_VOR) {
						SymbolPrimitives.drawVor(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_NDB) {
						SymbolPrimitives.drawNdb(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_VORDME) {
						SymbolPrimitives.drawVorDme(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_VORTAC) {
						SymbolPrimitives.drawVor(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_REPORT) {
						SymbolPrimitives.drawRepPoint(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_INTERS) {
						SymbolPrimitives.drawIntersection(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_CITY) {
						SymbolPrimitives.drawCity(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_OBSTACLE) {
						SymbolPrimitives.drawObstacle(c, symbolSize, center, linePaint);
						writeName = false;
					} else if (wpt.getIntType() == Waypoint.TYPE_USER) {
						SymbolPrimitives.drawUserPoint(c, symbolSize, center, linePaint);
					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_EOC) {

						// The climb and descent markers pass the waypoint's orientation as an
						// extra argument and are drawn without a name.
						SymbolPrimitives.drawEOC(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_EOD) {

						SymbolPrimitives.drawEOD(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_EOC) {

						SymbolPrimitives.drawEOD(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_TOC) {

						SymbolPrimitives.drawTOC(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_TOD) {

						SymbolPrimitives.drawTOD(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_EOCTOD) {

						SymbolPrimitives.drawEOCTOD(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else if (wpt.getIntType() == Waypoint.TYPE_MRK_EODTOC) {

						SymbolPrimitives.drawEODTOC(c, symbolSize, center, linePaint, wpt.getOrientation());
						writeName = false;

					} else {
						SymbolPrimitives.drawUserPoint(c, symbolSize, center, linePaint);
					}
					
					if (writeName) {
						String name = wpt.getName();
						
						// Points whose source is USER get bold italic and all others bold. The
						// typeface is set for each point because the shared textPaint keeps
						// whatever was set last.
						if ("USER".equals(wpt.getSource())) {
							textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
						} else {
							textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
						}
						
						// With the defaults (symbol 25, stroke 4, text 40), the name starts 14.5
						// px right of the point and its baseline sits about 13 px below it, which
						// roughly centres capital letters on the point.
						c.drawText(name, center.x + symbolSize / 2.0f + linePaint.getStrokeWidth() / 2.0f, center.y + textPaint.getTextSize() / 3.0f, textPaint);
					}
					
					if (osmv.getMapOrientation() != 0.0f) {
						c.rotate(osmv.getMapOrientation(), center.x, center.y);
					}
				}
			}
		}

	}
	
	
	private void initDefaultPaint()
	{
		linePaint = new Paint();
		linePaint.setColor(Color.BLUE);
		linePaint.setAlpha(128);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4.0f);
		
		createTextPaint();
	}

	private void createTextPaint() {
		// Copying linePaint carries over its colour; the alpha, style and text settings are then
		// overridden.
		textPaint = new Paint(linePaint);
		textPaint.setAlpha(255);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(40.0f);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}
	
	public void resetMarkers() {
		if (points != null) {
			synchronized (points) {
				// With the list gone, draw skips every marker, and holding the lock keeps this
				// from landing in the middle of a draw loop.
				points = null;
			}
		}
	}

}
