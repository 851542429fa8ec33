/*
 * Hosts three tabs (flight definition, plane load and result) that share one WbCalculator owned by
 * this activity and reached through its accessors. The plane comes from the "PLANE" intent extra.
 * If the plane has no weight stations, no normal-category CG limits, or a zero fuel flow, MLW or
 * MTOW, only an error layout is shown and no calculator is created, so the accessors must not be
 * called in that case. Fly time and navigation are alternatives: each setter clears the other, and
 * saved state stores only one of them.
 */
package com.zalrito;

import android.os.Bundle;
import android.widget.TextView;

import com.zalrito.fragments.flight_prep.FlightDefFrgmnt;
import com.zalrito.fragments.flight_prep.PlaneLoadDefFrgmnt;
import com.zalrito.fragments.flight_prep.WbResultFrgmnt;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.WbCalculator;
import com.zalrito.navigation.WeightStation;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.activity.IBSTabActivity;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class to define weight and balance for the flight.
 */
public class WbCalcActivity extends IBSTabActivity
{
	private WbCalculator calculator;
	private static String KEY_LOADS = "LOADS";
	private static String KEY_FLY_TIME = "FLY_TIME";
	
	public Plane getSelectedPlane()
	{
		return calculator.getPlane();
	}
	
	public WbCalculator.WbCalcResult getWbCalcResult()
	{
		return calculator.getResult();
	}
	
	public void setLoads(List<WeightStation> aLoads)
	{
		calculator.setLoads(aLoads);
	}
	
	public List<WeightStation> getLoads()
	{
		return calculator.getLoads();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The "PLANE" extra must be present, because it is dereferenced without a null check.
		Plane selectedPlane = getIntent().getParcelableExtra("PLANE");
		
		if(selectedPlane.getWeightStations() == null || selectedPlane.getCgLimitsCatN() == null
			|| selectedPlane.getWeightStations().isEmpty() || selectedPlane.getCgLimitsCatN().isEmpty()
			|| selectedPlane.getAvgFuelFlow(selectedPlane.getFuelUnit()) == 0.0f || selectedPlane.getMlw() == 0.0f
			|| selectedPlane.getMtow() == 0.0f)
		{
			setContentView(R.layout.simple_error_lyt);
			TextView message = (TextView) findViewById(R.id.message);
			message.setText(R.string.no_suitable_plane_for_wb);
		}
		else
		{
			calculator = new WbCalculator(this);
			// The default fly time is one hour: 3600000 ms = 60 × 60 × 1000.
			calculator.setFlyTime(3600000L);
			
			setFragmentContainerId(android.R.id.content);
			addTab(getString(R.string.flight_def), FlightDefFrgmnt.class);
			addTab(getString(R.string.plane_load), PlaneLoadDefFrgmnt.class);
			addTab(getString(R.string.result), WbResultFrgmnt.class);
			
			calculator.setPlane(selectedPlane);
				
			Navigation navigation = getIntent().getParcelableExtra("NAVIGATION");
			// A navigation passed in the intent replaces the fixed fly time.
			if(navigation != null)
			{
				//Come from nav flight
				calculator.setFlyTime(WbCalculator.TIME_UNSET);
				calculator.setNavigation(navigation);
			}
			
			// Saved state overrides the intent values. A saved fly time takes priority over a
			// saved navigation, matching onSaveInstanceState, which writes only one of the two.
			if(savedInstanceState != null)
			{
				if(savedInstanceState.containsKey(KEY_LOADS))
				{
					ArrayList<WeightStation> loads = savedInstanceState.getParcelableArrayList(KEY_LOADS);
					calculator.setLoads(loads);
					Log.v(this, "Restored loads from saved instance...");
				}
				if(savedInstanceState.containsKey(KEY_FLY_TIME))
				{
					calculator.setNavigation(null);
					calculator.setFlyTime(savedInstanceState.getLong(KEY_FLY_TIME));
					Log.v(this, "Restored fly time from saved instance (%s)...", UtilFormatter.formatHhMm(calculator.getFlyTime()));
				}
				else if(savedInstanceState.containsKey("NAVIGATION"))
				{
					calculator.setFlyTime(WbCalculator.TIME_UNSET);
					calculator.setNavigation((Navigation) savedInstanceState.getParcelable("NAVIGATION"));
					Log.v(this, "Restored navigation saved instance (%s)...", calculator.getNavigation().getName());
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle aOutState)
	{
		super.onSaveInstanceState(aOutState);
		
		if(calculator != null)
		{
			if(calculator.getNavigation() != null)
			{
				aOutState.putParcelable("NAVIGATION", calculator.getNavigation());
			}
			else
			{
				aOutState.putLong(KEY_FLY_TIME, calculator.getFlyTime());
			}
		
			if(calculator.getLoads() != null)
			{
				// The loads are copied into a new ArrayList because putParcelableArrayList needs
				// an ArrayList.
				ArrayList<WeightStation> loads = new ArrayList<>();
				loads.addAll(calculator.getLoads());
				aOutState.putParcelableArrayList(KEY_LOADS, loads);
			}
		}
		
	}
	
	public void setFlyTime(long aFlyTime)
	{
		calculator.setNavigation(null);//Disable navigation if it was set
		calculator.setFlyTime(aFlyTime);
	}
	
	public long getFlyTime()
	{
		return calculator.getFlyTime();
	}	
	
	/**
	 * Clears the fixed fly time first, so the calculator uses this navigation instead, mirroring
	 * setFlyTime.
	 */
	public void setNavigation(Navigation aNavigation)
	{
		calculator.setFlyTime(WbCalculator.TIME_UNSET);
		calculator.setNavigation(aNavigation);
	}	
	
	public Navigation getNavigation()
	{
		return calculator.getNavigation();
	}
}
