package com.zalrito;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.fragments.fp_edit.EditLegDialogFrgmnt;
import com.zalrito.fragments.fp_edit.NavEditorFragment;
import com.zalrito.fragments.fp_edit.NavEditorLegFrgmnt;
import com.zalrito.fragments.fp_edit.NavEditorLogFrgmnt;
import com.zalrito.fragments.fp_edit.NavEditorMapFrgmnt;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Waypoint;
import com.zalrito.tools.FilePickerActivity;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.Analytics;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Flight plan editor activity.
 * 
 * @see FARootActivity
 * 
 */
public class EditFlightPlanActivity extends FARootActivity {

	public static final String EXTRA_FLIGHT_PLAN_FILE = "FlighPlanFile";
	public static final String EXTRA_FLIGHT_PLAN_DIRECTORY = "FlighPlanDirectory";
	public static final String EXTRA_CURRENT_LEG = "CurrentLeg";
	public static final String EXTRA_CONTEXT_LEG = "ContextLeg";

	private static final String EXTRA_DEPARTURE = "Departure";
	private static final String EXTRA_NAVIGATION = "Navigation";
	private static final String SHOW_LOG_BACKSTACK_PT = "ShowLogBackStackPoint";

	private static final int ACT_RESULT_ADD_LEG = 0;
	private static final int ACT_RESULT_SAVEAS_FILE = 1;
	private static final int ACT_RESULT_EDIT_LEG = 2;
	private static final int ACT_RESULT_SEARCH_POINT = 3;

	private static final String[] EDITOR_FRAGMENT_CLASSES = new String[] {
			NavEditorLogFrgmnt.class.getSimpleName(),
			NavEditorLegFrgmnt.class.getSimpleName(),
			NavEditorMapFrgmnt.class.getSimpleName() };

	private Navigation navigation = null;
	private File workingDirectory = null;
	private Waypoint departure = null;
	private Waypoint soughtMapCenter = null;
	private Plane plane = null;
	private int currentLeg = -1;

	/**
	 * Get currently edited navigation.
	 * 
	 * @return The navigatoin that was set/loaded. Can be {@code null} if none
	 *         was provided.
	 */
	public Navigation getNavigation() {
		return navigation;
	}

	/**
	 * Set navigation to edit. If no plane was already set ({@link #setPlane(Plane)}),
	 * navigation plane is preserved, otherwise, navigation plane is updated.
	 * 
	 * @param navigation The navigation instance to edit. Can be {@code null} to trigger UI clean-up.
	 * @see Navigation#getPlane()
	 * @see #getPlane()
	 */
	public void setNavigation(Navigation navigation) {
		this.navigation = navigation;
		if (this.plane != null) {
			// use this plane if it was set beforehand
			this.navigation.setPlane(plane);
		}
		for (String fragmentTag : EDITOR_FRAGMENT_CLASSES) {
			NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragment.setNavigation(navigation);
			}
		}
		setCurrentLeg(-1);
	}

	/**
	 * Get departure waypoint. The waypoint should only be defined if the
	 * navigation has no legs already, for obvious reasons.
	 * 
	 * @return The departure point. Can be {@code null} if {@link #getNavigation()}
	 *         contains at least one leg.
	 */
	public Waypoint getDeparture() {
		return departure;
	}

	/**
	 * Set departure waypoint.
	 * 
	 * @param departure
	 *            The departure waypoint overriding to use at start of the flight plan.
	 */
	public void setDeparture(Waypoint departure) {
		this.departure = departure;
		for (String fragmentTag : EDITOR_FRAGMENT_CLASSES) {
			NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragment.setDeparture(departure);
			}
		}
	}

	/**
	 * Get plane override for {@link #getNavigation()}.
	 * 
	 * @return The overriding plane used for flight plan editing. May be {@code null} if overriding was not requested.
	 * @see #setNavigation(Navigation)
	 */
	public Plane getPlane() {
		return plane;
	}

	/**
	 * Set plane to override with for current flight plan (when calling {@link #setNavigation(Navigation)}
	 * with a new {@link Navigation} instance, or immediately if a navigation is already set).
	 * 
	 * @param plane The plane to use when editing flight plan. Can be {@code null} to use embedded plane
	 * in flight plan (request normal default behdaviour).
	 * @see #setNavigation(Navigation)
	 */
	public void setPlane(Plane plane) {
		this.plane = plane;
		if (this.navigation != null) {
			// force set immediately if navigation is already set
			this.navigation.setPlane(plane);
		}
	}

	/**
	 * Get index of current leg.
	 * 
	 * @return The current leg. Index is 0-based. {@code -1} means we are on departure.
	 */
	public int getCurrentLeg() {
		return currentLeg;
	}

	/**
	 * Set current leg. Fragments will be redisplayed as needed.
	 * 
	 * @param currentLeg
	 *            The current leg.
	 */
	public void setCurrentLeg(int currentLeg) {
		this.currentLeg = currentLeg;
		redisplay();
	}

	public Waypoint getSoughtMapCenter() {
		Waypoint center = soughtMapCenter;
		soughtMapCenter = null;
		return center;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		menuResourceId = R.menu.edit_fp_menu;

		super.onCreate(savedInstanceState);

		// Restore navigation from state, intent or instantiate new one
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(EXTRA_NAVIGATION)) {
			Navigation parcelled = savedInstanceState
					.getParcelable(EXTRA_NAVIGATION);
			setNavigation(parcelled);
		} else if (getIntent().hasExtra(EXTRA_FLIGHT_PLAN_FILE)) {
			File fpFile = (File) getIntent().getSerializableExtra(EXTRA_FLIGHT_PLAN_FILE);
			try {
				FileInputStream fis = new FileInputStream(fpFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				navigation = (Navigation) ois.readObject();
				ois.close();
			} catch (IOException e) {
				Log.e(this, e,
						"Got %s (%s) while loading Navigation (%s)... Cancelling.",
						e.getClass().getSimpleName(), e.getMessage(),
						fpFile.getAbsolutePath());
				showOkDialog(R.string.fp_edit_title,
						R.string.fp_edit_error_opening);
				finish();
			} catch (ClassNotFoundException e) {
				Log.e(this, e,
						"Got %s (%s) while loading Navigation (%s)... This should NOT happen.",
						e.getClass().getSimpleName(), e.getMessage(),
						fpFile.getAbsolutePath());
			}
		}
		if (navigation == null) {
			// if loading as failed (or happen for any reason...), assume a new,
			// considering previous instance directive is overriden anyway...
			navigation = new Navigation(this);
			navigation.setName(getString(R.string.untitled));
		}

		// Restore departure from state (if any)
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(EXTRA_DEPARTURE)) {
			Waypoint parcelled = savedInstanceState
					.getParcelable(EXTRA_DEPARTURE);
			setDeparture(parcelled);
		}

		if (getIntent().hasExtra("PLANE")) {
			setPlane((Plane) getIntent().getExtras().getParcelable("PLANE"));
		}

		if (getIntent().hasExtra(EXTRA_FLIGHT_PLAN_DIRECTORY)) {
			workingDirectory = new File(getIntent().getStringExtra(
					EXTRA_FLIGHT_PLAN_DIRECTORY));
		} else {
			try {
				// TODO make default dir appear in preferences
				workingDirectory = FileUtils.getWritableAppDir(this,
						"flightplans");
			} catch (CannotAccessFileException e) {
				Log.e(this, e,
						"Could not obtain the flight plan directory... Cancelling.");
				// Without a directory no plan can be saved: the editor closes.
				showOkDialog(getString(R.string.fp_edit_title), e.getMessage());
				finish();
			}
		}
		if ((savedInstanceState != null) && savedInstanceState.containsKey(EXTRA_CURRENT_LEG)) {
			setCurrentLeg(savedInstanceState.getInt(EXTRA_CURRENT_LEG));
		} else {
			setCurrentLeg(0);
		}

		getSupportActionBar().setTitle(navigation.getName());

		if ((findViewById(R.id.editor_single_fragment) != null) && (savedInstanceState != null)) {
			// Already created before, so don't add fragments... Just refresh content
			redisplay();
		} else {
			// Creating the content, adding fragments correctly

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			if (findViewById(R.id.editor_single_fragment) != null) {
				// only one fragment at a time, default is the NavEditorLogFrgmnt
				NavEditorLogFrgmnt logFragment = new NavEditorLogFrgmnt();
				logFragment.setArguments(getIntent().getExtras());
				transaction.add(R.id.editor_single_fragment, logFragment, logFragment.getClass().getSimpleName());
			} else if (findViewById(R.id.editor_top_fragment) != null) {
				// multiple fragments, but currently 2x1 layout, default is the
				// NavEditorLogFrgmnt alone
				if (savedInstanceState != null) {
					Fragment fragment;
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorLogFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorLegFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorMapFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
				}
				// default is log only
				NavEditorLogFrgmnt fragment = new NavEditorLogFrgmnt();
				fragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_main_fragment, fragment,
						fragment.getClass().getSimpleName());
				findViewById(R.id.editor_top_fragment).setVisibility(View.GONE);
			} else if (findViewById(R.id.editor_log_fragment) != null) {
				if (savedInstanceState != null) {
					Fragment fragment;
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorLogFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorLegFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
					fragment = getSupportFragmentManager().findFragmentByTag(NavEditorMapFrgmnt.class.getSimpleName());
					if (fragment != null) {
						transaction.remove(fragment);
					}
				}
				// default is log first
				NavEditorLogFrgmnt logFragment = new NavEditorLogFrgmnt();
				logFragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_log_fragment, logFragment, logFragment.getClass().getSimpleName());
				NavEditorLegFrgmnt legFragment = new NavEditorLegFrgmnt();
				legFragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_leg_fragment, legFragment, legFragment.getClass().getSimpleName());
				NavEditorMapFrgmnt mapFragment = new NavEditorMapFrgmnt();
				mapFragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_map_fragment, mapFragment, mapFragment.getClass().getSimpleName());
			}

			// Commit the transaction
			transaction.commit();

			// Setup
			getSupportFragmentManager().addOnBackStackChangedListener(
					new FragmentManager.OnBackStackChangedListener() {

						@Override
						public void onBackStackChanged() {
							Log.w(EditFlightPlanActivity.this, "Back stack changed");
							EditFlightPlanActivity.this.supportInvalidateOptionsMenu();
						}

					});
			redisplay();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		redisplay();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Remove fragments on backstack before saving
		getSupportFragmentManager().popBackStack(SHOW_LOG_BACKSTACK_PT,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

		// save state
		super.onSaveInstanceState(outState);
		if (navigation != null) {
			outState.putParcelable(EXTRA_NAVIGATION, navigation);
		}
		if (departure != null) {
			outState.putParcelable(EXTRA_DEPARTURE, departure);
		}
		outState.putInt(EXTRA_CURRENT_LEG, currentLeg);
	}

	@Override
	public void onLoadResources() {
		setContentView(R.layout.edit_flight_plan);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (menu.findItem(R.id.edit_mnu) != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					NavEditorLogFrgmnt.class.getSimpleName());
			if ((navigation == null) || (navigation.getLegCount() == 0)
					|| (android.os.Build.VERSION.SDK_INT < 11) || (f == null)
					|| (currentLeg == -1)) {
				menu.removeItem(R.id.edit_mnu);
			}
		}

		if (menu.findItem(R.id.map_mnu) != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					NavEditorMapFrgmnt.class.getSimpleName());
			if ((navigation == null) || (navigation.getLegCount() == 0)
					|| ((f != null) && f.isVisible())) {
				menu.removeItem(R.id.map_mnu);
			}
		}

		if (menu.findItem(R.id.nav_log_mnu) != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					NavEditorLogFrgmnt.class.getSimpleName());
			if ((navigation == null) || (navigation.getLegCount() == 0)
					|| ((f != null) && f.isVisible())) {
				menu.removeItem(R.id.nav_log_mnu);
			}
		}

		if (menu.findItem(R.id.delete_mnu) != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					NavEditorLogFrgmnt.class.getSimpleName());
			if ((navigation == null) || (navigation.getLegCount() == 0)
					|| (android.os.Build.VERSION.SDK_INT < 11) || (f == null)
					|| !f.isVisible() || (currentLeg < 0)
					|| ((navigation != null) && (navigation.getLegCount() == 1))) {
				menu.removeItem(R.id.delete_mnu);
			}
		}

		if (menu.findItem(R.id.add_mnu) != null) {
			if (android.os.Build.VERSION.SDK_INT < 11) {
				menu.removeItem(R.id.add_mnu);
			}
		}

		if (menu.findItem(R.id.save_mnu) != null) {
			Fragment f = getSupportFragmentManager().findFragmentByTag(
					NavEditorLogFrgmnt.class.getSimpleName());
			if ((navigation == null) || (navigation.getLegCount() == 0)
					|| (f == null) || !f.isVisible()) {
				menu.removeItem(R.id.save_mnu);
			}
		}

		if ((navigation == null) || (navigation.getLegCount() == 0)) {
			menu.removeItem(R.id.revert_fp_mnu);
		}

		Fragment f = getSupportFragmentManager().findFragmentByTag(
				NavEditorLogFrgmnt.class.getSimpleName());
		if ((android.os.Build.VERSION.SDK_INT < 11) || (f == null)
				|| !f.isVisible() || (navigation == null)
				|| (navigation.getLegCount() == 0)
				|| (currentLeg == -1)) {
			menu.removeItem(R.id.move_wpt_up_mnu);
		}

		if ((android.os.Build.VERSION.SDK_INT < 11)
				|| (f == null)
				|| !f.isVisible()
				|| (navigation == null)
				|| (navigation.getLegCount() == 0)
				|| (currentLeg == navigation.getLegCount() - 1)) {
			menu.removeItem(R.id.move_wpt_down_mnu);
		}

		Waypoint waypoint = null;
		if ((navigation != null) && (navigation.getLegCount() > 0)) {
			if ( currentLeg == -1 ) {
				waypoint = navigation.getLeg(0).getFrom();
			}
			else {
				waypoint = navigation.getLeg(currentLeg).getTo();
			}
		}
		if ((android.os.Build.VERSION.SDK_INT < 11)
				|| (f == null)
				|| !f.isVisible()
				|| (waypoint == null)
				|| ((waypoint.getIntType() != Waypoint.TYPE_AIRFIELD)
						&& (waypoint.getIntType() != Waypoint.TYPE_ULTRALIGHT) 
						&& (waypoint.getIntType() != Waypoint.TYPE_HELI))) {
			menu.removeItem(R.id.arrival_briefing_mnu);
		}

		return true;
	}

	@Override
	public void onLoadWidget(View widget) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if ((v.getId() == R.id.fmsItemActionsBtn)
				|| (v.getId() == R.id.departureActionsBtn)) {
			// Pre-handling of navigation item action
			int l = (Integer) v.getTag();
			Log.v(this,	"Building context menu for fmsItemActionsBtn (position = %d)...", Integer.valueOf(l));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.fp_edit_actions, menu);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_CONTEXT_LEG, l);
			MenuItem mnuItm;
			// TODO Refine menu enabling/disabling
			// Upwards
			mnuItm = menu.findItem(R.id.move_up_mnu);
			if (l >= 0) {
				mnuItm.setIntent(intent);
			} else {
				menu.removeItem(R.id.move_up_mnu);
			}
			// Remove
			mnuItm = menu.findItem(R.id.delete_mnu);
			if ((l >= 0) && (navigation.getLegCount() > 1)) {
				mnuItm.setIntent(intent);
			} else {
				menu.removeItem(R.id.delete_mnu);
			}
			// Downwards
			mnuItm = menu.findItem(R.id.move_down_mnu);
			if (l < navigation.getLegCount() - 1) {
				mnuItm.setIntent(intent);
			} else {
				menu.removeItem(R.id.move_down_mnu);
			}
			// Arrival briefing
			Waypoint wpt;
			mnuItm = menu.findItem(R.id.arrival_briefing_mnu);
			if (l != -1) {
				wpt = navigation.getLeg(l).getTo();
			}
			else {
				// To mean departure
				wpt = navigation.getLeg(0).getFrom();
			}
			if ((wpt.getIntType() != Waypoint.TYPE_AIRFIELD)
					&& (wpt.getIntType() != Waypoint.TYPE_ULTRALIGHT)
					&& (wpt.getIntType() != Waypoint.TYPE_HELI)) {
				menu.removeItem(R.id.arrival_briefing_mnu);
			} else {
				mnuItm.setIntent(intent);
			}
			menu.setHeaderTitle(String.format(
					this.getString(R.string.waypoint_pcs), wpt.getName()));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.move_up_mnu:
		case R.id.move_down_mnu:
			moveWpt(item);
			break;
		case R.id.delete_mnu:
			removeWaypoint(item);
			break;
		case R.id.arrival_briefing_mnu:
			showArrivalbriefing(item);
			break;
		default:
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(this, "OnActivityResult (requestCode = %d, resultCode = %d)",
				Integer.valueOf(requestCode), Integer.valueOf(resultCode));
		Waypoint tmpWaypoint = null;
		switch (requestCode) {
		case ACT_RESULT_ADD_LEG:
			if ((resultCode == RESULT_OK)
					&& data.hasExtra("SelectedWaypoint")) {
				tmpWaypoint = data
						.getParcelableExtra("SelectedWaypoint");
				if (tmpWaypoint != null) {
					if ((departure == null)
							&& (navigation.getLegCount() == 0)) {
						// Simple departure selection if departure has not been
						// set
						setDeparture(tmpWaypoint);
						// ... and center the map if it has been selected
						NavEditorMapFrgmnt fragment = (NavEditorMapFrgmnt) getSupportFragmentManager().findFragmentByTag(NavEditorMapFrgmnt.class.getSimpleName());
						if (fragment != null) {
							fragment.setCenter(tmpWaypoint);
						}
					} else if (navigation.getLegCount() == 0) {
						// Got departure and arrival... Create initial leg (use
						// setNavigation too if that seems too slow)
						Leg leg = new Leg(departure, tmpWaypoint);
						navigation.addLeg(leg);
						String name = getDefaultFpName(navigation);
						if (name != null) {
							navigation.setName(name);
							currentLeg = 0;
							saveNavigationAs(true);
						}
						// Log new flight plan event
						Analytics.logEvent("flight_plan", "created", null, 1L);
					} else {
						// at least one leg already exists...
						int newLeg = navigation.insertWaypoint(tmpWaypoint, currentLeg + 1);
						if (newLeg != -1) {
							// TODO Refine navigation saving strategy
							saveNavigation();
							currentLeg = newLeg;
						}
					}
				}
				redisplay();
			}
			break;

		case ACT_RESULT_SAVEAS_FILE:
			if ((resultCode == RESULT_OK)
					&& data.hasExtra("FilePath")) {
				Log.v(this, "Saving navigation to %s", data
						.getStringExtra("FilePath"));
				File f = new File(
						data.getStringExtra("FilePath"));
				String navigationName = FileUtils.getBaseName(f);
				navigation.setName(navigationName);
				saveNavigation();
			}
			break;

		case ACT_RESULT_EDIT_LEG:
			break;
		case ACT_RESULT_SEARCH_POINT:
			if ((resultCode == RESULT_OK)
					&& data.hasExtra("SelectedWaypoint")) {
				soughtMapCenter = data.getParcelableExtra("SelectedWaypoint");
				Log.v(this, "Will center map on %s %s", 
						soughtMapCenter.getName(), soughtMapCenter.getDescription());
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (soughtMapCenter != null) {
			showNavMap();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Force menu refresh
		supportInvalidateOptionsMenu();
	}

	private String getDefaultFpName(Navigation nav) {
		String result = null;
		Waypoint dep = nav.getLeg(0).getFrom();
		Waypoint arr = nav.getLeg(nav.getLegCount() - 1).getTo();

		String defaultName = String.format("%s - %s",
				dep.getDescription(),
				arr.getDescription());

		// Alter new file name so as to exclude too weird characters
		defaultName = defaultName.replaceAll("[^\\w\\d \\-.]", " ");

		try {
			File target = FileUtils.getNewFileIn(FileUtils.getWritableAppDir(
					this, "flightplans"),
					defaultName, "fpn");

			result = target.getName().replace(".fpn", "");
		} catch (CannotAccessFileException e) {
			// should not happen (at least considering the fact we just got the
			// directory)
			e.printStackTrace();
		}

		return result;
	}

	private void saveNavigationAs(boolean mustSave) {
		Log.v(this, "Saving navigation %s to new file in %s...",
				navigation.getName(), workingDirectory.getAbsolutePath());
		Intent intent;
		String[] FPN_FILE_EXTENSIONS = new String[] {
				"fpn",
				"fpn".toUpperCase() };
		intent = new Intent(this, FilePickerActivity.class);
		intent.putExtra("PickFileTitle", getResources().getString(R.string.save_fp_as));
		intent.putExtra("AcceptedFileExtensions", FPN_FILE_EXTENSIONS);
		intent.putExtra("ShowExtensions", false);
		intent.putExtra("AllowChangeDir", false);
		intent.putExtra("AllowCancel", !mustSave);
		intent.putExtra("AllowNewFile", true);
		intent.putExtra("WarnOnOverWrite", true);
		intent.putExtra("FilePath",
				workingDirectory.getAbsolutePath());
		intent.putExtra("DefaultNewFileName",
				navigation.getName());
		intent.putExtra("NewFileExtension",
				"fpn");
		startActivityForResult(intent, ACT_RESULT_SAVEAS_FILE);
	}

	private void showNavLegAndMap() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor_main_fragment);
		if ((fragment == null) || (fragment.getClass() != NavEditorMapFrgmnt.class)) {
			// Replace main fragment (if needed)
			if (fragment != null) {
				transaction.remove(fragment);
			}
			// TODO Not convinced by this idea of using the map as the
			// background for the nav leg... Maybe it would be better to use
			// the OSM Droid map component
			// Remove top fragment
			NavEditorFragment topFragment = (NavEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor_top_fragment);
			if (topFragment != null) {
				transaction.remove(topFragment);
			}
			NavEditorFragment mapFragment = new NavEditorMapFrgmnt();
			mapFragment.setArguments(getIntent().getExtras());
			transaction.replace(R.id.editor_main_fragment, mapFragment, mapFragment.getClass().getSimpleName());
			NavEditorFragment legFragment = new NavEditorLegFrgmnt();
			legFragment.setArguments(getIntent().getExtras());
			// Show nav leg fragment, adding over map
			transaction.replace(R.id.editor_top_fragment, legFragment, legFragment.getClass().getSimpleName());
			findViewById(R.id.editor_top_fragment).setVisibility(View.VISIBLE);
		}
		getSupportFragmentManager().popBackStack(SHOW_LOG_BACKSTACK_PT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		transaction.addToBackStack(SHOW_LOG_BACKSTACK_PT);
		transaction.commit();
		redisplay();
	}

	public void locatePoint() {
		String title;
		Intent intent;
		int selectPointMode;
		title = getString(R.string.locate_waypoint);
		intent = new Intent(this, SearchPointActivity.class);
		// search any kind of point
		selectPointMode = 1;
		intent.putExtra("SelectPointMode",
				selectPointMode);
		intent.putExtra("ShowNearestBtn",
				false);
		intent.putExtra("WindowTitle", title);
		startActivityForResult(intent, ACT_RESULT_SEARCH_POINT);

	}

	public void redisplay() {
		for (String fragmentTag : EDITOR_FRAGMENT_CLASSES) {
			NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragment.setNavigation(navigation);
				fragment.setDeparture(departure);
				fragment.setCurrentLeg(currentLeg);
				fragment.setPlane(plane);
				fragment.redisplay();
			}
		}
		if (navigation != null) {
			getSupportActionBar().setTitle(navigation.getName());
		}
		supportInvalidateOptionsMenu();
	}

	public void saveNavigation() {
		// TODO Support read only... Think about this read only flag (should not
		// be an extra, but a parameter on the Navigation class?...)
		try {
			FileOutputStream fos;
			File fpDir = workingDirectory;
			fos = new FileOutputStream(fpDir.getAbsolutePath() + "/"
					+ navigation.getName() + ".fpn");

			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(navigation);
			oos.close();
			fos.flush();
		} catch (IOException e) {
			Log.e(this, e, "Got %s (%s) while saving navigation...", 
					e.getClass().getSimpleName(), e.getMessage());
		}
	}

	public void showNavLeg() {
		if (findViewById(R.id.editor_single_fragment) != null) {
			// Transaction with backstacking
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor_single_fragment);
			if ((fragment == null)
					|| (fragment.getClass() != NavEditorLegFrgmnt.class)) {
				// Replace single fragment (if needed)
				if (fragment != null) {
					transaction.remove(fragment);
				}
				NavEditorFragment newFragment = new NavEditorLegFrgmnt();
				newFragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_single_fragment, newFragment, newFragment.getClass().getSimpleName());
			}
			getSupportFragmentManager().popBackStackImmediate(SHOW_LOG_BACKSTACK_PT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			transaction.addToBackStack(SHOW_LOG_BACKSTACK_PT);
			transaction.commit();
		} else if (findViewById(R.id.editor_main_fragment) != null) {
			// TODO Confirm this will not fire if the fragment is already
			// remaining
			showNavLegAndMap();
		}
		redisplay();
	}

	public void showNavMap() {
		if (findViewById(R.id.editor_single_fragment) != null) {
			// Transaction with backstacking
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			NavEditorFragment fragment = (NavEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor_single_fragment);
			if ((fragment == null)
					|| (fragment.getClass() != NavEditorMapFrgmnt.class)) {
				// Replace single fragment (if needed)
				if (fragment != null) {
					transaction.remove(fragment);
				}
				NavEditorFragment newFragment = new NavEditorMapFrgmnt();
				newFragment.setArguments(getIntent().getExtras());
				transaction.replace(R.id.editor_single_fragment, newFragment,
						newFragment.getClass().getSimpleName());
			}
			getSupportFragmentManager().popBackStackImmediate(SHOW_LOG_BACKSTACK_PT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			transaction.addToBackStack(SHOW_LOG_BACKSTACK_PT);
			transaction.commit();
		} else if (findViewById(R.id.editor_main_fragment) != null) {
			// TODO Confirm this will not fire if the fragment is already
			// remaining
			showNavLegAndMap();
		}
		redisplay();
	}

	public void deleteLeg(final int leg) {
		if (navigation != null && leg >= 0
				&& leg < navigation.getLegCount()
				&& navigation.getLegCount() > 1) {
			DialogFragment alertFragment = new DeleteLegDialogFragment();
			Bundle args = new Bundle();
			args.putInt(EXTRA_CURRENT_LEG, leg);
			alertFragment.setArguments(args);
			alertFragment.show(getSupportFragmentManager(), "confirmOverwrite");
		}
	}

	/**
	 * Asks before a leg is removed. A public static class, so that the fragment manager can
	 * recreate it when the activity is recreated (a rotation, for example).
	 */
	public static class DeleteLegDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final EditFlightPlanActivity activity = (EditFlightPlanActivity) getActivity();
			final int leg = getArguments().getInt(EXTRA_CURRENT_LEG);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Theme_App_Dialog_Alert);

			Leg deleted = activity.navigation.getLeg(leg);
			String message = String.format(
					getString(R.string.remove_waypoint_pcs_pcs),
					deleted.getTo().getName(), deleted.getTo()
							.getDescription());

			// Set the dialog title
			builder.setTitle(R.string.app_name)
					.setIcon(R.drawable.icon)
					.setMessage(message)
					// Set the action buttons
					.setPositiveButton(R.string.remove,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									// User confirmed the removal
									if (activity.navigation != null && leg >= 0
											&& leg < activity.navigation.getLegCount()
											&& activity.navigation.getLegCount() > 1) {
										activity.navigation.removeWaypoint(leg);
										if (leg <= activity.currentLeg) {
											// check careful use here
											activity.currentLeg--;
										}
										activity.saveNavigation();
										activity.redisplay();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									// canceled
								}
							});

			return builder.create();
		}
	}

	/**
	 * Insert a way point after current leg, or create initial leg starting from departure
	 * selected if needed.
	 * @param item The menu item that triggered this insertion.
	 */
	public void insertWaypoint(MenuItem item) {
		Log.v(this, "Adding leg...");
		String title;
		Intent intent;
		int selectPointMode;
		String dummy;
		if (navigation.getLegCount() == 0) {
			// departure or arrival selection mode
			selectPointMode = 4;
			if (departure == null) {
				dummy = getString(R.string.select_departure);
			} else {
				dummy = getString(R.string.select_arrival);
			}
			title = dummy;
		} else {
			// At least one leg (one way point) is defined, so just add a way
			// point
			selectPointMode = 1;
			title = getString(R.string.select_waypoint);
		}
		intent = new Intent(this, SearchPointActivity.class);
		intent.putExtra("SelectPointMode",
				selectPointMode);
		intent.putExtra("ShowNearestBtn",
				false);
		intent.putExtra("WindowTitle", title);
		startActivityForResult(intent, ACT_RESULT_ADD_LEG);
	}

	public void editLeg(MenuItem item) {
		Log.v(this, "Editing leg %d...", Integer.valueOf(currentLeg));
		Bundle args = new Bundle();
		args.putInt("ExtraLeg", currentLeg);
		args.putParcelable("ExtraNavigation", navigation);
		EditLegDialogFrgmnt dialog = new EditLegDialogFrgmnt();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "editLeg");
	}

	public void removeWaypoint(MenuItem item) {
		int l = currentLeg;
		if ((item != null) && (item.getIntent() != null)) {
			l = item.getIntent().getIntExtra(EXTRA_CONTEXT_LEG, currentLeg);
		}
		final int contextLeg = l;
		Log.v(this, "Delete leg %d...", Integer.valueOf(contextLeg));
		deleteLeg(contextLeg);
	}

	public void showMap(MenuItem item) {
		Log.v(this, "Show map...");
		showNavMap();
	}

	public void showNavLog(MenuItem item) {
		Log.v(this, "Show nav log...");
		getSupportFragmentManager().popBackStackImmediate(SHOW_LOG_BACKSTACK_PT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		redisplay();
	}

	public void saveAs(MenuItem item) {
		Log.v(this, "Save as...");
		saveNavigationAs(false);
	}

	public void undo(MenuItem item) {
		Log.v(this, "Undo...");
	}

	public void showArrivalbriefing(MenuItem item) {
		int l = currentLeg;
		if ((item != null) && (item.getIntent() != null)) {
			l = item.getIntent().getIntExtra(EXTRA_CONTEXT_LEG, currentLeg);
		}
		final Waypoint waypoint;
		if (l == -1) {
			waypoint = navigation.getLeg(0).getFrom();
		}
		else {
			waypoint = navigation.getLeg(l).getTo();
		}
		Log.v(this,	"Showing arrival briefing for %s...", waypoint.getName());
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), AfInfoActivity.class);
		intent.putExtra("ExtraAirfield", waypoint);
		startActivityForResult(intent, -1);
	}

	public void moveWpt(MenuItem item) {
		Log.v(this, "Moving \"to\" waypoint %s for leg %d...",
				(item.getItemId() == R.id.move_wpt_down_mnu ? "down" : "up"),
				currentLeg);
		int moved = currentLeg;
		if (item.getIntent() != null)
			moved = item.getIntent().getIntExtra(EXTRA_CONTEXT_LEG, currentLeg);
		int newCurrent;
		if ((item.getItemId() == R.id.move_wpt_down_mnu) || (item.getItemId() == R.id.move_down_mnu)) {
			newCurrent = navigation.moveWaypointDown(moved);
		} else {
			newCurrent = navigation.moveWaypointUp(moved);
		}
		saveNavigation();
		setCurrentLeg(newCurrent);
	}

	public void revertFp(MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);
		builder.setTitle(R.string.app_name)
		.setIcon(R.drawable.icon)
		.setMessage(R.string.are_you_sure_you_want_to_reverse_fp)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						navigation.revert();
						setCurrentLeg(0);
						String name = getDefaultFpName(navigation);
						if (name != null) {
							navigation.setName(name);
						}
						saveNavigationAs(true);
					}
				});
		builder.show();
	}

}
