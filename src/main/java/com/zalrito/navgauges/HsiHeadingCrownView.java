/*
 * Draws a rotating compass rose for a heading indicator: a circle fitted to the smaller side of
 * the view, with a tick every 5 degrees and a label every 30. The setters change paints or sizes
 * and then call invalidate. onDraw rebuilds the whole rose from the current heading each time,
 * reusing only the center point between frames.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;

public class HsiHeadingCrownView extends View {
	
	/**
	 * Thick ticks use this multiple of the normal stroke, so a 2 px line gives 3 px ticks every 30
	 * degrees; setLineWidth keeps the same ratio.
	 */
	private static float THICK_LINE_RATIO = 1.5f;

	private static int DEFAULT_TEXT_SIZE = 20;
	
	private float heading;
	private Point center;
	float graduationHeight = 20;

	private Paint linePnt;
	private Paint thickLinePnt;
	private Paint textPnt;
	
	Context context;
	public HsiHeadingCrownView(Context context) {
		super(context);
		center = new Point(0, 0);
		this.context = context;
		initDefaultPaint();
	}
	
	public void setHeading(float heading) {
		// Redraws only when the heading actually changes.
		if (this.heading != heading) {
			this.heading = heading;
			this.invalidate();
		}
	}

	public void setLineColor(int color) {
		linePnt.setColor(color);
		thickLinePnt.setColor(color);
		invalidate();
	}
	
	public void setLineWidth(float width) {
		linePnt.setStrokeWidth(width);
		thickLinePnt.setStrokeWidth(THICK_LINE_RATIO * width);
		invalidate();
	}

	public void setGraduationWidth(float width) {
		invalidate();
	}

	public void setGraduationHeight(float height) {
		graduationHeight = height;
		invalidate();
	}

	public void setTextColor(int color) {
		textPnt.setColor(color);
		invalidate();
	}
	
	public void setTextSize(float size) {
		textPnt.setTextSize(size);
		invalidate();
	}

	public Typeface setTypeface(Typeface typeface) {
		return textPnt.setTypeface(typeface);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		int height = getHeight();
		int width = getWidth();
		// Subtracting the stroke width keeps the ring inside the view; e.g. a 200 by 300 view with
		// a 2 px stroke gives diameter 198 and radius 99.
		int diameter = (int) Math.ceil(linePnt.getStrokeWidth());
		diameter = Math.min(height, width) - diameter;
		center.x = width / 2;
		center.y = height / 2;
		canvas.drawCircle(center.x, center.y, diameter / 2, linePnt);
		// Turning the canvas by minus the heading brings the current heading's tick to the top,
		// where each tick is drawn.
		canvas.rotate(-heading, center.x, center.y);
		int graduationStep = 5;
		// Each pass draws one tick at the top of the circle and then turns the canvas 5 degrees,
		// so 72 passes complete the circle.
		for (int d = 0; d < 360; d += graduationStep) {
			Paint pnt = (d % 30 == 0) ? thickLinePnt : linePnt;
			// Multiples of 10 get full-height ticks; the 5-degree ticks between them get half
			// height.
			float gH = (d % 10 == 0) ? graduationHeight : graduationHeight * .5f; 
			canvas.drawLine(center.x, center.y - diameter / 2, center.x, center.y - diameter / 2 + gH, pnt);
			if (d % 30 == 0) {
				String legend;
				// Cardinal points get letters, and the other 30-degree marks show degrees divided
				// by ten, e.g. 30 gives "3" and 120 gives "12".
				if (d == 0)
					legend = "N";
				else if (d == 90)
					legend = "E";
				else if (d == 180)
					legend = "S";
				else if (d == 270)
					legend = "W";
				else
					legend = Integer.toString(d / 10);
				// The label baseline sits graduationHeight plus the text size inside the rim,
				// centered on the tick by the CENTER text alignment.
				canvas.drawText(legend, center.x, center.y - diameter / 2 
						+ graduationHeight + textPnt.getTextSize(), textPnt);
			}
			canvas.rotate(graduationStep, center.x, center.y);
		}
	}

	private void initDefaultPaint() {
		linePnt = new Paint();
		linePnt.setColor(Color.LTGRAY);
		linePnt.setAntiAlias(true);
		linePnt.setStyle(Paint.Style.STROKE);
		linePnt.setStrokeWidth(2f);
		thickLinePnt = new Paint(linePnt);
		thickLinePnt.setStrokeWidth(linePnt.getStrokeWidth() * THICK_LINE_RATIO);
		textPnt = new Paint();
		textPnt.setColor(Color.WHITE);
		textPnt.setAntiAlias(true);
		textPnt.setStyle(Paint.Style.FILL);
		textPnt.setTextAlign(Paint.Align.CENTER);
		textPnt.setTextSize(DEFAULT_TEXT_SIZE);
		textPnt.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * This is the same inward distance from the rim that onDraw uses for the label baseline.
	 */
	public float getInternalMargin() {
		return (graduationHeight + textPnt.getTextSize());
		
	}

}
