/*
 * Shows a flight-plan navigation on an editable moving map and turns long presses into a popup
 * menu of waypoint actions. onCreateView builds the map, adds the long-press overlay and restores
 * zoom and center from the instance bundle, or only the zoom from shared preferences.
 * onSaveInstanceState and onDetach write these values back. onLongPress gathers LongPressAction
 * entries for the pressed spot, nearby flight-plan legs and nearby database points, and shows them
 * in a dialog placed at the press point. FpLongPressActionListener then hands the chosen entry to
 * EditFlightPlanActivity or to an EditDbPointFragment. Each map scroll or zoom calls the overlay's
 * reset and restarts the timer that fades out the two map buttons.
 */
package com.zalrito.fragments.fp_edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalrito.AfInfoActivity;
import com.zalrito.EditFlightPlanActivity;
import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.fragments.EditDbPointFragment;
import com.zalrito.fragments.SelectMapOverlaysFrgmnt;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.MovingMap;
import com.zalrito.map.MovingMapBuilder;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.maps.MapTile;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class NavEditorMapFrgmnt extends NavEditorFragment implements LongPressHandlerOverlay.LongPressListener {

	/**
	 * Bundle keys for the map center, stored as integer microdegrees from
	 * getLatitudeE6/getLongitudeE6; for example, latitude 45.5 is saved as 45500000.
	 */
	public static final String MAP_LAT_KEY = "mapLatitude";
	public static final String MAP_LON_KEY = "mapLongitude";

	/**
	 * Used only in the instance bundle; the zoom kept across sessions goes under a separate
	 * preference key.
	 */
	private static final String MAP_ZOOM_KEY = "mapZoom";

	/**
	 * Limits the ADD_TO_FP and ARRIVAL_BRIEFING entries that one addActionsForDbWaypoints call can
	 * add. EDIT_DB_WPT entries never increment the counter, so this limit does not apply to them.
	 */
	private static final int MAX_ADD_POINT_MENU_SIZE = 5;

	/**
	 * Request code given to EditDbPointFragment as its target request; onActivityResult reloads
	 * the database points only for this code.
	 */
	private static final int FINISHED_EDITING_WAYPOINT = 0;

	private LongPressHandlerOverlay editOverlay;

	private MovingMap map;

	/**
	 * Holds the open action dialog, or null when no menu is showing. It is cleared on cancel,
	 * after a choice and in onDetach.
	 */
	private AlertDialog chooseActionDlg = null;

	private ImageButton layersBtn;

	private ImageButton locateWptBtn;

	/**
	 * Milliseconds of map inactivity before the layers and locate buttons start fading out.
	 */
	private static final long HIDE_ANIMATION_DELAY = 3000;

	//Timer pour catcher le timer de l'animationd e disparition des boutons
	private Handler hideBtnsAnimHdlr = new Handler();

	//action de runnable
	private Runnable hideBtns = new Runnable() {
		// Fades both buttons from opaque to transparent over 500 ms, using one animation shared by
		// the two views.
		public void run() {
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500l);
			anim.setAnimationListener(
					new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) { }

						@Override
						public void onAnimationRepeat(Animation animation) { }

						@Override
						public void onAnimationEnd(Animation animation) {
							// Setting GONE at the end keeps the buttons hidden. Without fillAfter,
							// a finished AlphaAnimation returns the view to full opacity.
							layersBtn.setVisibility(View.GONE);
							locateWptBtn.setVisibility(View.GONE);
						}

					});

			layersBtn.startAnimation(anim);
			locateWptBtn.startAnimation(anim);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mainView = super.onCreateView(inflater, container, savedInstanceState);

		//Map OSM view

		map = MovingMapBuilder.build(getActivity());

		//Add it in current view
		FrameLayout mapContainer = (FrameLayout) mainView.findViewById(R.id.map);
		// The map view is sized to fill the whole container.
		mapContainer.addView(map, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		map.setBuiltInZoomControls(true);
		map.setInEditMode(true);

		//Gestionnaire de l'appui prolonge
		editOverlay = new LongPressHandlerOverlay(getActivity(), this);
		// Registering the overlay with this fragment as listener is what routes long presses on
		// the map to onLongPress.
		map.getOverlays().add(editOverlay);

		//Gestion du déplacement sur la carte (reset du menu contextuel)
		map.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent arg0) {
				//On a zoome, on cache le menu
				resetContextMenu();
				//On reaffiche les boutons qui seront masques par la tempo
				launchHideOvlBtnAnim();
				return true;
			}

			@Override
			public boolean onScroll(ScrollEvent arg0) {
				//On a deplace la carte, on cache le menu
				resetContextMenu();
				//On reaffiche les boutons qui seront masques par la tempo
				launchHideOvlBtnAnim();
				return true;
			}
		});

		//On replace la carte a la position qui avait ete save
		int zoomLevel = 0;
		// Zero means "not set" for zoom, latitude and longitude alike. A center saved at exactly
		// (0, 0) is therefore not restored.
		int lat = 0;
		int lon = 0;

		// A recreated fragment gets back both zoom and center. A fresh one gets only the zoom
		// stored in preferences by onDetach, because the center is never persisted there.
		if (savedInstanceState != null) {
			zoomLevel = savedInstanceState.getInt(MAP_ZOOM_KEY);
			lat =  savedInstanceState.getInt(MAP_LAT_KEY);
			lon =  savedInstanceState.getInt(MAP_LON_KEY);
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
			if (prefs.contains(getString(R.string.pref_key_edit_fp_map_zoom))) {
				zoomLevel = prefs.getInt(getString(R.string.pref_key_edit_fp_map_zoom), 0);
			}
		}

		// A zoom of 0 leaves the map at whatever zoom MovingMapBuilder gave it.
		if (zoomLevel != 0) {
			map.getController().setZoom(zoomLevel);
		}
		if (lat != 0 || lon != 0) {
			// lat and lon are microdegree integers, which matches the int GeoPoint constructor.
			map.getController().setCenter(new GeoPoint(lat, lon));
		}

		//Listener sur les boutons carte
		layersBtn = (ImageButton) mainView.findViewById(R.id.map_layers_btn);
		// Opens the overlay selection as a dialog fragment, switched to edit mode.
		layersBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectMapOverlaysFrgmnt selectOverlaysFragment = new SelectMapOverlaysFrgmnt();
				selectOverlaysFragment.setInEditMode(true);
				selectOverlaysFragment.show(getFragmentManager(), "select_map_overlays");
			}
		});

		// The casts here and in the listener assume the host activity is EditFlightPlanActivity.
		locateWptBtn = (ImageButton) mainView.findViewById(R.id.locate_wpt_btn);
		locateWptBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((EditFlightPlanActivity) getActivity()).locatePoint();
			}

		});

		//On programme la tempo de l'animation
		hideBtnsAnimHdlr.postDelayed(hideBtns, HIDE_ANIMATION_DELAY);

		return mainView;
	}

	@Override
	public int getLayoutId() {
		return R.layout.nav_map_fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		//Save des coordonnees de la carte
		savedInstanceState.putInt(MAP_ZOOM_KEY, map.getZoomLevel());
		// Center coordinates are saved as microdegrees so onCreateView can rebuild the GeoPoint
		// from ints.
		savedInstanceState.putInt(MAP_LAT_KEY, map.getMapCenter().getLatitudeE6());
		savedInstanceState.putInt(MAP_LON_KEY, map.getMapCenter().getLongitudeE6());
		// Clears any target fragment link, with a request code of -1.
		setTargetFragment(null, -1);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.v(this, "Detaching...");

		// Dismissing here keeps the action dialog from staying on screen once the fragment has
		// left its activity.
		if (chooseActionDlg != null) {
			chooseActionDlg.dismiss();
			chooseActionDlg = null;
		}

		//Sauvegarde du zoom de la carte
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		// This zoom is read back by onCreateView when there is no saved instance state.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getString(R.string.pref_key_edit_fp_map_zoom), map.getZoomLevel());
		// Commit the edits!
		editor.apply(); 
	}

	@Override
	public void setNavigation(Navigation navigation) {

		// Recentering happens only when a different Navigation object is set. Passing the same
		// instance again keeps the current view.
		boolean resetBounds = false;
		if (navigation != getNavigation()) {
			resetBounds = true;
		}

		super.setNavigation(navigation);

		// The map is null until onCreateView runs. Before that, the flight plan is not handed to
		// it under "flight_plan".
		if (map != null && getNavigation() != null) {
			map.setObjectValue("flight_plan", getNavigation().getFlightPlan());
		}

		if (resetBounds)
			resetMapBounds();
	}

	@Override
	public void setCurrentLeg(int currentLeg) {
		super.setCurrentLeg(currentLeg);

		// Only indices in [0, legCount) recenter the map. With 3 legs, for example, leg 3 or -1
		// leaves the map where it is.
		if (currentLeg >= 0 && getNavigation() != null && getNavigation().getLegCount() > currentLeg) {
			//Center map on waypoint
			setCenter(getNavigation().getLeg(currentLeg).getTo());
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time the fragment resumes, it jumps to the location the activity asks for, if there
		// is one.
		Waypoint c = ((EditFlightPlanActivity) getActivity()).getSoughtMapCenter();
		if (c != null) {
			Log.v(this, "Setting map center on sought location %s %s...", c.getName(), c.getDescription());
			setCenter(c);
		}
	}

	/**
	 * Calls made before the map exists are silently ignored.
	 */
	public void setCenter(Location loc) {
		if (map != null) {
			map.setCenter(loc);
		}
	}

	@Override
	public void redisplay() {
		Log.v(this, "Redisplaying...");
		if (map != null) {
			map.invalidate();
		}
	}

	/**
	 * Centers on the destination of leg 0, through setCurrentLeg, when the map exists and there is
	 * at least one leg.
	 */
	private void resetMapBounds() {
		if (map != null && getNavigation() != null && getNavigation().getLegCount() > 0) {
			setCurrentLeg(0);
		}
	}

	/**
	 * Menu order is fixed: add the pressed spot, remove flight-plan points, add database points,
	 * briefings for flight-plan points, briefings for database points, edit user database points,
	 * and finally add a new database waypoint. That last entry is always present, so the menu is
	 * never empty. Nothing happens while the fragment is hidden or the navigation has no legs.
	 */
	@Override
	public void onLongPress(MapView mapView, MapTile.BoundingBox snapZone, int xClic, int yClic) {

		if (isVisible() && getNavigation() != null && getNavigation().getLegCount() > 0) {
			//Creation d'une popup
			List<LongPressAction> longPressActions = new ArrayList<LongPressAction>();

			// The pressed spot is the center of the snap zone, typed "US" with an empty name. Its
			// menu title therefore formats an empty name.
			Waypoint center = new Waypoint();
			center.setLatitude(snapZone.getCenterAsLocation().getLatitude());
			center.setLongitude(snapZone.getCenterAsLocation().getLongitude());
			center.setType("US");
			center.setName("");

			//Ajout des actions sur le center point
			if (!getNavigation().containsWaypoint(center)) {
				LongPressAction centerActn = new LongPressAction();
				centerActn.action = LongPressActionType.ADD_TO_FP;
				centerActn.title = String.format(getString(R.string.add_point_pcs), center.getName());
				centerActn.payload = center;

				longPressActions.add(centerActn);
			}

			//Ajout des points du plan de vol s'il y en a
			addActionsForFpWaypoints(LongPressActionType.REMOVE_FROM_FP, longPressActions, snapZone);
			//Ajout des points de la bbd s'il y en a
			addActionsForDbWaypoints(LongPressActionType.ADD_TO_FP, longPressActions, snapZone);
			//Ajout des points du plan de vol s'il y en a
			addActionsForFpWaypoints(LongPressActionType.ARRIVAL_BRIEFING, longPressActions, snapZone);
			//Ajout des points de la bbd s'il y en a
			addActionsForDbWaypoints(LongPressActionType.ARRIVAL_BRIEFING, longPressActions, snapZone);

			//Ajout des points de la bbd s'il y en a
			addActionsForDbWaypoints(LongPressActionType.EDIT_DB_WPT, longPressActions, snapZone);

			//Ajout/Edition du waypoint
			LongPressAction addUserWpActn  = new LongPressAction();
			addUserWpActn.action = LongPressActionType.ADD_TO_DB;
			addUserWpActn.title = getString(R.string.add_waypoint_to_database);

			// A separate Waypoint with the same coordinates and type carries a default user name.
			// This keeps it apart from the unnamed ADD_TO_FP payload.
			Waypoint toAddToDB = new Waypoint();
			toAddToDB.setLatitude(center.getLatitude());
			toAddToDB.setLongitude(center.getLongitude());
			toAddToDB.setType(center.getType());

			//Nom par defaut du waypoint utilisateur
			DataHelper dbHelper = FAApplication.getSharedDatabase();
			String name = dbHelper.getDefaultUserWaypointName();

			toAddToDB.setName(name);
			addUserWpActn.payload = toAddToDB;

			longPressActions.add(addUserWpActn);

			if (longPressActions.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Theme_App_Dialog_NoTitle);
				// Titles keep the list order, so the dialog's "which" index selects the matching
				// LongPressAction in the listener.
				String [] menuItems = new String[longPressActions.size()];
				for (int i = 0; i < longPressActions.size(); i++) {
					menuItems[i] = longPressActions.get(i).title;
				}
				builder.setTitle(null)
				.setItems(menuItems, new FpLongPressActionListener(longPressActions));
				// Cancelling the menu clears the overlay's press state and the dialog reference,
				// then redraws the map.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						editOverlay.reset();
						chooseActionDlg = null;
						redisplay();
					}
				});
				chooseActionDlg = builder.create();
				chooseActionDlg.show();

				//On vire le flag systeme qui assombri le bg
				chooseActionDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				//Positionnement de la fenetre
				WindowManager.LayoutParams wmlp = chooseActionDlg.getWindow().getAttributes();

				// Get mapView location on screen
				int[] mapViewLoc = new int[2];
				// The screen position is the map view's screen offset plus the press point inside
				// it. For example, a map at (0, 120) pressed at (200, 300) places the dialog's
				// top-left at (200, 420); TOP|LEFT gravity makes x and y absolute.
				mapView.getLocationOnScreen(mapViewLoc);

				int xScreen = mapViewLoc[0] + xClic;
				int yScreen = mapViewLoc[1] + yClic; //On suppose topbar non affichee
				wmlp.gravity = Gravity.TOP | Gravity.LEFT;
				// Dialog width is 350 dp, converted to pixels for the current screen density.
				wmlp.width = (int) GraphicUtils.dipToPixels(getActivity(), 350);
				wmlp.x = xScreen;
				wmlp.y = yScreen;

				chooseActionDlg.getWindow().setAttributes(wmlp);

			}
		}
	}

	/**
	 * Runs its own rectangle query on each call, so onLongPress queries the database three times.
	 * ADD_TO_FP lists every point not already in the navigation. ARRIVAL_BRIEFING lists only
	 * airfield, heli and ultralight points not already in it. EDIT_DB_WPT lists points whose
	 * source is "USER", whether or not they are in the navigation.
	 */
	private void addActionsForDbWaypoints(LongPressActionType action, List<LongPressAction> longPressActions, MapTile.BoundingBox snapZone) {
		//TODO refactoring : pas propre
		DataHelper dbHelper = FAApplication.getSharedDatabase();
		Cursor cursor = dbHelper.getPointsInRect(snapZone.getSouth(),
				snapZone.getWest(), snapZone.getNorth(), snapZone.getEast(), null , null);

		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			int added = 0;
			while (!cursor.isAfterLast() && added < MAX_ADD_POINT_MENU_SIZE) {
				Waypoint wpt = new Waypoint(cursor);
				if (!getNavigation().containsWaypoint(wpt) &&
						(action == LongPressActionType.ADD_TO_FP ||
						(action == LongPressActionType.ARRIVAL_BRIEFING && (
								wpt.getIntType() == Waypoint.TYPE_AIRFIELD ||
								wpt.getIntType() == Waypoint.TYPE_HELI ||
								wpt.getIntType() == Waypoint.TYPE_ULTRALIGHT)))) {
					added++;
					LongPressAction pressActn = new LongPressAction();
					pressActn.action = action;
					String title;
					if (action == LongPressActionType.ADD_TO_FP) {
						title = String.format(getString(R.string.add_point_pcs), wpt.getName());
					} else {
						title = String.format(getString(R.string.arrival_briefing_pcs), wpt.getName());
					}
					pressActn.title = title;
					pressActn.payload = wpt;
					longPressActions.add(pressActn);
				}

				if (action == LongPressActionType.EDIT_DB_WPT && wpt.getSource().equals("USER")) {
					LongPressAction pressActn = new LongPressAction();
					pressActn.action = action;
					pressActn.title = String.format(getString(R.string.edit_db_waypoint_pcs), wpt.getName());
					pressActn.payload = wpt;
					longPressActions.add(pressActn);
				}

				cursor.moveToNext();
			}
			// The cursor is closed here only after the loop has stopped, either at the end of rows
			// or at the menu limit.
			cursor.close();
		}
	}

	/**
	 * Needs at least two legs; with a single leg, no remove or briefing entries are offered.
	 * REMOVE_FROM_FP stores the leg index as payload, and ARRIVAL_BRIEFING stores the leg's
	 * destination waypoint.
	 */
	private void addActionsForFpWaypoints(LongPressActionType action, List<LongPressAction> longPressActions, MapTile.BoundingBox snapZone) {
		Navigation navigation = getNavigation();
		if (navigation != null && navigation.getLegCount() > 1) {
			for (int i = 0; i < navigation.getLegCount(); i++) {
				Waypoint legTo = navigation.getLeg(i).getTo();
				// The GeoPoint is built only when legTo is set.
				GeoPoint legToGP = legTo != null ? new GeoPoint(legTo) : null;
				if (legTo != null &&
						snapZone.contains(legToGP) &&
						(action != LongPressActionType.ARRIVAL_BRIEFING ||
						(action == LongPressActionType.ARRIVAL_BRIEFING && (
								legTo.getIntType() == Waypoint.TYPE_AIRFIELD ||
								legTo.getIntType() == Waypoint.TYPE_HELI ||
								legTo.getIntType() == Waypoint.TYPE_ULTRALIGHT)))) {
					LongPressAction legActn = new LongPressAction();
					legActn.action = action;
					if (action == LongPressActionType.REMOVE_FROM_FP) {
						legActn.title = String.format(getString(R.string.remove_point_pcs), legTo.getName());
						legActn.payload = i;
					} else {
						legActn.title = String.format(getString(R.string.arrival_briefing_pcs), legTo.getName());
						legActn.payload = legTo;
					}
					longPressActions.add(legActn);
				}
			}
		}		
	}

	/**
	 * Keeps the exact list the dialog was built from, so a click index maps back to its action and
	 * payload.
	 */
	private class FpLongPressActionListener implements DialogInterface.OnClickListener { 
		private List<LongPressAction> longPressActions;

		//Constructeur
		public FpLongPressActionListener(List<LongPressAction> longPressActions) {
			this.longPressActions = longPressActions;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//Traitement de l'action du menu
			EditFlightPlanActivity activity = (EditFlightPlanActivity) getActivity();
			if (activity != null) {

				switch (longPressActions.get(which).action) {
				case ADD_TO_FP:
					Log.v(NavEditorMapFrgmnt.this, "Chosen action #%d : %s %s", which, longPressActions.get(which).action, ((Waypoint)longPressActions.get(which).payload).getName());
					// insertWaypoint returns the new leg index, or -1 when nothing was inserted.
					int newLeg = getNavigation().insertWaypoint((Waypoint)longPressActions.get(which).payload);

					//On force de le nom de waypoint si vierge le temps d'un insert plan de vol
					if (newLeg != -1) {
						Waypoint to = getNavigation().getLeg(newLeg).getTo();
						if (to.getType().equals("US") && (to.getName() == null || to.getName().isEmpty())) {
							// The label uses a one-based leg number; a point inserted at leg 2,
							// for example, becomes "Waypoint 3".
							to.setName("Waypoint " + String.valueOf(newLeg+1));
						}
					}

					// The navigation is saved before the activity switches to the new leg and
					// redraws.
					activity.saveNavigation();
					activity.setCurrentLeg(newLeg);
					activity.redisplay();
					break;
				case ARRIVAL_BRIEFING:
					Log.v(NavEditorMapFrgmnt.this, "Chosen action #%d : %s %s", which, longPressActions.get(which).action, ((Waypoint)longPressActions.get(which).payload).getName());
					Intent intent = new Intent();
					intent.setClass(getActivity().getApplicationContext(), AfInfoActivity.class);
					intent.putExtra("ExtraAirfield", (Waypoint)longPressActions.get(which).payload);
					startActivityForResult(intent, -1);
					break;
				case REMOVE_FROM_FP:
					// The payload for removal is the Integer leg index captured when the menu was
					// built.
					Log.v(NavEditorMapFrgmnt.this, "Chosen action #%d : %s leg #%d", which, longPressActions.get(which).action, (Integer)longPressActions.get(which).payload);
					((EditFlightPlanActivity) getActivity()).deleteLeg((Integer)longPressActions.get(which).payload);
					break;
				case ADD_TO_DB:
				case EDIT_DB_WPT:
					Log.v(NavEditorMapFrgmnt.this, "Chosen action #%d : %s %s", which, longPressActions.get(which).action, ((Waypoint)longPressActions.get(which).payload).getName());
					//Ecran d'edition du waypoint
					EditDbPointFragment editDbPointFragment = new EditDbPointFragment();
					// onActivityResult answers this request code by reloading the map's database
					// points and redrawing.
					editDbPointFragment.setTargetFragment(NavEditorMapFrgmnt.this, FINISHED_EDITING_WAYPOINT);
					editDbPointFragment.show(getActivity().getSupportFragmentManager(), "edit_db_point");
					//Valeur du waypoint a editer
					editDbPointFragment.setEditedWaypoint((Waypoint)longPressActions.get(which).payload);

					break;
				default:
					Log.v(NavEditorMapFrgmnt.this, "Chosen unhandled action %s (#%d)", longPressActions.get(which).action, which);
				}

				// Runs after every choice while the activity is attached, so the overlay is reset
				// and the map redrawn. The dialog reference is cleared below whether or not an
				// activity is present.
				editOverlay.reset();
				map.invalidate();
			}

			chooseActionDlg = null;
		}
	}		

	//Retour recu d'une autre activité
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(this, "OnActivityResult (requestCode = %d, resultCode = %d)", requestCode, resultCode);
		// Only the waypoint-editing request refreshes database points; results for other request
		// codes are just logged.
		if (requestCode == FINISHED_EDITING_WAYPOINT) {
			//Maj de la BBD des waypoints et de la vue
			map.resetDbPoints();
			redisplay();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void resetContextMenu() {
		editOverlay.reset();
	}

	/**
	 * Removing the pending callback before reposting keeps only one hide queued. Each scroll or
	 * zoom therefore pushes the fade back to 3 seconds after the last movement. The null check
	 * skips calls made before onCreateView has assigned the buttons.
	 */
	private void launchHideOvlBtnAnim() {
		if (layersBtn != null) {
			//On reaffiche les boutons qui seront masques par la tempo
			hideBtnsAnimHdlr.removeCallbacks(hideBtns);
			layersBtn.setVisibility(View.VISIBLE);
			locateWptBtn.setVisibility(View.VISIBLE);
			//Le hide sera programme apres
			hideBtnsAnimHdlr.postDelayed(hideBtns, HIDE_ANIMATION_DELAY);
		}
	}

	/**
	 * One dialog entry. For REMOVE_FROM_FP the payload is an Integer leg index; for every other
	 * action it is a Waypoint.
	 */
	private static class LongPressAction {
		public String title;
		public LongPressActionType action;
		public Object payload;
	}

	/**
	 * Actions that a long-press menu entry can trigger; FpLongPressActionListener switches on
	 * them.
	 */
	private enum LongPressActionType {
		ARRIVAL_BRIEFING, ADD_TO_FP, REMOVE_FROM_FP, ADD_TO_DB, EDIT_DB_WPT
	}
}
