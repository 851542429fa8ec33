/*
 * Adapts navigation field updates into an altitude gauge built around an inflated AltitudeRibbon.
 * Double fields are cached, and only "altitude" reaches the ribbon at once. The other altitudes
 * take effect when a "vnav_mode" value arrives and redisplay() repositions the target strip and
 * marker, sets the mode label and picks the ribbon range. init() must run first, because
 * onMeasure() and redisplay() dereference the views it looks up. onMeasure() sizes the strip and
 * symbols from the measured width.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.graphics.Symbol;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class AltitudeStrip extends FrameLayout implements FANavigationGauge {
	
	/**
	 * Field names returned by getDisplayedFields(); each one is handled by setDoubleValue() or
	 * setLongValue(), and any other name is logged and ignored.
	 */
	private static final ArrayList<String> DISPLAYED_FIELDS = new ArrayList<String>(Arrays.asList("altitude", "leg_altitude", "to_altitude", "target_altitude", "vnav_mode"));
	
	/**
	 * Mode labels written into vNavModeLbl; redisplay() maps each mode code to one of them.
	 */
	private static final String VNAV_CLIMB_TO_ALTITUDE_LBL = "A+";
	private static final String VNAV_DESC_TO_ALTITUDE_LBL = "A-";
	private static final String VNAV_AT_TO_ALTITUDE_LBL = "A";
	private static final String VNAV_CLIMB_CRUISE_ALTITUDE_LBL = "C+";
	private static final String VNAV_DESC_CRUISE_ALTITUDE_LBL = "C-";
	private static final String VNAV_AT_CRUISE_ALTITUDE_LBL = "C";
	private static final String VNAV_IDLE_LBL = "I";
	
	private AltitudeRibbon altRibbon = null;
	private View targetAltAboveLyt = null;
	private View targetAltBelowLyt = null;
	private FrameLayout targetAltitudeStrip = null;
	private Symbol altToReachSymb = null;
	private TextView vNavModeLbl = null;
	private TextView topTargetAltTxt = null;
	private TextView bottomTargetAltTxt = null;
	
	/**
	 * Cached inputs for redisplay(); altitude mirrors the value last pushed to the ribbon.
	 */
	private double altitude = 0.0f;
	private double cruiseAltitude = 0.0f;
	private double toAltitude = 0.0f;
	private double targetAltitude = 0.0f;
	/**
	 * Mode code: 0 is idle, 1 and 2 hold an altitude, and 3 to 6 climb or descend, as the switch
	 * in redisplay() labels them.
	 */
	private int vNavMode = 0; 
	
    /**
     * Code-created instances pass null attributes, so init() skips all styling and keeps the
     * ribbon defaults.
     */
    public AltitudeStrip(Context context) {
            super(context);
            init(context, null);
    }

    public AltitudeStrip(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context, attrs);
    }

    public AltitudeStrip(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context, attrs);
    }
	
	/**
	 * Returns the shared static list itself, so every instance hands out the same object.
	 */
	@Override
	public ArrayList<String> getDisplayedFields() {
		return DISPLAYED_FIELDS;
	}

	@Override
	public void setDoubleValue(String field, double value) {
		// Nothing is recorded while the ribbon is missing from the inflated layout.
		if (altRibbon != null) {
			if ("altitude".equals(field)) {
				altRibbon.setAltitude((float)value);
				altitude = value;
			} else if ("leg_altitude".equals(field)) {
				// Cached only; the new value is not shown until the next "vnav_mode" update calls
				// redisplay().
				cruiseAltitude = value;
			} else if ("to_altitude".equals(field)) {
				toAltitude = value;
			} else if ("target_altitude".equals(field)) {
				targetAltitude = value;
			} else {
				Log.w(this, "Got double value for field \"%s\" but field is not in field list... Ignoring.", field);
			}
		}
	}
	
	@Override
	public void setLongValue(String field, long value) {		
		// Every mode update, including a repeated one, triggers a full redisplay() from the cached
		// altitudes.
		if ("vnav_mode".equals(field)) {
			vNavMode = (int)value;
			redisplay();
		} else {
			Log.w(this, "Got long value for field \"%s\" but field is not in field list... Ignoring.", field);
		}
	}

	@Override
	public void setStringValue(String field, String value) {
		// Does nothing
	}

	@Override
	public void showFlag(int flag) {
		// Does nothing
	}

	@Override
	public void setBooleanValue(String field, boolean value) {
		// Does nothing
	}

	@Override
	public void setObjectValue(String field, Object value) {
		// Does nothing
	}

	@Override
	public void setError(String field) {
		// Does nothing
	}

	@Override
	public void setTimeValue(String field, long value) {
		// Does nothing
	}

	@Override
	public void setTimeValue(String field, Time value) {
		// Does nothing		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Runs after super.onMeasure() so the measured width is known; the child layout params are
		// changed in place.
		float width = getMeasuredWidth();
		
		// The cast requires the strip's parent in the inflated layout to be a RelativeLayout.
		RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams)targetAltitudeStrip.getLayoutParams();
		lytParams.width = (int)(width / 3.0f);
        
		lytParams = (RelativeLayout.LayoutParams)altToReachSymb.getLayoutParams();
		lytParams.width = (int)(width / 2.0f);
		// The height is half the width divided by sqrt(3)/2; for a width of 120 this gives 60 by
		// 69 pixels.
		lytParams.height = (int)((width / 2.0f) / (Math.sqrt(3.0) / 2.0));

        // FIXME - hard coded symbol / layout param to update constraints
        Symbol symb = (Symbol)findViewById(R.id.altStripBottomTargetAltSymbol);
        // Both target symbols are sized as squares half the strip's width.
        LinearLayout.LayoutParams lLytParams = (LinearLayout.LayoutParams)symb.getLayoutParams();
		lLytParams.width = (int)(width / 2.0f);
        lLytParams.height = (int)(width / 2.0f);

        // FIXME - hard coded symbol / layout param to update constraints
        Symbol symb1 = (Symbol)findViewById(R.id.altStripTopTargetAltSymbol);
        LinearLayout.LayoutParams lLytParams1 = (LinearLayout.LayoutParams)symb1.getLayoutParams();
		lLytParams1.width = (int)(width / 2.0f);
        lLytParams1.height = (int)(width / 2.0f);
	}

    /**
     * Inflates the strip layout and applies the styled attributes, if any,
     * to the altitude ribbon and the target altitude texts.
     *
     * @param attrs
     *            The attributes from the view's tag, or null.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray attrsArray = null;
        if (attrs != null) {
            // The attribute indices used below (0 to 9) follow the order of attributes in
            // R.styleable.AltitudeStrip, so that order must stay in step with these reads.
            attrsArray = context.obtainStyledAttributes(attrs, R.styleable.AltitudeStrip);
        }
                
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children are inflated into this view itself, so the findViewById() calls below search
        // them.
        inflater.inflate(R.layout.altitude_strip, this);
        
        altRibbon = (AltitudeRibbon)findViewById(R.id.altStripAltRibbon);
        
        if (attrsArray != null) {
	        if (altRibbon != null) {
	        	altRibbon.setTextSize(attrsArray.getDimension(0, GraphicUtils.dipToPixels(context, AltitudeRibbon.DEFAULT_TEXT_SIZE_DP)));
	        	altRibbon.setTextColor(attrsArray.getColor(1, AltitudeRibbon.DEFAULT_TEXT_COLOR));
	        	altRibbon.setSubGraduationColor(attrsArray.getColor(2, AltitudeRibbon.DEFAULT_SUBGRADUATION_COLOR));
	        	altRibbon.setSubGraduationWidth(attrsArray.getDimension(3, GraphicUtils.dipToPixels(context, AltitudeRibbon.DEFAULT_SUBGRADUATION_WIDTH_DP)));
	        	altRibbon.setAltIndicatorColor(attrsArray.getColor(4, AltitudeRibbon.DEFAULT_ALT_INDICATOR_COLOR));
	        	altRibbon.setAltIndicatorWidth(attrsArray.getDimension(5, GraphicUtils.dipToPixels(context, AltitudeRibbon.DEFAULT_ALT_INDICATOR_WIDTH_DP)));
	        	altRibbon.setGraduation(attrsArray.getFloat(6, AltitudeRibbon.DEFAULT_GRADUATION));
	        	altRibbon.setSubGraduation(attrsArray.getFloat(7, AltitudeRibbon.DEFAULT_SUBGRADUATION));
	        	altRibbon.setRoundTo(attrsArray.getInt(8, AltitudeRibbon.DEFAULT_ROUNDTO));
	        	altRibbon.setRange(attrsArray.getFloat(9, AltitudeRibbon.DEFAULT_RANGE));
	        	                            
	            // The target altitude text views are looked up here to size their text, and again
	            // below so they are also found when no attributes are given.
	            topTargetAltTxt = (TextView)findViewById(R.id.altStripTopTargetAltText);
	            if (topTargetAltTxt != null) {                            
	            	// Attribute 0 sets the text size for the ribbon and for both target texts,
	            	// given in pixels.
	            	topTargetAltTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, attrsArray.getDimension(0, GraphicUtils.dipToPixels(context, AltitudeRibbon.DEFAULT_TEXT_SIZE_DP)));
	            }
	            
	            bottomTargetAltTxt = (TextView)findViewById(R.id.altStripBottomTargetAltText);
	            if (bottomTargetAltTxt != null) {                            
	            	bottomTargetAltTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, attrsArray.getDimension(0, GraphicUtils.dipToPixels(context, AltitudeRibbon.DEFAULT_TEXT_SIZE_DP)));
	            }			        	
	        	// setRange(), setGraduation() and setRoundTo() do not invalidate the ribbon, so
	        	// this call forces a redraw with the styled values.
	        	altRibbon.setAltitude(0.0f);
	        }
	        
			// Recycled only after the last read, including those for the target texts.
			attrsArray.recycle();
        }
        
        topTargetAltTxt = (TextView)findViewById(R.id.altStripTopTargetAltText);
        bottomTargetAltTxt = (TextView)findViewById(R.id.altStripBottomTargetAltText);
        
        // Every target element starts hidden until the first redisplay() decides what to show.
        targetAltAboveLyt = findViewById(R.id.altStripTargetAltAboveLyt);
        if (targetAltAboveLyt != null) {
        	targetAltAboveLyt.setVisibility(View.INVISIBLE);
        }
        targetAltBelowLyt = findViewById(R.id.altStripTargetAltBelowLyt);
        if (targetAltBelowLyt != null) {
        	targetAltBelowLyt.setVisibility(View.INVISIBLE);
        }
        
        targetAltitudeStrip = (FrameLayout) findViewById(R.id.altStripTargetAltFrm);
		targetAltitudeStrip.setVisibility(View.INVISIBLE);

        altToReachSymb = (Symbol)findViewById(R.id.altStripTargetIndicator);
        altToReachSymb.setVisibility(View.INVISIBLE);
        
        vNavModeLbl = (TextView) findViewById(R.id.altStripModeTxt);
    }
    
    /**
     * maxAlt starts at Double.MIN_VALUE, so once any altitude is folded in below it takes that
     * value.
     */
    private void redisplay() {
    	double minAlt = Double.MAX_VALUE;
    	double maxAlt = Double.MIN_VALUE;
    	
    	// Target altitude strip is shown for climbing / descending modes only
    	if (vNavMode != 0 && vNavMode != 1 && vNavMode != 2) {
    		targetAltitudeStrip.setVisibility(View.VISIBLE);
	    	    		
	    	RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams)targetAltitudeStrip.getLayoutParams();
	    	// A target outside the visible span gives the ALTITUDE_BELOW_RANGE or
	    	// ALTITUDE_ABOVE_RANGE sentinel, which is clamped to the ribbon's span.
	    	int stripHeight = altRibbon.altitudeToPixels((float)targetAltitude);
	    	if (stripHeight == AltitudeRibbon.ALTITUDE_ABOVE_RANGE) {
	    		stripHeight = altRibbon.getHeight();
	    	} else if (stripHeight == AltitudeRibbon.ALTITUDE_BELOW_RANGE) {
	    		stripHeight = 0;
	    	}
	    	lytParams.height = stripHeight;		    		
	    	
            minAlt = Math.min(minAlt, targetAltitude);
            maxAlt = Math.max(maxAlt, targetAltitude);
    	} else {
    		targetAltitudeStrip.setVisibility(View.INVISIBLE);
    		targetAltAboveLyt.setVisibility(View.INVISIBLE);
    		targetAltBelowLyt.setVisibility(View.INVISIBLE);
    		
    		if (vNavMode == 0) {
    			// Modes 1 and 2 keep the marker, whose visibility is set in the block below.
    			altToReachSymb.setVisibility(View.INVISIBLE);
    		}
    	}
    	

    	// Pushes the cached altitude again, which also invalidates the ribbon.
    	altRibbon.setAltitude((float)altitude);	
    	
    	// Update values under target indicator and icon
    	String mode = "";
    	double altitudeToReach = 0.0d;

    	// Modes 2, 5 and 6 target cruiseAltitude (from "leg_altitude") and modes 1, 3 and 4 target
    	// toAltitude. Idle, or any unknown code, leaves the altitude to reach at 0, and an unknown
    	// code also leaves the label empty.
    	switch (vNavMode) {
			case 0:
				mode = VNAV_IDLE_LBL;
				break;
			case 2:
				mode = VNAV_AT_CRUISE_ALTITUDE_LBL;
				altitudeToReach = cruiseAltitude;
				break;
			case 6:
				mode = VNAV_CLIMB_CRUISE_ALTITUDE_LBL;
				altitudeToReach = cruiseAltitude;
				break;
			case 5:
				mode = VNAV_DESC_CRUISE_ALTITUDE_LBL;
				altitudeToReach = cruiseAltitude;
				break;
			case 1:
				mode = VNAV_AT_TO_ALTITUDE_LBL;
				altitudeToReach = toAltitude;
				break;
			case 4:
				mode = VNAV_CLIMB_TO_ALTITUDE_LBL;
				altitudeToReach = toAltitude;
				break;
			case 3:
				mode = VNAV_DESC_TO_ALTITUDE_LBL;
				altitudeToReach = toAltitude;
				break;
    	}
    	vNavModeLbl.setText(mode);
    	
    	// Uses the ribbon's roundTo, so 3500 with the default of 100 shows "35". Both texts always
    	// hold the same value, and only the visibility of their layouts differs.
    	String altToReachStr = altRibbon.textForAltitude(altitudeToReach);
    	topTargetAltTxt.setText(altToReachStr);
    	bottomTargetAltTxt.setText(altToReachStr);
    	
		if (vNavMode != 0) {
			// The sentinels choose the off-scale arrows: only one of the above layout, the below
			// layout or the marker ends up visible.
			int toReachHeight = altRibbon.altitudeToPixels((float)altitudeToReach);
	    	if (toReachHeight == AltitudeRibbon.ALTITUDE_ABOVE_RANGE) {
	    		targetAltAboveLyt.setVisibility(View.VISIBLE);
	    		targetAltBelowLyt.setVisibility(View.INVISIBLE);
	    		altToReachSymb.setVisibility(View.INVISIBLE);	    		
	    	} else if (toReachHeight == AltitudeRibbon.ALTITUDE_BELOW_RANGE) {
	    		targetAltAboveLyt.setVisibility(View.INVISIBLE);
	    		targetAltBelowLyt.setVisibility(View.VISIBLE);
	    		altToReachSymb.setVisibility(View.INVISIBLE);	    		
	    	} else {
	    		targetAltAboveLyt.setVisibility(View.INVISIBLE);
	    		targetAltBelowLyt.setVisibility(View.INVISIBLE);
	    		altToReachSymb.setVisibility(View.VISIBLE);
	    		
	    		RelativeLayout.LayoutParams lytParams = (RelativeLayout.LayoutParams)altToReachSymb.getLayoutParams();
	    		// Centers the marker on the target; a position of 300 with a marker 69 high gives
	    		// a bottom margin of 266.
	    		lytParams.bottomMargin = toReachHeight - lytParams.height / 2;
	    		altToReachSymb.setLayoutParams(lytParams);	    		
	    	}
	    	
            minAlt = Math.min(minAlt, altitudeToReach);
            maxAlt = Math.max(maxAlt, altitudeToReach);

            minAlt = Math.min(minAlt, altitude);
            maxAlt = Math.max(maxAlt, altitude);
            
            // The span covers the current altitude, the altitude to reach and, in modes 3 to 6,
            // the target. For example, 5000 against 6200 spans 1200 and selects 2000. setRange()
            // does not invalidate, and the positions above used the previous range.
            if (maxAlt - minAlt > 1000) {
            	altRibbon.setRange(2000.0f);
            } else {
            	altRibbon.setRange(1000.0f);
            }
		}		
	}
}
