package com.zalrito;

/**
 * Overview screen: shows current nav data.
 * 
 */
public class OverviewActivity extends NavActivity {

	@Override
	public void onLoadResources() {
		super.onLoadResources();
		// The super call runs first, then this layout replaces any view it set.
		setContentView(R.layout.nav_summary);
	}

}
