/*
 * Draws the outer ring of a heading indicator, with a heading bug fixed at the top and a pair of
 * primary bugs turned round the ring by the bearing to the primary target minus the current
 * bearing. Setters store values and request a redraw; onDraw reuses one Path for each marker and
 * rotates the canvas about the view centre. Stroke width plus bugsHeight is the crown thickness
 * that getInternalMargin reports, which a parent can use to inset inner views.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

import com.ixvovo.commons.log.Log;

public class HsiBugsCrownView extends View {
	private static int DEFAULT_BUGS_HEIGHT = 18;
	private final static float ASPECT_RATIO =  1.33f;
	private static final int BUGS_MARGIN = 2;
	private Paint linePnt;
	private Paint headingBugPnt;
	private Paint primaryBugPnt;
	private float bearing;
	private float bearingToPrimary;
	private float bearingToSecondary;
	private float bugsHeight;
	private Point center = new Point(0, 0);
	private Point startPt = new Point(0, 0);
	private Path path = new Path();
	private Context context;

	public HsiBugsCrownView(Context context) {
		super(context);
		this.context = context;
		initDefaultPaint();
		bugsHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BUGS_HEIGHT, context.getResources().getDisplayMetrics());
	}
	
	public void setBearing(float bearing){
		// Redraws only when the value really changes; the other two bearing setters follow the
		// same rule.
		if(bearing!=this.bearing){
			this.bearing = bearing;
			invalidate();
		}
	}
	
	public void setBearingToPrimary(float bearingToPrimary){
		if(this.bearingToPrimary!=bearingToPrimary){
			this.bearingToPrimary = bearingToPrimary;
			invalidate();
		}
	}
	
	public void setBearingToSecondary(float bearingToSecondary){
		if(this.bearingToSecondary!=bearingToSecondary){
			this.bearingToSecondary = bearingToSecondary;
			invalidate();
		}
	}
	
	public void setCrownHeight(float crownHeight){
		// The crown height includes the ring stroke, so the bugs get the rest: a 20 px crown with
		// a 3 px stroke leaves 17 px, and getInternalMargin then returns 20.
		bugsHeight = crownHeight-linePnt.getStrokeWidth();
		invalidate();
	}
	
	public void setLineColor(int color){
		linePnt.setColor(color);
		invalidate();
	}
	
	public void setHeadingBugColor(int color){
		headingBugPnt.setColor(color);
		invalidate();
	}
	
	public void setPrimaryBugColor(int color) {
		primaryBugPnt.setColor(color);
		invalidate();
	}
	
	public void setSecondaryBugColor(int color) {}
	
	public void setLineWidth(float width){
		float oldWidth = linePnt.getStrokeWidth();
		linePnt.setStrokeWidth(width);
		// Keeps stroke plus bugsHeight constant: going from a 2 px to a 6 px stroke takes 4 px off
		// bugsHeight.
		bugsHeight += oldWidth -width;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.v(this, "Drawing (bearing = %3.0f, next = %3.0f...", bearing, bearingToPrimary);
		super.onDraw(canvas);
		int h = getHeight();
		int w = getWidth();
		int lineWidth = (int) Math.ceil(linePnt.getStrokeWidth());
		// Diameter fits the shorter side less one stroke, so the ring's outer edge stays inside
		// the view.
		int size = Math.min(h,w)-lineWidth;
		center.x = w/2;
		center.y = h/2;

		canvas.drawCircle(center.x, center.y, size/2, linePnt);
		startPt.x = center.x;
		// Base line of the bugs: from the top of the ring, down one stroke width and one bug
		// height.
		startPt.y = center.y-size/2+lineWidth+(int)bugsHeight;
		path.reset();
		
		float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,BUGS_MARGIN, context.getResources().getDisplayMetrics());

		// Draw primary bugs
		float toPrimaryAngle = bearingToPrimary-bearing;
		// Positive angles turn clockwise on screen, so bearing 90 with the primary at 120 rotates
		// by 30 and the bugs sit 30 degrees right of the top.
		canvas.rotate(toPrimaryAngle, center.x, center.y);
		path.reset();
		// Two right triangles either side of the vertical axis, each margin pixels from it; with
		// an 18 px bug height each is about 12 px wide, and the right one reaches half a stroke
		// higher into the ring.
		path.moveTo(startPt.x+margin, startPt.y);
		path.rLineTo((bugsHeight*0.5f)*ASPECT_RATIO, -bugsHeight-lineWidth/2);
		path.rLineTo(0, bugsHeight+lineWidth/2);
		path.close();
		canvas.drawPath(path, primaryBugPnt);
		path.reset();
		path.moveTo(startPt.x-margin, startPt.y);
		path.rLineTo(-(bugsHeight*0.5f)*ASPECT_RATIO, -bugsHeight);
		path.rLineTo(0, bugsHeight);
		path.close();
		canvas.drawPath(path, primaryBugPnt);
		
		// Draw heading bug.
		canvas.rotate(-toPrimaryAngle, center.x, center.y);
		// The canvas was turned back first so this bug stays at the top: a downward-pointing
		// triangle with its apex on the base line and its top edge one bug height above.
		path.reset();
		path.moveTo(startPt.x, startPt.y);
		path.rLineTo((bugsHeight*0.5f)*ASPECT_RATIO, -bugsHeight);
		path.rLineTo(-(bugsHeight)*ASPECT_RATIO, 0);
		path.close();
		canvas.drawPath(path, headingBugPnt);


	}

	private void initDefaultPaint(){
		linePnt = new Paint();
		linePnt.setColor(Color.LTGRAY);
		linePnt.setAntiAlias(true);
		linePnt.setStyle(Paint.Style.STROKE);
		linePnt.setStrokeWidth(2);

		headingBugPnt = new Paint();
		headingBugPnt.setColor(Color.YELLOW);
		headingBugPnt.setAntiAlias(true);
		headingBugPnt.setStyle(Paint.Style.FILL);


		primaryBugPnt = new Paint(headingBugPnt);
		primaryBugPnt.setColor(Color.RED);

	}

	public float getInternalMargin(){
		return linePnt.getStrokeWidth()+bugsHeight;
	}



}
