/*
 * Static routines that draw map symbols onto an Android Canvas around an integer center point,
 * each scaled to a size in pixels. Most shapes are inset by half the stroke width so the stroked
 * outline stays within that size. Composite symbols reuse the basic triangle, cross and ring
 * routines at a reduced scale. Several rotated symbols turn the canvas about the center and turn
 * it back by the opposite angle instead of using save and restore.
 */
package com.zalrito.graphics;

import static java.lang.Math.PI;
import static java.lang.Math.sin;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Typeface;

public class SymbolPrimitives {
	
	/**
	 * Scale applied to size by the reduced symbols built from the triangle and the two crosses.
	 */
	private static float SMALL_SYMBOL_RATIO = 0.66f;

	/**
	 * Draws a right-pointing triangle whose vertical edge is size minus the stroke width long.
	 * When fill is true it is filled first so the outline is drawn on top; fillPaint may be null
	 * when fill is false.
	 */
	public static void drawTriangle(Canvas c, float size, Point center, Paint linePaint, Paint fillPaint, boolean fill){
		Path p = new Path();
		float lw = linePaint.getStrokeWidth();
		// Start at the right vertex, pulled in by half the stroke, with floor and ceil snapping to
		// whole pixels: size 20, stroke 2 and center x 100 give floor(107.66) = 107, then dx
		// ceil(-16.32) = -16, dy -9 and a vertical edge of 18.
		p.moveTo((float)Math.floor(center.x+size/2*(float)sin((PI/3))-lw/2), center.y);
		p.rLineTo((float)Math.ceil(-size*sin((PI/3))+lw/2), (float)Math.ceil(-size/2+lw/2));
		p.rLineTo(0, (float)Math.floor(size-lw));
		p.close();		
		if (fill){
			c.drawPath(p, fillPaint);
		}
		c.drawPath(p, linePaint);
	}

	/**
	 * Square outline inset by half the stroke on every side, so the outer edge of the stroke spans
	 * exactly size.
	 */
	public static void drawSquare(Canvas c, float size, Point center, Paint linePaint, Paint fillPaint, boolean fill){
		Path p = new Path();
		float lw = linePaint.getStrokeWidth();
		p.moveTo(center.x-(size/2-lw/2), center.y-(size/2-lw/2));
		p.rLineTo(size-lw, 0);
		p.rLineTo(0,size-lw);
		p.rLineTo(-(size-lw), 0);
		p.close();		
		if (fill){
			c.drawPath(p, fillPaint);
		}
		c.drawPath(p, linePaint);
	}

	/**
	 * Unlike the other shapes, the radius is not reduced by the stroke width, so the stroke
	 * reaches half its width beyond radius.
	 */
	public static void drawCircle(Canvas c, float radius, Point center, Paint linePaint, Paint fillPaint, boolean fill){
		Path p = new Path();
		p.addCircle(center.x, center.y, radius, Direction.CW);
		p.close();		
		if (fill){
			c.drawPath(p, fillPaint);
		}
		c.drawPath(p, linePaint);
	}

	/**
	 * Both arms are size minus the stroke width long, so with square or round caps the line ends
	 * reach the full size.
	 */
	public static void drawCross(Canvas c, float size, Point center, Paint linePaint){
		float lw = linePaint.getStrokeWidth();
		c.drawLine(center.x, center.y-(size/2-lw/2), center.x, size/2-lw/2+center.y, linePaint);
		c.drawLine(center.x-(size/2-lw/2), center.y, size/2-lw/2+center.x, center.y, linePaint);
	}
	
	public static void drawDiagonalCross(Canvas c, float size, Point center, Paint linePaint){
		float lw = linePaint.getStrokeWidth();
		c.drawLine(center.x-(size/2-lw/2), center.y-(size/2-lw/2), size/2-lw/2+center.x, size/2-lw/2+center.y, linePaint);
		c.drawLine(size/2-lw/2+center.x, center.y-(size/2-lw/2), center.x-(size/2-lw/2), size/2-lw/2+center.y, linePaint);
	}	
	
	/**
	 * Rotating by -90 turns the right-pointing triangle to point up, and the matching +90 restores
	 * the canvas.
	 */
	public static void drawRepPoint(Canvas c, float size, Point center, Paint linePaint){
		c.rotate(-90, center.x, center.y);
		drawTriangle(c, size*SMALL_SYMBOL_RATIO, center, linePaint, null, false);
		c.rotate(90, center.x, center.y);
	}
	
	public static void drawIntersection(Canvas c, float size, Point center, Paint linePaint){
		// Copied so the fill shares the outline's color and settings without changing the caller's
		// paint.
		Paint fillPaint = new Paint(linePaint);
		fillPaint.setStyle(Style.FILL);
		c.rotate(-90, center.x, center.y);
		drawTriangle(c, size*SMALL_SYMBOL_RATIO, center, linePaint, fillPaint, true);
		c.rotate(90, center.x, center.y);		
	}

	public static void drawCity(Canvas c, float size, Point center, Paint linePaint){
		drawCross(c, size*SMALL_SYMBOL_RATIO, center, linePaint);
	}
	
	public static void drawUserPoint(Canvas c, float size, Point center, Paint linePaint){
		drawDiagonalCross(c, size*SMALL_SYMBOL_RATIO, center, linePaint);
	}

	public static final float OBSTACLE_ASPECT_RATIO = 0.6f;
	
	/**
	 * Inverted V whose base is OBSTACLE_ASPECT_RATIO times size wide with its apex at the top,
	 * plus a dot of stroke-width diameter just above the base at the center.
	 */
	public static void drawObstacle(Canvas c, float size, Point center, Paint linePaint){
		float lw = linePaint.getStrokeWidth();
		Path p = new Path();
		p.moveTo(center.x-(size/2)*OBSTACLE_ASPECT_RATIO+lw/2, center.y+(size/2-lw/2));
		p.lineTo(center.x, center.y-(size/2-lw/2));
		p.lineTo(center.x+(size/2)*OBSTACLE_ASPECT_RATIO-lw/2, center.y+(size/2-lw/2));
		c.drawPath(p, linePaint);
		c.drawCircle(center.x, center.y+size/2-lw, lw/2, linePaint);
	}
	
	public static void drawNdb(Canvas canvas, float size, Point center,Paint paint){
		// first draw the center dot and the inner circle
		Paint p = new Paint(paint);
		// Three rings at rInc, 2*rInc and 3*rInc, where the outer diameter 6*rInc equals size
		// minus the stroke; size 26 with stroke 2 gives rInc 4 and rings of radius 4, 8 and 12.
		float rInc = (size-p.getStrokeWidth()) / 6;
		canvas.drawCircle(center.x, center.y, p.getStrokeWidth()/2, p);
		canvas.drawCircle(center.x, center.y, rInc, p);
		
		// now the two dashed outer circles
		p.setStrokeCap(Cap.BUTT);
		// One tenth of the middle ring's circumference, so that ring shows five dashes and five
		// gaps, while the outer ring gets 7.5 dash periods. Butt caps keep each dash at exactly
		// this length.
		float dashLen = (float) (rInc*2*PI*2/10);
		p.setPathEffect(new DashPathEffect(new float[] {dashLen, dashLen}, 0));
		canvas.drawCircle(center.x, center.y, 2*rInc, p);
		canvas.drawCircle(center.x, center.y, 3*rInc, p);		
	}

	public static void drawVor(Canvas canvas, float size, Point center, Paint paint){
		// span is size minus the stroke so the stroked hexagon fits within size.
		float span = size - paint.getStrokeWidth();
		canvas.drawCircle(center.x, center.y, paint.getStrokeWidth()/2, paint);
		
		Path p = new Path();
		// Hexagon traced clockwise from the left vertex; it is span wide and span high, and its
		// top and bottom edges are span/2 long.
		p.moveTo(center.x - span/2, center.y);
		p.rLineTo(span/4, -span/2);
		p.rLineTo(span/2, 0);
		p.rLineTo(span/4, span/2);
		p.rLineTo(-span/4, span/2);
		p.rLineTo(-span/2, 0);
		p.close();
		canvas.drawPath(p, paint);
	}
	
	public static void drawVorDme(Canvas canvas, float size, Point center, Paint paint){
		drawVor(canvas, size, center, paint);
		// The square shares the hexagon's span, so it touches the hexagon's left and right
		// vertices and lies along its top and bottom edges.
		float span = size - paint.getStrokeWidth();
		// surrounding square
		canvas.drawRect(center.x - span/2, center.y - span/2, center.x + span/2, center.y + span/2, paint);
	}
	
	private static final float AF_CIRCLE_RATIO = 0.7f;
	
	public static void drawAfAd(Canvas canvas, float size, Point center, Paint line, float orient){
		// Ring radius is 0.35 of size, so size 40 gives 14.
		float radius = size/2*AF_CIRCLE_RATIO;
		// set up the circular path we use for clipping
		Path clip = new Path();
		clip.addCircle(center.x, center.y, radius, Direction.CW);
		
		// draw the cross bars outside the circle
		// clip to the difference with the circle
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		// A DIFFERENCE clip keeps only what lies outside the circle, so the two bars of thickness
		// size/4 show as four stubs between the ring and size/2.
		canvas.clipPath(clip, Op.DIFFERENCE);
		Paint p = new Paint(line);
		p.setStyle(Style.FILL);
		p.setStrokeWidth(0);
		canvas.drawRect(center.x - size/2, center.y - size/8, center.x + size/2, center.y + size/8, p);
		canvas.drawRect(center.x - size/8, center.y - size/2, center.x + size/8, center.y + size/2, p);
		canvas.restore();

		// draw the rotated area inside the circle, leaving a strip in the middle
		// clip to the intersection with the circle
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipPath(clip, Op.INTERSECT);
		canvas.rotate(orient, center.x, center.y);
		// Inside the circle everything is filled except a strip size/6 wide through the center,
		// turned by orient degrees. The restore below drops both the clip and this rotation.
		canvas.drawRect(center.x - size/2, center.y - size/2, center.x - size/12, center.y + size/2, p);
		canvas.drawRect(center.x + size/12,	center.y - size/2, center.x + size/2, center.y + size/2, p);
		canvas.restore();
		
		// draw the ring
		canvas.drawCircle(center.x, center.y, radius, line);
		canvas.rotate(-orient, center.x, center.y);
	}
	
	private static final float AF_TEXT_SIZE_RATIO = 0.6f;

	
	public static void drawAfLetter(String s, Canvas canvas, float size, Point center, Paint line){
		// Same ring radius as drawAfAd.
		float radius = size/2*AF_CIRCLE_RATIO;
		// draw the ring
		canvas.drawCircle(center.x, center.y, radius, line);

		// draw the letter 
		Paint p = new Paint(line);
		p.setStyle(Style.FILL);
		p.setTextSize(AF_TEXT_SIZE_RATIO * size);
		p.setTextAlign(Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		Rect r = new Rect();
		p.getTextBounds(s, 0, s.length(), r);
		// getTextBounds reports top as a negative offset above the baseline. Moving the baseline
		// down by half of it centers the glyph vertically on center.y, so top -12 puts the
		// baseline 6 below center.
		canvas.drawText(s, center.x, center.y - r.top/2, p);		
	}
	
	public static void drawAfUlm(Canvas canvas, float size, Point center, Paint line){
		drawAfLetter("U", canvas, size, center, line);
	}

	public static void drawAfH(Canvas canvas, float size, Point center, Paint line){
		drawAfLetter("H", canvas, size, center, line);
	}

	/**
	 * The six routines from here on each draw an open polyline of two segments spanning size,
	 * rotated by orient degrees about the center and then rotated back. This one rises diagonally
	 * from the lower-left corner to the center, then runs level to the right edge.
	 */
	public static void drawEOC(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y+size/2);
		p.rLineTo(size/2, -size/2);
		p.rLineTo(size/2, 0);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}

	/**
	 * Descends from the upper-left corner to the center, then runs level to the right edge.
	 */
	public static void drawEOD(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y-size/2);
		p.rLineTo(size/2, size/2);
		p.rLineTo(size/2, 0);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}

	/**
	 * Runs level from the left edge to the center, then rises to the upper-right corner.
	 */
	public static void drawTOC(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y);
		p.rLineTo(size/2, 0);
		p.rLineTo(size/2, -size/2);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}

	/**
	 * Runs level from the left edge to the center, then falls to the lower-right corner.
	 */
	public static void drawTOD(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y);
		p.rLineTo(size/2, 0);
		p.rLineTo(size/2, size/2);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}

	/**
	 * Goes up from the lower-left corner to the center, then down to the lower-right corner.
	 */
	public static void drawEOCTOD(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y+size/2);
		p.rLineTo(size/2, -size/2);
		p.rLineTo(size/2, size/2);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}

	/**
	 * Goes down from the upper-left corner to the center, then up to the upper-right corner.
	 */
	public static void drawEODTOC(Canvas c, float size, Point center, Paint paint, float orient){
		c.rotate(orient, center.x, center.y);
		Path p = new Path();
		p.moveTo(center.x-size/2, center.y-size/2);
		p.rLineTo(size/2, size/2);
		p.rLineTo(size/2, -size/2);
		c.drawPath(p, paint);
		c.rotate(-orient, center.x, center.y);
	}
	
}
