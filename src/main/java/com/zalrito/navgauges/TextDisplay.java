/*
 * Shows a single text value as a TextView gauge. Only setStringValue changes the text, wrapping
 * the value in a prefix and suffix read from XML attributes, while the other typed setters ignore
 * their input. The displayed-fields list tells the caller which data fields this gauge wants. init
 * fills that list from the layout attribute, or leaves it empty.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

public class TextDisplay extends TextView implements FANavigationGauge {

	private ArrayList<String> displayedFields;
	private String prefix = "";
	private String suffix = "";
	
	public TextDisplay(Context context) {
		super(context);
		init(null);
	}

	public TextDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TextDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list change what this gauge
	 * reports.
	 */
	public void setDisplayedFields(ArrayList<String> fields) {
		displayedFields = fields;
	}
	
	/**
	 * Builds a fresh list, which stays empty when the array is null.
	 */
	public void setDisplayedFields(String[] fields) {
		displayedFields = new ArrayList<String>();
		if (fields != null)
			for (String fld : fields)
				displayedFields.add(fld);
	}
	
	@Override
	public ArrayList<String> getDisplayedFields() {
		return displayedFields;
	}

	@Override
	public void setDoubleValue(String field, double value) {		
	}

	@Override
	public void setLongValue(String field, long value) {
	}

	@Override
	public void setStringValue(String field, String value) {
		// A null value is ignored and the previous text stays; the field name is not checked, e.g.
		// prefix "FL", value "350" and an empty suffix give "FL350".
		if (value != null)
			try {
				// The format is "%s%s%s", so a null prefix or suffix would print as "null". Both
				// default to "", and init keeps them non-null when attrs are present.
				setText(String.format("%s%s%s", prefix, value, suffix));
			} catch (Exception ex) {
				Log.e(this, "%s: unable to value \"%s\"", getClass().getSimpleName(), value);
				setText("#ERR#");
			}
	}

	@Override
	public void setTimeValue(String field, long value) {
	}

	@Override
	public void setTimeValue(String field, Time value) {
	}

	@Override
	public void setBooleanValue(String field, boolean value) {
	}

	@Override
	public void setObjectValue(String field, Object value) {
	}

	@Override
	public void setError(String field) {
		setText("#ERR#");
	}

	@Override
	public void showFlag(int flag) {
	}
	
	/**
	 * Runs from every constructor, so displayedFields is never null after construction.
	 */
	private void init(AttributeSet attrs) {
		
		displayedFields = new ArrayList<String>();
		
		if (isInEditMode())
			setBackgroundResource(R.drawable.debug_frame);
		setText(" ");
		
		// Without attributes the prefix and suffix stay "" and no field is listed.
		if ((getContext() != null) && (attrs != null)) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, 
			        R.styleable.TextDisplay);
			
			// styleable indices: 0 = displayed field, 1 = prefix, 2 = suffix
			prefix = a.getString(1);
			if (prefix == null)
				prefix = "";
			suffix = a.getString(2);
			if (suffix == null)
				suffix = "";
			String problemField = a.getString(0);
			if (problemField != null)
				displayedFields.add(problemField);
			
			if (a != null)
				a.recycle();
		}
		
	}
}
