/*
 * Builds a square horizontal situation indicator by stacking three child views in a FrameLayout:
 * the bug ring, a heading dial inset inside it, and a course deviation indicator inset further.
 * Navigation values arrive through setDoubleValue, which forwards each changed value to the
 * children that use it; the other setters ignore their input. Sizes and colours come from XML
 * attributes read in init, then the four marker colours are replaced from shared preferences,
 * which are watched so a change to one of those keys repaints the gauge.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zalrito.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HsiGauge extends FrameLayout implements FANavigationGauge {
	private static final int DEF_CROWN_HEIGHT = 20;
	private static final int DEF_LINE_WIDTH = 3;
	private static final int DEF_LINE_COLOR_ID = R.color.lightgray;
	private static final int DEF_HEADING_BUG_COLOR_ID = R.color.gold;
	private static final int DEF_PRIMARY_BUG_COLOR_ID = R.color.coral;
	private static final int DEF_SECONDARY_BUG_COLOR_ID = R.color.coral;
	private static final int DEF_HEADINGS_GRAD_WIDTH = 1;
	private static final int DEF_HEADINGS_GRAD_HEIGHT = 10;
	private static final int DEF_HEADINGS_GRAD_TEXT_SIZE = 20;
	private static final int DEF_HEADINGS_GRAD_TEXT_COLOR_ID = R.color.white;
	private static final int DEF_CDI_GRAD_TEXT_SIZE = 12;
	private static final int DEF_CDI_GRAD_COLOR_ID = R.color.gold;
	private static final float DEF_CDI_SUB_UNIT = 1.0f;
	private static final float DEF_CDI_UNIT = 2.0f;
	private static final int DEF_CDI_RANGE = 5;
	private static final int DEF_CDI_ARROW_LINE_WIDTH = 6;
	private static final int DEF_CDI_ARROW_COLOR_ID = R.color.lightgreen;
	private Context context;
	private float bearing;
	private float bearingToNext;
	private HsiBugsCrownView bugsCrownView;
	/**
	 * Fields this gauge draws; one static list returned to every caller and shared by all
	 * instances.
	 */
	private static ArrayList<String> displayedFields = new ArrayList<String>(
			Arrays.asList(new String[] { "bearing", "bearing_to_next", "leg_course", "course_dev" })) ;
	private float course;
	private float courseDeviation;
	private HsiHeadingCrownView headingCrownView;
	private CourseDevIndicatorView courseDevIndicatorView;
	
	/**
	 * Held in a field so the gauge keeps a strong reference, since SharedPreferences holds
	 * registered listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			if(context!=null)
			{
				// Only the four colour keys reload colours; any other preference change is
				// ignored.
				if(key.equals(context.getString(R.string.pref_key_hsi_heading_bug_color))||key.equals(context.getString(R.string.pref_key_hsi_next_heading_color))||key.equals(context.getString(R.string.pref_key_hsi_cdi_color))||key.equals(context.getString(R.string.pref_key_hsi_graduations_color))){
					initColors();
					invalidate();
				}
			}
			
		}
		
	};

	/**
	 * Builds the gauge from code, with the default attributes.
	 */
	public HsiGauge(Context context) {
		super(context);
		init(context, null);
	}

	public HsiGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public HsiGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public ArrayList<String> getDisplayedFields() {
		return displayedFields;
	}

	@Override
	public void setDoubleValue(String field, double value) {
		// Each value is compared after narrowing to float, so a repeated value skips the child
		// updates and the redraw. Because the stored values start at 0, a first value of exactly 0
		// is not forwarded and the children keep their own starting values.
		if(field.equals("bearing")  
		&& (float)value != bearing) {
			bearing = (float)value;
			// Bearing is the only value sent to all three children; the bug ring subtracts it from
			// the bearing to the next point to place its primary bugs.
			bugsCrownView.setBearing(bearing);
			headingCrownView.setHeading(bearing);
			courseDevIndicatorView.setBearing(bearing);
			invalidate();
		}
		if(field.equals("bearing_to_next") && (float)value != bearingToNext) {
			bearingToNext = (float)value;
			bugsCrownView.setBearingToPrimary(bearingToNext);
			invalidate();
		}
		if(field.equals("leg_course") && (float)value != course) {
			course = (float)value;
			courseDevIndicatorView.setCourse(course);
			invalidate();
		}
		if(field.equals("course_dev") && (float)value != courseDeviation) {
			courseDeviation = (float)value;
			courseDevIndicatorView.setDeviation(courseDeviation);
			invalidate();
		}
	}

	@Override
	public void setStringValue(String field, String value) {
	}

	@Override
	public void setLongValue(String field, long value) {
	}
	
	@Override
	public void setTimeValue(String field, long value) {}
	
	@Override
	public void setBooleanValue(String field, boolean value) {
	}

	@Override
	public void setTimeValue(String field, Time time) { }

	@Override
	public void setObjectValue(String field, Object value) { }

	@Override
	public void setError(String field) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes are read before the superclass measures the children; the result is a square of
		// the shorter side, so 400 by 300 gives 300 by 300.
		int wSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(Math.min(wSize, hSize), Math.min(wSize, hSize));
	}
	
	@Override
	public void showFlag(int warning) {
	}

	private void init(Context context, AttributeSet attrs){
		int headingCrownOverlap = 0;
		this.context = context;
		bugsCrownView = new HsiBugsCrownView(context);
		headingCrownView = new HsiHeadingCrownView(context);
		courseDevIndicatorView = new CourseDevIndicatorView(context);
		
		// Without attributes, as when built from code, the children keep their own defaults and
		// headingCrownOverlap stays 0.
		if(context!=null&&attrs!=null){
			// Attributes are read by position, so each index below must match the attribute order
			// in the HsiGauge styleable.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HsiGauge);
			Resources res = context.getResources();
			int c = a.getColor(0,context.getResources().getColor(R.color.lightgray));
			bugsCrownView.setLineColor(c);
			headingCrownView.setLineColor(c);
			float defaultW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_LINE_WIDTH, res.getDisplayMetrics());
			float lw = a.getDimension(1,defaultW);
			// Line width goes before crown height on the bug ring: setCrownHeight subtracts the
			// current stroke, so this order makes the ring's internal margin equal the requested
			// crown height.
			bugsCrownView.setLineWidth(lw);
			headingCrownView.setLineWidth(lw);
			float defCrownHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_CROWN_HEIGHT, res.getDisplayMetrics());
			bugsCrownView.setCrownHeight(a.getDimension(2, defCrownHeight));
			// Overlap defaults to the crown height itself, so with default attributes the heading
			// dial's margin comes out at about zero and it fills the same square as the bug ring.
			headingCrownOverlap = (int) a.getDimension(6, defCrownHeight);
			bugsCrownView.setHeadingBugColor(a.getColor(3, context.getResources().getColor(R.color.gold)));
			bugsCrownView.setPrimaryBugColor(a.getColor(4, context.getResources().getColor(R.color.coral)));
			bugsCrownView.setSecondaryBugColor(a.getColor(5, context.getResources().getColor(R.color.coral)));
	
			headingCrownView.setGraduationHeight(a.getDimension(7, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_HEADINGS_GRAD_HEIGHT, res.getDisplayMetrics())));
			headingCrownView.setGraduationWidth(a.getDimension(8, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_HEADINGS_GRAD_WIDTH, res.getDisplayMetrics())));
			headingCrownView.setTextSize(a.getDimension(9, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_HEADINGS_GRAD_TEXT_SIZE, res.getDisplayMetrics())));
			headingCrownView.setTextColor(a.getColor(10, context.getResources().getColor(R.color.white)));
			
			courseDevIndicatorView.setCdiLineColor(a.getColor(11, context.getResources().getColor(R.color.lightgreen)));
			courseDevIndicatorView.setLineWidth(a.getDimension(12, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_CDI_ARROW_LINE_WIDTH, res.getDisplayMetrics())));
			courseDevIndicatorView.setGraduationColor(a.getColor(13, context.getResources().getColor(R.color.gold)));
			courseDevIndicatorView.setGraduationTextSize(a.getDimension(14, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEF_CDI_GRAD_TEXT_SIZE, res.getDisplayMetrics())));
			courseDevIndicatorView.setRange(a.getInteger(15, DEF_CDI_RANGE));
			courseDevIndicatorView.setGraduation(a.getFloat(16, DEF_CDI_UNIT));
			courseDevIndicatorView.setSubGraduation(a.getFloat(17, DEF_CDI_SUB_UNIT));
			courseDevIndicatorView.setDrawGraduationText(a.getInt(18, 2));
			// Releases the TypedArray; nothing may be read from it after this.
			a.recycle();
		}
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity  = Gravity.CENTER;
		addView(bugsCrownView, lp);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp1.gravity  = Gravity.CENTER;
		// Insets the heading dial by the bug ring's thickness less the overlap; a 20 px crown with
		// an 8 px overlap gives a 12 px margin on each side.
		int margin = (int) bugsCrownView.getInternalMargin()-headingCrownOverlap;
		lp1.setMargins(margin, margin, margin, margin);
		addView(headingCrownView, lp1);

		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp2.gravity  = Gravity.CENTER;
		// The deviation indicator is inset further by the heading dial's own internal margin.
		margin += (int) headingCrownView.getInternalMargin();
		lp2.setMargins(margin, margin, margin, margin);
		addView(courseDevIndicatorView, lp2);
		// The bug ring was added first and would be drawn underneath; this moves it to the top so
		// its bugs stay visible over the other two views.
		bugsCrownView.bringToFront();

		// Runs after the attribute colours are set, so outside the layout editor the stored
		// preference colours replace those from XML.
		initColors();          

	}

	private void initColors(){
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		// In the layout editor preview, preferences are left alone and resource colours are used
		// instead.
		if(!isInEditMode()){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// For each missing key the default is written once so the preference screen has
			// values to show.
			if(!sharedPreferences
                    .contains(context.getString(R.string.pref_key_hsi_heading_bug_color))){
		        editor.putInt(context.getString(R.string.pref_key_hsi_heading_bug_color), context.getResources().getColor(R.color.gold));
			}
			if(!sharedPreferences
                    .contains(context.getString(R.string.pref_key_hsi_next_heading_color))){
		        editor.putInt(context.getString(R.string.pref_key_hsi_next_heading_color), context.getResources().getColor(R.color.coral));
			}
			if(!sharedPreferences
                    .contains(context.getString(R.string.pref_key_hsi_cdi_color))){
		        editor.putInt(context.getString(R.string.pref_key_hsi_cdi_color), context.getResources().getColor(R.color.lightgreen));
			}
			if(!sharedPreferences
                    .contains(context.getString(R.string.pref_key_hsi_graduations_color))){
		        editor.putInt(context.getString(R.string.pref_key_hsi_graduations_color), context.getResources().getColor(R.color.gold));
			}
			// apply updates the in-memory values at once and writes to disk in the background; the
			// reads below also carry the same defaults as fallbacks.
			editor.apply();

			bugsCrownView.setHeadingBugColor(sharedPreferences
                    .getInt(context.getString(R.string.pref_key_hsi_heading_bug_color),context.getResources().getColor(R.color.gold)));
			bugsCrownView.setPrimaryBugColor(sharedPreferences
                    .getInt(context.getString(R.string.pref_key_hsi_next_heading_color),context.getResources().getColor(R.color.coral)));
			courseDevIndicatorView.setCdiLineColor(sharedPreferences
                    .getInt(context.getString(R.string.pref_key_hsi_cdi_color),context.getResources().getColor(R.color.lightgreen)));
			courseDevIndicatorView.setGraduationColor(sharedPreferences
                    .getInt(context.getString(R.string.pref_key_hsi_graduations_color),context.getResources().getColor(R.color.gold)));

			// Registration happens only here, so the listener is active only when the gauge runs
			// outside the layout editor.
			sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);
		}
		else{
			bugsCrownView.setHeadingBugColor(context.getResources().getColor(R.color.gold));
			bugsCrownView.setPrimaryBugColor(context.getResources().getColor(R.color.coral));
			courseDevIndicatorView.setCdiLineColor(context.getResources().getColor(R.color.lightgreen));
			courseDevIndicatorView.setGraduationColor(context.getResources().getColor(R.color.gold));
		}
	}
}
