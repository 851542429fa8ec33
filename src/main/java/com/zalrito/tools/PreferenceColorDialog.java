/*
 * Shows a color picker whose starting color is read from a named SharedPreferences file and key,
 * with black as the default. When the positive button is pressed, it writes the chosen color back
 * under the same key. The picker's onColorChanged callback keeps the latest color in prefColor,
 * and the button listener stores that field. The negative button has no listener, so it writes
 * nothing.
 */
package com.zalrito.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.zalrito.R;
import com.ixvovo.commons.log.Log;

public class PreferenceColorDialog extends ColorPickerDialog {

	private String preferenceFile;
	private String preferenceKey;
	private int prefColor;

	private class OnClickListener
	implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// set pref color.
				SharedPreferences settings = getContext().getSharedPreferences(preferenceFile, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(preferenceKey, prefColor);
				// apply() updates the in-memory preferences at once and writes to disk
				// asynchronously, so the click handler doesn't block the UI thread.
				editor.apply();
			}

		}
	}

	public PreferenceColorDialog(Context context, String preferenceFile, String preferenceKey) {
		super(context, Color.BLACK);

		OnClickListener listener = new OnClickListener();
		this.setButton(BUTTON_POSITIVE, this.getContext().getString(R.string.ok), listener);
		this.setButton(BUTTON_NEGATIVE, this.getContext().getString(R.string.cancel), (DialogInterface.OnClickListener)null);

		// record preference info.
		this.preferenceFile = preferenceFile;
		this.preferenceKey = preferenceKey;

		// load current color.
		SharedPreferences settings = getContext().getSharedPreferences(preferenceFile, 0);
		super.setColor(settings.getInt(preferenceKey, Color.BLACK));

	}

	@Override
	public void onColorChanged(int color) {
		super.onColorChanged(color);
		prefColor = color;
		Log.v   (this,   "%s: Color changed to %d.",
				this.getClass().getSimpleName(), color);
	}
}
