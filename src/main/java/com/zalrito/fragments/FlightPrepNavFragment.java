/*
 * Flight-preparation menu page that supplies its own layout and title and maps its two buttons to
 * ManageFlightPlansActivity and WbCalcActivity.
 */
package com.zalrito.fragments;

import android.app.Activity;

import com.zalrito.ManageFlightPlansActivity;
import com.zalrito.R;
import com.zalrito.WbCalcActivity;

public class FlightPrepNavFragment extends HomeNavFragment {
    @Override
    public Class<? extends Activity> getActivityForButtonId(long id) {
        Class c = null;
        
        // Any other button id yields null; the base class then logs it and launches nothing.
        switch ((int)id) {
            case R.id.flprep_manage_fp_btn:
                c = ManageFlightPlansActivity.class;
                break;
            case R.id.flprep_weght_n_balance_btn:
                c = WbCalcActivity.class;
                break;
        }
        
        return c;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.flight_prep_nav;
    }
    
    @Override
    public String getTitle() {
        return getString(R.string.flight_prep);
    }
}
