/*
 * Drives an osmdroid MapView as a moving-map navigation gauge. Navigation values arrive through
 * the FANavigationGauge setters and are handed to a stack of overlays for plane, compass, track,
 * flight plan, goto leg, database points and airspaces. Map state is kept in fields shared by the
 * setters, the scroll/zoom listener and the shared-preference listener: the last user scroll time,
 * the lock, track-up and edit-mode flags, and the pending goto destination. Each constructor loads
 * the tile directories, then builds the overlays, then registers the listeners. That order matters
 * because both listeners dereference the overlays.
 */
package com.zalrito.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.DashPathEffect;
import android.location.Location;
import android.os.Build;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.zalrito.FAApplication;
import com.zalrito.MapViewRessourceProxy;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.navgauges.FANavigationGauge;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MovingMap extends MapView implements FANavigationGauge {

	public final static String LOCATION_FLD = "location";
	public final static String FLIGHTPLAN_FLD = "flight_plan";
	public final static String TRACK_FLD = "track";
	public final static String MODE_FLD = "mode";
	public final static String FROM_FLD = "from";
	public final static String TO_FLD = "to";
	/**
	 * Every field name this gauge accepts, in the order getDisplayedFields copies them. The same
	 * strings are the keys compared in setLongValue and setObjectValue.
	 */
	private final static String[] fields = {LOCATION_FLD, FLIGHTPLAN_FLD, TRACK_FLD, MODE_FLD, FROM_FLD, TO_FLD};

	/**
	 * Applied once through the controller at the end of setOverlays; after that the user's zoom
	 * stands.
	 */
	private final static int DEFAULT_ZOOM_LEVEL = 11;
	/**
	 * Alpha on the 0–255 scale. The preference listener sets it again after every track or
	 * flight-plan colour change, so a picked colour is drawn at this translucency.
	 */
	private final static int TRACK_ALPHA = 128;
	private final static int FP_ALPHA = 168;
	/**
	 * Sizes in dp. reloadSizesFromPrefs converts them to pixels for the display density and scales
	 * them by the user's size choice.
	 */
	private final static int ROUTE_WIDTH = 6;
	private final static int FP_WIDTH = 6;
	private final static int WP_NAME_HEIGHT = 16;
	private final static int SYMBOL_SIZE = 16;
	private final static int SYMBOL_LINE_WIDTH = 2;
	private final static int SYMBOL_NAME_HEIGHT = 12;
	/**
	 * Milliseconds after a user scroll during which new locations do not recentre the map. The
	 * pause-length preference selects short (-1), medium (0) or long (1).
	 */
	private final static long HOLD_TIME_AFTER_SCROLL_S = 2000;
	private final static long HOLD_TIME_AFTER_SCROLL_M = 5000;
	private final static long HOLD_TIME_AFTER_SCROLL_L = 7000;
	private final static int TRACK_COLOR = R.color.darkblue;
	private final static int FP_COLOR = R.color.orangered;
	private final static int GOTO_COLOR = R.color.maroon;
	private final static int AF_POINTS_COLOR = R.color.midnightblue;
	private final static int RNAV_POINTS_COLOR = R.color.darkred;
	private final static int OTHER_POINTS_COLOR = R.color.deeppink;
	private final static int COMPASS_COLOR = R.color.mediumvioletred;
	/**
	 * Set by the constructors before anything else runs. Every preference lookup in this class
	 * uses it to read strings and the shared preferences file.
	 */
	private Context context = null;
	private ArrayList<String> displayedFields = null;
	/**
	 * Remembered from a TO_FLD value so that a later FROM_FLD can draw the goto leg between the
	 * two waypoints.
	 */
	private Waypoint toWaypoint = null;
	private boolean isTrackUp = false;
	/**
	 * When true, location updates still move the plane and compass overlays but never recentre or
	 * rotate the map.
	 */
	private boolean isLocked = false;
	/**
	 * While set, the compass is hidden and the flight plan is forced visible. The preference
	 * listener then leaves those two overlays alone.
	 */
	private boolean isInEditMode = false;

	private AirspaceOverlay airspaceOverlay;
	private DbPointsMapOverlay afPointsOverlay;
	private DbPointsMapOverlay rNavPointsOverlay;
	private DbPointsMapOverlay otherPointsOverlay;
	private CompassOverlay compassOverlay;
	private FpAndTrackMapOverlay fpOverlay;
	private FpAndTrackMapOverlay trackOverlay;
	private FpAndTrackMapOverlay gotoOverlay;
	private PlaneMapOverlay planeOverlay;

	/**
	 * Caller's listener, installed through the overridden setMapListener. Scroll and zoom events
	 * reach it only after the internal mapListener has handled them.
	 */
	private MapListener listener;
	/**
	 * Wall-clock milliseconds of the last scroll event. -1 means none is pending, so the hold
	 * check in setObjectValue passes at once.
	 */
	private long lastUserScrollTime = -1;
	private long holdTimeAfterScroll = HOLD_TIME_AFTER_SCROLL_M;

	// Offline data sources
	public final static String SRC_US_SECTIONAL = "US Sectional";
	public final static String SRC_US_WAC = "US World Aeronautical";

	// Online data sources
	public final static String SRC_MAPQUEST = "Mapquest";
	public final static String SRC_MAPNIK = "Mapnik";

	/**
	 * Installed on the MapView by setListeners. It records scroll times for the recentring hold
	 * and clears cached database markers on zoom, then forwards the event. With no external
	 * listener it reports the event as handled (true).
	 */
	private MapListener mapListener = new MapListener() {
		public boolean onScroll(ScrollEvent event) {
			lastUserScrollTime = System.currentTimeMillis();
			return listener != null ? listener.onScroll(event) : true;
		}
		public boolean onZoom(ZoomEvent event) {
			// A zoom-level toast is shown unless the application version status equals 2.
			if(FAApplication.getVersionStatus() != 2) {
				Toast.makeText(context, String.format("Zoom %d", event.getZoomLevel()), Toast.LENGTH_SHORT).show();
			}
			// Markers are cached per view, so they are cleared on every zoom to be fetched again
			// at the new scale.
			resetDbPoints();
			return listener != null ? listener.onZoom(event) : true;
		}
	};

	/**
	 * Applies preference edits to the live overlays. Each matching key updates the overlays it
	 * concerns, and the view is redrawn once at the end if any of them changed appearance.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			boolean mapChanged = false;
			// Every key comparison needs the context to resolve preference key strings; without it
			// nothing is updated.
			if(context != null) {
				if(key.equals(context.getString(R.string.pref_key_show_track)) ||
						key.equals(context.getString(R.string.pref_key_show_flight_plan)) ||
						key.equals(context.getString(R.string.pref_key_show_points))) {
					// A change to any of the three show keys re-reads both the track and goto
					// visibility. The general show-points key also lands here, although it changes
					// neither overlay.
					trackOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_track), true));
					gotoOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
					mapChanged = true;
				}
				if(key.equals(context.getString(R.string.pref_key_show_afads)) ||
						key.equals(context.getString(R.string.pref_key_show_rnav)) ||
						key.equals(context.getString(R.string.pref_key_show_others)) ||
						key.equals(context.getString(R.string.pref_key_show_airspaces))) {
					afPointsOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_afads), true));
					rNavPointsOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_rnav), true));
					otherPointsOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_others), true));
					airspaceOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_airspaces), true));
					mapChanged = true;
				}
				// In edit mode the flight plan stays forced on and the compass forced off, so
				// preference changes to them wait until setInEditMode(false) re-reads them.
				if(key.equals(context.getString(R.string.pref_key_show_flight_plan)) && !isInEditMode) { 
					fpOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
				}
				if(key.equals(context.getString(R.string.pref_key_show_compass)) && !isInEditMode) {
					compassOverlay.setEnabled(prefs.getBoolean(context.getString(R.string.pref_key_show_compass), true));
				}
				if(key.equals(context.getString(R.string.pref_key_map_flight_plan_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_flight_plan_color), -1);
					// A removed colour leaves the overlay colour as it is; opaque white (-1) is a
					// colour like any other.
					if(prefs.contains(key)) {
						fpOverlay.setColor(c);
						fpOverlay.setAlpha(FP_ALPHA);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_goto_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_goto_color), -1);
					if(prefs.contains(key)) {
						gotoOverlay.setColor(c);
						gotoOverlay.setAlpha(FP_ALPHA);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_af_point_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_af_point_color), -1);
					if(prefs.contains(key)) {
						afPointsOverlay.setColor(c);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_rnav_point_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_rnav_point_color), -1);
					if(prefs.contains(key)) {
						rNavPointsOverlay.setColor(c);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_other_point_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_other_point_color), -1);
					if(prefs.contains(key)) {
						otherPointsOverlay.setColor(c);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_compass_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_compass_color), -1);
					if(prefs.contains(key)) {
						compassOverlay.setColor(c);
						mapChanged = true;
					}
				}
				if(key.equals(context.getString(R.string.pref_key_map_track_color))) {
					int c = prefs.getInt(context.getString(R.string.pref_key_map_track_color), -1);
					if(prefs.contains(key)) {
						trackOverlay.setColor(c);
						trackOverlay.setAlpha(TRACK_ALPHA);
						mapChanged = true;
					}
				}
				// Each size key triggers a full recomputation, so every overlay's size is rebuilt
				// together from the current preferences.
				if(key.equals(context.getString(R.string.pref_key_track_width)) ||
						key.equals(context.getString(R.string.pref_key_fp_size)) ||
						key.equals(context.getString(R.string.pref_key_points_size)) ||
						key.equals(context.getString(R.string.pref_key_compass_size))) {
					reloadSizesFromPrefs();
					mapChanged = true;
				}
				if(key.equals(context.getString(R.string.pref_key_background_maps_preferences))) {
					reloadTileProviders();
					mapChanged = true;
				}
				if(key.equals(context.getString(R.string.pref_key_map_displayed_airspaces))) {
					// Nothing to do
					mapChanged = true;
				}
				// Switching the online source only takes effect while the map is allowed to use
				// the data connection. The tile cache is cleared so tiles from the previous source
				// are not shown.
				if (key.equals(context.getString(R.string.pref_key_map_online_source))) {
					if (useDataConnection()) {
						ITileSource source = MovingMapBuilder.getTileSource(prefs.getString(key, SRC_MAPNIK));
						Log.v(MovingMap.this, "Switching online source to %s", prefs.getString(key, SRC_MAPNIK));
					    if (getTileProvider() instanceof FATileProvider) {
					    	((FATileProvider)getTileProvider()).setTileSource(source);
					    	((FATileProvider)getTileProvider()).clearTileCache();
					    }
						mapChanged = true;
					}
				}
				
				// The hold time has no visible effect, so it is reloaded without requesting a
				// redraw.
				if(key.equals(context.getString(R.string.pref_key_map_pause_after_scroll_length))) {
					reloadSizesFromPrefs();
				}
			}
			if(mapChanged) {
				MovingMap.this.invalidate();
			}
		}
	};

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		// Releasing the lock forgets the last scroll, so the next location update recentres the
		// map immediately instead of waiting out the hold time.
		if(this.isLocked && !isLocked) {
			lastUserScrollTime = -1;
		}
		this.isLocked = isLocked;
	}

	/**
	 * Uses the caller's tile provider array. reloadTileProviders then acts only if that provider
	 * is an FATileProvider.
	 */
	public MovingMap(Context context,MapViewRessourceProxy resourceProxy, MapTileProviderArray tileProviderArray) {
		super(context,resourceProxy,tileProviderArray);
		this.context = context;
		reloadTileProviders();
		setOverlays();
		setListeners();
	}

	/**
	 * Builds its own FATileProvider with the default tile source and starts with the data
	 * connection off. Online tiles therefore stay unused until the connection is enabled
	 * elsewhere.
	 */
	public MovingMap(Context context,ResourceProxy resourceProxy) {
		super(context, resourceProxy, new FATileProvider(context));
		this.context = context;
		setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		reloadTileProviders();
		setUseDataConnection(false);
		setOverlays();
		setListeners();
	}

	/**
	 * Built lazily on the first call. The same list instance is returned every time, so changes a
	 * caller makes to it persist.
	 */
	public ArrayList<String> getDisplayedFields() {
		if(displayedFields == null) {
			displayedFields = new ArrayList<String>();
			for(int i=0;i<fields.length;i++) {
				displayedFields.add(fields[i]);
			}
		}
		return displayedFields;
	}

	public void setDoubleValue(String field, double value) {
	}


	public void setLongValue(String field, long value) {
		// Only MODE_FLD values 3 and 4 show the goto leg; any other mode hides it. The goto
		// overlay's enabled state also gates whether FROM_FLD and TO_FLD are accepted in
		// setObjectValue.
		if(field.equals(MODE_FLD)) {
			if(value == 3 ||
					value == 4) {
				gotoOverlay.setEnabled(true);
			}
			else {
				gotoOverlay.setEnabled(false);
			}
			invalidate();
		}
	}


	public void setStringValue(String field, String value) {
	}


	public void setTimeValue(String field, long value) {
	}


	public void setTimeValue(String field, Time value) {
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setObjectValue(String field, Object value) {

		// Location updates always move the plane and compass overlays. The map itself follows only
		// when it is unlocked and the hold time after the last user scroll has passed.
		if(field.equals(LOCATION_FLD)) {
			FALocation loc = (FALocation) value;
			// Example: a scroll at t=10000 ms with the medium hold of 5000 ms blocks recentring
			// until the clock passes 15000. With lastUserScrollTime at -1 the test passes at once.
			if(System.currentTimeMillis() > lastUserScrollTime + holdTimeAfterScroll && !isLocked()) {
				this.setCenter(loc);
				// The map is rotated by the negated bearing so the direction of travel points up.
				// Example: a bearing of 90 gives an orientation of -90. Without a bearing, or in
				// north-up mode, the map is reset to 0.
				if(isTrackUp && loc != null && loc.hasBearing()) {
					this.setMapOrientation(-loc.getBearing());
				}
				else {
					this.setMapOrientation(0);
				}
			}
			planeOverlay.setLocation(loc);
			compassOverlay.setLocation(loc);
		}
		else if(field.equals(TRACK_FLD)) {
			// The track list is handed to the overlay as it is, unchecked.
			trackOverlay.setPath((ArrayList) value); 
		}
		else if(field.equals(FLIGHTPLAN_FLD)) {
			// Points are cleared before the new plan is read, so a null plan leaves the points
			// empty while the previously set path is not replaced.
			fpOverlay.clearPoints();
			if(value != null) {
				Leg l = null;
				Iterator<Leg> locEnum = ((ArrayList<Leg>)value).iterator();
				ArrayList<Waypoint> path = new ArrayList<Waypoint>();
				while(locEnum.hasNext()) {
					l = locEnum.next();
					path.add(l.getFrom());
					
					if(l.getCruiseAltAcquired() != null) {
						fpOverlay.addPoint(l.getCruiseAltAcquired());
					}
					if(l.getLeaveCruiseAlt() != null) {
						fpOverlay.addPoint(l.getLeaveCruiseAlt());
					}
				}
				// After the loop, l holds the last leg, whose destination closes the path.
				// Example: legs A→B and B→C give the path A, B, C, so n legs yield n+1 waypoints.
				// An empty list leaves l null and the path empty.
				if(l != null) {
					if(l.getCruiseAltAcquired() != null) {
						fpOverlay.addPoint(l.getCruiseAltAcquired());
					}
					if(l.getLeaveCruiseAlt() != null) {
						fpOverlay.addPoint(l.getLeaveCruiseAlt());
					}
					path.add(l.getTo());
				}
				fpOverlay.setPath(path);
			}
		}
		else if(field.equals(FROM_FLD) && gotoOverlay.isEnabled()) {
			// We assume TO_FLD is before FROM_FLD
			if(value != null && toWaypoint != null) {
				ArrayList<Waypoint> wps = new ArrayList<Waypoint>();
				wps.add((Waypoint) value);
				wps.add(this.toWaypoint);
				gotoOverlay.setPath(wps);
			}
		}
		else if(field.equals(TO_FLD) && gotoOverlay.isEnabled()) {
			if(value != null) {
				this.toWaypoint = (Waypoint) value;
			}
		}
		invalidate();
	}


	public void setBooleanValue(String field, boolean value) {
	}


	public void setError(String field) {
	}


	public void showFlag(int flag) {
	}

	
	
	
	/**
	 * Null locations are ignored. In track-up mode the centre is pushed ahead of the aircraft so
	 * more of the view lies in the direction of travel.
	 */
	public void setCenter(Location loc) {
		if(loc != null) {
			GeoPoint center = null;
			
			if (isTrackUp()) {
				// The two points are the top and bottom of the view's left edge, so their distance
				// in nautical miles is the view's height. Example: a 12 NM tall view moves the
				// centre 2 NM along the bearing.
				IGeoPoint nePoint = this.getProjection().fromPixels(0, 0);
				IGeoPoint sePoint = this.getProjection().fromPixels(0, this.getHeight());
				FALocation ne = new FALocation(nePoint.getLatitude(), nePoint.getLongitude());
				FALocation se = new FALocation(sePoint.getLatitude(), sePoint.getLongitude());
				// Shift the center ahead along the bearing by a sixth of the view height
				Location newCenter = FALocation.translate(loc, loc.getBearing(), ne.distanceTo(se, Units.DistanceUnit.NM)/6);
				center = new GeoPoint(newCenter);
			}
			else {
				center = new GeoPoint(loc);
			}
			IMapController mapControl = this.getController();
			mapControl.setCenter(center);
		}
	}

	public boolean isTrackUp() {
		return isTrackUp;
	}


	public void setTrackUp(boolean isTrackUp) {
		this.isTrackUp = isTrackUp;
	}

	public boolean isInEditMode() {
		return isInEditMode;
	}

	/**
	 * Entering edit mode hides the compass and forces the flight plan on. Leaving it restores the
	 * flight plan, goto and compass visibility from the stored preferences.
	 */
	public void setInEditMode(boolean isInEditMode) {
		this.isInEditMode = isInEditMode;
		if(this.isInEditMode) {
			compassOverlay.setEnabled(false);
			fpOverlay.setEnabled(true);
		}
		else {
			SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
			fpOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
			gotoOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
			compassOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_compass), true));
		}
	}

	/**
	 * Called on every zoom so the three database point overlays rebuild their markers for the new
	 * view.
	 */
	public void resetDbPoints() {
		afPointsOverlay.resetMarkers();
		rNavPointsOverlay.resetMarkers();
		otherPointsOverlay.resetMarkers();
	}

	@Override
	public boolean canZoomIn() {
		// Zooming in is capped at level 16 even when the tile provider allows more. The parent's
		// check is consulted only below both limits.
		return getZoomLevel() < getTileProvider().getMaximumZoomLevel() && getZoomLevel() < 16? super.canZoomIn(): false;
	}

	@Override
	public boolean canZoomOut() {
		// Zooming out stops at level 5 or the provider's minimum, whichever is higher.
		return getZoomLevel() > getTileProvider().getMinimumZoomLevel() && getZoomLevel() > 5? super.canZoomOut(): false;
	}

	/**
	 * Overrides the MapView setter so an external listener is kept alongside the internal one,
	 * which setListeners installs through super.setMapListener.
	 */
	public void setMapListener(MapListener mapListener) {
		this.listener = mapListener;
	}
	
	/**
	 * Reads the active map directories from the shared database and hands them to the
	 * FATileProvider. Clearing the tile cache keeps tiles from directories no longer active from
	 * being reused.
	 */
	private void reloadTileProviders() {
		DataHelper db = FAApplication.getSharedDatabase();
		Cursor c = db.getActiveMaps();
		ArrayList<MapDirectory> directories = new ArrayList<MapDirectory>();

		// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
		// an empty directory list is set.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			MapDirectory md = new MapDirectory(c);
			directories.add(md);
			c.moveToNext();
		}

		if (getTileProvider() instanceof FATileProvider) {
			((FATileProvider)getTileProvider()).setTileDirectories(directories);
			((FATileProvider)getTileProvider()).clearTileCache();
		}
		invalidate();
		c.close();
	}
	
	/**
	 * Recomputes every size-dependent overlay setting and the scroll hold time from the
	 * preferences. It dereferences all overlays, so it can only run after setOverlays has created
	 * them.
	 */
	private void reloadSizesFromPrefs() {
		Resources r = this.getResources();
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
		
		// The choice string parses to -1, 0 or 1 for scale factors 1, 1.5 and 2. A missing or
		// unparseable value stays -1, and any other number keeps the factor at 1.
		int pxRouteWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROUTE_WIDTH, r.getDisplayMetrics());
		float ratio = 1;
		int route_width = -1;
		String str = sharedPreferences.getString(context.getString(R.string.pref_key_track_width), null);
		if(str != null) {
			try {
				route_width = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		switch(route_width) {
		case -1:
			ratio = 1;
			break;
		case 0:
			ratio = 1.5f;
			break;
		case 1:
			ratio = 2f;
			break;
		} 
		
		// Example: 6 dp at density 2 gives 12 px; choice 1 doubles it to 24 px. The dash pattern
		// is then 48 px drawn and 24 px skipped.
		pxRouteWidth = (int) (pxRouteWidth*ratio);
		
		trackOverlay.setStrokeWidth(pxRouteWidth);
		trackOverlay.setPathEffect(new android.graphics.DashPathEffect(new float[]{pxRouteWidth*2, pxRouteWidth}, 0));

		route_width = -1;
		str = sharedPreferences.getString(context.getString(R.string.pref_key_fp_size), null);
		if(str != null) {
			try {
				route_width = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		ratio = 1;
		switch(route_width) {
		case -1:
			ratio = 1;
			break;
		case 0:
			ratio = 1.5f;
			break;
		case 1:
			ratio = 2f;
			break;
		} 
		
		// The same factor scales both the line width and the waypoint name text of the flight-plan
		// and goto overlays, so they stay in proportion.
		int pxFpWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FP_WIDTH, r.getDisplayMetrics())*ratio);
		int pxFpHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WP_NAME_HEIGHT, r.getDisplayMetrics())*ratio);
		
		fpOverlay.setStrokeWidth(pxFpWidth);
		fpOverlay.setTextSize(pxFpHeight);
		gotoOverlay.setStrokeWidth(pxFpWidth);
		gotoOverlay.setTextSize(pxFpHeight);

		
		// Now the points
		route_width = -1;
		str = sharedPreferences.getString(context.getString(R.string.pref_key_points_size), null);
		if(str != null) {
			try {
				route_width = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		ratio = 1;
		switch(route_width) {
		case -1:
			ratio = 1;
			break;
		case 0:
			ratio = 1.5f;
			break;
		case 1:
			ratio = 2f;
			break;
		} 
		// The three database point overlays share one scale for symbol size, symbol line width and
		// label text.
		DbPointsMapOverlay[] overlays = {afPointsOverlay, rNavPointsOverlay, otherPointsOverlay};
		for(DbPointsMapOverlay o: overlays) {
			 o.setSymbolSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SYMBOL_SIZE, r.getDisplayMetrics())*ratio);
			 o.setSymbolLineWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SYMBOL_LINE_WIDTH, r.getDisplayMetrics())*ratio);
			 o.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SYMBOL_NAME_HEIGHT, r.getDisplayMetrics())*ratio);
		 }
		 
		// Then the compass overlay
		route_width = -1;
		str = sharedPreferences.getString(context.getString(R.string.pref_key_compass_size), null);
		if(str != null) {
			try {
				route_width = Integer.parseInt(str);
			} catch (NumberFormatException e) {
			}
		}
		// Unlike the other sizes, the raw parsed choice is passed on, including -1 when the
		// preference is missing or unparseable.
		compassOverlay.setSize(route_width);		

		 // Hold time after screen scrolling
		 route_width = -1;
		 // The default "0" makes a missing preference select the medium hold. Only an unparseable
		 // string gives -1 and the short hold.
		 str = sharedPreferences.getString(context.getString(R.string.pref_key_map_pause_after_scroll_length), "0");
			if(str != null) {
				try {
					route_width = Integer.parseInt(str);
				} catch (NumberFormatException e) {
				}
			}
			// Out-of-range choices are logged and fall back to the medium hold (5000 ms).
			switch(route_width) {
				case -1: 
					this.holdTimeAfterScroll = HOLD_TIME_AFTER_SCROLL_S;
					break;
				case 0: 
					this.holdTimeAfterScroll = HOLD_TIME_AFTER_SCROLL_M;
					break;
				case 1: 
					this.holdTimeAfterScroll = HOLD_TIME_AFTER_SCROLL_L;
					break;
				default :
					Log.w(this, "Unable to set \"hold time after scroll\" to %d (not in range). Ignoring...", route_width);
					this.holdTimeAfterScroll = HOLD_TIME_AFTER_SCROLL_M;
					break;
			}
	}
	
	/**
	 * Prepare and add all the overlays
	 */
	@SuppressLint("NewApi")
	private void setOverlays() {
		// Render this view with a software layer
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		planeOverlay = new PlaneMapOverlay(context);
		planeOverlay.setEnabled(true);

		int c;

		// Colour preferences that do not exist yet are seeded from resource colours, so the colour
		// pickers and the overlays start from the same values.
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
		SharedPreferences.Editor e = sharedPreferences.edit();
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_track_color))) {
			// We need to set some color values
			e.putInt(context.getString(R.string.pref_key_map_track_color),
					context.getResources().getColor(TRACK_COLOR));
		}
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_flight_plan_color))) {
			e.putInt(context.getString(R.string.pref_key_map_flight_plan_color),
					context.getResources().getColor(FP_COLOR));
		}
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_goto_color))) {
			e.putInt(context.getString(R.string.pref_key_map_goto_color),
					context.getResources().getColor(GOTO_COLOR));
		}
		// A generic point colour, if stored, seeds all three point categories. -1 is treated as
		// absent here.
		c = sharedPreferences.getInt(context.getString(R.string.pref_key_map_point_color), -1);

		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_af_point_color))) {
			e.putInt(context.getString(R.string.pref_key_map_af_point_color),
					(c != -1)? c : context.getResources().getColor(AF_POINTS_COLOR));
		}
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_rnav_point_color))) {
			e.putInt(context.getString(R.string.pref_key_map_rnav_point_color),
					(c != -1)? c : context.getResources().getColor(RNAV_POINTS_COLOR));
		}
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_other_point_color))) {
			e.putInt(context.getString(R.string.pref_key_map_other_point_color),
					(c != -1)? c : context.getResources().getColor(OTHER_POINTS_COLOR));
		}
		if(!sharedPreferences.contains(context.getString(R.string.pref_key_map_compass_color))) {
			e.putInt(context.getString(R.string.pref_key_map_compass_color),
					context.getResources().getColor(COMPASS_COLOR));
		}
		// apply updates the in-memory preferences at once, so the getInt calls below already see
		// the seeded colours.
		e.apply();

		trackOverlay = new FpAndTrackMapOverlay(context);
		trackOverlay.setEnabled(true);
		trackOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_track_color),
						context.getResources().getColor(TRACK_COLOR)));
		trackOverlay.setAlpha(TRACK_ALPHA);

		fpOverlay = new FpAndTrackMapOverlay(context);
		fpOverlay.setEnabled(true);
		fpOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_flight_plan_color),
						context.getResources().getColor(FP_COLOR)));
		fpOverlay.setAlpha(FP_ALPHA);

		gotoOverlay = new FpAndTrackMapOverlay(context);
		gotoOverlay.setEnabled(false);
		gotoOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_goto_color),
						context.getResources().getColor(GOTO_COLOR)));
		gotoOverlay.setAlpha(FP_ALPHA);

		afPointsOverlay = new DbPointsMapOverlay(context);
		afPointsOverlay.setEnabled(true);
		afPointsOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_af_point_color),
						context.getResources().getColor(AF_POINTS_COLOR)));
		afPointsOverlay.setPointTypes(DataHelper.AIRFIELDS_TYPES);

		rNavPointsOverlay = new DbPointsMapOverlay(context);
		rNavPointsOverlay.setEnabled(true);
		rNavPointsOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_rnav_point_color),
						context.getResources().getColor(RNAV_POINTS_COLOR)));
		rNavPointsOverlay.setPointTypes(DataHelper.RNAV_TYPES);

		otherPointsOverlay = new DbPointsMapOverlay(context);
		otherPointsOverlay.setEnabled(true);
		otherPointsOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_other_point_color),
						context.getResources().getColor(OTHER_POINTS_COLOR)));
		otherPointsOverlay.setPointTypes(DataHelper.OTHER_WP_TYPES);

		this.compassOverlay = new CompassOverlay(context);
		compassOverlay.setColor(sharedPreferences.getInt(context.getString(R.string.pref_key_map_compass_color),
				context.getResources().getColor(COMPASS_COLOR)));
		compassOverlay.setEnabled(true);
		
		airspaceOverlay = new AirspaceOverlay(context);
		
		// Must come after all overlays exist, since it sets their sizes.
		reloadSizesFromPrefs();
		
		// Overlays draw in list order: airspaces at the bottom, then points, routes and compass,
		// with the plane on top.
		getOverlays().add(airspaceOverlay);
		getOverlays().add(afPointsOverlay);
		getOverlays().add(rNavPointsOverlay);
		getOverlays().add(otherPointsOverlay);
		getOverlays().add(fpOverlay);
		getOverlays().add(gotoOverlay);
		getOverlays().add(trackOverlay);
		getOverlays().add(compassOverlay);
		getOverlays().add(planeOverlay);

		// The map is set non-clickable and non-focusable, leaving touch handling to the
		// multi-touch controls.
		getController().setZoom(DEFAULT_ZOOM_LEVEL);
	    setMultiTouchControls(true);
	    setClickable(false);
	    setFocusable(false);
	    
	    // Set correct enabling...
	    trackOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_track), true));
		fpOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
		gotoOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_flight_plan), true));
		compassOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_compass), true));
		
		// First check general flag
		boolean bg_flag = sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_points), true);
		// The general show-points flag serves only as the default for a category whose own key has
		// never been stored.
		afPointsOverlay.setEnabled(
				sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_afads), bg_flag));
	    rNavPointsOverlay.setEnabled(
	    		sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_rnav),bg_flag));
	    otherPointsOverlay.setEnabled(
	    		sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_others),bg_flag));
	    
	    airspaceOverlay.setEnabled(sharedPreferences.getBoolean(context.getString(R.string.pref_key_show_airspaces), true));
	}

	
	
	/**
	 * Add listeners for the map
	 */
	private void setListeners() {
		SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
	    // Registered after setOverlays because the listener dereferences the overlays it builds.
	    sharedPreferences.registerOnSharedPreferenceChangeListener(this.prefChangeListener);
	    // The internal listener goes to the parent directly, because this class's setMapListener
	    // only stores an external one.
	    super.setMapListener(mapListener);
	}

}
