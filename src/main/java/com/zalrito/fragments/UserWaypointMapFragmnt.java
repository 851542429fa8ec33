/*
 * Shows a map where the user adds, edits or deletes their own waypoints by long-pressing. The
 * long-press overlay calls onLongPress, which collects nearby points from the database into a menu
 * placed at the touch point; FpLongPressActionListener then passes the chosen Waypoint to the
 * hosting UserWaypointsActivity. Zoom and center are restored from the saved instance state or,
 * failing that, from the preferences that onDestroyView writes. A layers button opens
 * SelectMapOverlaysFrgmnt in edit mode, fades out after a pause, and reappears whenever the map is
 * zoomed or scrolled.
 */
package com.zalrito.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.Toast;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.UserWaypointsActivity;
import com.zalrito.db.DataHelper;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.MovingMap;
import com.zalrito.map.MovingMapBuilder;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.maps.MapTile;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class UserWaypointMapFragmnt extends IBSFragment implements LongPressHandlerOverlay.LongPressListener {
	private static final String MAP_ZOOM_KEY = "mapZoom";
	private static final String MAP_LAT_KEY = "mapLatitude";
	private static final String MAP_LON_KEY = "mapLongitude";
    /**
     * Milliseconds the layers button stays visible after the last zoom or scroll before it fades.
     */
    private static final long HIDE_ANIMATION_DELAY = 3000;
    /**
     * Distance in nautical miles below which an existing point counts as already at the pressed
     * spot, so no add entry is offered.
     */
    private static final float ALREADY_THERE_RADIUS = 0.5f;
    /**
     * Checked only before each cursor row, and every user point adds two entries, so up to six
     * entries can result: added goes 0, 2, 4, then 6 and stops.
     */
    private static final int MAX_MENU_SIZE = 5;

	private MovingMap map;
	private LongPressHandlerOverlay editOverlay;
	private AlertDialog chooseActionDlg = null;

    private ImageButton layersBtn;
    private Handler hideOverlaysBtnAnimHdlr = new Handler();
    /**
     * Fades the button over 500 ms and only then sets it GONE, so it stays tappable while it
     * fades.
     */
    private Runnable hideOverlaysBtn = new Runnable() {
        @Override
        public void run() {
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    layersBtn.setVisibility(View.GONE);
                }
            });
            layersBtn.startAnimation(anim);
        }
    };

	private static class LongPressAction {
		public String title;
		public LongPressActionType action;
		public Object payload;
	}

	private enum LongPressActionType {
		ADD_TO_DB, EDIT_DB_WPT, REMOVE_FROM_DB
	}

	@Override
	public void onLongPress(MapView mapView, MapTile.BoundingBox snapZone, int xClic, int yClic) {
		// Long presses are ignored while the fragment is not visible.
		if (isVisible()) {
			final List<LongPressAction> longPressActions = new ArrayList<>();

			DataHelper db = FAApplication.getSharedDatabase();
			String defaultName = db.getDefaultUserWaypointName();
			// The default point sits at the center of the snap zone and only becomes a menu entry
			// when no scanned point lies within ALREADY_THERE_RADIUS of it.
			Waypoint center = new Waypoint();
			center.setLatitude(snapZone.getCenterAsLocation().getLatitude());
			center.setLongitude(snapZone.getCenterAsLocation().getLongitude());
			center.setType("US");
			center.setName(defaultName);
			center.setSource("USER");
			addLongPressActions(longPressActions, center, snapZone);

			// With no actions no dialog is shown, and chooseActionDlg keeps its previous value.
			if (longPressActions.size() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Custom_Theme_App_Dialog_NoTitle);
				String[] menuItems = new String[longPressActions.size()];
				for (int i = 0; i < longPressActions.size(); i++)
					menuItems[i] = longPressActions.get(i).title;

				builder.setTitle(null).setItems(menuItems, new FpLongPressActionListener(longPressActions));
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling clears the long-press marker, the same reset the item
						// listener performs after a choice.
						editOverlay.reset();
						chooseActionDlg = null;
					}
				});
				chooseActionDlg = builder.create();
				chooseActionDlg.show();
				// The dim flag is cleared after show() so the map stays fully visible behind the
				// menu.
				chooseActionDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				WindowManager.LayoutParams wmlp = chooseActionDlg.getWindow().getAttributes();
				int[] mapViewLoc = new int[2];
				mapView.getLocationOnScreen(mapViewLoc);
				// The click coordinates are relative to the map view, so its on-screen origin is
				// added to turn them into window coordinates that work with LEFT|TOP gravity.
				int xScreen = mapViewLoc[0] + xClic;
				int yScreen = mapViewLoc[1] + yClic;

				wmlp.gravity = Gravity.LEFT | Gravity.TOP;
				wmlp.width = (int) GraphicUtils.dipToPixels(getActivity(), 350f);
				wmlp.x = xScreen;
				wmlp.y = yScreen;
				chooseActionDlg.getWindow().setAttributes(wmlp);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = super.onCreateView(inflater, container, savedInstanceState);
        map = MovingMapBuilder.build(getActivity());
        FrameLayout mapContainer = (FrameLayout) mainView.findViewById(R.id.map);
        mapContainer.addView(map, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.setBuiltInZoomControls(true);
        map.setInEditMode(true);

		editOverlay = new LongPressHandlerOverlay(getActivity(), this);
		map.getOverlays().add(editOverlay);

        map.setMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                // Any zoom or scroll drops a pending long-press selection and shows the layers
                // button again.
                editOverlay.reset();
                launchHideOvlBtnAnim();
                return true;
            }

            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                editOverlay.reset();
                launchHideOvlBtnAnim();
                return true;
            }
        });

        // Latitude and longitude are integer microdegrees, for example 48.5 degrees is stored as
        // 48500000, matching what onSaveInstanceState and onDestroyView write.
        int zoomLevel, lat, lon;
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt(MAP_ZOOM_KEY);
            lat = savedInstanceState.getInt(MAP_LAT_KEY);
            lon = savedInstanceState.getInt(MAP_LON_KEY);
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename),
                    Context.MODE_PRIVATE);
            zoomLevel = prefs.getInt(getString(R.string.pref_key_map_last_zoom), 0);
            lat = prefs.getInt(getString(R.string.pref_key_map_last_center_lat), 0);
            lon = prefs.getInt(getString(R.string.pref_key_map_last_center_lon), 0);
        }
        // A center of exactly 0,0 is read as never having been saved, so the toast is shown and
        // the map center is left unchanged.
        if (lat == 0 && lon == 0) {
            Toast.makeText(getActivity(), R.string.never_had_a_gps_fix_please_go_outside, Toast.LENGTH_LONG).show();
        }
        // A zoom of 0 means none was saved, so the map keeps its builder default.
        if (zoomLevel != 0) {
            map.getController().setZoom(zoomLevel);
        }
        if (lat != 0 || lon != 0) {
            map.getController().setCenter(new GeoPoint(lat, lon));
        }

        layersBtn = (ImageButton) mainView.findViewById(R.id.map_layers_btn);
        layersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectMapOverlaysFrgmnt selectOverlaysFragment = new SelectMapOverlaysFrgmnt();
                // Called before show(), while the dialog has no view, so the flag takes effect in
                // its onCreateView.
                selectOverlaysFragment.setInEditMode(true);
				selectOverlaysFragment.show(getFragmentManager(), "select_map_overlays");
            }
        });
        // Starts the first hide countdown; zoom or scroll events restart it through
        // launchHideOvlBtnAnim.
        hideOverlaysBtnAnimHdlr.postDelayed(hideOverlaysBtn, 3000L);

		return mainView;
	}

	@Override
	public int getLayoutId() {
		return R.layout.nav_map_fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (map != null) {
			savedInstanceState.putInt(MAP_ZOOM_KEY, map.getZoomLevel());
			savedInstanceState.putInt(MAP_LAT_KEY, map.getMapCenter().getLatitudeE6());
			savedInstanceState.putInt(MAP_LON_KEY, map.getMapCenter().getLongitudeE6());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) {
			SharedPreferences sharedPrefs = getActivity().getSharedPreferences(getString(R.string.prefs_filename),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// These preferences are what onCreateView falls back on the next time it runs without
			// saved instance state.
			editor.putBoolean(getString(R.string.pref_key_map_track_up), map.isTrackUp());
			editor.putInt(getString(R.string.pref_key_map_last_zoom), map.getZoomLevel());
			editor.putInt(getString(R.string.pref_key_map_last_center_lat), map.getMapCenter().getLatitudeE6());
			editor.putInt(getString(R.string.pref_key_map_last_center_lon), map.getMapCenter().getLongitudeE6());
			editor.apply();
		}
	}

    private void launchHideOvlBtnAnim() {
        if (layersBtn != null) {
            // The pending hide is removed before posting again, so only one countdown runs and it
            // always restarts from the latest map move.
            hideOverlaysBtnAnimHdlr.removeCallbacks(hideOverlaysBtn);
            layersBtn.setVisibility(View.VISIBLE);
            hideOverlaysBtnAnimHdlr.postDelayed(hideOverlaysBtn, HIDE_ANIMATION_DELAY);
        }
    }

    private void addLongPressActions(List<LongPressAction> longPressActions, Waypoint center,
	                                 MapTile.BoundingBox snapZone) {
		DataHelper dbHelper = FAApplication.getSharedDatabase();
		// The snap zone bounds are passed as south, west, north, east; when the query returns null
		// no action is added at all, not even the add entry.
		Cursor cursor = dbHelper.getPointsInRect(snapZone.getSouth(), snapZone.getWest(), snapZone.getNorth(), snapZone.getEast(), null, null);
		boolean centerAlreadyInDb = false;
		if (cursor != null) {
			int added = 0;
			// The loop can stop before the last row, so only the rows scanned so far are tested
			// against ALREADY_THERE_RADIUS.
			for (cursor.moveToFirst(), centerAlreadyInDb = false; !cursor.isAfterLast() && added < MAX_MENU_SIZE; cursor.moveToNext()) {
				Waypoint wpt = new Waypoint(cursor);
				// Only points whose source is USER get edit and delete entries, but points of any
				// source can mark the spot as already taken.
				if ("USER".equals(wpt.getSource())) {
					added++;
					LongPressAction pressActn = new LongPressAction();
					pressActn.action = LongPressActionType.EDIT_DB_WPT;
					pressActn.title = String.format(getString(R.string.edit_db_waypoint_pcs), wpt.getName());
					pressActn.payload = wpt;
					longPressActions.add(pressActn);

					added++;
					pressActn = new LongPressAction();
					pressActn.action = LongPressActionType.REMOVE_FROM_DB;
					pressActn.title = String.format(getString(R.string.delete_user_point_pcs), wpt.getName());
					pressActn.payload = wpt;
					longPressActions.add(pressActn);
				}
				if (wpt.distanceTo(center, Units.DistanceUnit.NM) < ALREADY_THERE_RADIUS) {
					centerAlreadyInDb = true;
				}
			}
			cursor.close();

            if (!centerAlreadyInDb) {
                LongPressAction pressActn = new LongPressAction();
                pressActn.action = LongPressActionType.ADD_TO_DB;
                pressActn.title = String.format(getString(R.string.add_waypoint_to_database));
                pressActn.payload = center;
                longPressActions.add(pressActn);
            }
		}
	}

	/**
	 * Drops the map's cached database points and redraws, so edits made through the host activity
	 * appear on the map.
	 */
	public void refreshPoints() {
		if (map != null) {
			map.resetDbPoints();
			map.invalidate();
		}
	}

	/**
	 * Maps a menu index back to its LongPressAction, relying on the menu items and the list
	 * sharing the same order.
	 */
	private class FpLongPressActionListener implements DialogInterface.OnClickListener {
		private List<LongPressAction> longPressActions;

		/**
		 * Set up a listener for long press events
		 * 
		 * @param longPressActions
		 *            the actions corresponding to the items in the menu
		 */
		public FpLongPressActionListener(List<LongPressAction> longPressActions) {
			this.longPressActions = longPressActions;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Every payload in the list is a Waypoint (a database row or the default center
			// point), so this cast holds for each entry.
			Log.v(UserWaypointMapFragmnt.this, "Chosen action #%d : %s %s", which, longPressActions.get(which).action,
					((Waypoint) longPressActions.get(which).payload).getName());

			switch (longPressActions.get(which).action) {
				case EDIT_DB_WPT:
				// Adding and editing both open the same editor; the payload decides whether it
				// starts from a new point or an existing one.
				case ADD_TO_DB:
					((UserWaypointsActivity) getActivity()).editPoint((Waypoint) longPressActions
							.get(which).payload);
					break;
				case REMOVE_FROM_DB:
					((UserWaypointsActivity) getActivity()).deletePoint((Waypoint) longPressActions
							.get(which).payload);
					break;
				default:
					Log.v(UserWaypointMapFragmnt.this, "Chosen unhandleds action %s (#%d)",
							longPressActions.get(which).action, which);
					break;
			}

			// Clears the long-press marker and redraws so the map no longer shows the selection
			// once the dialog closes.
			editOverlay.reset();
			map.invalidate();
			chooseActionDlg = null;
		}
	}
}
