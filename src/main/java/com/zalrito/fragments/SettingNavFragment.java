/*
 * Settings navigation screen that supplies its layout, its title and a mapping from each button id
 * to the activity it opens.
 */
package com.zalrito.fragments;

import android.app.Activity;

import com.zalrito.ManageDocActivity;
import com.zalrito.ManagePlaneActivity;
import com.zalrito.MapStoreActivity;
import com.zalrito.OrganiseMapsActivity;
import com.zalrito.R;

public class SettingNavFragment extends HomeNavFragment {
    @Override
	public int getLayoutId() {
		return R.layout.settings_nav;
	}

	@Override
	public String getTitle() {
		return getString(R.string.settings);
	}

	@Override
	public Class<? extends Activity> getActivityForButtonId(long id) {
		Class c;
		// Ids not listed here return null, so the button has no activity to open.
		switch ((int) id) {
			case R.id.navset_manage_planes_btn:
				c = ManagePlaneActivity.class;
				break;
			case R.id.navset_manage_doc_subsc_btn:
				c = ManageDocActivity.class;
				break;
			case R.id.navset_map_library_btn:
				c = MapStoreActivity.class;
				break;
			case R.id.navset_manage_maps_btn:
				c = OrganiseMapsActivity.class;
				break;
			default:
				c = null;
		}
		return c;
	}
}
