/*
 * Abstract dialog fragment base that applies one fixed dialog theme and inflates whatever layout a
 * subclass names through getLayoutId. It also titles the dialog when getTitle returns text. The
 * remaining lifecycle callbacks only pass a message to Log and delegate to DialogFragment.
 */
package com.ixvovo.commons.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovo.commons.R;
import com.ixvovo.commons.log.Log;

public abstract class IBSDialogFragment extends DialogFragment {

	/**
	 * Returned by getLayoutId to make onCreateView skip inflation and return null.
	 */
	public static final int NO_DEFAULT_LAYOUT = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(this, "Creating...");

		super.onCreate(savedInstanceState);

		// Setting the style in onCreate puts the theme in place before onCreateDialog later builds
		// the dialog.
		setStyle(STYLE_NORMAL, R.style.Custom_Theme_App_Dialog_Alert);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int layout = getLayoutId();
		View view;

		if (layout != NO_DEFAULT_LAYOUT) {
			Log.v(this, "Creating view (layout = %d, %s saved instance)...", layout,
						savedInstanceState == null ? "no" : "got");
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			view = inflater.inflate(layout, container, false);
		} else {
			Log.v(this, "NOT creating view (NO_DEFAULT_LAYOUT, %s saved instance)...",
						savedInstanceState == null ? "no" : "got");
			view = null;
		}

		return view;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog d = super.onCreateDialog(savedInstanceState);
		final String title = getTitle();

		// A null title leaves the dialog untitled, which is what the default getTitle gives.
		if (title != null)
			d.setTitle(title);

		return d;
	}

	@Override
	public void onResume() {
		Log.v(this, "Resuming...");

		super.onResume();
	}

	@Override
	public void onPause() {
		Log.v(this, "Pausing...");

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Log.v(this, "Destroying view...");

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.v(this, "Destroying...");

		super.onDestroy();
	}

	public abstract int getLayoutId();

	public String getTitle() {
		return null;
	}
}
