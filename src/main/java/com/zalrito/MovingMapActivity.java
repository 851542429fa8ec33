/*
 * Shows the moving map screen and drives its controls: a map view with long-press and scroll
 * overlays, an airspace list, a lock button and action-drawer buttons for zoom, orientation and
 * overlays. A long press collects candidate actions near the touched point and shows them in a
 * small dialog placed at the touch, then sends the chosen one to the navigation manager or opens a
 * screen or fragment. Scrolling during a running navigation slides in a lock button that hides
 * itself again after a delay unless the user locks the map. Zoom, centre and track-up mode are
 * saved on destroy and on instance save, and restored in onCreate.
 */
package com.zalrito;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrito.db.DataHelper;
import com.zalrito.fragments.EditDbPointFragment;
import com.zalrito.fragments.SelectMapOverlaysFrgmnt;
import com.zalrito.map.LongPressHandlerOverlay;
import com.zalrito.map.MovingMap;
import com.zalrito.map.MovingMapBuilder;
import com.zalrito.map.ScrollHandlerOverlay;
import com.zalrito.map.airspaces.Airspace;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.maps.MapTile;
import com.zalrito.widgets.ActionDrawer;
import com.zalrito.widgets.ActionDrawerItem;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MovingMapActivity extends NavActivity implements LongPressHandlerOverlay.LongPressListener {

  /**
   * Bundle and activity-private preference keys, read back in onCreate when no shared last-zoom
   * preference exists.
   */
  private static final String MAP_ZOOM_KEY = "mapZoom";
  private static final String MAP_LAT_KEY = "mapLatitude";
  private static final String MAP_LON_KEY = "mapLongitude";

  /**
   * Built by MovingMapBuilder in onLoadResources and replaced each time that method runs again.
   */
  private MovingMap map;

  private LongPressHandlerOverlay longPressOverLay;
  private LinearLayout aspLayout;

  private ImageButton lockBtn;
  /**
   * True only while the show animation runs, so repeated scroll events do not restart it before it
   * ends.
   */
  boolean lockButtonIsShowing;
  /**
   * Mirrors the auto-lock preference; read in onCreate and kept current by prefChangeListener.
   */
  boolean autoLockOnScroll;

  /**
   * Delay before the lock button hides after the last scroll, and the shorter delay used after the
   * user unlocks.
   */
  private static final long SHOW_LOCK_BTN_DELAY = 3000L;
  private static final long HIDE_LOCK_BTN_SHORT_DELAY = 500L;

  /**
   * Request code given to the waypoint edit fragment; onActivityResult reloads the map's database
   * points when it comes back.
   */
  public static final int FINISHED_EDITING_WAYPOINT = 1452369;

  /**
   * Stored values of the moving-map layout preference; any value other than LAYOUT_MAP_ONLY gets
   * the alternate layout in adjustLayout.
   */
  private static final String LAYOUT_MAP_ONLY = "map_only";
  private static final String LAYOUT_MAP_HSI = "map_hsi";

  private enum LongPressActionType {

    GOTO, DIRECT_TO, ARRIVAL_BRIEFING, SHOW_APT_CHART, ADD_TO_DB

  };

  /**
   * One menu entry: the action, the title shown in the dialog, and a payload that is a Waypoint
   * for every type except DIRECT_TO, which carries a Leg.
   */
  private static class LongPressAction {

    public LongPressActionType action;
    public String title;
    public Object payload;

  }

  /**
   * Slides the lock button off to the left by its width plus its left margin, or fades it out on
   * API levels below 11.
   */
  private Runnable hideLockBtn = new Runnable() {

    @Override
    public void run() {
      Animation anim;
      if (Build.VERSION.SDK_INT >= 11) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockBtn.getLayoutParams();
        float offset = lockBtn.getMeasuredWidth() + lp.leftMargin;
        anim = new TranslateAnimation(0, -offset, 0, 0);
      } else {
        anim = new AlphaAnimation(1.0f, 0.0f);
      }
      anim.setDuration(333);
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          // The map is unlocked as soon as hiding starts, and the button is disabled so it cannot
          // be tapped while moving away.
          map.setLocked(false);
          lockBtn.setEnabled(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          lockBtn.setVisibility(View.GONE);
          // Re-enabled only once it is GONE, so it is ready the next time showLockBtn makes it
          // visible.
          lockBtn.setEnabled(true);
        }

      });
      lockBtn.startAnimation(anim);
    }
  };

  /**
   * Reverse of hideLockBtn: slides the button in from the same off-screen offset, or fades it in
   * below API 11.
   */
  private Runnable showLockBtn = new Runnable() {

    @Override
    public void run() {
      lockButtonIsShowing = true;
      Animation anim;
      if (Build.VERSION.SDK_INT >= 11) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockBtn.getLayoutParams();
        float offset = lockBtn.getMeasuredWidth() + lp.leftMargin;
        anim = new TranslateAnimation(-offset, 0, 0, 0);
      } else {
        anim = new AlphaAnimation(0.0f, 1.0f);
      }
      anim.setDuration(166);
      anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
          if (Build.VERSION.SDK_INT >= 11) {
            // With a translation the view must be visible from the first frame; the fade path only
            // sets VISIBLE when the animation ends.
            lockBtn.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          lockBtn.setVisibility(View.VISIBLE);
          lockButtonIsShowing = false;
        }

      });
      lockBtn.startAnimation(anim);
    }

  };

  /**
   * Created on the thread that builds the activity, so the hide runnable posted here runs on the
   * UI thread; onMapScroll and lockMapToggle remove pending runs before posting again.
   */
  private Handler hideLockBtnAnimHdlr = new Handler();

  /**
   * Held while the long-press dialog is up and set back to null when an item is chosen or the
   * dialog is cancelled.
   */
  private AlertDialog chooseActionDlg = null;

  // Preference change listener
  private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      // A legacy-layout change reruns onLoadResources, which sets a new content view and builds a
      // new map; the other three keys only update views or a field.
      if (key.equals(getString(R.string.pref_key_moving_map_lyt))) {
        adjustLayout();
      }
      if (key.equals(getString(R.string.pref_key_map_show_airspace_list))) {
        boolean showList = prefs.getBoolean(key, true);
        aspLayout.setVisibility(showList ? View.VISIBLE : View.GONE);
      }
      if (key.equals(getString(R.string.pref_key_map_auto_lock_on_scroll))) {
        autoLockOnScroll = prefs.getBoolean(key, false);
      }
      if (key.equals(getString(R.string.pref_key_map_use_legacy_layout))) {
        onLoadResources();
      }

    }

  };

  /**
   * Caps only the database-point loop in onLongPress; navigation, centre and add-to-database
   * entries can still push the list past it.
   */
  private static int MAX_MAP_CONTEXT_MENU_SIZE = 10;

  /**
   * Builds the menu in four passes: navigation leg endpoints inside the snap zone, database points
   * in its rectangle, a GOTO to the zone centre, and an add-to-database entry that is always
   * appended.
   */
  @Override
  public void onLongPress(MapView mapView, MapTile.BoundingBox snapZone, int xClic, int yClic) {

    List<LongPressAction> longPressActions = new ArrayList<LongPressAction>();

    // Navigation waypoints...
    if (navigation != null && navigation.getLegCount() > 0) {
      for (int i = 0; i < navigation.getLegCount(); i++) {
        Leg leg = navigation.getLeg(i);
        Waypoint from = leg.getFrom();
        // Coordinates are scaled to integer microdegrees to match the bounding box, e.g. latitude
        // 45.5 becomes 45500000.
        if (snapZone.contains((int) (from.getLatitude() * 1E6), (int) (from.getLongitude() * 1E6))) {
          addLongPressActionFor(from, LongPressActionType.ARRIVAL_BRIEFING, longPressActions);
        }
        Waypoint to = leg.getTo();
        if (snapZone.contains((int) (to.getLatitude() * 1E6), (int) (to.getLongitude() * 1E6))) {
          addLongPressActionFor(to, LongPressActionType.ARRIVAL_BRIEFING, longPressActions);
          // Direct-to is offered only for a leg's destination and only while navigation runs; its
          // payload is the whole Leg.
          if (navigation.isRunning()) addLongPressActionFor(leg, LongPressActionType.DIRECT_TO, longPressActions);
        }

      }

    }

    // Database waypoints...
    DataHelper dbHelper = FAApplication.getSharedDatabase();
    Cursor cursor = dbHelper.getPointsInRect(snapZone.getSouth(), snapZone.getWest(), snapZone.getNorth(), snapZone.getEast(), null, null);
    if (cursor != null) {
      cursor.moveToFirst();
      // The size check counts every action already in the list, so navigation entries reduce how
      // many database points are read.
      while (!cursor.isAfterLast() && longPressActions.size() < MAX_MAP_CONTEXT_MENU_SIZE) {
        Waypoint wpt = new Waypoint(cursor);
        // Points already in the navigation were handled by the first pass and are left out here.
        if (navigation == null || !navigation.containsWaypoint(wpt)) {
          addLongPressActionFor(wpt, LongPressActionType.GOTO, longPressActions);
          addLongPressActionFor(wpt, LongPressActionType.ARRIVAL_BRIEFING, longPressActions);
        }
        cursor.moveToNext();
      }
      cursor.close();
    }

    // Adding a waypoint or direct to...

    Waypoint center = new Waypoint();
    // The zone centre becomes an unnamed user waypoint whose name is its formatted latitude and
    // longitude.
    center.setLatitude(snapZone.getCenterAsLocation().getLatitude());
    center.setLongitude(snapZone.getCenterAsLocation().getLongitude());
    if ((navigation == null || !navigation.containsWaypoint(center))) {
      center.setType("US");
      center.setName(String.format(getString(R.string.pcs_pcs), FALocation.convert(center.getLatitude(), 17, 0), FALocation.convert(center.getLongitude(), 16, 0)));
      addLongPressActionFor(center, LongPressActionType.GOTO, longPressActions);
    }

    // Always added, so the list passed on below holds at least this entry; its waypoint copies the
    // centre position and type but takes the database's default user-waypoint name.
    LongPressAction addUserWpActn = new LongPressAction();
    addUserWpActn.action = LongPressActionType.ADD_TO_DB;
    addUserWpActn.title = getString(R.string.add_waypoint_to_database);
    Waypoint toAddToDB = new Waypoint();
    toAddToDB.setLatitude(center.getLatitude());
    toAddToDB.setLongitude(center.getLongitude());
    toAddToDB.setType(center.getType());
    String name = FAApplication.getSharedDatabase().getDefaultUserWaypointName();
    toAddToDB.setName(name);
    addUserWpActn.payload = toAddToDB;
    longPressActions.add(addUserWpActn);

    if (longPressActions.size() > 0) {
      showLongPressActions(longPressActions, xClic, yClic);
    } else {
      longPressOverLay.reset();
    }

  }

  /**
   * Fills a list dialog with the action titles and places it at the press point; both choosing an
   * item and cancelling reset the long-press overlay.
   */
  private void showLongPressActions(final List<LongPressAction> longPressActions, int xOffset, int yOffset) {

    Log.v(this, "Showing long press actions (%d actions)...", longPressActions.size());

    String[] menuItems = new String[longPressActions.size()];
    for (int i = 0; i < longPressActions.size(); i++) {
      menuItems[i] = longPressActions.get(i).title;
    }

    // Context menu
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_NoTitle);
    builder.setTitle(null).setItems(menuItems, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        Log.v(MovingMapActivity.this, "Chosen %d - %s", which, longPressActions.get(which).title);
        LongPressAction action = longPressActions.get(which);
        switch (action.action) {
          case GOTO:
            // GOTO and DIRECT_TO go to the navigation manager as control messages carrying a
            // Waypoint or a Leg payload.
            messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_GOTO, 0, (Waypoint) action.payload);
            break;
          case DIRECT_TO:
            messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_DIREC_TO, 0, (Leg) action.payload);
            break;
          case ARRIVAL_BRIEFING:
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), AfInfoActivity.class);
            intent.putExtra("ExtraAirfield", (Waypoint) action.payload);
            startActivityForResult(intent, ACTION_SHOW_INFOS);
            break;
          case ADD_TO_DB:
            Log.v(MovingMapActivity.this, "Chosen action #%d : %s %s", which, longPressActions.get(which).action, ((Waypoint) longPressActions.get(which).payload).getName());
            // The fragment gets FINISHED_EDITING_WAYPOINT as its target request code and then
            // receives the new waypoint to edit.
            EditDbPointFragment editDbPointFragment = new EditDbPointFragment();
            editDbPointFragment.setTargetFragment(null, FINISHED_EDITING_WAYPOINT);
            editDbPointFragment.show(getSupportFragmentManager(), "edit_db_point");
            editDbPointFragment.setEditedWaypoint((Waypoint) longPressActions.get(which).payload);
            break;
          default:
            break;
        }
        longPressOverLay.reset();
        chooseActionDlg = null;
      }
    });

    // Reset the overlay when the dialog is cancelled
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        longPressOverLay.reset();
        chooseActionDlg = null;
      }

    });

    chooseActionDlg = builder.create();
    chooseActionDlg.show();
    // The map behind stays undimmed so the touched spot is still visible.
    chooseActionDlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams wmlp = chooseActionDlg.getWindow().getAttributes();

    int[] mapViewLoc = new int[2];
    map.getLocationOnScreen(mapViewLoc);

    // Click offsets are relative to the map view, so the map's screen origin is added; e.g. map at
    // (0, 120) and a click at (200, 300) puts the dialog at (200, 420).
    int xScreen = mapViewLoc[0] + xOffset;
    int yScreen = mapViewLoc[1] + yOffset;

    // With TOP|LEFT gravity, x and y are measured from the screen's top-left corner instead of its
    // centre.
    wmlp.gravity = Gravity.TOP | Gravity.LEFT;
    wmlp.width = (int) (GraphicUtils.dipToPixels(MovingMapActivity.this, 350));

    wmlp.x = xScreen; // x position
    wmlp.y = yScreen; // y position
    chooseActionDlg.getWindow().setAttributes(wmlp);

  }

  /**
   * Adds one action unless it would be useless or a duplicate, keeping entries for the same
   * payload next to each other.
   */
  private void addLongPressActionFor(Object payload, LongPressActionType actionType, List<LongPressAction> actions) {

    boolean skip = false;
    int index = actions.size();
    // Arrival briefings are offered only for airfield, ultralight and heli waypoints; any other
    // type is skipped.
    if (actionType == LongPressActionType.ARRIVAL_BRIEFING && ((Waypoint) payload).getIntType() != Waypoint.TYPE_AIRFIELD && ((Waypoint) payload).getIntType() != Waypoint.TYPE_ULTRALIGHT && ((Waypoint) payload).getIntType() != Waypoint.TYPE_HELI) skip = true;

    for (int i = 0; i < actions.size() && !skip; i++) {
      LongPressAction action = actions.get(i);
      // Payloads are compared with equals, so a waypoint found both on a leg and in the database
      // counts as the same payload.
      if (action.payload.equals(payload)) {
        if (action.action == actionType) skip = true;
      }
      // Ends as the index of the last entry with an equal payload, or the list size when there is
      // none; e.g. with [GOTO A] a briefing for A goes in at 0, giving [briefing A, GOTO A].
      if (action.payload.equals(payload)) index = i;
    }

    if (!skip) {
      LongPressAction newAction = new LongPressAction();
      newAction.payload = payload;
      newAction.action = actionType;
      switch (actionType) {
        case GOTO:
          newAction.title = String.format(getString(R.string.goto_pcs), ((Waypoint) payload).getName());
          break;
        case DIRECT_TO:
          newAction.title = String.format(getString(R.string.direct_to_pcs), ((Leg) payload).getTo().getName());
          break;
        case ARRIVAL_BRIEFING:
          newAction.title = String.format(getString(R.string.arrival_briefing_pcs), ((Waypoint) payload).getName());
          break;
        case SHOW_APT_CHART:
          newAction.title = String.format(getString(R.string.chart_for_pcs), ((Waypoint) payload).getName());
          break;
        // ADD_TO_DB entries are built directly in onLongPress, so they do not come through this
        // switch.
        default:
          newAction.title = "UNDEF";
          break;
      }
      Log.v(this, "Adding action %s for %s at %d...", actionType, payload.toString(), index);
      actions.add(index, newAction);
    } else {
      Log.v(this, "Skipping action %s for %s...", actionType, payload.toString());
    }
  }

  /**
   * Sets the content view and builds everything that depends on it; onLoadResources runs again
   * when the legacy-layout preference changes, so each run starts a fresh map and fresh overlays.
   */
  @TargetApi(11)
  @Override
  public void onLoadResources() {
    super.onLoadResources();

    SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
    boolean useLegacyLayout = settings.getBoolean(getString(R.string.pref_key_map_use_legacy_layout), false);
    // The legacy preference picks between two layouts; views looked up below are read from
    // whichever one is set.
    setContentView(useLegacyLayout ? R.layout.moving_map_legacy : R.layout.moving_map);

    FrameLayout mapContainer = (FrameLayout) findViewById(R.id.mapContainer);

    map = MovingMapBuilder.build(this);
    mapContainer.addView(map, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Init Layout
    if (FAApplication.displayMetrics.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) adjustLayout();

    // Airspace Layout
    aspLayout = (LinearLayout) findViewById(R.id.mapAspLayout);
    boolean showList = settings.getBoolean(getString(R.string.pref_key_map_show_airspace_list), true);
    aspLayout.setVisibility(showList ? View.VISIBLE : View.GONE);

    // Lock Btn

    lockBtn = (ImageButton) findViewById(R.id.mapLockBtn);
    // Starts the button shifted left by its measured width, the same direction the show and hide
    // animations use.
    if (Build.VERSION.SDK_INT >= 11) lockBtn.setTranslationX(-lockBtn.getMeasuredWidth());

    // Overlays
    longPressOverLay = new LongPressHandlerOverlay(this, this);
    map.getOverlays().add(longPressOverLay);
    ScrollHandlerOverlay scrollHandlerOverlay = new ScrollHandlerOverlay(this, new ScrollHandlerOverlay.ScrollListener() {

      @Override
      public void onScroll(MapView mapView, MotionEvent pEvent1, MotionEvent pEvent2) {
        onMapScroll();
      }

    });
    map.getOverlays().add(scrollHandlerOverlay);

  }

  /**
   * Registers the preference listener, then restores zoom and centre from the saved bundle, else
   * from the shared last-map preferences, else from the activity-private preferences.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preferenceScreenResourceId = R.xml.moving_map_prefs;
    preferenceActivityClass = MovingMapPreferences.class;

    SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);

    // Preferences change listener
    prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

    if (map != null) {

      int zoomLevel;
      int lat;
      int lon;

      if (savedInstanceState != null) {
        // Initial map zoom and center
        zoomLevel = savedInstanceState.getInt(MAP_ZOOM_KEY);
        lat = savedInstanceState.getInt(MAP_LAT_KEY);
        lon = savedInstanceState.getInt(MAP_LON_KEY);
      } else if (prefs.contains(getString(R.string.pref_key_map_last_zoom))) {
        // Only the shared-preference value is clamped to 5..16, e.g. a stored 3 becomes 5 and 18
        // becomes 16.
        zoomLevel = Math.min(Math.max(prefs.getInt(getString(R.string.pref_key_map_last_zoom), 0), 5), 16);
        lat = prefs.getInt(getString(R.string.pref_key_map_last_center_lat), 0);
        lon = prefs.getInt(getString(R.string.pref_key_map_last_center_lon), 0);
      } else {
        SharedPreferences privatePrefs = getPreferences(MODE_PRIVATE);
        zoomLevel = privatePrefs.getInt(MAP_ZOOM_KEY, 0);
        lat = privatePrefs.getInt(MAP_LAT_KEY, 0);
        lon = privatePrefs.getInt(MAP_LON_KEY, 0);
        // TODO : browse pref keys to select the right ones
      }
      // Zero means "not stored": zoom 0 is not applied, and the centre is kept only if latitude or
      // longitude is non-zero, so a stored point at exactly 0,0 is not restored.
      if (zoomLevel != 0) map.getController().setZoom(zoomLevel);
      // The integer GeoPoint constructor takes microdegrees, the same units written by onDestroy
      // and onSaveInstanceState.
      if (lat != 0 || lon != 0) map.getController().setCenter(new GeoPoint(lat, lon));

      // Other keys
      map.setTrackUp(prefs.getBoolean(getString(R.string.pref_key_map_track_up), false));
    }

    autoLockOnScroll = prefs.getBoolean(getString(R.string.pref_key_map_auto_lock_on_scroll), false);

  }

  /**
   * Writes orientation, zoom and centre to the shared preferences read by onCreate; apply() writes
   * in the background.
   */
  @Override
  protected void onDestroy() {

    if (map != null) {
      SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putBoolean(getString(R.string.pref_key_map_track_up), map.isTrackUp());
      editor.putInt(getString(R.string.pref_key_map_last_zoom), map.getZoomLevel());
      editor.putInt(getString(R.string.pref_key_map_last_center_lat), map.getMapCenter().getLatitudeE6());
      editor.putInt(getString(R.string.pref_key_map_last_center_lon), map.getMapCenter().getLongitudeE6());
      editor.apply();
    }

    super.onDestroy();
  }

  /**
   * Saved in microdegrees under the keys onCreate reads first when a bundle is present.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save current map zoom center
    outState.putInt(MAP_ZOOM_KEY, map.getZoomLevel());
    outState.putInt(MAP_LAT_KEY, map.getMapCenter().getLatitudeE6());
    outState.putInt(MAP_LON_KEY, map.getMapCenter().getLongitudeE6());
  }

  /**
   * Items go in group 0 when the drawer has room (8 slots for overlays, 11 for the map controls)
   * and in group 1 otherwise.
   */
  @Override
  protected boolean onCreateActionDrawer(ActionDrawer actionDrawer) {
    super.onCreateActionDrawer(actionDrawer);

    final int groupId;
    if (actionDrawer.getGroupCapacity() >= 8) {
      groupId = 0;
    } else {
      groupId = 1;
    }
    actionDrawer.addItem(R.id.nav_map_overlays, R.string.overlays_mnu, R.drawable.btn_overlays, "selectOverlays", groupId);

    final int rightGroupId;
    if (actionDrawer.getGroupCapacity() >= 11) {
      rightGroupId = 0;
    } else {
      rightGroupId = 1;
    }
    // The orientation item names the mode it switches to: track-up maps show "north up", others
    // show "track up".
    if (map != null && map.isTrackUp()) {
      actionDrawer.addItem(R.id.nav_switch_map_orient, R.string.north_up_mnu, R.drawable.btn_north_up, "switchMapOrient", rightGroupId);
    } else {
      actionDrawer.addItem(R.id.nav_switch_map_orient, R.string.track_up_mnu, R.drawable.btn_track_up, "switchMapOrient", rightGroupId);
    }
    actionDrawer.addItem(R.id.nav_zoom_in_action, R.string.zoom_in_mnu, R.drawable.btn_zoom_in, "zoomIn", rightGroupId);
    actionDrawer.addItem(R.id.nav_zoom_out_action, R.string.zoom_out_mnu, R.drawable.btn_zoom_out, "zoomOut", rightGroupId);

    return true;
  }

  /**
   * Refreshes the drawer each time it is prepared: each zoom button is enabled only while the map
   * is inside its zoom limits, and the orientation item follows the current mode.
   */
  @Override
  protected boolean onPrepareActionDrawer(ActionDrawer actionDrawer) {
    super.onPrepareActionDrawer(actionDrawer);

    ActionDrawerItem zoomAction = actionDrawer.findItem(R.id.nav_zoom_in_action);
    if (map.getZoomLevel() < map.getMaxZoomLevel()) {
      zoomAction.setEnabled(true);
    } else {
      zoomAction.setEnabled(false);
    }
    zoomAction = actionDrawer.findItem(R.id.nav_zoom_out_action);
    if (map.getZoomLevel() > map.getMinZoomLevel()) {
      zoomAction.setEnabled(true);
    } else {
      zoomAction.setEnabled(false);
    }
    ActionDrawerItem switchMapAction = actionDrawer.findItem(R.id.nav_switch_map_orient);

    if (map.isTrackUp()) {
      switchMapAction.setText(R.string.north_up_mnu);
      switchMapAction.setImageResource(R.drawable.btn_north_up);
    } else {
      switchMapAction.setText(R.string.track_up_mnu);
      switchMapAction.setImageResource(R.drawable.btn_track_up);
    }
    return true;
  }

  /**
   * Rebuilds the airspace list on each navigation update, but only while the list is visible and a
   * position is known.
   */
  @Override
  protected void onNavigationUpdate(int updateType, int navStatus, Navigation navigation) {
    double airspaceAltitudeTolerance = Airspace.DEFAULT_ALTITUDE_TOLERANCE;

    // Airspace List
    if (aspLayout.getVisibility() == View.VISIBLE && navigation != null && navigation.getLocation() != null) {
      Log.v(this, "Refreshing airspace list");
      aspLayout.removeAllViews();
      FALocation loc = new FALocation(navigation.getLocation());
      // SparseArray is walked by position with keyAt and get; only airspaces that contain the
      // location within the default altitude tolerance become rows.
      SparseArray<Airspace> airspaces = navigation.getInAirspaces();
      for (int i = 0; i < navigation.getInAirspaces().size(); i++) {
        Airspace airspace = airspaces.get(airspaces.keyAt(i));
        boolean added = false;
        if (airspace.contains(loc, true, airspaceAltitudeTolerance)) {
          ViewGroup aspView = (ViewGroup) getLayoutInflater().inflate(R.layout.map_airspace_block, null);
          TextView txt = (TextView) aspView.findViewById(R.id.mapasp_asp_name_txt);
          txt.setText(airspace.getName());
          TextView txt1 = (TextView) aspView.findViewById(R.id.mapasp_asp_altitude_txt);
          txt1.setText(airspace.altitudeBoundaries());
          aspLayout.addView(aspView);
          added = true;
        }
        Log.v(this, "  -> %s %s added %b", airspace.getName(), airspace.altitudeBoundaries(), added);
      }
    }

    // The base class handles the update after the list refresh.
    super.onNavigationUpdate(updateType, navStatus, navigation);
  }

  /**
   * Reloads and redraws database points after the waypoint edit flow, then lets the base class
   * handle the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.v(this, "OnActivityResult (requestCode = %d, resultCode = %d)", requestCode, resultCode);

    if (requestCode == FINISHED_EDITING_WAYPOINT) {
      // DB Points might have changed...
      map.resetDbPoints();
      map.invalidate();
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Map-only layout hides the alternate stub and shows every map readout; other layouts show the
   * stub, hide distance and ETE, and show either the to-waypoint view in portrait or the
   * bearing-to-next view in landscape.
   */
  private void adjustLayout() {

    SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
    Log.v(this, "Adjusting layout (to \"%s\")...", prefs.getString(getString(R.string.pref_key_moving_map_lyt), LAYOUT_MAP_ONLY));
    if (LAYOUT_MAP_ONLY.equals(prefs.getString(getString(R.string.pref_key_moving_map_lyt), LAYOUT_MAP_ONLY))) {
      findViewById(R.id.altLayoutStub).setVisibility(View.GONE);
      findViewById(R.id.mapBearing).setVisibility(View.VISIBLE);
      findViewById(R.id.mapBearingToNext).setVisibility(View.VISIBLE);
      findViewById(R.id.mapSpeed).setVisibility(View.VISIBLE);
      findViewById(R.id.mapDistance).setVisibility(View.VISIBLE);
      findViewById(R.id.mapEte).setVisibility(View.VISIBLE);
      findViewById(R.id.toWpt).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.altLayoutStub).setVisibility(View.VISIBLE);
      findViewById(R.id.mapDistance).setVisibility(View.GONE);
      findViewById(R.id.mapEte).setVisibility(View.GONE);
      if (FAApplication.displayMetrics.orientation == Configuration.ORIENTATION_PORTRAIT) {
        findViewById(R.id.toWpt).setVisibility(View.VISIBLE);
        findViewById(R.id.mapBearingToNext).setVisibility(View.GONE);
      } else {
        findViewById(R.id.toWpt).setVisibility(View.GONE);
        findViewById(R.id.mapBearingToNext).setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Acts only while the map is unlocked and navigation is running; a scroll either locks the map
   * at once (auto-lock) or restarts the 3 s hide timer, so the button stays as long as scrolling
   * goes on.
   */
  private void onMapScroll() {

    // Showing lock button
    if (lockBtn != null && !map.isLocked() && navigation != null && navigation.isRunning()) {
      if (autoLockOnScroll) {
        map.setLocked(true);
        lockBtn.setSelected(true);
      } else {
        lockBtn.setSelected(false);
        hideLockBtnAnimHdlr.removeCallbacks(hideLockBtn);
        hideLockBtnAnimHdlr.postDelayed(hideLockBtn, SHOW_LOCK_BTN_DELAY);
      }
      // Starts the show animation only if the button is hidden and not already sliding in.
      if (lockBtn.getVisibility() != View.VISIBLE && !lockButtonIsShowing) {
        showLockBtn.run();
      }
    }

  }

  // Actions callbacks

  public void zoomIn(View v) {
    if (map.getZoomLevel() < map.getMaxZoomLevel()) {
      map.getController().zoomIn();
    }
  }

  public void zoomOut(View v) {
    if (map.getZoomLevel() > map.getMinZoomLevel()) {
      map.getController().zoomOut();
    }
  }

  /**
   * Opens the overlay selection fragment.
   */
  public void selectOverlays(View v) {
    SelectMapOverlaysFrgmnt selectOverlaysFragment = new SelectMapOverlaysFrgmnt();
    selectOverlaysFragment.show(getSupportFragmentManager(), "select_map_overlays");
  }

  /**
   * Toggles track-up and redraws; the drawer label is updated the next time onPrepareActionDrawer
   * runs.
   */
  public void switchMapOrient(View v) {

    if (map != null) {
      map.setTrackUp(!map.isTrackUp());
      map.invalidate();
    }

  }

  /**
   * Locked: unlocks and hides the button after 0.5 s (hideLockBtn also unlocks when it starts).
   * Unlocked: locks only while the button is visible and cancels the pending hide so it stays on
   * screen.
   */
  public void lockMapToggle(View v) {

    Log.v(this, "%s map...", (map.isLocked() ? "Unlocking" : "Locking"));
    if (map.isLocked()) {
      map.setLocked(false);
      lockBtn.setSelected(false);
      hideLockBtnAnimHdlr.removeCallbacks(hideLockBtn);
      hideLockBtnAnimHdlr.postDelayed(hideLockBtn, HIDE_LOCK_BTN_SHORT_DELAY);
    } else {
      if (lockBtn.getVisibility() == View.VISIBLE) {
        map.setLocked(true);
        hideLockBtnAnimHdlr.removeCallbacks(hideLockBtn);
        lockBtn.setSelected(true);
      }
    }
  }

}
