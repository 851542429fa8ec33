/*
 * Shows the whole flight plan as one list. The departure waypoint is the list header, each leg is
 * an FMSAdapter row in editing mode, and a non-selectable footer holds the totals. Because of the
 * header, list position p stands for leg index p-1. Row clicks and context menu actions convert
 * the position that way and store it on EditFlightPlanActivity through setCurrentLeg before the
 * activity acts. With no legs the list is hidden, and the departure from getDeparture is shown
 * with a prompt text. The header, footer and adapter are built on the first redisplay that finds
 * legs, and later calls only refill the rows.
 */
package com.zalrito.fragments.fp_edit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.EditFlightPlanActivity;
import com.zalrito.R;
import com.zalrito.adapters.FMSAdapter;
import com.zalrito.graphics.Symbol;
import com.zalrito.navgauges.DigitalDisplay;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

public class NavEditorLogFrgmnt extends NavEditorFragment {

	@Override
	public int getLayoutId() {
		return R.layout.nav_log_fragment;
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Position 0 is the departure header, so position 3 means leg 2 and the header itself
		// gives -1.
		int legIdx = ((AdapterView.AdapterContextMenuInfo)menuInfo).position-1; //adjusted for header view
		// Requiring legIdx >= 0 keeps the header row out of this menu.
		if (v.getId() == R.id.legList && getNavigation()!=null && getNavigation().getLegCount()>0 && legIdx >= 0) { // must test count because header view is counted
			getActivity().getMenuInflater().inflate(R.menu.edit_fp_ctxt_mnu_pre_v11, menu);
			Leg leg = getNavigation().getFlightPlan().get(legIdx);
			String menuTitle = String.format("%s - %s", leg.getFrom().getName(), leg.getTo().getName());
			menu.setHeaderTitle(menuTitle);
			
			// If the log fragment is part of the activity, remove the edit entry
			if (getActivity().findViewById(R.id.editor_log_fragment)!=null) {
				menu.removeItem(R.id.editItemMnu);
			}
			
				// Disable remove - last wpt
				if ((legIdx==0 && getNavigation().getLegCount() == 1)) {
					menu.findItem(R.id.deleteItemMnu).setEnabled(false);
				} else {
					menu.findItem(R.id.deleteItemMnu).setEnabled(true);
				}				
				
			// If first leg 					
			if (legIdx == -1) {
				menu.removeItem(R.id.move_wpt_up_mnu);
			}
			
			// If last leg, do not show "move down" context menu entry
			if (legIdx == getNavigation().getLegCount()-1) {
				menu.removeItem(R.id.move_wpt_down_mnu);
			}
			
			// Arrival briefing only for airfield, ultralight and heli waypoints
			Waypoint waypoint = null;
			
			if (getNavigation()!=null && getNavigation().getLegCount()>0) {
				if (legIdx==-1) {
					waypoint = getNavigation().getLeg(0).getFrom();
				} else {
					waypoint = getNavigation().getLeg(legIdx).getTo();
				}
			}
			
			// Arrival briefing stays only when the checked waypoint, the destination of the
			// selected leg, is an airfield, ultralight or heli waypoint.
			if (waypoint == null || !(waypoint.getIntType() == Waypoint.TYPE_AIRFIELD || waypoint.getIntType() == Waypoint.TYPE_ULTRALIGHT || waypoint.getIntType() == Waypoint.TYPE_HELI)) {
				menu.removeItem(R.id.arrival_briefing_mnu);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// Without adapter menu info, selected stays -1 and is passed on as it is.
		int selected = -1;
		if (info != null) {
			selected = info.position-1;
		}
		
	    // Every handled branch stores the chosen leg index on the activity before calling the
	    // action method for that item.
	    switch (item.getItemId()) {
	    	 case R.id.editItemMnu:
	 			((EditFlightPlanActivity)getActivity()).setCurrentLeg(selected);
	 			((EditFlightPlanActivity)getActivity()).editLeg(null);
	            break;
	        case R.id.deleteItemMnu:
	 			((EditFlightPlanActivity)getActivity()).setCurrentLeg(selected);
	 			((EditFlightPlanActivity)getActivity()).removeWaypoint(null);
	        	break;	        	
	        case R.id.insertItemMnu:
	 			((EditFlightPlanActivity)getActivity()).setCurrentLeg(selected);
	 			((EditFlightPlanActivity)getActivity()).insertWaypoint(null);
	        	break;	            
	        case R.id.move_wpt_up_mnu:
	        case R.id.move_wpt_down_mnu:
	 			((EditFlightPlanActivity)getActivity()).setCurrentLeg(selected);
	 			((EditFlightPlanActivity)getActivity()).moveWpt(item);
	        	break;
	        case R.id.arrival_briefing_mnu:
	 			((EditFlightPlanActivity)getActivity()).setCurrentLeg(selected);
	 			((EditFlightPlanActivity)getActivity()).showArrivalbriefing(item);
	        	break;	        	
	        	
	        default:	        	
	            // Unhandled ids go to the superclass. Handled ones return true to consume the
	            // selection.
	            return super.onContextItemSelected(item);
	    }
	    
	    return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		
		// No leg TAP
		mainView.findViewById(R.id.textView).setClickable(true);
		// This text view doubles as the warning prompt, and tapping it starts inserting a
		// waypoint.
		mainView.findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditFlightPlanActivity)getActivity()).insertWaypoint(null);
			}
		});
		
		// Context menu
		if (Build.VERSION.SDK_INT<11) {
			registerForContextMenu(mainView.findViewById(R.id.legList));
		}
		
		// DONE
		return mainView;
	}
	
	/**
	 * Populate departure fields.
	 */
	private void showDeparture(Waypoint departure) {
		// Displays departure
		View mainView = getView();
		View departureBlck = mainView.findViewById(R.id.departureBlock);
		TextView warning  = (TextView)mainView.findViewById(R.id.textView);
		// With no departure, the block is hidden and the prompt asks the user to define one.
		if (departure==null) {
			departureBlck.setVisibility(View.GONE);
			warning.setText(R.string.define_departure);
			warning.setVisibility(View.VISIBLE);
		} else {
			departureBlck.setVisibility(View.VISIBLE);
			
			// Departure name
			TextView txt = (TextView)mainView.findViewById(R.id.departurePtName);
			if (txt!=null) {
				txt.setText(departure.getName());
			}
			
			// Departure desc
			txt = (TextView)mainView.findViewById(R.id.departurePtDesc);
			if (txt!=null) {
				txt.setText(departure.getDescription());
			}
			
			// Departure alt
			txt = (TextView)mainView.findViewById(R.id.departurePtAlt);
			if (txt!=null) {
				// Elevation is shown as an integer in the configured altitude unit.
				txt.setText(String.format("%d", departure.getElevation(FALocation.getAltitudeUnit())));
			}
			
			// Departure alt unit
			txt = (TextView)mainView.findViewById(R.id.departurePtAltUnit);
			if (txt!=null) {
				txt.setText(FALocation.getDispayedAltitudeUnit());
			}
			
			// Departure plane callsign
			txt = (TextView)mainView.findViewById(R.id.departurePlaneCallSign);
			if (txt!=null) {
				// The callsign line is hidden when there is no plane.
				if (getPlane()!=null) {
					txt.setText(getPlane().getCallSign());
					txt.setVisibility(View.VISIBLE);
				} else {
					txt.setVisibility(View.GONE);
				}
			}
			
			
			// Departure symbol
			Symbol symbol = (Symbol)mainView.findViewById(R.id.departurePtTypeSymbol);
			symbol.setSymbol(departure.getType());
			
			// Warnings
			if (getNavigation() != null && getNavigation().getLegCount()!=0) {
				warning.setVisibility(View.GONE);
			} else {
				warning.setText(R.string.define_arrival);
				warning.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/**
	 * Populate summary fields.
	 */
	private void showSummary(Navigation navigation) {
		DigitalDisplay totalTimeFld = (DigitalDisplay)getView().findViewById(R.id.totalTimeFld);
		DigitalDisplay flyTimeFld = (DigitalDisplay)getView().findViewById(R.id.flyTimeFld);
		DigitalDisplay securityTimeFld = (DigitalDisplay)getView().findViewById(R.id.securityTimeFld);
		DigitalDisplay totalDistanceFld = (DigitalDisplay)getView().findViewById(R.id.totalDistanceFld);
		DigitalDisplay windTimeFld = (DigitalDisplay)getView().findViewById(R.id.totalWindExtraTimeFld);
		DigitalDisplay appAndTaxiTimeFld = (DigitalDisplay)getView().findViewById(R.id.totalAppAndTaxiTimeFld);
		
		
		totalDistanceFld.setDoubleValue("total_distance", navigation.getTotalDistance());
		totalTimeFld.setTimeValue("total_block_time", navigation.getTotalBlockTime());
		flyTimeFld.setTimeValue("total_fly_time", navigation.getTotalFlyTime());
		securityTimeFld.setTimeValue("security_margin_time", navigation.getSecurityMarginTime());
		windTimeFld.setTimeValue("total_wind_margin_time", navigation.getTotalWindMarginTime());
		// Approach and taxi times are added together into one field.
		appAndTaxiTimeFld.setTimeValue("app_and_taxi_time", navigation.getTotalApproachTime()+navigation.getTotalTaxiTime());
		
		// Populate summary
		PlaneUtils.populatePerfSummary(getActivity(), getView(), getPlane());
	}
	
	@Override
	public void redisplay() {
		Log.v(this, "Redisplaying...");
		View mainView = getView();
		if (mainView !=null) {
			
			// Adds content
			ListView legList = (ListView)mainView.findViewById(R.id.legList);
			
			if (getNavigation() != null && (getNavigation().getLegCount()>=1)) {
				legList.setVisibility(View.VISIBLE);
				// A null adapter marks the first fill, so header, footer, adapter and listeners
				// are created here once. Later calls skip this block.
				if (legList.getAdapter()==null) {
					// Header (departure)
					View departureBlock = getActivity().findViewById(R.id.departureBlock);
					ViewGroup parent = (ViewGroup)departureBlock.getParent();
					// The departure block is removed from the activity layout, and a freshly
					// inflated one becomes the list header so it scrolls with the legs.
					parent.removeView(departureBlock);
					
					LayoutInflater inflator = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					departureBlock = inflator.inflate(R.layout.departure, null);
					legList.addHeaderView(departureBlock);
					
					// Departure actions
					ImageButton actionsBtn = (ImageButton)departureBlock.findViewById(R.id.departureActionsBtn);
					if (Build.VERSION.SDK_INT<11) {
						actionsBtn.setVisibility(View.GONE);
					} else {
						// Click listener for departure editing actions
						actionsBtn.setTag(Integer.valueOf(-1));
						getActivity().registerForContextMenu(actionsBtn);
						actionsBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								Log.v(NavEditorLogFrgmnt.this, "Departure edit actions button clicked (position = %s)...", (Integer)v.getTag());
								// Context menu
								v.showContextMenu();
							}
						});
					}
					
					// Footer (summary)
					View summaryBlock = inflator.inflate(R.layout.fp_summary, null);
					// Passing false makes the summary footer not selectable.
					legList.addFooterView(summaryBlock, null, false);
					
					// Custom adapter
					FMSAdapter adapter = new FMSAdapter(getActivity());
					adapter.setEditing(true);
					adapter.setLayoutId(R.layout.fms_item_edit);
					legList.setAdapter(adapter);
					
					// Click listener for wpt editing
					legList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
					legList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
							// The clicked position is checked, and arg2-1 turns it back into a leg
							// index.
							legList.setItemChecked(arg2, true);
							((EditFlightPlanActivity)getActivity()).setCurrentLeg(arg2-1);
						}
					});
				}
				
				// Populate list
				ArrayList<Leg> legs = getNavigation().getFlightPlan();
				// A ListView with header or footer views wraps its adapter in a
				// HeaderViewListAdapter, so the FMSAdapter has to be unwrapped.
				FMSAdapter adapter = (FMSAdapter)((HeaderViewListAdapter)legList.getAdapter()).getWrappedAdapter();
				if (legs != null) {
					// The rows are rebuilt from the flight plan on each redisplay.
					adapter.clear();
					if (legs != null) {
						for (Leg l : legs) {
							adapter.add(l);
						}
					}
				} else {
					adapter.notifyDataSetChanged();
				}
				adapter.setHasVNav(true);
				
				// Selects current index
				if (getCurrentLeg()!=-1) {
					// Adding 1 turns the leg index back into a list position past the header.
					legList.setItemChecked(getCurrentLeg()+1, true);
					legList.smoothScrollToPosition(getCurrentLeg()+1);
				} else {
					// Removes selection
					legList.setItemChecked(legList.getCheckedItemPosition(), false);
				}
				
			} else {
				// No leg
				legList.setVisibility(View.GONE);
			}
			
			// Departure
			Waypoint departure = null;
			if (getNavigation() != null && (getNavigation().getLegCount()>=1)) {
				// With legs present, the departure is the start of the first leg, and the totals
				// footer is refreshed too.
				departure = getNavigation().getFlightPlan().get(0).getFrom();
				
				// Populations summary
				showSummary(getNavigation());
			} else {
				departure = getDeparture();
			}
			showDeparture(departure);
		}
	}
}
