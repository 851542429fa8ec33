/*
 * Shows one leg of the flight plan being edited and lets the user step to the previous or next
 * leg. The Prev and Next buttons do not redraw anything themselves. They only move the leg index
 * held by EditFlightPlanActivity. redisplay reads that index back through getCurrentLeg, fills the
 * from and to waypoints, altitudes, comments, bearing, distance and ETE of that leg, and enables
 * each button only when a step in its direction exists. With no navigation or no legs, redisplay
 * blanks the fields and disables both buttons.
 */
package com.zalrito.fragments.fp_edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrito.EditFlightPlanActivity;
import com.zalrito.R;
import com.zalrito.graphics.Symbol;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.log.Log;

import org.apache.commons.lang3.StringUtils;

public class NavEditorLegFrgmnt extends NavEditorFragment {

	@Override
	public int getLayoutId() {
		// Layout that must contain the leg fields and both step buttons, all looked up by id
		// below.
		return R.layout.nav_leg_fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass builds the view, and the listeners here are attached to buttons from that
		// layout.
		View mainView = super.onCreateView(inflater, container, savedInstanceState);
		
		// PREVIOUS
		ImageButton prevBtn = (ImageButton)mainView.findViewById(R.id.legEditPrevBtn);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no navigation there are no legs to step through, so the click is ignored.
				if (getNavigation()==null) {return;}
				// Stops at the first leg, so this button never moves the index below 0.
				if (getCurrentLeg() > 0) {
					// Prev leg index
					((EditFlightPlanActivity)getActivity()).setCurrentLeg(getCurrentLeg()-1);
				}
			}
		});
		
		// NEXT
		ImageButton nextBtn = (ImageButton)mainView.findViewById(R.id.legEditNextBtn);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Navigation nav = getNavigation();
				if (nav==null) {return;}
				// With 3 legs the valid indices are 0 to 2, so Next works only while the current
				// index is 0 or 1.
				if (getCurrentLeg() < nav.getLegCount()-1) {
					// Next leg index
					((EditFlightPlanActivity)getActivity()).setCurrentLeg(getCurrentLeg()+1);
				}
			}
		});
		

		// DONE
		return mainView;
	}
	
	@Override
	public void redisplay() {
		Log.v(this, "Redisplaying...");
		View view = getView();
		// getView is null while the fragment has no view, and there is nothing to fill then.
		if (view==null) {return;}
		
		// Plane
		Plane plane = ((EditFlightPlanActivity)getActivity()).getPlane();
		// The performance summary is filled only when the activity has a plane.
		if (plane!=null) {
			PlaneUtils.populatePerfSummary(getActivity(), view, plane);
		}
		
		if (getNavigation() != null && (getNavigation().getLegCount()>0)) {
			
			// Leg content
			int displayedLeg = 0;
			// A negative index such as -1 (no current leg) shows the first leg.
			if (getCurrentLeg()>=0) {
				displayedLeg = getCurrentLeg();
			}
			  
			// Expects the current index to be below getLegCount, or get would throw.
			Leg leg = getNavigation().getFlightPlan().get(displayedLeg);
			TextView txt = (TextView)view.findViewById(R.id.legEditFromName);
			// Each field is null-checked, so a layout that leaves a field out still displays the
			// others.
			if (txt!=null) {
				txt.setText(leg.getFrom().getName());
			}
			
			txt = (TextView)view.findViewById(R.id.legEditFromDesc);
			if (txt!=null) {
				txt.setText(leg.getFrom().getDescription());
			}
			
			Symbol smb = (Symbol)view.findViewById(R.id.legEditFromSymbol);
			if (smb!=null) {
				smb.setSymbol(leg.getFrom().getType());
				smb.setVisibility(View.VISIBLE);
			}
			
			txt = (TextView)view.findViewById(R.id.legEditToName);
			if (txt!=null) {
				txt.setText(leg.getTo().getName());
			}
			
			txt = (TextView)view.findViewById(R.id.legEditToDesc);
			if (txt!=null) {
				txt.setText(leg.getTo().getDescription());
			}
			
			smb = (Symbol)view.findViewById(R.id.legEditToSymbol);
			if (smb!=null) {
				smb.setSymbol(leg.getTo().getType());
				smb.setVisibility(View.VISIBLE);
			}
			
			txt = (TextView)view.findViewById(R.id.legEditCruiseAlt);
			if (txt!=null) {
				txt.setText(Integer.toString(leg.getCruiseAltitude()));
			}
			
			txt = (TextView)view.findViewById(R.id.legEditCruiseAltUnit);
			if (txt!=null) {
				txt.setText(FALocation.getDispayedAltitudeUnit());
			}
			
			txt = (TextView)view.findViewById(R.id.legEditArrivalAlt);
			if (txt!=null) {
				int toAltitude = leg.getToAltitude();
				int toColor = getActivity().getResources().getColor(android.R.color.primary_text_dark);
				// An arrival altitude of 0 counts as unset. The cruise altitude is shown in the
				// dimmer tertiary colour instead, so cruise 3500 with arrival 0 shows a grey
				// "3500".
				if (leg.getToAltitude() == 0) {
					toAltitude = leg.getCruiseAltitude();
					toColor = getActivity().getResources().getColor(android.R.color.tertiary_text_dark);
				}
				txt.setTextColor(toColor);
				txt.setText(Integer.toString(toAltitude));
			}
			
			txt = (TextView)view.findViewById(R.id.legEditArrivalAltUnit);
			if (txt!=null) {
				txt.setText(FALocation.getDispayedAltitudeUnit());
			}
			
			txt = (TextView)view.findViewById(R.id.legEditComment);
			if (txt!=null) {
				// Comments are shown one per line, so ["A", "B"] becomes "A\nB". A null or empty
				// list shows "---".
				if (leg.getComments() != null && leg.getComments().size()>0) {
					String comment = StringUtils.join(leg.getComments().toArray(), "\n");
					txt.setText(comment);
				} else {
					txt.setText("---");
				}
			}
			
			txt = (TextView)view.findViewById(R.id.legEditBearingTo);
			if (txt!=null) {
				// "%3.0f" rounds to whole degrees, padded to three characters, so 45.6 becomes "
				// 46", followed by the bearing unit string.
				txt.setText(String.format("%3.0f%s", leg.getLegBearing(), getActivity().getString(R.string.bearing_gauge_unit)));
			}
			
			txt = (TextView)view.findViewById(R.id.legEditDistTo);
			if (txt!=null) {
				// One decimal, padded to width 6, so 12.34 becomes "  12.3".
				txt.setText(String.format("%6.1f", leg.getDistance()));
			}
			
			txt = (TextView)view.findViewById(R.id.legEditEte);
			if (txt!=null) {
				txt.setText(UtilFormatter.formatEte(leg.getEte()));
			}
			
			ImageButton btn = (ImageButton)view.findViewById(R.id.legEditPrevBtn);
			// These bounds match the onClick checks, so a disabled button is one whose click would
			// do nothing. Unlike the text fields, the buttons are not null-checked.
			if (displayedLeg>0) {
				btn.setEnabled(true);
			} else {
				btn.setEnabled(false);
			}
			
			btn = (ImageButton)view.findViewById(R.id.legEditNextBtn);
			if (displayedLeg<getNavigation().getLegCount()-1) {
				btn.setEnabled(true);
			} else {
				btn.setEnabled(false);
			}
			
			
		} else {
			// The no-leg case blanks names, descriptions and altitudes and hides both symbols. The
			// unit labels keep their last text.
			TextView txt = (TextView)view.findViewById(R.id.legEditFromName);
			if (txt!=null) {
				txt.setText("");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditFromDesc);
			if (txt!=null) {
				txt.setText("");
			}
			
			Symbol smb = (Symbol)view.findViewById(R.id.legEditFromSymbol);
			if (smb!=null) {
				smb.setVisibility(View.INVISIBLE);
			}
			
			txt = (TextView)view.findViewById(R.id.legEditToName);
			if (txt!=null) {
				txt.setText("");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditToDesc);
			if (txt!=null) {
				txt.setText("");
			}
			
			smb = (Symbol)view.findViewById(R.id.legEditToSymbol);
			if (smb!=null) {
				smb.setVisibility(View.INVISIBLE);
			}
			
			txt = (TextView)view.findViewById(R.id.legEditCruiseAlt);
			if (txt!=null) {
				txt.setText("");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditArrivalAlt);
			if (txt!=null) {
				txt.setText("");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditComment);
			if (txt!=null) {
				txt.setText("");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditBearingTo);
			if (txt!=null) {
				// Placeholder values show zero bearing, zero distance and an unknown ETE.
				txt.setText("0.0");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditDistTo);
			if (txt!=null) {
				txt.setText("0");
			}
			
			txt = (TextView)view.findViewById(R.id.legEditEte);
			if (txt!=null) {
				txt.setText("--:--");
			}
				
			ImageButton btn = (ImageButton)view.findViewById(R.id.legEditPrevBtn);
			// With no legs, neither step is possible.
			btn.setEnabled(false);
			
			btn = (ImageButton)view.findViewById(R.id.legEditNextBtn);
			btn.setEnabled(false);
		}
		
	}
	
}
