/*
 * A custom Android View that draws one of several vector symbols, chosen by an integer code. The
 * code comes from XML attributes in init, from setSymbol(int), or from a point-type string mapped
 * through DB_PT_TYPES. Each setter stores its value and calls invalidate so that onDraw repaints.
 * onDraw measures the padded content area and its center, picks a size for the current symbol, and
 * then either calls SymbolPrimitives or one of the private helpers. linePaint draws outlines and
 * text, fillPaint draws interiors, and the fill flag decides whether interiors are painted.
 */
package com.zalrito.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.zalrito.R;
import com.zalrito.db.DataHelper;

import org.apache.commons.lang3.ArrayUtils;

public class Symbol extends View {

	private static final int DEF_LINE_COLOR_ID = R.color.dimgray;
	private static final int DEF_FILL_COLOR_ID = R.color.lightgray;
	private static final int DEF_ERROR_FLAG_COLOR = R.color.red;
	private static final int DEF_WARN_FLAG_COLOR = R.color.warning_flag;
	private static final int DEF_FLAG_TXT_COLOR = R.color.white;
	/**
	 * Fraction of the flag's square side used as the thickness of the diagonal band, and also as
	 * the text size the label starts from.
	 */
	private static final float FLAG_HEIGHT_RATIO = 0.33F;
	private static final int DEF_LINE_WIDTH = 3;
	/**
	 * Arrowhead length in drawAltitudeToWpt as a multiple of the waypoint circle's diameter;
	 * ARROW_ASPECT_RATIO gives head width over length.
	 */
	private static final float ARROW_LENGTH_RATIO = 1.6F;
	private static final float ARROW_ASPECT_RATIO = 0.8F;

	/**
	 * Symbol codes; the same integers are read from the Symbol_symbol XML attribute and compared
	 * in onDraw.
	 */
	public static final int RIGHT_TRIANGLE = 0;
	public static final int LEFT_TRIANGLE = 2;
	public static final int UP_TRIANGLE = 1;
	public static final int DOWN_TRIANGLE = 3;
	public static final int UP_TO_STABLE = 4;
	public static final int DOWN_TO_STABLE = 5;
	public static final int UP_TO_WPT = 6;
	public static final int DOWN_TO_WPT = 7;
	public static final int CORNER_FLAG = 8;
	public static final int DIRECTION_INDICATOR = 9;
	public static final int NDB = 20;
	public static final int VOR = 21;
	public static final int VOR_DME = 22;
	public static final int VOR_TAC = 23;
	public static final int TACAN = 24;
	public static final int PL_CITY = 30;
	public static final int PL_OBSTACLE = 31;
	public static final int REP_POINT = 40;
	public static final int INTERSECTION = 41;
	public static final int USER_POINT = 60;
	public static final int OTHER_POINT = 61;
	public static final int AF_AD = 50;
	public static final int AF_H = 51;
	public static final int AF_ULM = 52;
	
	/**
	 * Matched by position: the index of a type string in DataHelper.ALL_POINT_TYPES selects the
	 * code at the same index here, so both arrays must keep the same order and length; index 0
	 * gives AF_AD and index 3 gives VOR.
	 */
	private static final int[] DB_PT_TYPES = new int[] {
		AF_AD,
		AF_ULM,
		AF_H,
		VOR,
		NDB,
		VOR_DME,
		VOR_TAC,
		TACAN,
		REP_POINT,
		INTERSECTION,
		PL_CITY,
		PL_OBSTACLE,
		USER_POINT,
		OTHER_POINT,
		UP_TO_STABLE,
		DOWN_TO_STABLE,
		UP_TO_STABLE,
		DOWN_TO_WPT,
		DOWN_TO_WPT,
		UP_TO_WPT
	};

	private Context context;
	private int symbol = 0;

	private Paint linePaint;
	private Paint fillPaint;
	private String text;
	/**
	 * When false, shapes that check it draw only their outline, with no fillPaint interior.
	 */
	boolean fill = true;
	/**
	 * Extra parameter for the current symbol: degrees of rotation for DIRECTION_INDICATOR, and a
	 * value passed on to drawAfAd for AF_AD.
	 */
	private float value;

	/**
	 * Reused on every draw and recomputed at the start of onDraw, so no Point is allocated per
	 * frame.
	 */
	Point center = new Point();
	
    public Symbol(Context context, AttributeSet attrs) {
        super (context, attrs);
        init(context, attrs);
    }

	public void setSymbol(int symbol) {
		this.symbol = symbol;
		invalidate();
	}

	/**
	 * A string that is not in DataHelper.ALL_POINT_TYPES throws IllegalArgumentException rather
	 * than drawing some unrelated symbol.
	 */
	public void setSymbol(String symbol) {
		int symbolIdx = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, symbol);
		if (symbolIdx == -1) {
			IllegalArgumentException e = new IllegalArgumentException("Symbol point type array as become inconsistent with database.");
			throw e;
		}
		setSymbol(DB_PT_TYPES[symbolIdx]);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setFillColor(int color) {
		this.fillPaint.setColor(color);
		invalidate();
	}

	public void setLineColor(int color) {
		this.linePaint.setColor(color);
		invalidate();
	}

	public void setFill(boolean fill) {
		this.fill = fill;
		invalidate();
	}

	/**
	 * Returns the live Paint objects, so a caller's changes show on the next draw; no invalidate
	 * is called here.
	 */
	public Paint getLinePaint() {
		return linePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The content size excludes padding; center is truncated to whole pixels because Point
		// holds ints.
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		center.x = (int)(width/2 + getPaddingLeft());
		center.y = (int)(height/2 + getPaddingTop());

		if (symbol == RIGHT_TRIANGLE || symbol == LEFT_TRIANGLE) {
			// An equilateral triangle of side s is s·sin60 ≈ 0.866s tall. If the box is too
			// narrow, the side comes from the width: width 60, height 100, stroke 3 gives 60 <
			// 83.6, so side = 60/0.866 − 3 ≈ 66.3. Otherwise the side is the height.
			if (width < (Math.sin(Math.toRadians(60)) * height)-linePaint.getStrokeWidth()) {
				width = (float) (width / Math.sin(Math.toRadians(60))) - linePaint.getStrokeWidth();
			} else {
				width = height;
			}
			// The left triangle is the right one rotated 180° about the center; the rotation is
			// undone afterwards so later drawing is unaffected.
			if (symbol == LEFT_TRIANGLE)
				canvas.rotate(180, center.x, center.y);
			SymbolPrimitives.drawTriangle(canvas, width, center, linePaint, fillPaint, fill);
			if (symbol == LEFT_TRIANGLE)
				canvas.rotate(-180, center.x, center.y);

		} else if (symbol == UP_TRIANGLE || symbol == DOWN_TRIANGLE) {
			// Same fit test as the left/right case with the axes swapped, since these triangles
			// are drawn pointing right and then rotated.
			if (height < (Math.sin(Math.toRadians(60)) * width) - linePaint.getStrokeWidth()) {
				height = (float) (height / Math.sin(Math.toRadians(60))) - linePaint.getStrokeWidth();
			} else {
				height = width;
			}
			// Rotating the right-pointing triangle by 90 gives down and by −90 gives up; the
			// opposite rotation restores the canvas.
			float angle = symbol == DOWN_TRIANGLE ? 90 : -90;
			canvas.rotate(angle, center.x, center.y);
			SymbolPrimitives.drawTriangle(canvas, height, center, linePaint, fillPaint, fill);
			canvas.rotate(-angle, center.x, center.y);

		} else if (symbol == UP_TO_WPT || symbol == DOWN_TO_WPT) {
			// UP_TO_WPT is the DOWN_TO_WPT drawing mirrored vertically about the center.
			if (symbol == UP_TO_WPT)
				canvas.scale(1, -1, center.x, center.y);
			drawAltitudeToWpt(canvas, width, height, center);
		} else if (symbol == CORNER_FLAG) {
			// The flag uses a square of side min(width, height) pinned to the top-right corner of
			// the padded area, so the center moves away from the middle.
			width = Math.min(width, height);
			center.x = (int)(getWidth()-getPaddingRight() - width/2f);
			center.y = (int)(getPaddingTop() + width/2.0);

			drawFlag(canvas, text, width, center);
		} else if (symbol == DIRECTION_INDICATOR) {
			width = Math.min(height, width);
			drawDirectionIndicator(canvas, value, width, center);

		} else if (symbol == NDB) {
			width = Math.min(height, width);
			SymbolPrimitives.drawNdb(canvas, width, center, linePaint);
		} else if (symbol == VOR) {
			width = Math.min(height, width);
			SymbolPrimitives.drawVor(canvas, width, center, linePaint);
		} else if (symbol == VOR_DME) {
			width = Math.min(height, width);
			SymbolPrimitives.drawVorDme(canvas, width, center, linePaint);
		} else if (symbol == VOR_TAC) {
			width = Math.min(height, width);
		} else if (symbol == TACAN) {
			width = Math.min(height, width);
		} else if (symbol == PL_CITY) {
			width = Math.min(height, width);
			SymbolPrimitives.drawCity(canvas, width, center, linePaint);
		} else if (symbol == PL_OBSTACLE) {
			// Size is capped by height and by width/0.6; a 30×100 area gives min(100, 50) = 50.
			width = Math.min(height, width/0.6F);
			SymbolPrimitives.drawObstacle(canvas, width, center, linePaint);
		} else if (symbol == REP_POINT || symbol == INTERSECTION) {
			// Same 60° fit test as the triangles; when the height is too small for the width, the
			// size is taken from the height.
			if (height < (Math.sin(Math.toRadians(60)) * width) - linePaint.getStrokeWidth()) {
				width = height;
				width = (float) ((width / Math.sin(Math.toRadians(60))) - linePaint.getStrokeWidth());
			} else {
				width = width;
			}
			if (symbol == REP_POINT)
				SymbolPrimitives.drawRepPoint(canvas, width, center, linePaint);
			else
				SymbolPrimitives.drawIntersection(canvas, width, center, linePaint);
			
		} else if (symbol == AF_AD) {
			width = Math.min(height, width);
			SymbolPrimitives.drawAfAd(canvas, width, center, linePaint, value);
		} else if (symbol == AF_ULM) {
			width = Math.min(height, width);
			SymbolPrimitives.drawAfUlm(canvas, width, center, linePaint);
		} else if (symbol == AF_H) {
			width = Math.min(height, width);
			SymbolPrimitives.drawAfH(canvas, width, center, linePaint);
		} else if (symbol == USER_POINT || symbol == OTHER_POINT) {
			width = Math.min(height, width);
			SymbolPrimitives.drawUserPoint(canvas, width, center, linePaint);
		}
	}

	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software rendering
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Both paints are created only past this check, so drawing needs a view built with a
		// context and an attribute set.
		if (context == null || attrs == null)
			return;
		// retrieve and apply styled attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.Symbol);

		Resources res = context.getResources();

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint = new Paint(linePaint);
		fillPaint.setStyle(Paint.Style.FILL);
		
		// The symbol is read first because it selects the default colours: CORNER_FLAG uses the
		// flag text and flag background colours, and every other symbol uses the line and fill
		// defaults.
		symbol = ta.getInt(R.styleable.Symbol_symbol, symbol);

		int color = ta.getColor(R.styleable.Symbol_lineColor, context.getResources().getColor(
				symbol == CORNER_FLAG ? DEF_FLAG_TXT_COLOR : DEF_LINE_COLOR_ID));
		linePaint.setColor(color);
		
		if (symbol == CORNER_FLAG) {
			color = ta.getColor(R.styleable.Symbol_fillColor, context.getResources().getColor(DEF_ERROR_FLAG_COLOR));
		} else
			color = ta.getColor(R.styleable.Symbol_fillColor, context.getResources().getColor(DEF_FILL_COLOR_ID));
		fillPaint.setColor(color);

		// The default stroke is DEF_LINE_WIDTH dp converted to pixels; 3 dp at density 2 gives 6
		// px.
		float defaultW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_LINE_WIDTH, res.getDisplayMetrics());
		float lw = ta.getDimension(R.styleable.Symbol_lineWidth, defaultW);
		linePaint.setStrokeWidth(lw);

		fill = ta.getBoolean(R.styleable.Symbol_fill, fill);

		value = ta.getFloat(R.styleable.Symbol_value, 0F);

		// The TypedArray goes back to the system here, so every attribute must be read before this
		// line.
		ta.recycle();
	}

	/**
	 * Draws a line from the top-left corner that runs right to a quarter of the width, then bends
	 * toward a waypoint circle in the bottom-right corner and ends in an arrowhead. Positions are
	 * inset by half the stroke width so that strokes stay inside the area.
	 */
	private void drawAltitudeToWpt(Canvas canvas, float width, float height, Point center) {
		float lw = linePaint.getStrokeWidth();
		
		// Set up waypoint symbol (circle in the lower right corner, inset by half the line width)
		float radius = Math.min(height/6, width/4) - (linePaint.getStrokeWidth()/2);
		// The circle's outline touches the right and bottom edges of the content area, inset by
		// half the stroke.
		Point wptCenter = new Point((int)(center.x + width/2 - radius - lw/2), (int)(center.y + height/2 - radius - lw/2));
		if (fill) {
			canvas.drawCircle(wptCenter.x, wptCenter.y, radius, fillPaint);
		}
		canvas.drawCircle(wptCenter.x, wptCenter.y, radius, linePaint);
		
		// Get angle for altitude line and waypoint circle intersection
		float angle = (float) Math.atan2(wptCenter.y - (center.y - height/2 + lw/2), wptCenter.x - (center.x - width/4));
		// downLen is the distance from the bend to the circle center, less radius + lw, so the tip
		// stops one stroke width short of the circle's outline.
		float downLen = (float) (Math.sqrt(Math.pow(wptCenter.x - (center.x - width/4), 2) + (Math.pow(wptCenter.y - (center.y - height/2 + lw/2), 2)))) - (radius + lw);

		// Set up arrow length and orientation
		float arrowLen = ((2*radius) * ARROW_LENGTH_RATIO);
		// The head is kept at least 2.5 stroke widths wide so that a small circle still gets a
		// visible head; lw 6 gives a width of 15 and a length of 18.75.
		if (arrowLen * ARROW_ASPECT_RATIO < 2.5f * lw) {
			arrowLen = (2.5f * lw)/ARROW_ASPECT_RATIO;
		}
		float arrowWidth = arrowLen * ARROW_ASPECT_RATIO;
		
		// Draw arrow path
		Path path = new Path();
		// Base and tip lie on the same ray from the bend; the line body ends at the base, so it
		// does not cross the head.
		Point arrowBase = new Point((int)(center.x - width/4 + (downLen - arrowLen)*(float)Math.cos(angle)), (int)(center.y - height/2 + lw/2 + (downLen - arrowLen)*(float)Math.sin(angle)));
		Point arrowPin = new Point((int)(center.x - width/4 + downLen*(float)Math.cos(angle)), (int)(center.y - height/2 + lw/2 + downLen*(float)Math.sin(angle)));
		path.moveTo(center.x - width/2+lw/2, center.y - height/2+lw/2);
		path.lineTo(center.x - width/4, center.y - height/2+lw/2);
		path.lineTo(arrowBase.x, arrowBase.y);
		canvas.drawPath(path, linePaint);
		
		// Draw arrow head
		path.reset();
		path.moveTo(arrowBase.x, arrowBase.y);
		// The two rear corners of the head sit half the arrow width to each side of the ray, at
		// angle ±90°.
		path.rLineTo(arrowWidth/2*(float)Math.cos(angle-(Math.PI/2)), arrowWidth/2*(float)Math.sin(angle-(Math.PI/2)));
		path.lineTo(arrowPin.x, arrowPin.y);
		path.lineTo(arrowBase.x + arrowWidth/2*(float)Math.cos(angle+(Math.PI/2)), arrowBase.y + arrowWidth/2*(float)Math.sin(angle+(Math.PI/2)));
		path.close();
		if (fill) {
			canvas.drawPath(path, fillPaint);
		}
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Fills a band of thickness w·FLAG_HEIGHT_RATIO rotated 45° about center, with optional text
	 * on it. The band reaches 2w each way so its ends pass beyond the square.
	 */
	private void drawFlag(Canvas canvas, String text, float w, Point center) {
		float flagWidth = w * FLAG_HEIGHT_RATIO;
		// The text must fit along the square's diagonal (√2·w) minus one band thickness at each
		// end; w 90 gives a band of 29.7 and a limit of 127.3 − 59.4 ≈ 67.9.
		float maxTxtWidth = (float) Math.sqrt(2)*w - 2*flagWidth;
		canvas.rotate(45, center.x, center.y);
		canvas.drawRect(center.x-2*w, center.y-flagWidth, center.x+2*w, center.y, fillPaint);
		if (text != null && text.length() > 0) {
			Rect bounds = new Rect();
			// linePaint is changed for text here, and these settings remain on it after the method
			// returns.
			linePaint.setTextSize(flagWidth);
			linePaint.setStrokeWidth(0f);
			linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			linePaint.setTypeface(Typeface.DEFAULT_BOLD);
	        linePaint.getTextBounds(text, 0, text.length(), bounds);
	        // Shrinks the text by 0.5 px at a time until its measured right edge fits within
	        // maxTxtWidth.
	        while (bounds.right > maxTxtWidth) {
	        	linePaint.setTextSize(linePaint.getTextSize()-0.5F);
	        	linePaint.getTextBounds(text, 0, text.length(), bounds);
	        }
			linePaint.setTextAlign(Paint.Align.CENTER);
			// bounds.top is negative, so subtracting half of it lowers the baseline and centres
			// the glyphs in the band between center.y − flagWidth and center.y.
			canvas.drawText(text, center.x, (float) (center.y-(flagWidth/2.0) - bounds.top/2), linePaint);
		}
		canvas.rotate(-45, center.x, center.y);
	}

	/**
	 * Draws a circle, then, under a rotation of value degrees about the center, a vertical shaft
	 * whose arrowhead points at the top inside of the circle; the rotation is undone at the end,
	 * and at 0 the arrow points up.
	 */
	private void drawDirectionIndicator(Canvas canvas, float value, float w, Point center) {
		canvas.drawCircle(center.x, center.y, w/2 - linePaint.getStrokeWidth()/2, linePaint);
		canvas.rotate(value, center.x, center.y);
		float arrowLength = w * 0.33F;
		float arrowWidth = arrowLength * 0.8F;
		// The tip sits 1.5 stroke widths below the circle's top, and the head's base lies
		// arrowLength, a third of w, below the tip.
		Point arrowBase = new Point(center.x, (int)(center.y - w/2 + (linePaint.getStrokeWidth() * 1.5f) + arrowLength));

		canvas.drawLine(center.x, center.y + w/2 - (linePaint.getStrokeWidth() * 1.5f), arrowBase.x, arrowBase.y, linePaint);
		// Draw arrow head
		Path arrow = new Path();
		arrow.moveTo(arrowBase.x, arrowBase.y);
		arrow.rLineTo(-arrowWidth/2, 0);
		arrow.lineTo(arrowBase.x, center.y - w/2 + (linePaint.getStrokeWidth() * 1.5f));
		arrow.lineTo(arrowBase.x + arrowWidth/2, arrowBase.y);
		arrow.close();
		if (fill) {
			canvas.drawPath(arrow, fillPaint);
		}
		canvas.drawPath(arrow, linePaint);

		canvas.rotate(-value, center.x, center.y);
	}
}
