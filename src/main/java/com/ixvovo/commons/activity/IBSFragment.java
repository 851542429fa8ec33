/*
 * Abstract support fragment base that inflates the layout a subclass returns from getLayoutId, or
 * creates no view when it returns NO_DEFAULT_LAYOUT. Other lifecycle callbacks only pass a message
 * to Log and delegate to Fragment.
 */
package com.ixvovo.commons.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovo.commons.log.Log;

abstract public class IBSFragment extends Fragment {
	/**
	 * Returned by getLayoutId (-1) so that onCreateView returns null instead of inflating.
	 */
	public static final int NO_DEFAULT_LAYOUT = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(this, "Creating...");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int layout = getLayoutId();
		View view;

		if (layout != NO_DEFAULT_LAYOUT) {
			Log.v(this, "Creating view (layout = %d, %s saved instance)...", layout,
						savedInstanceState == null ? "no" : "got");
			// Inflated without attaching to container, since the fragment manager adds the
			// returned view.
			view = inflater.inflate(layout, container, false);
		} else {
			Log.v(this, "NOT creating view (NO_DEFAULT_LAYOUT, %s saved instance)...",
						savedInstanceState == null ? "no" : "got");
			view = null;
		}

		return view;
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

	/**
	 * Subclasses return a layout resource id, or NO_DEFAULT_LAYOUT for a fragment that has no
	 * view.
	 */
	public abstract int getLayoutId();
}
