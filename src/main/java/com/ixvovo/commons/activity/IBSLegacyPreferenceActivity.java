/*
 * PreferenceActivity that, below Lollipop, hands back AppCompat versions of five standard widgets
 * when the inflater asks the activity for a view by tag name. This gives preference screens
 * AppCompat widgets on older devices.
 */
package com.ixvovo.commons.activity;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;

public class IBSLegacyPreferenceActivity extends PreferenceActivity {
	@Override
	/**
	 Replace traditional widgets with AppCompat components on pre-Lollipop devices
	 */
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// The superclass result wins, so substitution happens only when it returns null.
		View view = super.onCreateView(name, context, attrs);

		final boolean isPreLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
		// For example, on API 19 an EditText tag with no view from super becomes an
		// AppCompatEditText built from the same attributes. On Lollipop and later, the null is
		// returned unchanged.
		if (view == null && isPreLollipop) {
			switch (name) {
				case "EditText":
					view = new AppCompatEditText(this, attrs);
					break;
				case "Spinner":
					view = new AppCompatSpinner(this, attrs);
					break;
				case "CheckBox":
					view = new AppCompatCheckBox(this, attrs);
					break;
				case "RadioButton":
					view = new AppCompatRadioButton(this, attrs);
					break;
				case "CheckedTextView":
					view = new AppCompatCheckedTextView(this, attrs);
					break;
				// Other tag names stay null, leaving the inflater to create them in its usual way.
				default:
					break;
			}
		}

		return view;
	}
}
