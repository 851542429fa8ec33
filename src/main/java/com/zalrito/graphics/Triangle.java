/*
 * Shape that draws an equilateral, right-pointing triangle placed around the center of the canvas
 * clip bounds.
 */
package com.zalrito.graphics;

import static java.lang.Math.PI;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;

public class Triangle extends Shape {
	@Override
	public void draw(Canvas canvas, Paint paint) {
		Rect r = canvas.getClipBounds();
		// Side length is the smaller dimension minus the stroke, so the stroked outline fits
		// within the shape.
		float size = Math.min(getWidth(), getHeight())-paint.getStrokeWidth();		
		Path p = new Path();
		float xCenter = r.exactCenterX();
		float yCenter = r.exactCenterY();
		p.moveTo(size/2+xCenter, yCenter);
		p.rLineTo(-(float)Math.sin(PI/3)*size, -size/2);
		p.rLineTo(0,size);
		p.close();
		canvas.drawPath(p, paint);
	}
}
