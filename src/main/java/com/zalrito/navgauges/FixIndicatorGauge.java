/*
 * Shows GPS fix quality as a row of text views whose backgrounds turn green, orange or red, plus a
 * text readout of accuracy in metres. The caller gets the field names from getDisplayedFields and
 * sends flags through setBooleanValue and accuracy through setDoubleValue; the other setters
 * ignore their input. The has_fix flag is stored and then read as each speed, bearing or altitude
 * flag arrives, so has_fix must come before those flags for their colours to match the current
 * fix.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrito.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FixIndicatorGauge extends LinearLayout implements FANavigationGauge {
	
	/**
	 * Field names this gauge reacts to; the same static list is returned to every caller and
	 * shared by all instances.
	 */
	private static ArrayList<String> displayedFields = new ArrayList<String>(
			Arrays.asList(new String[] { "has_fix", "fix_has_speed", "fix_has_bearing", "fix_has_altitude",
					"fix_accuracy" }));
	private static int DEFAULT_ON_BACKGROUND = R.drawable.green_alarm_btn;
	private static int DEFAULT_OFF_BACKGROUND = R.drawable.red_alarm_btn;
	private static int DEFAULT_WARN_BACKGROUND = R.drawable.orange_alarm_btn;
	private static String DEFAULT_ACCURACY_FORMAT = "Acc: %.0fm";
	private static String DEFAULT_NO_ACCURACY = "--.--";
	
	private TextView locTxt;
	private TextView headingTxt;
	private TextView speedTxt;
	private TextView altitudeTxt;
	private TextView accuracyTxt;
	private boolean hasFix = false;
	private Context context;


	public FixIndicatorGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@Override
	public ArrayList<String> getDisplayedFields(){
		return displayedFields;
	}

	@Override
	public void setStringValue(String field, String value) {}

	@Override
	public void setDoubleValue(String field, double value) {
		// Any other field is ignored; with the format below, 12.6 is shown as "Acc: 13m".
		if(field.equals("fix_accuracy")){
			accuracyTxt.setText(String.format(DEFAULT_ACCURACY_FORMAT, value));
		}
	}

	@Override
	public void setLongValue(String field, long value) {}
	
	@Override
	public void setTimeValue(String field, long value) {}
	
	@Override
	public void setBooleanValue(String field, boolean value) {
		if(field.equals("has_fix")){
			// Stored for the later speed, bearing and altitude flags; changing it does not repaint
			// those three views, which keep their colour until their own flag is sent again.
			hasFix = value;
			if(hasFix) {
				locTxt.setBackgroundResource(DEFAULT_ON_BACKGROUND);
			}
			else {
				locTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			}
		}
		else if(field.equals("fix_has_speed")){
			// With a fix, a present value gives green and a missing one orange; without a fix the
			// view is red whatever the value, so fix_has_speed true while hasFix is false still
			// gives red.
			if(hasFix){
				speedTxt.setBackgroundResource(value ? DEFAULT_ON_BACKGROUND : DEFAULT_WARN_BACKGROUND);
			} else {
				speedTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			}
		}
		else if(field.equals("fix_has_altitude")){
			if(hasFix){
				altitudeTxt.setBackgroundResource(value ? DEFAULT_ON_BACKGROUND : DEFAULT_WARN_BACKGROUND);
			} else {
				altitudeTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			}
		}
		else if(field.equals("fix_has_bearing")){
			if(hasFix){
				headingTxt.setBackgroundResource(value ? DEFAULT_ON_BACKGROUND : DEFAULT_WARN_BACKGROUND);
			} else {
				headingTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			}
		}
	}

	@Override
	public void setTimeValue(String field, Time time) { }

	@Override
	public void setObjectValue(String field, Object value) { }

	@Override
	public void setError(String field) { }

	@Override
	public void showFlag(int flag) { }
	
	/**
	 * Inflates the layout into this view and looks up the five text views, which every setter
	 * dereferences, so it runs from the constructor before any value can arrive; all indicators
	 * start red and accuracy shows the placeholder.
	 */
	private void init(Context context, AttributeSet attrs){
		LayoutInflater inflater ;
			inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.fix_quality_indicator, this); 
			locTxt = (TextView) findViewById(R.id.fixQIndicFixTxt);
			speedTxt = (TextView) findViewById(R.id.fixQIndicSpeedTxt);
			headingTxt = (TextView) findViewById(R.id.fixQIndicHeadTxt);
			accuracyTxt = (TextView)findViewById(R.id.fixQIndicAccTxt);
			altitudeTxt = (TextView)findViewById(R.id.fixQIndicAltTxt);
			locTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			speedTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			headingTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			altitudeTxt.setBackgroundResource(DEFAULT_OFF_BACKGROUND);
			accuracyTxt.setText(DEFAULT_NO_ACCURACY);
			this.context = context;
	}


	
}
