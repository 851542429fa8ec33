package com.zalrito.navgauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ixvovo.commons.graphics.GraphicUtils;

/**
 * Vertical altitude tape centred on the current altitude, with major graduations labelled as
 * altitude divided by roundTo and plain ticks in between.
 */
public class AltitudeRibbon extends View {
	
	/**
	 * Sentinels returned by altitudeToPixels when a value falls outside the view height; callers
	 * compare against them rather than against a pixel value.
	 */
	public static final int			ALTITUDE_BELOW_RANGE				= Integer.MIN_VALUE;
	public static final int			ALTITUDE_ABOVE_RANGE				= Integer.MAX_VALUE;
	
	/** The default color of the graduations text.									 */
	public static final int 		DEFAULT_TEXT_COLOR					= Color.WHITE;
    /** The default text size in DIP.                                               */
	public static final int 		DEFAULT_TEXT_SIZE_DP				= 18;
	/** The default color of the minor graduations.                                 */
    public static final int 		DEFAULT_SUBGRADUATION_COLOR 		= Color.LTGRAY;
    /** The default width of the minor graduations.                                 */
    public static final int 		DEFAULT_SUBGRADUATION_WIDTH_DP 		= 2;
    /** The default color of the altitude indicator.                                */
    public static final int 		DEFAULT_ALT_INDICATOR_COLOR 		= Color.RED;
    /** The default width of the altitude indicator.                                */
    public static final int 		DEFAULT_ALT_INDICATOR_WIDTH_DP 		= 4;
	
	/** The default range of altitudes in the ribbon. The ribbon
	 * may temporarily show a wider range. 										 */
	public static final float		DEFAULT_RANGE						= 1000.0f;
	
	/** The default size of the graduations in terms of altitude.				 */
	public static final float		DEFAULT_GRADUATION					= 500.0f;
	
	/** The default size of the minor graduations in terms of altitude.			 */
	public static final float		DEFAULT_SUBGRADUATION				= 100.0f;
	
	/** The default altitude round factor. Altitude in graduations will be defined 
	 * as their real value divided by round factor. 							 */
	public static final int			DEFAULT_ROUNDTO				 		= 100;

	 /** The paint used to draw the minor graduations. 							 */
	private Paint					subGraduationPnt;
	 /** The paint used to draw the altitude indicator. 							 */
	private Paint					altitudeIndicatorPnt;
    /** The paint used to draw the text graduations. 								 */
    private Paint 					textPnt;
	
	/** The range of altitudes shown on the ribbon. 								 */
	private float 					range								= DEFAULT_RANGE;	
	/** The current altitude. 									 					 */
	private float 					altitude							= DEFAULT_GRADUATION;
	/** The altitude divide factor. All graduation altitudes will be divided by 
	 * this factor. For instance a value of 100 means that
	 * 1_500 feet will be displayed as 15. 										 */
	private int						roundTo								= DEFAULT_ROUNDTO;
	/** The size of the graduations in terms of altitude. 							 */
	private float					graduation							= DEFAULT_GRADUATION;
	/** The size of the minor graduations in terms of altitude. 					 */
	private float					subGraduation						= DEFAULT_SUBGRADUATION;
	
	/** Reusable object to avoid creating temporary objects in draw(). 				 */
	private Point					startPt								= new Point(0, 0);
	/** Reusable object to avoid creating temporary objects in draw(). 				 */
	private Point					endPt								= new Point(0, 0);
	/** Reusable object to avoid creating temporary objects in draw(). 				 */
	private Path					line								= new Path();
	/** Reusable object to avoid creating temporary objects in draw().				 */
	private Rect					bounds								= new Rect();
	/** Reusable object to avoid creating temporary objects in draw().				 */
	private Paint.FontMetrics 		metrics								= new Paint.FontMetrics();
	
	/** Factor applied to the range to get the span of altitudes actually
	 * projected over the height of the ribbon. 								 */
	private static final float 		EXTENDED_RANGE_FACTOR				= 1.1f;	

	
	public AltitudeRibbon(Context context) {
		super(context);
		init(context);
	}

	public AltitudeRibbon(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AltitudeRibbon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    /**
     * Setter for text color.
     */
	public void setTextColor(int color) {
        textPnt.setColor(color);
        invalidate();
	}

    /**
     * Setter for text size.
     */
	public void setTextSize(float size) {
        textPnt.setTextSize(size);
        invalidate();
	}

	public void setSubGraduationWidth(float width) {
		subGraduationPnt.setStrokeWidth(width);
        invalidate();
	}

	public void setSubGraduationColor(int color) {
		subGraduationPnt.setColor(color);
        invalidate();
	}


	public void setAltIndicatorWidth(float width) {
		altitudeIndicatorPnt.setStrokeWidth(width);
        invalidate();
	}

	public void setAltIndicatorColor(int color) {
		altitudeIndicatorPnt.setColor(color);
        invalidate();
	}

	public float getRange() {
		return range;
	}

	public void setRange(float range) {
		this.range = range;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
		invalidate();
	}

	public int getRoundTo() {
		return roundTo;
	}

	public void setRoundTo(int roundTo) {
		this.roundTo = roundTo;
	}

	public float getGraduation() {
		return graduation;
	}

	public void setGraduation(float graduation) {
		this.graduation = graduation;
	}

	public float getSubGraduation() {
		return subGraduation;
	}

	public void setSubGraduation(float subGraduation) {
		this.subGraduation = subGraduation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int height = getHeight();
		int width = getWidth();
		
		startPt.x = 0;
		startPt.y = height / 2;
		endPt.x = width / 4;
		endPt.y = startPt.y;			
		
		line.reset();
		line.moveTo(startPt.x, startPt.y);
		line.lineTo(endPt.x, endPt.y);
		
		startPt.x = (width * 3) / 4;
		endPt.x = width;
		
		line.moveTo(startPt.x, startPt.y);
		line.lineTo(endPt.x, endPt.y);
		
		line.close();
		canvas.drawPath(line, altitudeIndicatorPnt);
		
		// The ribbon spans 10% more than range, so with the default 1000 the view height covers
		// 1100 altitude units and a value at the edge of range still fits.
		float visibleRange = range * EXTENDED_RANGE_FACTOR;
		// Altitude units per pixel; for a height of 550 px and range 1000 this is 1100 / 550 = 2.
		float scale = visibleRange / height;
		
		// Both ends are snapped down to a subGraduation multiple so ticks line up on round values;
		// with altitude 1230, visible 1100 and step 100 this gives 600 to 1700.
		float minDisplayedAlt = subGraduation * (float)Math.floor((altitude - visibleRange / 2) / subGraduation);
		float maxDisplayedAlt = subGraduation * (float)Math.floor((altitude + visibleRange / 2) / subGraduation);

		// The float loop steps by subGraduation, so a zero step never ends and a step that is not
		// a whole number can drift and miss the last tick.
		for (float curAlt=minDisplayedAlt; curAlt<=maxDisplayedAlt; curAlt+=subGraduation) {
			
			// Major graduation: altitude text with a tick on each side
			if ((int)curAlt % (int)graduation == 0) {
				String alt = textForAltitude(curAlt);
				
				textPnt.getTextBounds(alt, 0, alt.length(), bounds);
				textPnt.getFontMetrics(metrics);
				
				startPt.x = width / 2;
				// The text baseline is pushed down by about half the text height so the label is
				// vertically centred on the graduation line.
				startPt.y = (int)(height / 2 + (altitude - curAlt) / scale + (bounds.height() - metrics.bottom) / 2.0f);
				
				canvas.drawText(alt, startPt.x, startPt.y, textPnt);
				
				line.reset();
				
				startPt.x = 0;
				startPt.y = (int)(height / 2 + (altitude - curAlt) / scale);
				endPt.y = startPt.y;
				// The left tick stops a 5 dip gap short of the label half-width; the right tick
				// mirrors it about the centre.
				endPt.x = (int)((width - bounds.width() - GraphicUtils.dipToPixels(getContext(), 5)) / 2.0);				
				line.moveTo(startPt.x, startPt.y);
				line.lineTo(endPt.x, endPt.y);
				
				startPt.x = width - endPt.x;
				endPt.x = width;
				
				line.moveTo(startPt.x, startPt.y);
				line.lineTo(endPt.x, endPt.y);
				
				line.close();
				canvas.drawPath(line, subGraduationPnt);
				
			} else {				
				startPt.x = width / 3;
				startPt.y = (int)(height / 2 + (altitude - curAlt) / scale);
				endPt.x = (width * 2) / 3;
				endPt.y = startPt.y;
				
				line.reset();
				line.moveTo(startPt.x, startPt.y);
				line.lineTo(endPt.x, endPt.y);					
				
				line.close();
				canvas.drawPath(line, subGraduationPnt);
			}
		}
	}
	
	private void init(Context context) {
        subGraduationPnt = new Paint();
        subGraduationPnt.setColor(DEFAULT_SUBGRADUATION_COLOR);
        subGraduationPnt.setAntiAlias(true);
        subGraduationPnt.setStyle(Paint.Style.FILL_AND_STROKE);
        subGraduationPnt.setStrokeWidth(GraphicUtils.dipToPixels(context, DEFAULT_SUBGRADUATION_WIDTH_DP));
        subGraduationPnt.setStrokeJoin(Paint.Join.ROUND);
        subGraduationPnt.setStrokeCap(Paint.Cap.BUTT);
        
        altitudeIndicatorPnt = new Paint();
        altitudeIndicatorPnt.setColor(DEFAULT_ALT_INDICATOR_COLOR);
        altitudeIndicatorPnt.setAntiAlias(true);
        altitudeIndicatorPnt.setStyle(Paint.Style.FILL_AND_STROKE);
        altitudeIndicatorPnt.setStrokeWidth(GraphicUtils.dipToPixels(context, DEFAULT_ALT_INDICATOR_WIDTH_DP));

        textPnt = new Paint();
        // Text is drawn stroke only, so labels are outlined rather than filled.
        textPnt.setStyle(Paint.Style.STROKE);
        textPnt.setColor(DEFAULT_TEXT_COLOR);
        textPnt.setTextSize(GraphicUtils.dipToPixels(context, DEFAULT_TEXT_SIZE_DP));
        // Centred alignment is why drawText receives width / 2 as x.
        textPnt.setTextAlign(Paint.Align.CENTER);
        textPnt.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Maps an altitude to a distance from the bottom of the view, not to a canvas y coordinate: a
	 * higher altitude gives a larger result.
	 */
	public int altitudeToPixels(float alt) {
		int result;
		int height = getHeight();
		float visibleRange = range * EXTENDED_RANGE_FACTOR;
		float scale = visibleRange / height;

		// With height 550, scale 2 and altitude 1000, alt 1200 gives 275 + 100 = 375.
		result = (int)(height / 2 + (alt - altitude) / scale);
		
		// A negative result means below the visible span and a result over the height means above
		// it; the edges themselves, 0 and height, still count as visible.
		if (result < 0) {
			result = ALTITUDE_BELOW_RANGE;
		} else if (result > height) {
			result = ALTITUDE_ABOVE_RANGE;
		}
		return result;
	}
	
	/**
	 * The result is truncated toward zero, so with roundTo 100 both 1599 and 1500 give "15", and
	 * -50 gives "0". roundTo must not be zero.
	 */
	public String textForAltitude(double altitudeToReach) {
		return Integer.toString((int)(altitudeToReach / roundTo));
	}
}
