package com.zalrito;

import android.os.Bundle;

import com.zalrito.fragments.MapStoreFragment;
import com.ixvovo.commons.activity.IBSActivity;

/**
 * The map store: shows MapStoreFragment, the catalogue of maps to download, update and delete.
 */
public class MapStoreActivity extends IBSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapStoreFragment()).commit();
		}
	}
}
