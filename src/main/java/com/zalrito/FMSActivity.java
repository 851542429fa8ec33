/*
 * Shows the active flight plan as a scrolling list of legs under a header with the plan name, the
 * current mode and an optional flight and plane-performance summary. Each navigation update either
 * refreshes the adapter or rebuilds it from the new leg list. It then updates the header texts and
 * hands the current leg index to the adapter. It also scrolls to that leg unless the user touched
 * the list in the last ten seconds. Header visibility follows the shared preferences and a
 * per-activity flag, and `isFlightPlanLoaded`, set by each update, decides whether the action
 * drawer offers reversing the plan.
 */
package com.zalrito;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.adapters.FMSAdapter;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.widgets.ActionDrawer;
import com.zalrito.widgets.GenericAction;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

/**
 * FMS view of the application.
 * A ListView of flight plan legs backed by a custom adapter.
 * @see FMSAdapter
 *
 */
public class FMSActivity extends NavActivity {
	private static final String PREF_KEY_HEADER_SHOW_DETAILS = "ShowHeaderDetails";
	/**
	 * Seconds, multiplied by 1000 in `onNavigationUpdate`, during which auto-scroll to the current
	 * leg is held back after the user touches the list or toggles the time details.
	 */
	private static final int NO_AUTO_SCROLL_INTERVAL = 10;
	private TextView fpModeTxt;
	private TextView fpNameTxt;
	private ListView fmsList;
	/**
	 * The list last pushed into the adapter; kept so a later update handing back the same list
	 * object can refresh instead of rebuilding.
	 */
	private ArrayList<Leg> legs;
	private FMSAdapter adapter;
	/**
	 * Wall-clock millis of the last list touch or time-details toggle; zero until then, so
	 * auto-scroll works from the first update.
	 */
	private long lastFmsUserScroll;
	/**
	 * Stays null until an update brings a plane, so the summary filled at load may be built with
	 * no plane.
	 */
	private Plane currentPlane;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.preferenceScreenResourceId = R.xml.fms_prefs;
	}
	@Override
	public void onLoadResources() {
		super.onLoadResources();
		setContentView(R.layout.fms);
		fmsList = (ListView) findViewById(R.id.fmsListView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The header is inflated separately and added as a list header, so it scrolls with the
		// legs and takes adapter position 0.
		View header = inflater.inflate(R.layout.fms_header, null);
		fpNameTxt = (TextView) header.findViewById(R.id.fmsHeaderFpNameTxt);
		fpNameTxt.setText(R.string.no_navigation);
		fpModeTxt = (TextView) header.findViewById(R.id.fmsHeaderFpModeTxt);
		if (fpModeTxt!=null) {
			fpModeTxt.setVisibility(View.GONE);
		}
		fmsList.addHeaderView(header);
		// Disable focus on the header.
		header.setFocusable(false);
		adapter = new FMSAdapter(this);
		fmsList.setAdapter(adapter);
		fmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header; leg rows start at position 1.
				if (position==0) {
					// Header: actions for the first point
					if (fmsList.getCount()>1) {
						// Position 1 is the first leg, and its start point is the first point of
						// the plan; the check above needs at least one leg besides the header.
						Leg leg = (Leg) fmsList.getItemAtPosition(1);
						GenericAction ga = new GenericAction(FMSActivity.this);
						ga.setOnItemClickListener(FMSActivity.this);
						boolean showQa = addActionItemsForPoint(ga, leg.getFrom());
						if (showQa) {
							ga.show(view);
						}
					}
				} else {
					// Actions for the clicked leg
					Leg leg = (Leg) fmsList.getItemAtPosition(position);
					GenericAction ga = new GenericAction(FMSActivity.this);
					ga.setOnItemClickListener(FMSActivity.this);
					boolean showQa = addActionItemsForLeg(ga, leg);
					if (showQa) {
						ga.show(view);
					}
				}
			}
		});
		fmsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only records the time; returning false lets the list still handle the touch and
				// scroll.
				lastFmsUserScroll = System.currentTimeMillis();
				return false;
			}
		});
		SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		if (prefs.getBoolean(getString(R.string.pref_key_fms_show_header), false)) {
			findViewById(R.id.fmsHeaderFlightSummary).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fmsHeaderFlightSummary).setVisibility(View.GONE);
		}
		SharedPreferences privatePrefs = getPreferences(Context.MODE_PRIVATE);
		// `v` is null here because these methods are called directly rather than from a click.
		if (findViewById(R.id.fmsHeaderHideTimeDetailsBtn)!=null) { // The time details toggle only exists in some layouts.
			if (privatePrefs.getBoolean(PREF_KEY_HEADER_SHOW_DETAILS, false)) {
				showTimeDetails(null);
			} else {
				hideTimeDetails(null);
			}			
		}
		if (prefs.getBoolean(getString(R.string.pref_key_fms_show_plane_perfs), true)) {
			findViewById(R.id.fmsHeaderPlanePerfs).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fmsHeaderPlanePerfs).setVisibility(View.GONE);
		}
		prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
		PlaneUtils.populatePerfSummary(this, findViewById(R.id.fmsHeaderFlightSummary), currentPlane);
	}
	
	/**
	 * Reset on every update and set again only when the activity is visible and the plan has legs;
	 * read when the action drawer is built.
	 */
	boolean isFlightPlanLoaded = false;
	
	@Override
	protected void onNavigationUpdate(int updateType, int what,	Navigation navigation) {
		super.onNavigationUpdate(updateType, what, navigation);
		isFlightPlanLoaded = false;
		if (isVisible() && navigation!=null) {
			// The list is not rebuilt if the legs are the same; it is only refreshed.
			if (legs==navigation.getFlightPlan() && legs!=null && legs.size() == navigation.getFlightPlan().size()) {
				adapter.notifyDataSetChanged();
			} else {
				legs = navigation.getFlightPlan();
				adapter.clear();
				if (legs!=null) {
					for (Leg l: legs) {
						adapter.add(l);
					}
				}
			}
			if (fpNameTxt!=null) {
				if (navigation.getName()!=null) {
					fpNameTxt.setText(navigation.getName());
				} else {
					// With no name, a plan with legs shows a blank title and an empty or missing
					// plan shows the no-navigation text.
					if (legs!=null && legs.size()!=0) {
						fpNameTxt.setText("");
					} else {
						fpNameTxt.setText(R.string.no_navigation);
					}
				}
			}
			if (fpModeTxt!=null) {
				// Modes 3 (goto) and 4 (direct to)
				if (navigation.getMode()==3 || navigation.getMode()==4) {
					fpModeTxt.setVisibility(View.VISIBLE);
					int modeFormatResId = navigation.getMode()==3 ? R.string.mode_goto_string_format : R.string.mode_direct_to_string_format; 
					fpModeTxt.setText(String.format(getString(modeFormatResId), navigation.getTo().getName()));
					if (fpNameTxt!=null) {
						// OR sets only the strike-through bit and AND with its complement clears
						// only that bit, so other paint flags survive.
						fpNameTxt.setPaintFlags(fpNameTxt.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG );
					}
				} else {
					fpModeTxt.setVisibility(View.GONE);
					if (fpNameTxt!=null) {
						fpNameTxt.setPaintFlags(fpNameTxt.getPaintFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG );
					}
				}
			}
			adapter.setHasVNav(navigation.hasVNav());
			adapter.setCurrentLegIdx(navigation.getCurrentLegIndex());
			adapter.setNavigation(navigation);
			// Mode 0 and a negative leg index skip auto-scroll. Example: a touch at t = 5 000 ms
			// blocks scrolling until after 15 000 ms.
			if (navigation.getMode()!=0 && navigation.getCurrentLegIndex()>=0 ) {
				if (System.currentTimeMillis()>lastFmsUserScroll+1000*NO_AUTO_SCROLL_INTERVAL) {
					final ListView fmsList = (ListView) findViewById(R.id.fmsListView);
					final int index = navigation.getCurrentLegIndex();
					// Posted so the selection runs from the list's message queue after this update
					// has finished changing the adapter.
					fmsList.post(new Runnable() {
						@Override
						public void run() {
							// The header takes position 0, so the current leg's row is one further.
							fmsList.setSelection(index + fmsList.getHeaderViewsCount());
						}
					});
				}
			}
			// The summary is rebuilt only when the plane differs by `equals`, not on every update.
			if (navigation.getPlane()!=null && !navigation.getPlane().equals(currentPlane)) {
				currentPlane = navigation.getPlane();
				PlaneUtils.populatePerfSummary(this, findViewById(R.id.fmsHeaderFlightSummary), currentPlane);
			}
			if (legs!=null && legs.size()>0) {
				isFlightPlanLoaded = true;
			}
		}	
	}

	@Override
	protected boolean onCreateActionDrawer(ActionDrawer drawer) {
		boolean handled = super.onCreateActionDrawer(drawer);
        // The reverse item is offered only if the last update saw a non-empty plan. Its last
        // argument depends on whether the drawer group holds more than seven items.
        if (isFlightPlanLoaded) {
            drawer.addItem(
                    R.id.nav_reverse_fp_action, R.string.rev_mnu, R.drawable.btn_revert,
                    "reverseFlightPlan",
                    drawer.getGroupCapacity()>7 ? 0 : 1);
        }
		return handled;
	}

	@Override
	protected boolean onPrepareActionDrawer(ActionDrawer drawer) {
		Log.v(this, "Preparing action drawer");
		return super.onPrepareActionDrawer(drawer);
	}
	
	/**
	 * Resumes flight plan navigation.
	 */
	public void resumeFlightPlan(View v) {
		messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_RESUME_FP,0,0);
	}
	public void reverseFlightPlan(View v) {
		// Nothing is reversed until the user confirms; cancel only closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FMSActivity.this, R.style.Custom_Theme_App_Dialog_Alert);
		alertDialogBuilder.setIcon(R.drawable.icon)
		.setTitle(R.string.reverse_flight)
			.setMessage(R.string.really_reverse_current_flight)
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_REVERSE_FP,0,0);
				}
			}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		alertDialogBuilder.show();
	}
	
	/**
	 * Mirror of `hideTimeDetails`: swaps the show button for the three time rows and stores the
	 * choice in the activity's private preferences, which `onLoadResources` reads back. Each view
	 * is null-checked because not every layout has them, and touching the scroll timestamp pauses
	 * auto-scroll while the header changes height.
	 */
	public void showTimeDetails(View v) {
		View view;
		view = findViewById(R.id.fmsHeaderShowTimeDetailsBtn);
		if (view!=null)
			view.setVisibility(View.INVISIBLE);
		view = findViewById(R.id.fmsHeaderWindTimesRow);
		if (view!=null)
			view.setVisibility(View.VISIBLE);
		view = findViewById(R.id.fmsHeaderApproachTimesRow);
		if (view!=null)
			view.setVisibility(View.VISIBLE);
		view = findViewById(R.id.fmsHeaderTaxiTimesRow);
		if (view!=null)
			view.setVisibility(View.VISIBLE);
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_KEY_HEADER_SHOW_DETAILS, true);
		editor.apply();
		lastFmsUserScroll = System.currentTimeMillis();
	}

	public void hideTimeDetails(View v) {
		View view;
		view = findViewById(R.id.fmsHeaderShowTimeDetailsBtn);
		if (view!=null)
			view.setVisibility(View.VISIBLE);
		view = findViewById(R.id.fmsHeaderWindTimesRow);
		if (view!=null)
			view.setVisibility(View.GONE);
		view = findViewById(R.id.fmsHeaderApproachTimesRow);
		if (view!=null)
			view.setVisibility(View.GONE);
		view = findViewById(R.id.fmsHeaderTaxiTimesRow);
		if (view!=null)
			view.setVisibility(View.GONE);
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean(PREF_KEY_HEADER_SHOW_DETAILS, false);
		editor.apply();
		lastFmsUserScroll = System.currentTimeMillis();
	}

	/**
	 * Only the summary and plane-performance keys are handled; other keys are ignored.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,	String key) {
			if (key.equals(getString(R.string.pref_key_fms_show_header))) {
				if (prefs.getBoolean(key, false)) {
					findViewById(R.id.fmsHeaderFlightSummary).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.fmsHeaderFlightSummary).setVisibility(View.GONE);
				}
			}
			if (key.equals(getString(R.string.pref_key_fms_show_plane_perfs))) {
				if (prefs.getBoolean(key, false)) {
					findViewById(R.id.fmsHeaderPlanePerfs).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.fmsHeaderPlanePerfs).setVisibility(View.GONE);
				}
			}
		}
	};
}
