package com.zalrito.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrito.R;

/**
 * Dialog picking a colour with one slider for each of red, green and blue over a sample of the
 * colour; every change is reported to onColorChanged.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private SeekBar redBar;
	private SeekBar greenBar;
	private SeekBar blueBar;
	private TextView sample;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels, e.g. 32 px at a density of 2.0; the sample's minimum height
		// below is three of these.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		sample = new TextView(context);
		sample.setMinHeight(3 * padding);
		layout.addView(sample, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		redBar = addBar(context, layout, R.string.color_picker_red);
		greenBar = addBar(context, layout, R.string.color_picker_green);
		blueBar = addBar(context, layout, R.string.color_picker_blue);
		setView(layout);

		// Must follow the addBar calls, since setColor moves all three bars.
		setColor(initialColor);
	}

	private SeekBar addBar(Context context, LinearLayout layout, int labelId) {
		TextView label = new TextView(context);
		label.setText(labelId);
		layout.addView(label);
		SeekBar bar = new SeekBar(context);
		// 0..255 is the range of one 8-bit channel, as Color.red, green and blue return.
		bar.setMax(255);
		bar.setOnSeekBarChangeListener(this);
		layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	/**
	 * Moves the sliders and the sample to the given colour, which counts as a change.
	 */
	public void setColor(int color) {
		redBar.setProgress(Color.red(color));
		greenBar.setProgress(Color.green(color));
		blueBar.setProgress(Color.blue(color));
		onColorChanged(color);
	}

	/**
	 * Called with the colour each time it changes; shows it in the sample.
	 */
	public void onColorChanged(int color) {
		sample.setBackgroundColor(color);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setColor moves the bars in code, which reports fromUser false, so its three setProgress
		// calls add no partial colours; setColor reports the full colour once itself.
		if (fromUser) {
			// Color.rgb always gives an opaque colour, so any alpha in the initial colour is gone
			// after the first slider move.
			onColorChanged(Color.rgb(redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
