/*
 * A vertical counter widget: a "+" button sits above the value text and a "-" button below it.
 * Each click calls setCurrent with the stored count plus or minus one, and setCurrent clamps the
 * result at zero and rewrites the text. The count lives only in the current field.
 */
package com.zalrito.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number shown between a "-" and a "+" button, which step it by one (never below 0).
 */
public class NumberPicker extends LinearLayout {

	/**
	 * Holds the shown count; every write goes through setCurrent, so it stays at zero or above.
	 */
	private int current;
	private TextView valueTxt;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		Button incrementBtn = new Button(context);
		incrementBtn.setText("+");
		incrementBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(current + 1);
			}
		});
		valueTxt = new TextView(context);
		valueTxt.setGravity(Gravity.CENTER);
		Button decrementBtn = new Button(context);
		decrementBtn.setText("-");
		decrementBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrent(current - 1);
			}
		});

		addView(incrementBtn);
		addView(valueTxt);
		addView(decrementBtn);
		// setCurrent writes into valueTxt, so it must run after the text view is created; the
		// widget starts out showing "0".
		setCurrent(0);
	}

	public void setCurrent(int current) {
		// A negative request becomes 0, so pressing "-" at zero keeps it at zero: max(0, 0 - 1) =
		// 0.
		this.current = Math.max(0, current);
		valueTxt.setText(String.valueOf(this.current));
	}
}
