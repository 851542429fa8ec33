package com.zalrito;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.zalrito.db.DataHelper;
import com.zalrito.docs.DocProcessorFactory;
import com.zalrito.docs.DocType;
import com.zalrito.docs.Document;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navgauges.DigitalDisplay;
import com.zalrito.navigation.Alert;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.AiracCycle;
import com.zalrito.utils.FileUtils;
import com.zalrito.widgets.ActionDrawer;
import com.zalrito.widgets.ActionDrawerItem;
import com.zalrito.widgets.GenericAction;
import com.zalrito.widgets.NumberPicker;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class NavActivity extends FAClientActivity implements GenericAction.OnItemClickListener {

	/** Group capacity of the action drawer up to which the screen is handled as a small one
	 * (some items are then left out or moved to another group). */
	private final static int MAX_DRAWER_ITEMS_SMALL_SCREENS = 7;
		
	/** Flag indicating that the navigation engine is running. */
	protected boolean isNavRunning = false;
	
	/** The navigation engine, used for displaying navigation information in various activities. */
	protected Navigation navigation;
	
	private ActionDrawer actionDrawer;
	private boolean actionDrawerArmed;
	private Handler handler;
	
	/** The time waited before the action drawer will be reclosed ... */
	private long actionDrawerOpenTime = DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM;

	/** The default value for {@link #actionDrawerOpenTime}, in milliseconds. */
	static private int DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM = 3500;
	
	/** Flag indicating that, in {@link #dispatchTouchEvent(MotionEvent)}, 
	 * the touch events should not be analyzed to determine if the action drawer should be shown
	 * (the flag is read from the shared preference with this key). */
	private boolean ignoreTouchForToolBar = false;
	
	/** Runnable which will be posted to handler in order to trigger the closing of the drawer after 
	 * the {@link #actionDrawerOpenTime} value expires. */
	private final Runnable closeDrawerRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The drawer may have been closed by hand before the delay ran out, so it is only
			// closed when still open.
			if ((actionDrawer != null) && (actionDrawer.isOpened())) {
				actionDrawer.animateClose();
			}
		}
	};
	
	
	// Little anonymous class keeping an eye on shared preference changes and reacting the appropriate way when they occur
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			
			if (key.equals(getString(R.string.pref_key_only_show_toolbar_on_menu_pressed))) {
				ignoreTouchForToolBar = prefs.getBoolean(getString(R.string.pref_key_only_show_toolbar_on_menu_pressed), false);
			}
			if (key.equals(getString(R.string.pref_key_actiondrawer_open_time))) {
				String value = prefs.getString(key, String.valueOf(DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM));
				try {
					actionDrawerOpenTime = Long.parseLong(value);
					// A zero delay would close the drawer right after it opens, so 0 falls back to
					// the default, as does a value that is not a number.
					if (actionDrawerOpenTime == 0) {
						actionDrawerOpenTime = DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM;
					}
				} catch (NumberFormatException e) {
					actionDrawerOpenTime = DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM;
					Log.w(NavActivity.this, e, "Unable to format %s as long, setting default for actionDrawerOpenTime (%dms)... This should not happen.", value, actionDrawerOpenTime);
				}
			}
		}
	};
	
	
	/** Action ID for the quick-action when clicked to show documentation */
	protected static final int ACTION_SHOW_DOC = 0;
	/** Action ID for the quick-action when selecting "Arrival Briefing" (works only for airports) */
	protected static final int ACTION_SHOW_INFOS = 1;
	/** Action ID for the quick-action when clicked to set the cruise altitude */
	protected static final int ACTION_CHANGE_CRUISE_ALT = 2;
	/** Action ID for the quick-action when clicked to set the arrival altitude */
	protected static final int ACTION_CHANGE_ARRIVAL_ALT = 3;
	/** Action ID for the quick-action when selecting "Direct To" on a waypoint (in Quick Actions) */
	protected static final int ACTION_DIRECT_TO = 4;
	/** Action ID for the quick-action when selecting "Resume" after having clicked on a waypoint followed by "Direct To". */
	protected static final int ACTION_RESUME_FP = 5;

	/** List of document types associated to the quick action items. Entries will follow the order used for populating the
	 * quick action drawer when a waypoint is selected. */
	private static DocType []QUICK_ACTION_DOCS = { DocType.CHART_AIRP_DIAG, DocType.CHART_UL_AF, DocType.CHART_VAC };

	/** Value of the ID attributed to the dialog asking the pilot to correct the altitude.
	 *  <b>NOTE :</b> The value has been set to MAXINT minus 4 in order to avoid conflict with
	 *  other dialog IDs used in the same activity. */
	protected static final int ALT_CORRECTION_DIALOG = Integer.MAX_VALUE - 4;


	/** Distance above which it must be assumed that the pilot has actually travelled from one point to the other */
	protected static final double ASSUME_CRUISE_DISTANCE = 5.0;
	/** Altitude gaps below which it must be assumed that the pilot was cruising */
	protected static final double ASSUME_CRUISE_ALTITUDE_GAP = 150.0;
	
	
	
	@Override
	public void onItemClick(GenericAction.ActionItem source) {
		Object actionTag = source.getTag();
		
		int actionId = source.getActionId();
		switch (actionId) {
		
		case ACTION_SHOW_DOC:
			if ((actionTag != null) && (actionTag instanceof File)) {
				
				// Check that the chart is not outdated
				long fileDate = ((File) actionTag).lastModified();
				long currentAiracStart = AiracCycle.currentAiracCycleDate();
				
				// Charts modified before the start of the current AIRAC cycle are still opened,
				// with a warning first.
				if (fileDate < currentAiracStart) { // The file is outdated
					String warning = String.format(getString(R.string.warning_outdated_vac), "this airport");
					Alert alert = new Alert(this, Alert.Type.TOAST, null, warning);
					displayAlert(alert);
				}
				
				// Display the chart
				Uri path = Uri.fromFile((File) actionTag);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				try {
					// When no PDF viewer is installed, the failure is turned into a toast holding
					// the file path.
					startActivityForResult(intent, -1);
				} catch (ActivityNotFoundException e) {
					Alert alert = new Alert(this, Alert.Type.TOAST, null, 
							String.format(getString(R.string.no_pdf_reader_msg), ((File) actionTag).getAbsolutePath()) );
					displayAlert(alert);
				}
			}
			break;
			
		case ACTION_SHOW_INFOS:
			if ((actionTag != null) && (actionTag instanceof Waypoint)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AfInfoActivity.class);
				intent.putExtra("ExtraAirfield", (Waypoint) actionTag);
				startActivityForResult(intent, Activity.RESULT_OK);
			}
			break;

		case ACTION_CHANGE_CRUISE_ALT:
		case ACTION_CHANGE_ARRIVAL_ALT:
			// A null tag is passed on so the altitude can be set without a specific leg; only a
			// tag of another class is rejected.
			if ((actionTag != null) && (! (actionTag instanceof Leg))) {
				Log.e(this, "Trying to set %s altitude with invalid action tag class (expected Leg got %s)... Ignoring.", 
						actionId == ACTION_CHANGE_CRUISE_ALT ? "cruise" : "arrival",
						actionTag.getClass().getSimpleName() );
			} else {
				pickAndSetAltitude(actionId, (Leg) actionTag);
			}
			break;

		case ACTION_DIRECT_TO:
			if ((actionTag != null) && (actionTag instanceof Leg)) {
				messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_DIREC_TO, 0, actionTag);
			}
			break;

		case ACTION_RESUME_FP:
		{
			messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_RESUME_FP, 0, null);
			break;
		}
			
		default:
			Log.e(this, "Unknown quick action (actionId = %d)... Ignoring.", actionId);
		}
	}

	
	@Override
	public boolean onSearchRequested() {
		Log.v(this, "Search requested -> launching GOTO activity...");
		Intent intent = new Intent(this, SearchPointActivity.class);
		// Search mode 2 is used for the goto search and mode 3 for nearest; both send back request
		// code 0, handled in onActivityResult.
		intent.putExtra("SelectPointMode", 2);
		startActivityForResult(intent, 0);
		
		return true;
	}
	

	/**
	 * Removes the title bar and reads the action drawer related preferences
	 * (and keeps listening to their changes).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		
		// Remove the title bar for this activity
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Proceed with normal creation process
		super.onCreate(savedInstanceState);
		
		// Subclasses set these after this call; 0 means no menu and no preference screen, and a
		// screen id of 0 or less disables the settings item in the drawer.
		menuResourceId = 0;
		preferenceScreenResourceId = 0;
		
		handler = new Handler();
		// The listener is registered on the same private preference file the drawer settings are
		// read from, so later changes to them are applied live.
		SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		sharedPreferences.registerOnSharedPreferenceChangeListener(prefChangeListener);
		ignoreTouchForToolBar = sharedPreferences.getBoolean(
				getString(R.string.pref_key_only_show_toolbar_on_menu_pressed), 
				false);
		
		String actionDrawerOpenTimeStr = sharedPreferences.getString(
				getString(R.string.pref_key_actiondrawer_open_time), 
				String.valueOf(DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM));
		try {
			// Same parsing rules as the change listener: the preference is stored as a string, and
			// 0 or unparsable text falls back to the default.
			actionDrawerOpenTime = Long.parseLong(actionDrawerOpenTimeStr);
			if (actionDrawerOpenTime == 0) {
				actionDrawerOpenTime = DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM;
			}
		} catch (NumberFormatException e) {
			actionDrawerOpenTime = DEFAULT_ACTION_DRAWER_OPEN_TIME_MEDIUM;
			Log.w(this, e, "Unable to format %s as long, setting default for actionDrawerOpenTime (%dms)... This should not happen.", actionDrawerOpenTimeStr, actionDrawerOpenTime);
		}
		
	}
	
	
	@Override
	public void onLoadResources() {
		ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && actionBar.isShowing()) {
			actionBar.hide();
		}
	}
	

	@Override
	public void onLoadWidget(View widget) {
		if (widget instanceof DigitalDisplay) {
			ArrayList<String> values = ((DigitalDisplay) widget).getDisplayedFields();
			if ((values != null) && (values.size() > 0) && (values.get(0).equals("altitude"))) {
				
				widget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						altitudeClicked(v);
						// Clickability is restored after each click so the display keeps reacting
						// to later taps.
						v.setClickable(true);
					}
				});
				Log.w(this, "Set onClickListener for digital display %d", widget.getId());
			}
		}
	}
	
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean retVal = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			nearestSelected(null);
			retVal = true;
			break;

		default:
			retVal = super.onKeyLongPress(keyCode, event);
		}
		
		return retVal;
	}
	
	
	
	/**
	 * Callback for activity result, implemented to trap search point in case of
	 * goto action from this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the goto/nearest search; other codes go to the parent.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				if (data.getExtras().containsKey("SelectedWaypoint")) {
					Waypoint wpt = (Waypoint) data.getExtras().getParcelable("SelectedWaypoint");
					// A null waypoint is still forwarded; it resets the current goto.
					Log.v(this, "Selected waypoint for GOTO (%s).", (wpt != null) ? wpt.toString() : "resetting current");
					messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_GOTO, 0, wpt);
				} else if (data.getExtras().containsKey("ResumeGoto")) {
					// User selected to cancel the Go-To and resume normal flight plan
					messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_RESUME_FP, 0, null);
				} else {
					Log.w(this, "Searched waypoint for GOTO, got RESULT_OK, but no valid extra provided... Aborting.");					
				}
			} else {
				Log.v(this, "Searched waypoint for GOTO, but RESULT_NOK... Aborting.");
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	};

	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retVal = true;
		// When the preference says the drawer opens only from the menu key, touches go straight to
		// the normal dispatch.
		if (! ignoreTouchForToolBar) {
			
			DisplayMetrics dm = FAApplication.getDisplayMetrics();
			
			boolean portrait = (dm.widthPixels < dm.heightPixels);
			float drawerSize = 0;
			if ((actionDrawer != null) && (actionDrawer.isOpened())) {
				drawerSize = portrait ? actionDrawer.getWidth() : actionDrawer.getHeight();
			} else {
				drawerSize = getResources().getDimension(R.dimen.action_drawer_min_width);
			}
			
			boolean inDrawer = false;
			
			if (portrait) {
				// The drawer hot zone sits along the right edge in portrait and along the bottom
				// edge in landscape; its depth is the drawer's size when open, or the minimum
				// drawer width when closed.
				inDrawer = (ev.getX() > dm.widthPixels - (drawerSize) );
			} else {
				inDrawer = (ev.getY() > dm.heightPixels - (drawerSize) );
			}
			
			// A press that may toggle the drawer (inside the zone while closed, or outside it
			// while open) is consumed and only arms the toggle; the matching release does the
			// actual open or close.
			if ( (ev.getAction() == MotionEvent.ACTION_DOWN) &&
				 ((inDrawer && ((actionDrawer == null) || (! actionDrawer.isOpened()))) || 
				  ((! inDrawer) && ((actionDrawer != null) && (actionDrawer.isOpened()))) )) {
				
				// Consume the event, the drawer is opened or closed once the matching ACTION_UP comes
				actionDrawerArmed = true;
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				// Opening needs the armed flag so that a release in the zone is ignored when the
				// press started elsewhere; the flag is cleared only here, after opening.
				if (inDrawer && actionDrawerArmed && ((actionDrawer == null) || (! actionDrawer.isOpened()))) {
					
					showActionDrawer();
					Log.v(this, "Shown actionDrawer : ");
					Log.v(this, "  -> Drawer with = %.0fpx", drawerSize);
					Log.v(this, "  -> XY-event =  [%4.0f, %4.0f]", ev.getX(), ev.getY());
					Log.v(this, "  -> WH-screen = [%4d, %4d]", dm.widthPixels, dm.heightPixels);
					
					actionDrawerArmed = false;				
				} else if ((actionDrawer != null) && (actionDrawer.isOpened()) && (! inDrawer) ) {				
					hideActionDrawer();
				} else {
					retVal = super.dispatchTouchEvent(ev);	
				}
			} else {
				retVal = super.dispatchTouchEvent(ev);
			}
		} else {
			retVal = super.dispatchTouchEvent(ev);
		}
		return retVal;
	}

	
	@Override
	protected boolean onCreateActionDrawer(ActionDrawer drawer) {
		
		// Add the generic buttons for each activity
		Intent settingsIntent = new Intent(getApplicationContext(), preferenceActivityClass);
		settingsIntent.putExtra(Preferences.EXTRA_PREF_SCREEN_ID, preferenceScreenResourceId);
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		drawer.addItem(R.id.nav_settings_action, R.string.settings_mnu, R.drawable.btn_settings, settingsIntent);
		
		Intent docBinderIntent = new Intent(getApplicationContext(), BrowseDocBinderActivity.class);
		docBinderIntent.putExtra("ExtraFlagMode", 1);
		docBinderIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		drawer.addItem(R.id.nav_doc_binder_action, R.string.doc_binder_mnu, R.drawable.btn_docs, docBinderIntent);
		
		
		// On a moving map with a small drawer group the control item is left out to save room.
		if ( !(this instanceof MovingMapActivity) || 
			 (drawer.getGroupCapacity() > MAX_DRAWER_ITEMS_SMALL_SCREENS) ) {
			Intent controlIntent = new Intent();
			controlIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			controlIntent.setClass(getApplicationContext(), ControlActivity.class);
			drawer.addItem(R.id.nav_control_action, R.string.nav_control_short_mnu, R.drawable.btn_control, controlIntent);
		}
		
		if ( ! (this instanceof OverviewActivity) ) {
			Intent overviewIntent = new Intent();
			overviewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			overviewIntent.setClass(getApplicationContext(), OverviewActivity.class);
			drawer.addItem(R.id.nav_overview_action, R.string.nav_overview_short_mnu, R.drawable.btn_overview, overviewIntent);
		}

		if ( !(this instanceof MovingMapActivity) ) {
			Intent mapIntent = new Intent();
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mapIntent.setClass(getApplicationContext(), MovingMapActivity.class);
			drawer.addItem(R.id.nav_map_action, R.string.moving_map_short_mnu, R.drawable.btn_map, mapIntent);
		}		

		Intent hsiIntent = new Intent();
		if ( !(this instanceof HsiActivity) ) {
			hsiIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			hsiIntent.setClass(getApplicationContext(), HsiActivity.class);
			drawer.addItem(R.id.nav_hsi_action, R.string.hsi_short_mnu, R.drawable.btn_hsi, hsiIntent);
		}

		Intent fmsIntent = new Intent();
		if ( !(this instanceof FMSActivity) ) {
			fmsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			fmsIntent.setClass(getApplicationContext(), FMSActivity.class);
			drawer.addItem(R.id.nav_fms_action, R.string.fms_short_mnu, R.drawable.btn_fms, fmsIntent);
		}

		// The last argument chooses the group for the goto item: the first one when the group
		// holds 7 or more items, otherwise the second.
		drawer.addItem(R.id.nav_goto_action, R.string.goto_mnu, R.drawable.btn_goto, "gotoSelected", (drawer.getGroupCapacity() > MAX_DRAWER_ITEMS_SMALL_SCREENS-1) ? 0 : 1);
		
		return true;
	}	
	
	@Override
	protected boolean onPrepareActionDrawer(ActionDrawer drawer) {
		// Disable the settings menu if it is not enabled for this activity
		ActionDrawerItem action = drawer.findItem(R.id.nav_settings_action);
		// Settings stay disabled when the activity has no preference screen.
		if ( (preferenceScreenResourceId <= 0) && (action != null) ) {
			action.setEnabled(false);
		}
		
		// Disable the document binder menu if navigation has not been initialized
		action = drawer.findItem(R.id.nav_doc_binder_action);
		if (action != null) {
			// The document binder is enabled only while navigation runs.
			if (! isNavRunning) {
				action.setEnabled(false);
			} else {
				action.setEnabled(true);
			}
		}
		
		return true;
	}

	
	/**
	 * Called every time a flight parameter update event has been triggered... <br><br>
	 * In here, we store locally the value of the new navigation parameters so that
	 * the screen can be updated accordingly.
	 */
	@Override
	protected void onNavigationUpdate(int updateType, int navStatus, Navigation navigation) {
		super.onNavigationUpdate(updateType, navStatus, navigation);
		
		this.navigation = navigation;
		
		// Only update type 2 carries the run status; status 1 means running.
		if (updateType == 2) {
			isNavRunning = (navStatus == 1);
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case ALT_CORRECTION_DIALOG:
			NumberPicker hundreds = (NumberPicker) dialog.findViewById(R.id.setAltitudeHundredsNbrPick);
			NumberPicker tenth = (NumberPicker) dialog.findViewById(R.id.setAltitudeTenthNbrPick);
			NumberPicker units = (NumberPicker) dialog.findViewById(R.id.setAltitudeUnitsNbrPick);
			
			double alt = 0.0;
			
			if ( (navigation != null) && (navigation.getFrom() != null) && (navigation.getLocation() != null) ) {
				Waypoint from = navigation.getFrom();
				// Less than 1.852 from the previous point with an airfield, heliport or ultralight
				// field as origin is treated as parked on the ground, so the stored field
				// elevation is offered.
				if ( ((from.getIntType() == Waypoint.TYPE_AIRFIELD) || 
				      (from.getIntType() == Waypoint.TYPE_HELI) || 
				      (from.getIntType() == Waypoint.TYPE_ULTRALIGHT)) 
				      && (navigation.getDistanceFromPrev() < 1.852f) ) { /* We are parked at an airfield, seems to be aground */
					// Take elevation from FA-Navigator database
					DataHelper db = FAApplication.getSharedDatabase();
					alt = db.getElevation(from.getCountry(), from.getType(), from.getName(), 0);
				}
				else if ( (navigation.getDistanceFromPrev() > ASSUME_CRUISE_DISTANCE) &&
					      (Math.abs(navigation.getAltitude() - navigation.getTargetAltitude()) < ASSUME_CRUISE_ALTITUDE_GAP) ) {
					// We are cruising from A to B -> pick the value given by the location target altitude (assuming on profile)
					alt = navigation.getTargetAltitude();
				}
			}
			
			// Fallback when neither the airfield elevation nor the cruise profile applied (or the
			// elevation lookup returned 0): current altitude floored to tens, e.g. 3487.6 gives
			// 3480.
			if ((alt == 0.0) && (navigation != null)) { // Set the current corresponding level
				alt = (int) (navigation.getAltitude() / 10) * 10;
			}
			
			// Splits the value across three pickers: 3480 gives hundreds 34, tens 8, units 0. The
			// units picker is always 0 after the flooring above, unless a database elevation or
			// target altitude was used.
			hundreds.setCurrent((int) (alt / 100));
			tenth.setCurrent((int) (((alt % 100) / 10)));
			units.setCurrent((int) (((alt % 10))));

			break;
			
		default:
			// Do nothing (avoid warning)
		}
		
		super.onPrepareDialog(id, dialog, args);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				showActionDrawer();
				retVal = true;
				break;

			default:
				retVal = super.onKeyDown(keyCode, event);
		}
				
		return retVal;
	}
	
	
	// Definition of the docs to display in the quick action at the top of the moving map screen
	protected boolean addActionItemsForPoint(GenericAction action, Waypoint point) {
		boolean changed = false;
		
		// Let's search for documentation
		DocType[] docTypes = QUICK_ACTION_DOCS;
		
		DocProcessorFactory.DocProcessor docProcessor = DocProcessorFactory.getProcessorFor(point);
		if (docProcessor != null) {
			for (DocType docType : docTypes) {
				List<Document> docs = docProcessor.getDocuments(point, docType);
				
				// Only the first readable file of each document type gets an item, hence the break
				// once one is added.
				for (Document doc : docs) {
					String fileName = doc.getFilename();
					
					try {
						File docDir = FileUtils.getWritableAppDir(this, "documents");		
						File file = new File(docDir.getAbsolutePath() + "/" + fileName);
						if (file.exists() && file.isFile() && file.canRead()) {
							
							int titleId = R.string.vac_chart;
							int longTitleId = titleId;
							
							if ("AIRP_DIAG".equals(docType.asString())) {
								titleId = R.string.airp_diagram;
								longTitleId = R.string.airport_diagram;
							}
							GenericAction.ActionItem aItem = new GenericAction.ActionItem(ACTION_SHOW_DOC, getString(titleId), file);
							aItem.setLongTitle(getString(longTitleId) + " " + point.getName());
							action.addActionItem(aItem);
							changed = true;
							
							break;
						}
						
					} catch (CannotAccessFileException e) {
						Log.e(this, e, "Unable to access \"%s\" subdirectory. Aborting QuickAction display...", "documents");
					}
				}
			}
		}
		
		// The arrival briefing is offered only for airfields, heliports and ultralight fields.
		boolean canShowPointInfos = (point.getIntType() == Waypoint.TYPE_AIRFIELD) || 
									(point.getIntType() == Waypoint.TYPE_HELI)||
									(point.getIntType() == Waypoint.TYPE_ULTRALIGHT);
		if (canShowPointInfos) {
			GenericAction.ActionItem aItem = new GenericAction.ActionItem(ACTION_SHOW_INFOS, getString(R.string.arr_briefing), point);
			aItem.setLongTitle(String.format(getString(R.string.arrival_briefing_pcs), point.getName()));
			action.addActionItem(aItem);
			changed = true;
		}
		
		// The title is set only when at least one item was added; the return value tells callers
		// whether to show the popup.
		if (changed) {
			action.setTitle(point.getName());
		}
		return changed;
	}
	
	
	// Definition of the actions to display in the quick action for a leg
	protected boolean addActionItemsForLeg(GenericAction action, Leg leg) {
		boolean changed = false;
		if ((leg != null) && (leg.getTo() != null)) {
			changed = addActionItemsForPoint(action, leg.getTo());
		}
		
		// Altitude and direct-to items appear only in navigation modes 2 and 4; leg is
		// dereferenced below, so in those modes it has to be non-null.
		if ((navigation != null) && ((navigation.getMode() == 2) || (navigation.getMode() == 4))) {
			GenericAction.ActionItem altAction = new GenericAction.ActionItem(ACTION_CHANGE_CRUISE_ALT, getString(R.string.cruise_alt), leg);
			altAction.setLongTitle(getString(R.string.cruise_altitude));
			action.addActionItem(altAction);
			
			String longTitle;
			if ((leg.getTo() != null) && (leg.getTo().getName() != null) && (! leg.getTo().getName().isEmpty())) {
				longTitle = String.format(getString(R.string.arrival_altitude_at_pcs), leg.getTo().getName());
			} else {
				longTitle = getString(R.string.arrival_altitude);
			}
			
			altAction = new GenericAction.ActionItem(ACTION_CHANGE_ARRIVAL_ALT, getString(R.string.arrival_alt), leg);
			altAction.setLongTitle(longTitle);
			action.addActionItem(altAction);

			int legIndex = -1;
			if (navigation != null) {
				legIndex = navigation.indexOf(leg);
			}
			
			// In mode 4 no direct-to items are offered, only resume.
			if (navigation.isRunning() && (navigation.getMode() != 4)) {
				// On the FMS screen the direct-to target is the selected leg itself, unless it is
				// already the current one.
				if ( (this instanceof FMSActivity) && (leg != navigation.getCurrentLeg()) ) {
					// Display the text for the Direct To button
					String title = String.format(getString(R.string.direct_to_pcs), leg.getTo().getName());
					GenericAction.ActionItem directToAction = new GenericAction.ActionItem(ACTION_DIRECT_TO, title, leg);
					action.addActionItem(directToAction);
				}
				
				// Elsewhere, shortcuts are offered to the legs one before and up to two after the
				// selected leg, each only when that index exists.
				if (! (this instanceof FMSActivity)) {
					// Display the "Back to" button if the selected leg is not the first one 
					// and if the selected leg is not -1 (not in the list, might happen)
					if ((legIndex != -1) && (legIndex > 0)) {
						Leg prevLeg = navigation.getLeg(legIndex-1);
						String title = String.format(getString(R.string.back_to_pcs), prevLeg.getTo().getName());
						GenericAction.ActionItem directToAction = new GenericAction.ActionItem(ACTION_DIRECT_TO, title, prevLeg);
						action.addActionItem(directToAction);
					}
					
					// Display the "Direct to" button if the selected leg is not -1 (not in the list) 
					// and if this is not the last one 
					if ((legIndex != -1) && (legIndex < (navigation.getLegCount()-1))) {
						Leg nextLeg = navigation.getLeg(legIndex+1);
						String title = String.format(getString(R.string.direct_to_pcs), nextLeg.getTo().getName());
						GenericAction.ActionItem directToAction = new GenericAction.ActionItem(ACTION_DIRECT_TO, title, nextLeg);
						action.addActionItem(directToAction);
					}
					
					if (navigation.isRunning() && ((legIndex != -1) && (legIndex < (navigation.getLegCount()-2)))) {
						Leg nextLeg = navigation.getLeg(legIndex+2);
						String title = String.format(getString(R.string.direct_to_pcs), nextLeg.getTo().getName());
						GenericAction.ActionItem directToAction = new GenericAction.ActionItem(ACTION_DIRECT_TO, title, nextLeg);
						action.addActionItem(directToAction);
					}
				}
			}

			// Resume is offered in mode 4, or in mode 3 when the plan has legs.
			if (navigation.isRunning() && 
					((navigation.getMode() == 4) || 
					 ((navigation.getLegCount() > 0) && (navigation.getMode() == 3)) )) {
				GenericAction.ActionItem directToAction = new GenericAction.ActionItem(ACTION_RESUME_FP, getString(R.string.resume_flight_plan), null);
				action.addActionItem(directToAction);
			}
			
			action.setTitle(leg.getName());
			changed = true;
		}
		
		return changed;
	}


	private void buildActionDrawer() {
		
        View view = findViewById(android.R.id.content);
        // The drawer is layered on top of the content view, so that view has to be a FrameLayout.
        if ((view == null) || (! (view instanceof FrameLayout))) {
        	Log.e(this, "Unable to create an ActionDrawer when decorView is not a FrameLayout.");
        } else {
        	
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup container = (ViewGroup) inflater.inflate(R.layout.action_drawer, null);
            actionDrawer = (ActionDrawer) container.findViewById(R.id.action_drawer);
            
        	if (onCreateActionDrawer(actionDrawer)) {
        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        				ViewGroup.LayoutParams.MATCH_PARENT, 
        				ViewGroup.LayoutParams.MATCH_PARENT, 
        				Gravity.BOTTOM);
        		
        		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        		int width = display.getWidth();
        		int height = display.getHeight();
        		
        		FrameLayout decorView = (FrameLayout) view;
        		view = findViewById(android.R.id.content);

				// In portrait the drawer is pinned to the right edge with the content height; in
				// landscape it keeps the bottom gravity and wraps its height.
				if (height > width) { // Portrait mode, let's put it on the side
					Rect rect = new Rect();
					Window window = getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rect);
					
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.gravity = Gravity.RIGHT;
					params.topMargin = 0;
					params.height = view.getHeight();
				} else {
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				}
				
				((ViewGroup) actionDrawer.getParent()).removeView(actionDrawer);
        		decorView.addView(actionDrawer, params);
        	}            
        }
        
	}


	public void showActionDrawer() {
		// The drawer is built lazily on first use; building may fail and leave it null, which the
		// next check handles.
		if (actionDrawer == null) {
			buildActionDrawer();
		}
		
		// No open is started while the drawer is already open or still animating.
		if ( (actionDrawer != null) && (! actionDrawer.isOpened()) && (! actionDrawer.isMoving()) ) {
			if (onPrepareActionDrawer(actionDrawer)) {
				actionDrawer.animateOpen();
				// Any pending close is cancelled before a new one is posted, so reopening restarts
				// the full delay rather than closing early.
				handler.removeCallbacks(closeDrawerRunnable);
				handler.postDelayed(closeDrawerRunnable, actionDrawerOpenTime);				
			}
		}		
	}

	public void hideActionDrawer() {
		if ( (actionDrawer != null) && (actionDrawer.isOpened()) ) {
			actionDrawer.animateClose();
		}
	}

	
	public void gotoSelected(View v) {
		onSearchRequested();
	}


	public void gotoSelected(MenuItem item) {
		onSearchRequested();
	}
	
	
	public void nearestSelected(MenuItem item) {
		Intent intent = new Intent(this, SearchPointActivity.class);
		intent.putExtra("SelectPointMode", 3);
		startActivityForResult(intent, 0);		
	}
	
	
	public void currentLegClicked(View view) {
		if (navigation != null) {
			if (navigation.getCurrentLeg() != null) {
				GenericAction action = new GenericAction(this);
				action.setOnItemClickListener(this);
				
				if (addActionItemsForLeg(action, navigation.getCurrentLeg())) {
					action.show(view);
				}
			} else if (navigation.getTo() != null) {
				GenericAction action = new GenericAction(this);
				action.setOnItemClickListener(this);
				
				if (addActionItemsForPoint(action, navigation.getTo())) {
					action.show(view);
				}
			}
		} 
	}
	

	public void fromWaypointClicked(View view) {
		if ((navigation != null) && (navigation.getCurrentLeg() != null)) {
			GenericAction action = new GenericAction(this);
			action.setOnItemClickListener(this);

			if (addActionItemsForPoint(action, navigation.getCurrentLeg().getFrom())) {
				action.show(view);
			}
		} 
	}


	public void nextLegClicked(View view) {
		boolean display = false;
		
		GenericAction quickAction = new GenericAction(this);
		quickAction.setOnItemClickListener(this);

		// Items for the next leg are added, then an extra direct-to item for that leg; the popup
		// shows whenever a next leg exists.
		if ((navigation != null) && (navigation.getNextLeg() != null)) {
			addActionItemsForLeg(quickAction, navigation.getNextLeg());
			
			//  Display the text for the Direct To button
			GenericAction.ActionItem directToAction = null; 
			directToAction = new GenericAction.ActionItem(ACTION_DIRECT_TO, getString(R.string.direct_to));
			directToAction.setTag(navigation.getNextLeg());
			quickAction.addActionItem(directToAction);

			display = true;
		}
		
		if (display) {
			quickAction.show(view);
		}		
	}

	
	// Indirectly called when the user clicks on the "ALT" digital display... In here, 
	// we allow the pilot to auto-correct the current altitude based on the last known
	// altitude he/she knows to be right. 
	public void altitudeClicked(View view) {
		// A location fix is needed, since the correction is computed against the current raw
		// altitude.
		if ( (navigation != null) && 
				(navigation.getLocation() != null) && 
				(navigation.hasFix()) ) {
			showNewAltCorrectionDlg();
		} else {
			// The navigation is in the course of being initialized (or any reason why
			// FALocation.altitude is not yet accurate)
			showOkDialog(R.string.unable_to_set_altitude, R.string.navigation_must_be_started_to_set_altitude);
		}
	}
	
	private void showNewAltCorrectionDlg() {
		
		// Entries run from 0 to 120000 in the displayed altitude unit, with no decimals or sign.
		final NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder()
			.setFragmentManager(getSupportFragmentManager())
			.setStyleResId(R.style.BetterPickersDialogFragment)
			.setDecimalVisibility(View.GONE)
			.setPlusMinusVisibility(View.GONE)
			.setMinNumber(0)
			.setMaxNumber(120000)
			.setLabelText(FALocation.getDispayedAltitudeUnit())
			.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandler() {

				@Override
				public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
					NavActivity.this.setCorrectedAltitude(fullNumber, FALocation.getAltitudeUnit());
				}
			});

		numPickerBuilder.show();
	}
	

	private void pickAndSetAltitude(final int action, final Leg leg) {
		
		final NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder()
			.setFragmentManager(getSupportFragmentManager())
			.setStyleResId(R.style.BetterPickersDialogFragment)
			.setDecimalVisibility(View.GONE)
			.setPlusMinusVisibility(View.GONE)
			.setMinNumber(0)
			.setMaxNumber(120000)
			.setLabelText(FALocation.getDispayedAltitudeUnit())
			.addNumberPickerDialogHandler(new NumberPickerDialogFragment.NumberPickerDialogHandler() {

				@Override
				public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
					if (NavActivity.this.navigation != null) {
						// The picker handler may fire after the navigation reference was cleared,
						// so the message is only sent when navigation is known.
						Log.i(this, "Setting %s altitude to %d%s...", action == ACTION_CHANGE_CRUISE_ALT ? "cruise" : "arrival", number, FALocation.getDispayedAltitudeUnit());
						messageNavManager(NavManager.MSG_TYPE_CONTROL, 
								(action == ACTION_CHANGE_CRUISE_ALT) ? NavManager.MSG_SET_CRUISE_ALT : NavManager.MSG_SET_ARRIVAL_ALT, 
										number, leg);
					} else {
						Log.e(NavActivity.this, "Trying to set altitude but navigation is null... Ignoring.");
					}
				}
			});

		numPickerBuilder.show();
	}
	
	
	private void setCorrectedAltitude(double correctedAlt, Units.AltitudeUnit altitudeUnit) {
		// The correction is taken against the raw altitude in the same unit the pilot typed; when
		// that unit is metres it is turned into feet (divide by 0.3048, e.g. 100 m gives about 328
		// ft), so the stored offset is always in feet.
		double correction = correctedAlt - navigation.getRawAltitude(altitudeUnit);
		if (altitudeUnit == Units.AltitudeUnit.M) {
			correction /= 0.3048f;
		}
		
		Log.i(this, "Correcting altitude to %.2f%s (current raw=%+.2f%s, offset=%+.2fft)", 
							correctedAlt, altitudeUnit.toString().toLowerCase(), 
							navigation.getRawAltitude(altitudeUnit), altitudeUnit.toString().toLowerCase(),
							correction);
		
		// The offset is persisted first and then applied to FALocation, so it survives a restart
		// and takes effect at once; the final message asks the navigation manager to pick up the
		// new offset.
		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(getString(R.string.pref_key_altitude_correction), (float) correction);
		editor.apply();
		FALocation.setAltitudeOffset(correction);
		
		messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_ALT_CALIBRATION_SET, 0, null);

	}
	
}
