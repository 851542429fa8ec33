/*
 * Abstract ListFragment base that passes a message to Log on create, resume, pause, view
 * destruction and destroy, then delegates each call. View creation is left to ListFragment's
 * default list layout.
 */
package com.ixvovo.commons.activity;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.ixvovo.commons.log.Log;

public abstract class IBSListFragment extends ListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(this, "Creating...");

		super.onCreate(savedInstanceState);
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
}
