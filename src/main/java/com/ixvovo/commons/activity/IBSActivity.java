/*
 * Base AppCompat activity that passes a message to the project's Log helper on create, destroy,
 * pause and resume. Each callback then hands control to the superclass unchanged.
 */
package com.ixvovo.commons.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixvovo.commons.log.Log;

public class IBSActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(this, "Activity creating...");

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		Log.v(this, "Activity destroying...");

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v(this, "Activity pausing...");

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.v(this, "Activity resuming...");

		super.onResume();
	}
}
