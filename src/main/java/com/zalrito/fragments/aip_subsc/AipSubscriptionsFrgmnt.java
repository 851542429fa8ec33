/*
 * Subscription screen that stores its selections under the AIP subscriptions key and lists entries
 * from the country_regions array.
 */
package com.zalrito.fragments.aip_subsc;

import com.zalrito.R;

public class AipSubscriptionsFrgmnt extends CountryRegionSubscripFrgmnt {
		
	@Override
	protected String getSubscriptionPrefKey() {
		return getString(R.string.pref_key_aip_subscriptions);
	}

	@Override
	protected int getCoutryRegionResId() {
		return R.array.country_regions;
	}

}
