package com.zalrito.fragments.fp_edit;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrito.EditFlightPlanActivity;
import com.zalrito.R;
import com.zalrito.graphics.Symbol;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.activity.IBSDialogFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Dialog editing one leg of a navigation passed in its arguments. Prev and Next commit the current
 * leg before moving, so every leg shown has been saved first.
 */
public class EditLegDialogFrgmnt extends IBSDialogFragment {

	public static final String EXTRA_NAVIGATION = "ExtraNavigation";
	public static final String EXTRA_LEG = "ExtraLeg";
	
	private Navigation navigation = null;
	/**
	 * -1 means no leg index was supplied; onCreateView dismisses the dialog in that case.
	 */
	private int leg = -1;
	
	/**
	 * Keeps the arrival altitude in step with the cruise altitude while the arrival field still
	 * holds the old cruise value. Once the user types a different arrival altitude, the two fields
	 * are no longer linked.
	 */
	TextWatcher cruiseAltitudeWatcher = new TextWatcher() {
		String beforeValue;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.v(EditLegDialogFrgmnt.this, "Text is changing...");	
			/*
			 * As this callback is only registered on the cruise alt view, we assume the user
			 * wants to reflect changes in the arrival alt view if it displays a copy of the
			 * previous cruise alt.
			 */
			if (getView() != null) {
				TextView arrivalAltView = (TextView) getView().findViewById(R.id.legEditArrivalAlt);
				// Compares against the cruise text from before this edit. Example: cruise 3500 and
				// arrival 3500, typing 35000 also sets arrival to 35000; if arrival was 2000, it
				// is left alone.
				if (arrivalAltView.getText().toString().equals(beforeValue)) {
					arrivalAltView.setText(s);	
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Captured here because onTextChanged only receives the new text.
			beforeValue = s.toString();
			Log.v(EditLegDialogFrgmnt.this, "Text will change (was %s)...", beforeValue);
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			Log.v(EditLegDialogFrgmnt.this, "Text has changed...");	
		}
	};
	
	/**
	 * The system calls this to get the DialogFragment's layout, regardless
	 * of whether it's being displayed as a dialog or an embedded fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View mainView = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView cruiseAltView = (TextView) mainView.findViewById(R.id.legEditCruiseAlt);
		if (cruiseAltView != null) {
			cruiseAltView.addTextChangedListener(cruiseAltitudeWatcher);
		}
		
		/*
		 * For the arrival altitude field, we only want to have a default value when the 
		 * user did not override this one. Otherwise, the default value is that same
		 * as the cruise altitude.
		 * We also want to display it in different colors : the same color leave the user
		 * feeling he knows what this value is, while we must highlight that this number
		 * is just a default value to be kept or modified by the user.
		 * So, we need a onfocuschange listener.
		 */
		TextView arrivalAltView = (TextView) mainView.findViewById(R.id.legEditArrivalAlt);
		if (arrivalAltView != null) {
			arrivalAltView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.v(EditLegDialogFrgmnt.this, "Field %s focus...", hasFocus?"HAS":"DOES NOT have");
					
					int toColor;
					
					// While focused, the arrival field uses the normal color so the user edits a
					// value that looks real.
					if (hasFocus) {
						toColor = EditLegDialogFrgmnt.this.getActivity().getResources().getColor(android.R.color.primary_text_dark);
					} else {
						// Spaces are stripped before parsing so a grouped entry such as "3 500"
						// reads as 3500.
						TextView cruiseView = (TextView)getView().findViewById(R.id.legEditCruiseAlt);
						String text = cruiseView.getText().toString().replaceAll(" ", "");
						int cruiseAltitude = 0;				
						try {
							cruiseAltitude = Integer.parseInt(text);
						} catch (NumberFormatException ex) {
							cruiseAltitude = 0;
							Log.e(this, "Unable to convert %s to number (cruiseAltitude)... Will use 0.", text); 
						}

						text = ((TextView)v).getText().toString().replaceAll(" ", "");
						int toAltitude = 0;
						try {
							toAltitude = Integer.parseInt(text);
						} catch (NumberFormatException ex) {
							toAltitude = 0;
							Log.e(this, "Unable to convert %s to number (toAltitude)... Will use 0.", text); 
						}
						
						// An arrival of 0, or one equal to cruise, is the default value and is
						// shown dimmed. Only an explicit, different value gets the normal color.
						if (toAltitude != 0 && toAltitude != cruiseAltitude) {
							toColor = EditLegDialogFrgmnt.this.getActivity().getResources().getColor(android.R.color.primary_text_dark);
						} else {
							toColor = EditLegDialogFrgmnt.this.getActivity().getResources().getColor(android.R.color.tertiary_text_dark);
						}
						
						// An empty or unparsable arrival field is rewritten as "0" on leaving
						// focus, so commitChanges later reads 0 rather than failing.
						if (toAltitude == 0) {
							((TextView)v).setText(Integer.toString(toAltitude));
						}
						
					}
					((TextView)v).setTextColor(toColor);
				}
			});
		}
		
		/*
		 * Retrieve the current navigation and leg number from the bundle.
		 */
		if (getArguments() != null && getArguments().containsKey(EXTRA_NAVIGATION)) {
			this.navigation  = getArguments().getParcelable(EXTRA_NAVIGATION);
		}
		if (getArguments() != null && getArguments().containsKey(EXTRA_LEG)) {
			this.leg  = getArguments().getInt(EXTRA_LEG);
		}
		// The dismiss is only requested, so execution continues. display() checks for a null
		// navigation, but the button handlers below are still installed.
		if (this.navigation == null || this.leg == -1) {
			Log.e(this, "Sorry,  we need a valid navigation and leg (navigation %s null, leg = %d)", this.navigation==null?"IS":"is NOT", this.leg);
			this.dismiss();
		}
		
		// display() runs after the listeners are attached, so its setText on the cruise field also
		// fires the watcher. The arrival field is set afterwards, which overrides any copy the
		// watcher made.
		display(mainView);
		
		/*
		 * Cancel button.
		 */
		Button cancelButton = (Button) mainView.findViewById(R.id.cancelBtn);	
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditLegDialogFrgmnt.this.dismiss();
			}
		});	

		/*
		 * Done button.
		 * We don't want the user to destroy everything, so commit changes and if
		 * there's no error, close the dialog.
		 */
		Button doneButton = (Button) mainView.findViewById(R.id.doneBtn);	
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog stays open when a value fails to parse, so the user can correct it.
				if (commitChanges()) {
					EditLegDialogFrgmnt.this.dismiss();
				}
			}
		});	

		/*
		 * Previous button : commit changes and move to previous leg of the navigation
		 */
		ImageButton prevButton = (ImageButton) mainView.findViewById(R.id.prevBtn);	
		prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guards repeat the enable rules from display(). A failed commit keeps the user on
				// the same leg.
				if (navigation != null && leg > 0) {
					if (commitChanges()) {
						leg--;
						display(mainView);
					}
				}
			}
		});	

		// Next button
		ImageButton nextButton = (ImageButton) mainView.findViewById(R.id.nextBtn);	
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (navigation != null && leg < navigation.getLegCount()-1) {
					if (commitChanges()) {
						leg++;
						display(mainView);
					}
				}
			}
		});	
			
		return mainView;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.nav_leg_edit_fragment;
	}
	
	/**
	 * Displays the navigation's leg.
	 * @param view : the view we display.
	 */
	private void display(View view) {
		Log.v(this, "Displaying...");
		if (view != null) {
			if (this.navigation != null && this.navigation.getLegCount() > 0) {
				// The leg index is assumed to be within 0..getLegCount()-1; the Prev and Next
				// guards keep it there after creation.
				Leg dispLeg = this.navigation.getFlightPlan().get(leg);

				/*
				 * Set dialog title : from name to name
				 */
				getDialog().setTitle(String.format(getString(R.string.pcs_pcs), dispLeg.getFrom().getName(), dispLeg.getTo().getName()));
				
				/*
				 * Widget FROM
				 */
				TextView fromNameView = (TextView) view.findViewById(R.id.legEditFromName);
				if (fromNameView != null) fromNameView.setText(dispLeg.getFrom().getName());
				TextView fromDescView = (TextView) view.findViewById(R.id.legEditFromDesc);
				if (fromDescView != null) fromDescView.setText(dispLeg.getFrom().getDescription());
				Symbol fromSymbolView = (Symbol) view.findViewById(R.id.legEditFromSymbol);
				if (fromSymbolView != null) {
					fromSymbolView.setSymbol(dispLeg.getFrom().getType());
					fromSymbolView.setVisibility(View.VISIBLE);
				}
								
				
				/*
				 * Widgets TO
				 * Only user waypoints may be edited, others are in read-only mode.
				 */
				TextView toNameView = (TextView) view.findViewById(R.id.legEditToName);
				if (toNameView != null) {
					toNameView.setText(dispLeg.getTo().getName());
					// Only user waypoints are editable; the name and description of every other
					// type are read-only. Both branches run so a view reused across legs gets the
					// right state each time.
					if (dispLeg.getTo().getIntType() != Waypoint.TYPE_USER) {
						toNameView.setEnabled(false);
					} else {
						toNameView.setEnabled(true);
					}
				}
				TextView toDescView = (TextView) view.findViewById(R.id.legEditToDesc);
				if (toDescView != null) {
					toDescView.setText(dispLeg.getTo().getDescription());
					if (dispLeg.getTo().getIntType() != Waypoint.TYPE_USER) {
						toDescView.setEnabled(false);
					} else {
						toDescView.setEnabled(true);
					}
				}
				Symbol toSymbolView = (Symbol) view.findViewById(R.id.legEditToSymbol);
				if (toSymbolView != null) {
					toSymbolView.setSymbol(dispLeg.getTo().getType());
					toSymbolView.setVisibility(View.VISIBLE);
				}
								
				/*
				 * Cruise altitude and arrival altitude.
				 */
				TextView cruiseAltView = (TextView) view.findViewById(R.id.legEditCruiseAlt);
				if (cruiseAltView != null) {
					cruiseAltView.setText(Integer.toString(dispLeg.getCruiseAltitude(FALocation.getAltitudeUnit())));
					cruiseAltView.setEnabled(true);
				}

				TextView cruiseAltUnitView = (TextView) view.findViewById(R.id.legEditCruiseAltUnit);
				if (cruiseAltUnitView != null) {
					cruiseAltUnitView.setText(FALocation.getDispayedAltitudeUnit());
				}

				TextView arrivalAltView = (TextView) view.findViewById(R.id.legEditArrivalAlt);
				if (arrivalAltView != null) {
					int toAltitude = dispLeg.getToAltitude();
					int toColor = this.getActivity().getResources().getColor(android.R.color.primary_text_dark);
					
					// A stored arrival altitude of 0 means it defaults to cruise. Cruise is shown
					// in the dimmed color to mark it as a default.
					if (dispLeg.getToAltitude() == 0) {
						toAltitude = dispLeg.getCruiseAltitude(FALocation.getAltitudeUnit());
						toColor = this.getActivity().getResources().getColor(android.R.color.tertiary_text_dark);
					}
					arrivalAltView.setTextColor(toColor);
					arrivalAltView.setText(Integer.toString(toAltitude));
					arrivalAltView.setEnabled(true);
				}
				
				TextView arrivalAltUnitView = (TextView) view.findViewById(R.id.legEditArrivalAltUnit);
				if (arrivalAltUnitView != null) {
					arrivalAltUnitView.setText(FALocation.getDispayedAltitudeUnit());
				}
				
				/*
				 * Comment.
				 */
				TextView commentView = (TextView) view.findViewById(R.id.legEditComment);
				if (commentView != null) {
					if (dispLeg.getComments() != null && dispLeg.getComments().size() > 0) {
						String comment = StringUtils.join(dispLeg.getComments().toArray(), "\n");
						commentView.setText(comment);
					} else {
						commentView.setText("");
					}
					commentView.setEnabled(true);
				}
				
				
				/*
				 * Bearing, distance and ETE.
				 */
				TextView bearingView = (TextView) view.findViewById(R.id.legEditBearingTo);
				if (bearingView != null) {
					// %3.0f rounds the bearing to whole units, right-aligned in 3 characters; for
					// example 7.6 shows as "  8".
					bearingView.setText(String.format("%3.0f%s", dispLeg.getLegBearing(), 
							this.getActivity().getString(R.string.bearing_gauge_unit)));
				}
				
				TextView distView = (TextView) view.findViewById(R.id.legEditDistTo);
				if (distView != null) distView.setText(String.format("%6.1f", dispLeg.getDistance()));

				TextView eteView = (TextView) view.findViewById(R.id.legEditEte);
				if (eteView != null) {
					eteView.setText(UtilFormatter.formatEte(dispLeg.getEte()));
				}
								
				/*
				 * Previous button is only available if current leg is not 0 (i.e., 1st leg)
				 */
				ImageButton prevButton = (ImageButton) view.findViewById(R.id.prevBtn);	
				if (leg > 0) {
					prevButton.setEnabled(true);
				} else {
					prevButton.setEnabled(false);
				}
				
				/*
				 * Next button is only available if current leg is not the last one.
				 */
				ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextBtn);
				if (leg < this.navigation.getLegCount()-1) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			} else {
				/*
				 * No leg to display
				 */
				
				/*
				 * Widget FROM
				 */
				TextView fromNameView = (TextView) view.findViewById(R.id.legEditFromName);
				if (fromNameView != null) fromNameView.setText("");
				TextView fromDescView = (TextView) view.findViewById(R.id.legEditFromDesc);
				if (fromDescView != null) fromDescView.setText("");
				Symbol fromSymbolView = (Symbol) view.findViewById(R.id.legEditFromSymbol);
				if (fromSymbolView != null) fromSymbolView.setVisibility(View.INVISIBLE);
				
				/*
				 * Widgets TO
				 */
				TextView toNameView = (TextView) view.findViewById(R.id.legEditToName);
				if (toNameView != null) {
					toNameView.setText("");
					toNameView.setEnabled(false);
				}
				TextView toDescView = (TextView) view.findViewById(R.id.legEditToDesc);
				if (toDescView != null){
					toDescView.setText("");
					toDescView.setEnabled(false);
				}
				Symbol toSymbolView = (Symbol) view.findViewById(R.id.legEditToSymbol);
				if (toSymbolView != null) toSymbolView.setVisibility(View.INVISIBLE);
				
				/*
				 * Cruise altitude and arrival altitude.
				 */
				TextView cruiseAltView = (TextView) view.findViewById(R.id.legEditCruiseAlt);
				if (cruiseAltView != null) {
					cruiseAltView.setText("");
					cruiseAltView.setEnabled(false);
				}
				TextView arrivalAltView = (TextView) view.findViewById(R.id.legEditArrivalAlt);
				if (arrivalAltView != null) {
					arrivalAltView.setText("");
					arrivalAltView.setEnabled(false);
				}

				/*
				 * Comment.
				 */
				TextView commentView = (TextView) view.findViewById(R.id.legEditComment);
				if (commentView != null) {
					commentView.setText("");
					commentView.setEnabled(false);
				}
				
				/*
				 * Bearing, distance and ETE.
				 */
				TextView bearingView = (TextView) view.findViewById(R.id.legEditBearingTo);
				if (bearingView != null) bearingView.setText("0.0");
				
				TextView distView = (TextView) view.findViewById(R.id.legEditDistTo);
				if (distView != null) distView.setText("0");

				TextView eteView = (TextView) view.findViewById(R.id.legEditEte);
				if (eteView != null) eteView.setText("--:--");
								
				/*
				 * All buttons are disabled.
				 */
				ImageButton prevButton = (ImageButton) view.findViewById(R.id.prevBtn);	
				prevButton.setEnabled(false);
				ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextBtn);
				nextButton.setEnabled(false);
			}
		}
	}

	/**
	 * Commit all updated values to the navigation object.
	 * @return true if successfull, false otherwise.
	 */
	private boolean commitChanges() {
		Log.v(this, "Commiting changes to navigation...");
		
		Leg editedLeg = this.navigation.getLeg(this.leg);		
		View mainView = this.getView();

		/*
		 * Commit changes on destination name.
		 */
		TextView toNameView = (TextView) mainView.findViewById(R.id.legEditToName);
		String toName = toNameView.getText().toString();
		this.navigation.setToWptName(this.leg, toName);
		
		/*
		 * Commit changes on destination description.
		 */
		TextView toDescView = (TextView) mainView.findViewById(R.id.legEditToDesc);
		String toDescription = toDescView.getText().toString();
		this.navigation.setToWptDescription(this.leg, toDescription);

		/*
		 * Commit changes on comment (at most 3 lines are kept).
		 */
		TextView commentView = (TextView) mainView.findViewById(R.id.legEditComment);
		String text = commentView.getText().toString();
		ArrayList<String> comments = null;
		// Only the first 3 lines are kept, and any extra lines are dropped silently. An empty
		// field stores null, not an empty list.
		if (text != null && text.length() > 0) {
			String[] tmpStrings = text.split("\n");
			comments = new ArrayList<String>();
			for (int i=0; i<3 && i<tmpStrings.length; i++) {
				comments.add(tmpStrings[i]);
			}
		}
		editedLeg.setComments(comments);

		/*
		 * Commit changes to cruise altitude
		 */
		TextView cruiseAltView = (TextView) mainView.findViewById(R.id.legEditCruiseAlt);
		text = cruiseAltView.getText().toString().replaceAll(" ", "");
		int cruiseAltitude = 0;				
		// An empty field means altitude 0 rather than an error.
		if (text.length() > 0) {
			try {
				cruiseAltitude = Integer.parseInt(text);
			} catch (Exception ex) {
				String message = String.format(getString(R.string.pcs_is_not_a_valid_altitude), text);
				Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG).show();
				return false;
			}
		}

		/*
		 * Commit changes to arrival altitude
		 */
		TextView arrivalAltView = (TextView) mainView.findViewById(R.id.legEditArrivalAlt);
		text = arrivalAltView.getText().toString().replaceAll(" ", "");
		int toAltitude = 0;
		if (text.length() > 0) {
			try {
				toAltitude = Integer.parseInt(text);
			} catch (Exception ex) {
				String message = String.format(getString(R.string.pcs_is_not_a_valid_altitude), text);
				Toast.makeText(this.getActivity(), message, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		
		/*
		 * An arrival altitude equal to the cruise altitude is stored as 0 (i.e., default value).
		 */
		Log.v(this, "Setting cruise altitude fore leg %d : %6dft", this.leg, cruiseAltitude);
		this.navigation.setCruiseAltitude(this.leg, cruiseAltitude, FALocation.getAltitudeUnit());
		Log.v(this, "Setting arrival altitude fore leg %d : %6dft", this.leg, toAltitude);
		// Storing 0 when arrival equals cruise keeps it as the default, so later cruise edits
		// carry through. Example: cruise 4500 and arrival 4500 stores 0; arrival 3000 stores 3000.
		if (toAltitude != cruiseAltitude) {
			this.navigation.setToAltitude(this.leg, toAltitude, FALocation.getAltitudeUnit());
		} else {
			this.navigation.setToAltitude(this.leg, 0, FALocation.getAltitudeUnit());
		}
		
		/*
		 * Make sure we save to file...
		 */
		((EditFlightPlanActivity)this.getActivity()).saveNavigation();

		/*
		 * Make sure parent activity navigation reflects the current navigation.
		 */
		((EditFlightPlanActivity)this.getActivity()).redisplay();
		
		return true;
	}
	
    
}
