/*
 * Shows or hides a single flag symbol according to the numeric code passed to showFlag, while
 * every value setter ignores its input. Each constructor calls init, which inflates the layout and
 * hides the symbol, so showFlag can be used straight after construction.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalrito.R;
import com.zalrito.graphics.Symbol;

import java.util.ArrayList;

public class FlagDisplay extends FrameLayout implements FANavigationGauge {
	
	Context context;
	Symbol flagSymbolView;

	public FlagDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public FlagDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Builds the flag from code, with the default attributes.
	 */
	public FlagDisplay(Context context) {
		super(context);
		init(context, null);
	}

	@Override
	public ArrayList<String> getDisplayedFields() {
		return null;
	}

	@Override
	public void setDoubleValue(String field, double value) {	}


	@Override
	public void setLongValue(String field, long value) { }

	@Override
	public void setStringValue(String field, String value) { }

	@Override
	public void setTimeValue(String field, long value) { }
	
	@Override
	public void setTimeValue(String field, Time time) { 	}

	@Override
	public void setObjectValue(String field, Object value) { }

	@Override
	public void setError(String field) { }

	@Override
	public void setBooleanValue(String field, boolean value) {
	}
	
	@Override
	public void showFlag(int flag) {
		// Code 1 paints the symbol in the warning colour with "NO FIX", 2 in red with "OFF"; any
		// other non-zero code makes it visible without changing its colour or text.
		if(flag == 0){ // Hide
			flagSymbolView.setVisibility(GONE);
		} else {
			if(flag==1){
				flagSymbolView.setFillColor(context.getResources().getColor(R.color.warning_flag));
				flagSymbolView.setText("NO FIX");
			}
			else if(flag==2){
				flagSymbolView.setFillColor(context.getResources().getColor(R.color.red));
				flagSymbolView.setText("OFF");
			}
			flagSymbolView.setVisibility(VISIBLE);
		}
	}
	
	private void init(Context context, AttributeSet attrs){
		LayoutInflater inflater ;
		inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.flag_display,this);
			flagSymbolView = (Symbol) findViewById(R.id.FlagDisplayView);
			flagSymbolView.setVisibility(GONE);
			// Kept so showFlag can look up colour resources.
			this.context = context;
		}

}
