package com.ixvovo.commons.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.ixvovo.commons.R;
import com.ixvovo.commons.log.Log;

/**
 * Activity that shows one fragment per action bar tab in a single container and keeps the selected
 * tab across recreation.
 */
public class IBSTabActivity extends AppCompatActivity {

	private static final String SELECTED_TAB_IDX_KEY = "SelectedTabIndex";
	/**
	 * The value -1 means unset; setFragmentContainerId must be called before the first tab is
	 * selected.
	 */
	private int fragmentContainerId = -1;

	public int getFragmentContainerId() {
		return fragmentContainerId;
	}

	public void setFragmentContainerId(int id) {
		this.fragmentContainerId = id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the navigation mode to use the Tabs pattern
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TAB_IDX_KEY)) {
			final int savedIndex = savedInstanceState.getInt(SELECTED_TAB_IDX_KEY);

			try {
				// The saved index may no longer match the tabs that exist now, so failures are
				// logged and the default tab is kept.
				getSupportActionBar().setSelectedNavigationItem(savedIndex);
			} catch (Exception e) {
				Log.e(this, e, "Got %s %s while restoring tab... Ignoring.", e.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(SELECTED_TAB_IDX_KEY, getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Shows the tab's fragment in the container when selected and detaches it when unselected.
	 */
	public class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private final FragmentActivity activity;
		private final Class<T> frgmntClass;

		/**
		 * Constructor used each time a new tab is created.
		 *
		 * @param activity The host Activity, used to instantiate the fragment
		 * @param frgmntClass  The Class object of the fragment to instantiate
		 */
		public TabListener(FragmentActivity activity, Class<T> frgmntClass) {
			this.activity = activity;
			this.frgmntClass = frgmntClass;
		}

		/* The following are each of the ActionBar.TabListener callbacks */

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Without a container id the fragment has nowhere to go, so selection fails fast.
			if (fragmentContainerId == -1)
				throw new IllegalStateException(getString(R.string.no_container_defined));

			// Check if the fragment is already initialized
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(frgmntClass.getCanonicalName());

			if (fragment == null) {
				// If not, instantiate and add it to the activity
				fragment = Fragment.instantiate(activity, frgmntClass.getName());
				ft.add(fragmentContainerId, fragment, frgmntClass.getCanonicalName());
				Log.v(this, "Created fragment %s", frgmntClass.getSimpleName());
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(fragment);
				Log.v(this, "Shown fragment %s", frgmntClass.getSimpleName());
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(frgmntClass.getCanonicalName());

			if (fragment != null) {
				// Detach the fragment, because another one is being attached
				ft.detach(fragment);
				Log.v(this, "Hidden fragment %s", frgmntClass.getSimpleName());
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// User selected the already selected tab. Do nothing.
		}
	}

	public void addTab(String tabName, Class<? extends Fragment> fragmentClass) {
		ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tab = actionBar.newTab();

		tab.setText(tabName);
		// Each tab lazily creates its fragment the first time it is selected.
		tab.setTabListener(new TabListener<>(this, fragmentClass));

		actionBar.addTab(tab);
	}
}
