/*
 * Shows one waypoint of a navigation leg. It inflates a child layout, and an XML attribute picks
 * whether the block shows the from, to or next waypoint; init then points each child gauge at that
 * waypoint's fields and sets the symbol and colors. The block itself reacts only to the vertical
 * navigation fields it lists: it toggles the altitude section, picks the climb or descent arrow
 * and passes alert flags. legAltitude and constrainedToAltitude are stored from earlier double
 * updates and read when to_altitude arrives, so that decision uses whatever values were last
 * received.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalrito.R;
import com.zalrito.graphics.Symbol;

import java.util.ArrayList;
import java.util.Arrays;

public class WaypointBlock extends RelativeLayout implements FANavigationGauge {
	
	/**
	 * These are the values of the styleable attribute read in init; any other value matches no
	 * switch case, and the children stay as the layout defines them.
	 */
	private static final int WAYPOINT_FROM = 0;
	private static final int WAYPOINT_TO = 1;
	private static final int WAYPOINT_NEXT = 2;

	/**
	 * Color resource ids, resolved to actual colors through the context's resources in init.
	 */
	private static final int FROM_SYMBOL_LINE_COLOR = R.color.darkgreen;
	private static final int FROM_SYMBOL_FILL_COLOR = R.color.springgreen;
	private static final int TO_SYMBOL_LINE_COLOR = R.color.orangered;
	private static final int TO_SYMBOL_FILL_COLOR = R.color.lightsalmon;
	private static final int NEXT_SYMBOL_LINE_COLOR = R.color.royalblue;
	private static final int NEXT_SYMBOL_FILL_COLOR = R.color.lightsteelblue;

	/**
	 * The same shared list is returned by every block.
	 */
	private static final ArrayList<String> DISPLAYED_FIELDS = 
		new ArrayList<String>(Arrays.asList(
				"has_vnav", "leg_altitude", "to_altitude", "constrained_to_altitude", "vnav_alert"));

	
	private static final String[] FROM_NAME_FLDS = { "from_name" };
	private static final String[] FROM_DESC_FLDS = { "from_desc" };
	private static final String[] TO_NAME_FLDS = { "to_name" };
	private static final String[] TO_DESC_FLDS = { "to_desc" };
	private static final String[] NEXT_NAME_FLDS = { "next_leg_to_name" };
	private static final String[] NEXT_DESC_FLDS = { "next_leg_to_desc" };
	private static final String[] CUR_LEG_DIST_FLDS = { "leg_distance" };
	private static final String[] CUR_LEG_COURSE_FLDS = { "leg_course" };
	private static final String[] NEXT_LEG_DIST_FLDS = { "next_leg_distance" };
	private static final String[] NEXT_LEG_COURSE_FLDS = { "next_leg_course" };
	private static final String[] NEXT_LEG_ALTITUDE_FLDS = { "next_leg_altitude" };

	/**
	 * Set once in init and checked by the vnav handlers, so each block reacts only to the fields
	 * that matter for its waypoint.
	 */
	private int displayedWaypoint;
	private TextDisplay ptNameTxt;
	private TextDisplay ptDescTxt;
	private Symbol ptSymbol;
	private DigitalDisplay legCourseDisp;
	private DigitalDisplay legDistanceDisp;
	private LinearLayout altBlockLyt;
	private Symbol altToDestSymbol;
	private LinearLayout destAltBlockLyt;
	private DigitalDisplay cruiseAltDisp;
	private DigitalDisplay toDestAltDisp;
	private DigitalDisplay constrainedToDestAltDisp;
	/**
	 * The last leg and constraint altitudes received; the to_altitude test treats 0 as no value.
	 */
	private double legAltitude = 0;
	private double constrainedToAltitude = 0;
	
	public WaypointBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public WaypointBlock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	public ArrayList<String> getDisplayedFields() {
		return DISPLAYED_FIELDS;
	}

	@Override
	public void setDoubleValue(String field, double value) {
		if (field.equals("leg_altitude"))
			legAltitude = value;
		else if (field.equals("constrained_to_altitude"))
			constrainedToAltitude = value;
		else if (field.equals("to_altitude")) {
			// The destination altitude is hidden in any block other than to, when the target
			// equals a nonzero leg altitude, or when neither a target nor a constraint is known.
			if ((displayedWaypoint != WAYPOINT_TO) || ((legAltitude != 0) && (value != 0) && (legAltitude == value))
				|| ((value == 0) && (constrainedToAltitude == 0)))
				destAltBlockLyt.setVisibility(View.GONE);
			else {
				destAltBlockLyt.setVisibility(View.VISIBLE);
				// With no target but a constraint, the constrained display replaces the target
				// display; e.g. leg 5000, target 0 and constraint 3000 show the constraint with
				// the descent arrow, since 5000 is not below 3000.
				if ((value == 0) && (constrainedToAltitude != 0)) {
					constrainedToDestAltDisp.setVisibility(View.VISIBLE);
					toDestAltDisp.setVisibility(View.GONE);
				} else {
					// Otherwise the target display is used; e.g. leg 3000 against target 8000
					// gives the climb arrow.
					constrainedToDestAltDisp.setVisibility(View.GONE);
					toDestAltDisp.setVisibility(View.VISIBLE);
				}
				// 6: climb arrow, 7: descent arrow
				if (legAltitude < ((value == 0) ? constrainedToAltitude : value))
					altToDestSymbol.setSymbol(6);
				else
					altToDestSymbol.setSymbol(7);
			}
		}
	}

	@Override
	public void setLongValue(String field, long value) {
		if (field.equals("vnav_alert") && (displayedWaypoint == WAYPOINT_TO)) {
			// Codes 2 and 3 flag the cruise altitude and code 1 flags the destination altitude;
			// any other code clears both.
			cruiseAltDisp.setShowAlert((value == 2) || (value == 3));
			toDestAltDisp.setShowAlert(value == 1);
		}
	}

	@Override
	public void setStringValue(String field, String value) {		
	}

	@Override
	public void setTimeValue(String field, long value) {
	}

	@Override
	public void setTimeValue(String field, Time value) {
	}

	@Override
	public void setBooleanValue(String field, boolean value) {
		if (field.equals("has_vnav")) {
			// false hides the altitude section in every block, while true shows it only in to and
			// next blocks, so a from block stays hidden as init left it.
			if (!value)
				altBlockLyt.setVisibility(View.GONE);
			if (value && ((displayedWaypoint == WAYPOINT_TO) || (displayedWaypoint == WAYPOINT_NEXT)))
				altBlockLyt.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setObjectValue(String field, Object value) {	
	}

	@Override
	public void setError(String field) {
	}

	@Override
	public void showFlag(int flag) {
	}
	
	private void init(Context context, AttributeSet attrs) {
		
		// With a null context or null attrs the method returns before inflating, so no child views
		// are found or configured.
		if ((context == null) || (attrs == null))
			return;
		TypedArray a = context.obtainStyledAttributes(attrs, 
		        R.styleable.WaypointBlock);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's views to the block, which lets the
		// findViewById calls below locate them.
		inflater.inflate(R.layout.waypoint_block, this);
		ptNameTxt = (TextDisplay) findViewById(R.id.nameTxt);
		ptDescTxt = (TextDisplay) findViewById(R.id.descTxt);
		ptSymbol = (Symbol) findViewById(R.id.symbol);
		legCourseDisp = (DigitalDisplay) findViewById(R.id.legCourse);
		legDistanceDisp = (DigitalDisplay) findViewById(R.id.legDistance);
		altBlockLyt = (LinearLayout) findViewById(R.id.altBlock);
		altToDestSymbol = (Symbol) findViewById(R.id.altToDestSymbol);
		destAltBlockLyt = (LinearLayout) findViewById(R.id.destAltBlock);
		cruiseAltDisp = (DigitalDisplay) findViewById(R.id.legAltitude);
		toDestAltDisp = (DigitalDisplay) findViewById(R.id.toAltitude);
		constrainedToDestAltDisp = (DigitalDisplay) findViewById(R.id.constrainedToAltitude);

		// styleable index 0: which waypoint this block shows
		displayedWaypoint = a.getInt(0, WAYPOINT_FROM);
		
		switch (displayedWaypoint) {
		case WAYPOINT_FROM:
			ptNameTxt.setDisplayedFields(FROM_NAME_FLDS);
			ptDescTxt.setDisplayedFields(FROM_DESC_FLDS);
			ptSymbol.setSymbol(3);
			ptSymbol.setLineColor(context.getResources().getColor(FROM_SYMBOL_LINE_COLOR));
			ptSymbol.setFillColor(context.getResources().getColor(FROM_SYMBOL_FILL_COLOR));
			// INVISIBLE keeps the course and distance space in the layout, whereas GONE removes
			// the altitude section entirely.
			legCourseDisp.setVisibility(View.INVISIBLE);
			legDistanceDisp.setVisibility(View.INVISIBLE);
			altBlockLyt.setVisibility(View.GONE);
			break;
		case WAYPOINT_TO:
			ptNameTxt.setDisplayedFields(TO_NAME_FLDS);
			ptDescTxt.setDisplayedFields(TO_DESC_FLDS);
			ptSymbol.setSymbol(0);
			ptSymbol.setLineColor(context.getResources().getColor(TO_SYMBOL_LINE_COLOR));
			ptSymbol.setFillColor(context.getResources().getColor(TO_SYMBOL_FILL_COLOR));
			if (legCourseDisp != null)
				legCourseDisp.setDisplayedFields(CUR_LEG_COURSE_FLDS);
			if (legDistanceDisp != null)
				legDistanceDisp.setDisplayedFields(CUR_LEG_DIST_FLDS);
			break;
		case WAYPOINT_NEXT:
			ptNameTxt.setDisplayedFields(NEXT_NAME_FLDS);
			ptDescTxt.setDisplayedFields(NEXT_DESC_FLDS);
			ptSymbol.setSymbol(3);
			ptSymbol.setLineColor(context.getResources().getColor(NEXT_SYMBOL_LINE_COLOR));
			ptSymbol.setFillColor(context.getResources().getColor(NEXT_SYMBOL_FILL_COLOR));
			if (legCourseDisp != null)
				legCourseDisp.setDisplayedFields(NEXT_LEG_COURSE_FLDS);
			if (legDistanceDisp != null)
				legDistanceDisp.setDisplayedFields(NEXT_LEG_DIST_FLDS);
			// A next block shows the next leg's altitude in the cruise display and drops the
			// target display and its arrow.
			cruiseAltDisp.setDisplayedFields(NEXT_LEG_ALTITUDE_FLDS);
			toDestAltDisp.setVisibility(View.GONE);
			altToDestSymbol.setVisibility(View.GONE);
			break;
		}
		
		// Recycled only after getInt, because a TypedArray cannot be read once it is recycled.
		a.recycle();
	}
	
}
