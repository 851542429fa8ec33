package com.zalrito.fragments.fp_edit;

import com.zalrito.EditFlightPlanActivity;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.activity.IBSFragment;

/**
 * Base for flight plan editor panes. It mirrors the state of the parent EditFlightPlanActivity and
 * must be hosted by that activity, since onResume casts to it.
 */
public abstract class NavEditorFragment extends IBSFragment {

	private Navigation navigation = null;
	private Waypoint departure = null;
	private Plane plane = null;
	/**
	 * -1 until onResume copies the activity's current leg.
	 */
	private int currentLeg = -1;


	public Navigation getNavigation() {
		return navigation;
	}

	public void setNavigation(Navigation navigation) {
		this.navigation = navigation;
	}
	
	public Waypoint getDeparture() {
		return departure;
	}

	public void setDeparture(Waypoint departure) {
		this.departure = departure;
	}

	public int getCurrentLeg() {
		return currentLeg;
	}

	public void setCurrentLeg(int currentLeg) {
		this.currentLeg = currentLeg;
	}

	public Plane getPlane() {
		return plane;
	}

	public void setPlane(Plane plane) {
		this.plane = plane;
	}

	
	/**
	 * Reloads navigation, departure and current leg from the parent activity
	 * and redisplays the fragment each time it is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
	
		// The values are refetched on each resume, so edits the activity made while this fragment
		// was paused are picked up before redisplay().
		this.setNavigation(((EditFlightPlanActivity)getActivity()).getNavigation());
		this.setDeparture(((EditFlightPlanActivity)getActivity()).getDeparture());
		this.setCurrentLeg(((EditFlightPlanActivity)getActivity()).getCurrentLeg());
		
		redisplay();
	}
	
	/**
	 * To implement in derived classes in order to redisplay current navigation leg.
	 * Called by onResume().
	 */
	public abstract void redisplay();	
}
