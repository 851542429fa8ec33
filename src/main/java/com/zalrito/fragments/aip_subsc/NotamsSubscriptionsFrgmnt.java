/*
 * Subscription screen that stores its selections under the NOTAM subscriptions key and lists
 * entries from the country_firs array.
 */
package com.zalrito.fragments.aip_subsc;

import com.zalrito.R;

public class NotamsSubscriptionsFrgmnt extends CountryRegionSubscripFrgmnt {
		
	@Override
	protected String getSubscriptionPrefKey() {
		return getString(R.string.pref_key_notam_subscriptions);
	}

	@Override
	protected int getCoutryRegionResId() {
		return R.array.country_firs;
	}

}
