package com.zalrito.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.map.airspaces.Airspace;
import com.zalrito.utils.FileUtils;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A flight plan (legs, name, planning times, plane) and, while it runs, the live navigation along
 * it: position, current leg, distances, bearings, times, vertical navigation, track and airspace
 * alerts.
 * <p>
 * Modes: 0 idle, 1 free flight, 2 flight plan, 3 goto, 4 direct-to.
 * <p>
 * Fields for the gauges ({@link #getDataTypeForField(String)}): altitude, leg_altitude,
 * to_altitude, target_altitude, constrained_to_altitude, next_leg_altitude (display altitude
 * unit); bearing, bearing_to_next, leg_course, next_leg_course (degrees); course_dev, leg_distance
 * (to the TO point), next_leg_distance, fly_distance (display distance unit); speed (display speed
 * unit); fix_accuracy (m); vnav_mode, vnav_alert, mode (long); has_fix, fix_has_speed,
 * fix_has_bearing, fix_has_altitude, has_vnav (boolean); from_name, from_desc, to_name, to_desc,
 * next_leg_to_name, next_leg_to_desc (String); ete, eta, fly_time, time (time in ms); location,
 * flight_plan, track, from, to (Object).
 * <p>
 * Flight plans are saved as Java-serialised Navigation objects (.fpn files): only the name, the
 * legs and the planning times are written; the plane and the live state are not.
 */
public class Navigation implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Written first by writeObject and read first by readObject.
	 */
	private static int CLASS_VERSION = 1;

	public static final int MODE_IDLE = 0;
	public static final int MODE_FREE_FLIGHT = 1;
	public static final int MODE_FLIGHT_PLAN = 2;
	public static final int MODE_GOTO = 3;
	public static final int MODE_DIRECT_TO = 4;

	public static final int FIELD_TYPE_LONG = 0;
	public static final int FIELD_TYPE_FLOAT = 1;
	public static final int FIELD_TYPE_DOUBLE = 2;
	public static final int FIELD_TYPE_STRING = 3;
	public static final int FIELD_TYPE_TIME = 4;
	public static final int FIELD_TYPE_BOOLEAN = 5;
	public static final int FIELD_TYPE_OBJECT = 100;
	public static final int FIELD_TYPE_UNKNOWN = -1;

	/**
	 * Defaults in ms: taxi 10 min, approach 5 min, safety margin 30 min.
	 */
	private static final long DEFAULT_TAXI_TIME = 10 * 60 * 1000;
	private static final long DEFAULT_APPROACH_TIME = 5 * 60 * 1000;
	private static final long DEFAULT_SECURITY_MARGIN_TIME = 30 * 60 * 1000;
	/**
	 * Share of the fly time added for wind: 90 min flown gives a 9 min margin.
	 */
	private static final float WIND_MARGIN = 0.1f;

	/** A fix older than this is lost. */
	private static final long FIX_TIMEOUT = 10 * 1000;
	/** Ground speed (kt) from which the plane is flying. */
	private static final float FLYING_SPEED = 50f;
	/** The projected path is checked every so many seconds for airspace warnings. */
	private static final int AIRSPACE_PROJECTION_STEP = 30;
	/** Relative margin on a leg's length for its altitude changes, as the plane uses it. */
	private static final float ALT_CHANGE_DISTANCE_TOLERANCE = 0.1f;

	public static final Parcelable.Creator<Navigation> CREATOR = new Parcelable.Creator<Navigation>() {
		public Navigation createFromParcel(Parcel in) {
			return new Navigation(in);
		}

		public Navigation[] newArray(int size) {
			return new Navigation[size];
		}
	};

	// Flight plan data
	private String name = null;
	private ArrayList<Leg> flightPlan = new ArrayList<Leg>();
	private long taxiTime = DEFAULT_TAXI_TIME;
	private long approachTime = DEFAULT_APPROACH_TIME;
	private long securityMarginTime = DEFAULT_SECURITY_MARGIN_TIME;
	/**
	 * Neither field goes into a .fpn file. The plane does travel in the parcel, the context never
	 * does.
	 */
	private transient Plane plane = null;
	private transient Context context = null;

	// Live navigation
	private transient boolean running;
	/**
	 * Live state is transient. initLiveState rebuilds it after every kind of deserialisation.
	 */
	private transient int mode;
	private transient FALocation location;
	private transient long lastFixReceived;
	private transient int currentLegIndex;
	private transient Leg gotoLeg;
	private transient double distanceToNext;
	private transient float bearingToNext;
	private transient double distanceFromPrev;
	private transient double courseDeviation;
	private transient long estTimeEnRoute;
	private transient Plane.VNavState vNavState;
	private transient boolean recordTrack;
	private transient int recordTrackInterval;
	private transient long lastTrackTime;
	private transient ArrayList<FALocation> track;
	private transient long flightStart;
	private transient long lastFlyingFixTime;
	private transient double flyDistance;
	private transient FALocation lastFlyingLocation;
	private transient ArrayList<Alert> alerts;
	private transient SparseArray<Airspace> inAirspaces;
	private transient Map<Integer, Alert> airspaceAlerts;
	private transient Map<String, List<Airspace>> airspaceTiles;

	public Navigation(Context context) {
		this.context = context;
		initLiveState();
	}

	private Navigation(Parcel in) {
		name = in.readString();
		// The reads must follow the order of writeToParcel. The vnav profile is computed only once
		// the plane has been read, since it needs the plane.
		flightPlan = in.createTypedArrayList(Leg.CREATOR);
		taxiTime = in.readLong();
		approachTime = in.readLong();
		securityMarginTime = in.readLong();
		plane = in.readParcelable(Plane.class.getClassLoader());
		initLiveState();
		computeVNavProfile();
	}

	private void initLiveState() {
		// A plan read back as null becomes an empty list, so the rest of the class can rely on a
		// list.
		if (flightPlan == null)
			flightPlan = new ArrayList<Leg>();
		running = false;
		mode = MODE_IDLE;
		currentLegIndex = -1;
		recordTrackInterval = 10;
		track = new ArrayList<FALocation>();
		alerts = new ArrayList<Alert>();
		inAirspaces = new SparseArray<Airspace>();
		airspaceAlerts = new HashMap<Integer, Alert>();
		airspaceTiles = new HashMap<String, List<Airspace>>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeTypedList(flightPlan);
		out.writeLong(taxiTime);
		out.writeLong(approachTime);
		out.writeLong(securityMarginTime);
		out.writeParcelable(plane, flags);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		Log.v(this, "Serialising \"%s\" (v%d).", Navigation.class.getSimpleName(), CLASS_VERSION);
		out.writeInt(CLASS_VERSION);
		// readObject reads these in this order, so both methods must change together or saved .fpn
		// files stop loading.
		out.writeObject(name);
		out.writeLong(taxiTime);
		out.writeLong(approachTime);
		out.writeLong(securityMarginTime);
		out.writeObject(flightPlan);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The version is only logged: the fields are read in the same layout whatever it is.
		int serialClassVersion = in.readInt();
		Log.v(this, "Deserialising \"%s\" (v%d).", Navigation.class.getSimpleName(), serialClassVersion);
		name = (String) in.readObject();
		taxiTime = in.readLong();
		approachTime = in.readLong();
		securityMarginTime = in.readLong();
		flightPlan = (ArrayList<Leg>) in.readObject();
		// No vnav profile here, since the plane is not serialised. setPlane computes it.
		initLiveState();
	}

	// ------------------------------------------------------------------------------------------
	// Data
	// ------------------------------------------------------------------------------------------

	public void setContext(Context context) {
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Leg> getFlightPlan() {
		return flightPlan;
	}

	public void setFlightPlan(ArrayList<Leg> flightPlan) {
		// A null plan becomes empty. Old leg indices mean nothing in the new plan, so the current
		// leg is forgotten.
		this.flightPlan = flightPlan != null ? flightPlan : new ArrayList<Leg>();
		currentLegIndex = -1;
		computeVNavProfile();
	}

	public int getLegCount() {
		return flightPlan.size();
	}

	public Leg getLeg(int index) {
		return flightPlan.get(index);
	}

	public int indexOf(Leg leg) {
		return flightPlan.indexOf(leg);
	}

	public void addLeg(Leg leg) {
		flightPlan.add(leg);
		computeVNavProfile();
	}

	public Plane getPlane() {
		return plane;
	}

	public void setPlane(Plane plane) {
		this.plane = plane;
		computeVNavProfile();
	}

	public long getTaxiTime() {
		return taxiTime;
	}

	public long getApproachTime() {
		return approachTime;
	}

	public long getSecurityMarginTime() {
		return securityMarginTime;
	}

	// ------------------------------------------------------------------------------------------
	// Editing. A leg index also names the point the leg goes to; -1 names the departure.
	// ------------------------------------------------------------------------------------------

	/** Point k of the plan: 0 is the departure, k is the TO point of leg k-1. */
	private Waypoint getPoint(int k) {
		// k runs from 0 to the leg count, and the plan must not be empty.
		return k == 0 ? flightPlan.get(0).getFrom() : flightPlan.get(k - 1).getTo();
	}

	/**
	 * Point k is both the TO of leg k-1 and the FROM of leg k, so both are set. The departure (k =
	 * 0) has only the FROM, the arrival (k = size) only the TO.
	 */
	private void setPoint(int k, Waypoint wp) {
		if (k > 0)
			flightPlan.get(k - 1).setTo(wp);
		if (k < flightPlan.size())
			flightPlan.get(k).setFrom(wp);
	}

	/**
	 * Inserts the waypoint as the TO point of leg legIndex: the leg that went there now starts from
	 * the new waypoint. legIndex equal to the leg count appends a leg at the end, -1 puts the
	 * waypoint before the departure.
	 * 
	 * @return the index of the leg that goes to the new waypoint (-1 when it became the departure).
	 */
	public int insertWaypoint(Waypoint waypoint, int legIndex) {
		// Nothing is inserted into an empty plan or for a null waypoint.
		if (flightPlan.size() == 0 || waypoint == null)
			return -1;
		int r;
		if (legIndex >= flightPlan.size()) {
			Leg last = flightPlan.get(flightPlan.size() - 1);
			Leg leg = new Leg(last.getTo(), waypoint);
			// The new leg takes the cruise altitude of the leg it is attached to.
			leg.setCruiseAltitude(last.getCruiseAltitude(Units.AltitudeUnit.FT));
			flightPlan.add(leg);
			r = flightPlan.size() - 1;
		} else if (legIndex < 0) {
			Leg first = flightPlan.get(0);
			Leg leg = new Leg(waypoint, first.getFrom());
			leg.setCruiseAltitude(first.getCruiseAltitude(Units.AltitudeUnit.FT));
			flightPlan.add(0, leg);
			// A leg in front shifts every index by one, so the current leg index follows.
			if (currentLegIndex >= 0)
				currentLegIndex++;
			r = -1;
		} else {
			Leg old = flightPlan.get(legIndex);
			Leg leg = new Leg(old.getFrom(), waypoint);
			leg.setCruiseAltitude(old.getCruiseAltitude(Units.AltitudeUnit.FT));
			// The old leg moves to legIndex + 1. When legIndex was the current leg, the index
			// stays put, so the new leg to the inserted waypoint becomes current.
			old.setFrom(waypoint);
			flightPlan.add(legIndex, leg);
			if (legIndex < currentLegIndex)
				currentLegIndex++;
			r = legIndex;
		}
		computeVNavProfile();
		return r;
	}

	/**
	 * Inserts the waypoint where it lengthens the route the least.
	 * 
	 * @return the index of the leg that goes to the new waypoint, or -1.
	 */
	public int insertWaypoint(Waypoint waypoint) {
		if (flightPlan.size() == 0 || waypoint == null)
			return -1;
		// The first candidate is appending at the arrival, whose detour is just the distance from
		// the arrival. Placing the waypoint before the departure is never chosen.
		int best = flightPlan.size();
		double bestDetour = getPoint(flightPlan.size()).distanceTo(waypoint, Units.DistanceUnit.NM);
		for (int i = 0; i < flightPlan.size(); i++) {
			Leg leg = flightPlan.get(i);
			// Extra length if the leg went through the waypoint. For a 10 nm leg and a waypoint 6
			// nm from both ends, the detour is 2 nm.
			double detour = leg.getFrom().distanceTo(waypoint, Units.DistanceUnit.NM)
					+ waypoint.distanceTo(leg.getTo(), Units.DistanceUnit.NM)
					- leg.getDistance(Units.DistanceUnit.NM);
			// Strictly smaller, so on a tie the earlier candidate stays.
			if (detour < bestDetour) {
				bestDetour = detour;
				best = i;
			}
		}
		return insertWaypoint(waypoint, best);
	}

	/**
	 * Removes the TO point of leg legIndex (-1: the departure); the legs on each side are joined.
	 */
	public void removeWaypoint(int legIndex) {
		// k is the point index. -1 gives the departure (k = 0), and the last leg gives the arrival
		// (k = size).
		int k = legIndex + 1;
		if (flightPlan.size() == 0 || k < 0 || k > flightPlan.size())
			return;
		if (k == flightPlan.size()) {
			flightPlan.remove(flightPlan.size() - 1);
		} else if (k == 0) {
			flightPlan.remove(0);
		} else {
			// The leg after the removed point now starts where the leg before it started. That leg
			// keeps its own altitudes.
			flightPlan.get(k).setFrom(flightPlan.get(k - 1).getFrom());
			flightPlan.remove(k - 1);
		}
		// In every branch, the removed leg is leg max(legIndex, 0). The current index moves down
		// only when that leg was before it.
		if (Math.max(legIndex, 0) < currentLegIndex)
			currentLegIndex--;
		computeVNavProfile();
	}

	/**
	 * Swaps the TO point of leg legIndex with the point before it.
	 * 
	 * @return the new leg index of the moved point.
	 */
	public int moveWaypointUp(int legIndex) {
		int k = legIndex + 1;
		// The departure (k = 0) has no point before it.
		if (k < 1 || k > flightPlan.size())
			return legIndex;
		swapPoints(k - 1, k);
		return legIndex - 1;
	}

	/**
	 * Swaps the TO point of leg legIndex (-1: the departure) with the point after it.
	 * 
	 * @return the new leg index of the moved point.
	 */
	public int moveWaypointDown(int legIndex) {
		int k = legIndex + 1;
		// The arrival (k = size) has no point after it.
		if (k < 0 || k >= flightPlan.size())
			return legIndex;
		swapPoints(k, k + 1);
		return legIndex + 1;
	}

	/** Swaps two points; their arrival altitudes go with them. */
	private void swapPoints(int k1, int k2) {
		Waypoint p1 = getPoint(k1);
		Waypoint p2 = getPoint(k2);
		setPoint(k1, p2);
		setPoint(k2, p1);
		// The departure has no arrival altitude. When it takes part in the swap, no altitude
		// moves.
		if (k1 > 0) {
			Leg l1 = flightPlan.get(k1 - 1), l2 = flightPlan.get(k2 - 1);
			int alt = l1.getToAltitude(Units.AltitudeUnit.FT);
			l1.setToAltitude(l2.getToAltitude(Units.AltitudeUnit.FT));
			l2.setToAltitude(alt);
		}
		computeVNavProfile();
	}

	/**
	 * Reverses the flight plan: legs are flown the other way in reverse order, each keeping its
	 * cruise altitude, and the arrival altitudes stay with their points.
	 */
	public void revert() {
		ArrayList<Leg> reverted = new ArrayList<Leg>();
		for (int i = flightPlan.size() - 1; i >= 0; i--) {
			Leg leg = flightPlan.get(i);
			// Leg i reversed ends where leg i-1 ended, so it takes that leg's arrival altitude.
			// The reversed last leg ends at the departure and has none. The old arrival altitude
			// of the plan is not kept.
			Leg r = new Leg(leg.getTo(), leg.getFrom());
			r.setCruiseAltitude(leg.getCruiseAltitude(Units.AltitudeUnit.FT));
			if (i > 0)
				r.setToAltitude(flightPlan.get(i - 1).getToAltitude(Units.AltitudeUnit.FT));
			r.setComments(leg.getComments());
			reverted.add(r);
		}
		flightPlan = reverted;
		currentLegIndex = -1;
		computeVNavProfile();
	}

	/**
	 * True if the waypoint is one of the plan's points (within 0.1 nm).
	 */
	public boolean containsWaypoint(Waypoint waypoint) {
		if (flightPlan.size() == 0)
			return false;
		return NavigationUtils.flighPlanContainsWaypoint(flightPlan, waypoint, 0.1f);
	}

	public void setToWptName(int legIndex, String name) {
		flightPlan.get(legIndex).getTo().setName(name);
		if (legIndex + 1 < flightPlan.size())
			flightPlan.get(legIndex + 1).getFrom().setName(name);
	}

	public void setToWptDescription(int legIndex, String description) {
		flightPlan.get(legIndex).getTo().setDescription(description);
		if (legIndex + 1 < flightPlan.size())
			flightPlan.get(legIndex + 1).getFrom().setDescription(description);
	}

	private static int toFeet(int altitude, Units.AltitudeUnit unit) {
		// Any unit but FT is taken as metres, and the result is truncated: 1000 m gives 3280 ft.
		return unit == Units.AltitudeUnit.FT ? altitude : (int) (altitude / 0.3048f);
	}

	public void setCruiseAltitude(int legIndex, int altitude, Units.AltitudeUnit unit) {
		flightPlan.get(legIndex).setCruiseAltitude(toFeet(altitude, unit));
		computeVNavProfile();
	}

	public void setCruiseAltitude(Leg leg, int altitude, Units.AltitudeUnit unit) {
		int i = flightPlan.indexOf(leg);
		if (i != -1)
			setCruiseAltitude(i, altitude, unit);
	}

	public void setToAltitude(int legIndex, int altitude, Units.AltitudeUnit unit) {
		flightPlan.get(legIndex).setToAltitude(toFeet(altitude, unit));
		computeVNavProfile();
	}

	public void setToAltitude(Leg leg, int altitude, Units.AltitudeUnit unit) {
		int i = flightPlan.indexOf(leg);
		if (i != -1)
			setToAltitude(i, altitude, unit);
	}

	// ------------------------------------------------------------------------------------------
	// Totals
	// ------------------------------------------------------------------------------------------

	/** Total distance, in the display distance unit. */
	public double getTotalDistance() {
		double d = 0;
		for (Leg leg : flightPlan)
			d += leg.getDistance(FALocation.getDistanceUnit());
		return d;
	}

	/** Sum of the legs' estimated times (ms). */
	public long getTotalFlyTime() {
		long t = 0;
		for (Leg leg : flightPlan)
			t += leg.getEte();
		return t;
	}

	public long getTotalWindMarginTime() {
		// Ten per cent: a 2 h fly time (7,200,000 ms) gives 720,000 ms.
		return (long) (getTotalFlyTime() * WIND_MARGIN);
	}

	/** One approach at the arrival and one at each touch-and-go or full-stop landing on the way. */
	public long getTotalApproachTime() {
		if (flightPlan.size() == 0)
			return 0;
		int approaches = 1;
		// The last leg is left out, as its arrival is the approach already counted. Three legs
		// with a touch-and-go on leg 0 give 2 approaches, 10 min by default.
		for (int i = 0; i < flightPlan.size() - 1; i++)
			if (flightPlan.get(i).isDoTouchAndGo() || flightPlan.get(i).isDoFullLanding())
				approaches++;
		return approaches * approachTime;
	}

	/** One taxi for the flight and one more at each full-stop landing on the way. */
	public long getTotalTaxiTime() {
		if (flightPlan.size() == 0)
			return 0;
		int taxis = 1;
		// Three legs with a full stop on leg 1 give 2 taxis, 20 min by default.
		for (int i = 0; i < flightPlan.size() - 1; i++)
			if (flightPlan.get(i).isDoFullLanding())
				taxis++;
		return taxis * taxiTime;
	}

	/** Fly time, wind margin, approaches and taxi (the safety margin is not flown). */
	public long getTotalBlockTime() {
		// The safety margin is shown on its own row in the summary and is not part of this sum.
		return getTotalFlyTime() + getTotalWindMarginTime() + getTotalApproachTime() + getTotalTaxiTime();
	}

	public List<TableRow> getSummaryTableRows(Context ctx) {
		List<TableRow> rows = new ArrayList<TableRow>();
		rows.add(summaryRow(ctx, R.string.nav_summary_distance,
				String.format("%.1f %s", getTotalDistance(), FALocation.getDispayedDistanceUnit())));
		rows.add(summaryRow(ctx, R.string.nav_summary_fly_time, UtilFormatter.formatEte(getTotalFlyTime())));
		rows.add(summaryRow(ctx, R.string.nav_summary_wind_margin, UtilFormatter.formatEte(getTotalWindMarginTime())));
		rows.add(summaryRow(ctx, R.string.nav_summary_approach_taxi,
				UtilFormatter.formatEte(getTotalApproachTime() + getTotalTaxiTime())));
		rows.add(summaryRow(ctx, R.string.nav_summary_security_margin, UtilFormatter.formatEte(securityMarginTime)));
		rows.add(summaryRow(ctx, R.string.nav_summary_block_time, UtilFormatter.formatEte(getTotalBlockTime())));
		return rows;
	}

	private TableRow summaryRow(Context ctx, int labelId, String value) {
		TableRow row = new TableRow(ctx);
		TextView label = new TextView(ctx);
		label.setText(labelId);
		TextView val = new TextView(ctx);
		val.setText(value);
		val.setPadding(20, 0, 0, 0);
		row.addView(label);
		row.addView(val);
		return row;
	}

	public String getDeparture() {
		return flightPlan.size() > 0 ? flightPlan.get(0).getFrom().getName() : null;
	}

	public String getArrival() {
		return flightPlan.size() > 0 ? flightPlan.get(flightPlan.size() - 1).getTo().getName() : null;
	}

	/**
	 * A name for the flight: its start date and time (UTC), then departure and arrival when there
	 * is a flight plan. Used as the name of the exported track file.
	 */
	public String getFlightName() {
		long start = flightStart != 0 ? flightStart : System.currentTimeMillis();
		// UTC and Locale.US keep the name the same whatever the device's zone and language.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String s = f.format(new java.util.Date(start));
		if (flightPlan.size() > 0)
			s += String.format("_%s-%s", getDeparture(), getArrival()).replaceAll("[^A-Za-z0-9_.-]", "");
		return s;
	}

	// ------------------------------------------------------------------------------------------
	// Vertical navigation planning
	// ------------------------------------------------------------------------------------------

	/**
	 * True if the flight plan has altitudes to fly.
	 */
	public boolean hasVNav() {
		// 0 stands for "not set" for cruise, arrival and constrained altitudes throughout.
		for (Leg leg : flightPlan)
			if (leg.getCruiseAltitude(Units.AltitudeUnit.FT) != 0)
				return true;
		return false;
	}

	/** Altitude (ft) at the end of leg i: its arrival altitude, its constraint, or its cruise. */
	private int getArrivalAltitude(int i) {
		Leg leg = flightPlan.get(i);
		// Precedence: the arrival altitude set by the pilot, then the computed constraint, then
		// the cruise.
		if (leg.getToAltitude(Units.AltitudeUnit.FT) != 0)
			return leg.getToAltitude(Units.AltitudeUnit.FT);
		if (leg.getConstrainedToAltitude(Units.AltitudeUnit.FT) != 0)
			return leg.getConstrainedToAltitude(Units.AltitudeUnit.FT);
		return leg.getCruiseAltitude(Units.AltitudeUnit.FT);
	}

	/** Altitude (ft) at the start of leg i: the departure elevation, or the previous arrival. */
	private int getLegFromAltitude(int i) {
		return i == 0 ? flightPlan.get(0).getFrom().getElevation(Units.AltitudeUnit.FT) : getArrivalAltitude(i - 1);
	}

	/**
	 * Works out, with the plane's performances, the planned times of the legs, the altitudes the
	 * legs before an arrival altitude must be constrained to, the altitude alerts of the legs (1:
	 * arrival altitude cannot be reached, 2: cruise altitude cannot be reached, 3: cruise altitude
	 * cannot be held between climb and descent) and the top of climb/descent markers.
	 */
	private void computeVNavProfile() {
		// Without a plane or legs, the planned times, alerts and constraints already on the legs
		// are left as they are.
		if (plane == null || flightPlan.size() == 0)
			return;
		boolean vnav = hasVNav();
		// Constraints, backwards: a leg without its own arrival altitude is constrained when the
		// next leg cannot reach its arrival altitude from there.
		for (int i = flightPlan.size() - 1; i >= 0; i--) {
			Leg leg = flightPlan.get(i);
			// Every constraint is cleared first, so one that a change made obsolete does not
			// survive. The last leg and legs with their own arrival altitude are never
			// constrained.
			leg.setConstrainedToAltitude(0);
			if (!vnav || i == flightPlan.size() - 1 || leg.getToAltitude(Units.AltitudeUnit.FT) != 0)
				continue;
			Leg next = flightPlan.get(i + 1);
			int nextArrival = getArrivalAltitude(i + 1);
			int here = leg.getCruiseAltitude(Units.AltitudeUnit.FT);
			double dist = next.getDistance(Units.DistanceUnit.NM);
			// Backwards because leg i's constraint depends on leg i+1's arrival altitude, which
			// may itself have just been constrained.
			if (nextArrival != here && plane.getDistanceToChangeAltitude(here, nextArrival) > dist) {
				leg.setConstrainedToAltitude(plane.getFromAltitudeForDistance(nextArrival > here, nextArrival, dist));
			}
		}
		// Alerts, planned times and markers, forwards.
		for (int i = 0; i < flightPlan.size(); i++) {
			Leg leg = flightPlan.get(i);
			Waypoint from = leg.getFrom();
			Waypoint to = leg.getTo();
			int cruise = leg.getCruiseAltitude(Units.AltitudeUnit.FT);
			// A leg without cruise altitude (or a plan without any) is timed as plain cruise, with
			// no alert or markers.
			if (!vnav || cruise == 0) {
				leg.setVNavAlert(0);
				leg.setCruiseAltAcquired(null);
				leg.setLeaveCruiseAlt(null);
				leg.setEte(plane.getEstimatedCruiseTime(from, to));
				continue;
			}
			int fromAlt = getLegFromAltitude(i);
			int arrival = getArrivalAltitude(i);
			// The leg's length plus 10 %: a 20 nm leg allows 22 nm of altitude change.
			double dist = leg.getDistance(Units.DistanceUnit.NM) * (1.0 + ALT_CHANGE_DISTANCE_TOLERANCE);
			double toCruise = plane.getDistanceToChangeAltitude(fromAlt, cruise);
			double fromCruise = arrival != cruise ? plane.getDistanceToChangeAltitude(cruise, arrival) : 0;
			int alert = 0;
			// The first matching case wins. For example, with 22 nm usable, 12 nm to reach cruise
			// and 12 nm down to arrival, the alert is 3.
			if (arrival != fromAlt && plane.getDistanceToChangeAltitude(fromAlt, arrival) > dist)
				alert = 1;
			else if (toCruise > dist)
				alert = 2;
			else if (toCruise + fromCruise > dist)
				alert = 3;
			leg.setVNavAlert(alert);
			// 0 tells getVNavState there is no altitude change at the end of the leg.
			int toAlt = arrival != cruise ? arrival : 0;
			// Planned from the FROM point itself, as if the plane were there at the leg's start
			// altitude.
			Plane.VNavState vs = plane.getVNavState(from, from, to, fromAlt, cruise, fromAlt, toAlt);
			leg.setEte(vs.ete);
			leg.setActualToAltitude((int) vs.finalAltitude);
			leg.setCruiseAltAcquired(vs.topAcqCruise);
			leg.setLeaveCruiseAlt(vs.topAcqArrival);
		}
		NavigationUtils.log(flightPlan);
	}

	// ------------------------------------------------------------------------------------------
	// Live navigation
	// ------------------------------------------------------------------------------------------

	public void start() {
		running = true;
		// A mode chosen before starting (goto, direct-to) is kept. Only idle is replaced.
		if (mode == MODE_IDLE)
			mode = flightPlan.size() > 0 ? MODE_FLIGHT_PLAN : MODE_FREE_FLIGHT;
		if (location != null)
			update();
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean hasFix() {
		// Age is measured from when the fix was received, by the device clock, not from the fix's
		// own time.
		return location != null && System.currentTimeMillis() - lastFixReceived < FIX_TIMEOUT;
	}

	public FALocation getLocation() {
		return location;
	}

	public void setRecordTrack(boolean recordTrack) {
		this.recordTrack = recordTrack;
	}

	public void setRecordTrackInterval(int seconds) {
		this.recordTrackInterval = seconds;
	}

	public ArrayList<FALocation> getTrack() {
		return track;
	}

	/**
	 * Sets the recorded track (e.g. the one of the navigation this one replaces).
	 */
	public void setRoute(ArrayList<FALocation> track) {
		if (track != null)
			this.track = track;
	}

	public long getFlightStart() {
		return flightStart;
	}

	/** Time flown since the flight started (ms). */
	public long getFlyTime() {
		return flightStart != 0 ? lastFlyingFixTime - flightStart : 0;
	}

	/** Distance flown since the flight started (km). */
	public double getFlyDistance() {
		return flyDistance;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		// With the index at -1, sequence() looks for the closest leg at the next update.
		if (mode == MODE_FLIGHT_PLAN) {
			gotoLeg = null;
			currentLegIndex = -1;
		} else if (mode == MODE_FREE_FLIGHT || mode == MODE_IDLE) {
			gotoLeg = null;
			setCurrentLegIndex(-1);
		}
		if (location != null)
			update();
	}

	/** Goto the same target again, from the present position. */
	public void setGoto() {
		if (gotoLeg != null)
			setGoto(gotoLeg.getTo());
	}

	public void setGoto(Waypoint waypoint) {
		setCurrentLegIndex(-1);
		// Without a position, the FROM is left null. sequence() fills it with the first fix.
		gotoLeg = new Leg(location != null ? positionWaypoint() : null, waypoint);
		mode = MODE_GOTO;
		if (location != null)
			update();
	}

	/** Fly straight from the present position to the TO point of the leg, then go on with the plan. */
	public void setDirectTo(Leg leg) {
		int i = flightPlan.indexOf(leg);
		if (i == -1)
			return;
		// The plan's current leg is kept, so the plan resumes after the direct-to target.
		setCurrentLegIndex(i);
		gotoLeg = new Leg(location != null ? positionWaypoint() : null, leg.getTo());
		mode = MODE_DIRECT_TO;
		if (location != null)
			update();
	}

	private Waypoint positionWaypoint() {
		Waypoint wp = new Waypoint(location.getLatitude(), location.getLongitude(), null, null);
		wp.setType(Waypoint.TYPE_USER);
		return wp;
	}

	private void setCurrentLegIndex(int index) {
		// Only one leg at a time carries the current flag.
		if (currentLegIndex >= 0 && currentLegIndex < flightPlan.size() && currentLegIndex != index)
			flightPlan.get(currentLegIndex).setCurrent(false);
		currentLegIndex = index;
		if (index >= 0 && index < flightPlan.size())
			flightPlan.get(index).setCurrent(true);
	}

	public Leg getCurrentLeg() {
		// In goto and free flight the index may still be set, but there is no current leg.
		if ((mode == MODE_FLIGHT_PLAN || mode == MODE_DIRECT_TO) && currentLegIndex >= 0 && currentLegIndex < flightPlan.size())
			return flightPlan.get(currentLegIndex);
		return null;
	}

	public int getCurrentLegIndex() {
		return getCurrentLeg() != null ? currentLegIndex : -1;
	}

	public Leg getNextLeg() {
		if (getCurrentLeg() != null && currentLegIndex + 1 < flightPlan.size())
			return flightPlan.get(currentLegIndex + 1);
		return null;
	}

	public Waypoint getFrom() {
		if (mode == MODE_GOTO || mode == MODE_DIRECT_TO)
			return gotoLeg != null ? gotoLeg.getFrom() : null;
		Leg leg = getCurrentLeg();
		return leg != null ? leg.getFrom() : null;
	}

	public Waypoint getTo() {
		if (mode == MODE_GOTO || mode == MODE_DIRECT_TO)
			return gotoLeg != null ? gotoLeg.getTo() : null;
		Leg leg = getCurrentLeg();
		return leg != null ? leg.getTo() : null;
	}

	/** Altitude of the plane, in the display altitude unit. */
	public double getAltitude() {
		return location != null ? location.getAltitude() : 0;
	}

	public double getRawAltitude(Units.AltitudeUnit unit) {
		return location != null ? location.getRawAltitude(unit) : 0;
	}

	/** Altitude the plane should be at now, in the display altitude unit (0 without vnav). */
	public double getTargetAltitude() {
		double ft = vNavState != null ? vNavState.targetAltitude : 0;
		return FALocation.getAltitudeUnit() == Units.AltitudeUnit.FT ? ft : ft * 0.3048;
	}

	public float getBearingToNext() {
		return bearingToNext;
	}

	/** Distance to the TO point, in the display distance unit. */
	public double getDistanceToNext() {
		return distanceToNext;
	}

	/** Distance from the FROM point, in the display distance unit. */
	public double getDistanceFromPrev() {
		return distanceFromPrev;
	}

	/** Estimated time to the TO point (ms). */
	public long getEstTimeEnRoute() {
		return estTimeEnRoute;
	}

	public SparseArray<Airspace> getInAirspaces() {
		return inAirspaces;
	}

	public ArrayList<Alert> getAlerts() {
		return alerts;
	}

	/**
	 * A new position fix. While running, legs are sequenced, the flight is timed and measured,
	 * the track is recorded and airspaces are checked.
	 */
	public void setLocation(Location l) {
		location = new FALocation(l);
		lastFixReceived = System.currentTimeMillis();
		if (running)
			update();
	}

	private void update() {
		// A fix without a time falls back to the device clock.
		long fixTime = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();

		// Flight time and distance
		if (location.hasSpeed() && location.getSpeed(Units.SpeedUnit.KT) >= FLYING_SPEED) {
			// The flight starts at the first fix at 50 kt or more.
			if (flightStart == 0)
				flightStart = fixTime;
			// Distance only adds up between fast fixes. A slower stretch counts as the straight
			// line between the fast fixes around it.
			if (lastFlyingLocation != null)
				flyDistance += lastFlyingLocation.distanceTo(location, Units.DistanceUnit.KM);
			lastFlyingLocation = location;
			lastFlyingFixTime = fixTime;
		}

		// Track
		if (recordTrack && (track.size() == 0 || fixTime - lastTrackTime >= recordTrackInterval * 1000L)) {
			// The first fix is always recorded, then one per interval. The interval is turned into
			// ms as a long.
			track.add(location);
			lastTrackTime = fixTime;
		}

		// Sequencing comes first, so distances, times and vnav refer to the leg just switched to.
		sequence();
		computeNavValues();
		checkAirspaces();
	}

	/**
	 * Finds the current leg when it is not known and moves on to the next leg once the plane has
	 * passed the TO point (crossed the line square to the leg through it).
	 */
	private void sequence() {
		if (mode == MODE_FLIGHT_PLAN && flightPlan.size() > 0) {
			if (currentLegIndex < 0 || currentLegIndex >= flightPlan.size()) {
				// A position past the arrival takes the last leg; any other negative result takes
				// the first leg.
				int i = NavigationUtils.closestLeg(location, flightPlan);
				if (i == NavigationUtils.AFTER_ARRIVAL)
					i = flightPlan.size() - 1;
				else if (i < 0)
					i = 0;
				setCurrentLegIndex(i);
			}
			Leg leg = flightPlan.get(currentLegIndex);
			// Several legs can be passed on one fix, for example after a gap in fixes. The loop
			// never goes past the last leg.
			while (currentLegIndex < flightPlan.size() - 1 && passed(leg.getFrom(), leg.getTo())) {
				Log.v(this, "Passed %s, next leg.", leg.getTo().getName());
				setCurrentLegIndex(currentLegIndex + 1);
				leg = flightPlan.get(currentLegIndex);
			}
		} else if (mode == MODE_GOTO || mode == MODE_DIRECT_TO) {
			if (gotoLeg != null && gotoLeg.getFrom() == null)
				gotoLeg.setFrom(positionWaypoint());
			// Past the direct-to target, the plan goes on with the leg after the one whose TO was
			// the target.
			if (mode == MODE_DIRECT_TO && gotoLeg != null && passed(gotoLeg.getFrom(), gotoLeg.getTo())) {
				Log.v(this, "Passed direct-to %s, resuming the flight plan.", gotoLeg.getTo().getName());
				gotoLeg = null;
				mode = MODE_FLIGHT_PLAN;
				if (currentLegIndex < flightPlan.size() - 1)
					setCurrentLegIndex(currentLegIndex + 1);
			}
		}
	}

	private boolean passed(Waypoint from, Waypoint to) {
		// Passed means being in the TO region of the point, taken along the leg's course from FROM
		// to TO.
		return to.getRegion(location, from.bearingTo(to)) == FALocation.TO_REGION;
	}

	private void computeNavValues() {
		Waypoint from = getFrom();
		Waypoint to = getTo();
		vNavState = null;
		if (to == null) {
			distanceToNext = 0;
			bearingToNext = 0;
			distanceFromPrev = 0;
			courseDeviation = 0;
			estTimeEnRoute = 0;
			return;
		}
		distanceToNext = location.distanceTo(to);
		bearingToNext = location.bearingTo(to);
		distanceFromPrev = from != null ? location.distanceTo(from) : 0;
		courseDeviation = from != null ? location.getCourseDeviation(from, to) : 0;

		Leg leg = getCurrentLeg();
		if (leg != null && plane != null && leg.getCruiseAltitude(Units.AltitudeUnit.FT) != 0) {
			int i = currentLegIndex;
			int arrival = getArrivalAltitude(i);
			int cruise = leg.getCruiseAltitude(Units.AltitudeUnit.FT);
			// For a direct-to the leg starts from the present altitude, not the planned one.
			vNavState = plane.getVNavState(from, location, to, (int) location.getAltitude(Units.AltitudeUnit.FT),
					cruise, mode == MODE_DIRECT_TO ? (int) location.getAltitude(Units.AltitudeUnit.FT) : getLegFromAltitude(i),
					arrival != cruise ? arrival : 0);
			leg.setVNavAlert(vNavState.alert);
			leg.setActualToAltitude((int) vNavState.finalAltitude);
			leg.setCruiseAltAcquired(vNavState.topAcqCruise);
			leg.setLeaveCruiseAlt(vNavState.topAcqArrival);
			estTimeEnRoute = vNavState.ete;
		} else if (plane != null) {
			estTimeEnRoute = plane.getEstimatedCruiseTime(location, to);
		} else if (location.hasSpeed() && location.getSpeed(Units.SpeedUnit.KT) > 0) {
			// Distance over speed in hours: 30 nm at 120 kt gives 0.25 h, that is 900,000 ms.
			estTimeEnRoute = (long) (location.distanceTo(to, Units.DistanceUnit.NM) / location.getSpeed(Units.SpeedUnit.KT) * 3600000);
		} else {
			estTimeEnRoute = 0;
		}

		// Estimated times of arrival over the points still to fly
		if (leg != null) {
			// The current leg uses the live estimate. Later legs add their planned times on top.
			long eta = System.currentTimeMillis() + estTimeEnRoute;
			leg.setEta(eta);
			for (int i = currentLegIndex + 1; i < flightPlan.size(); i++) {
				eta += flightPlan.get(i).getEte();
				flightPlan.get(i).setEta(eta);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// Airspaces
	// ------------------------------------------------------------------------------------------

	/**
	 * Lists the airspaces the plane is in, and raises a warning (or an alarm) for an airspace of a
	 * category the pilot chose to be warned (or alerted) about when the plane is in it or will be
	 * within the chosen delay on its present course and speed.
	 */
	private void checkAirspaces() {
		inAirspaces.clear();
		// Cleared first, so without a context the airspaces from an earlier check are not shown.
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		String warnAsp = settings.getString(context.getString(R.string.pref_key_warn_airspaces), Airspace.DEFAULT_WARN_ASP);
		String alertAsp = settings.getString(context.getString(R.string.pref_key_alert_airspaces), Airspace.DEFAULT_ALERT_ASP);
		int warnDelay = settings.getInt(context.getString(R.string.pref_key_airspace_warning_delay), Airspace.DEFAULT_WARN_DELAY);
		int alertDelay = settings.getInt(context.getString(R.string.pref_key_airspace_alert_delay), Airspace.DEFAULT_ALERT_DELAY);
		// Horizon in seconds: delays of 5 and 2 min give 300 s, so 11 positions from now to 300 s.
		int horizon = Math.max(warnDelay, alertDelay) * 60;

		// Projected positions on the present course: now, then every step up to the horizon.
		List<FALocation> path = new ArrayList<FALocation>();
		List<Integer> times = new ArrayList<Integer>();
		path.add(location);
		times.add(0);
		if (location.hasSpeed() && location.hasBearing() && location.getSpeed(Units.SpeedUnit.KT) > 0) {
			float speed = location.getSpeed(Units.SpeedUnit.KT);
			for (int s = AIRSPACE_PROJECTION_STEP; s <= horizon; s += AIRSPACE_PROJECTION_STEP) {
				// Distance is speed times time in hours: 120 kt for 30 s gives 1.0.
				FALocation p = new FALocation(FALocation.translate(location, location.getBearing(), speed * s / 3600f));
				// Projected positions keep the present altitude.
				if (location.hasAltitude())
					p.setAltitude(location.getAltitude(Units.AltitudeUnit.FT), Units.AltitudeUnit.FT);
				path.add(p);
				times.add(s);
			}
		}

		Map<Integer, Alert> concerned = new HashMap<Integer, Alert>();
		for (Airspace airspace : getAirspacesAround(path)) {
			// Semicolons on both sides stop one category from matching part of another. The
			// preference strings must list categories in that form.
			String cat = ";" + airspace.getCategory() + ";";
			boolean warn = warnAsp.contains(cat);
			boolean alert = alertAsp.contains(cat);
			for (int k = 0; k < path.size(); k++) {
				int seconds = times.get(k);
				// Only the earliest position inside the airspace counts. The loop stops there.
				if (!airspace.contains(path.get(k), true, Airspace.DEFAULT_ALTITUDE_TOLERANCE))
					continue;
				if (seconds == 0)
					inAirspaces.put(airspace.getId(), airspace);
				Alert.Type type = null;
				// When both delays apply, an alarm wins over a warning.
				if (alert && seconds <= alertDelay * 60)
					type = Alert.Type.ALARM;
				else if (warn && seconds <= warnDelay * 60)
					type = Alert.Type.WARNING;
				if (type != null) {
					Alert previous = airspaceAlerts.get(airspace.getId());
					// An alert of equal or higher priority is kept as it is, so it is not raised
					// again. Only an upgrade replaces it.
					if (previous != null && previous.getType().ordinal() >= type.ordinal()) {
						concerned.put(airspace.getId(), previous);
					} else {
						String message = seconds == 0
								? context.getString(R.string.nav_airspace_inside_format, airspace.getName(), airspace.getCategory())
								: context.getString(R.string.nav_airspace_ahead_format, airspace.getName(), airspace.getCategory(),
										(int) Math.ceil(seconds / 60.0));
						Alert a = new Alert(context, type, null, message);
						Log.i(this, "Airspace alert: %s %s", type, message);
						if (previous != null)
							alerts.remove(previous);
						alerts.add(a);
						concerned.put(airspace.getId(), a);
					}
				}
				break;
			}
		}
		// Alerts of airspaces no longer concerned are dropped.
		synchronized (alerts) {
			// Alerts of airspaces that are no longer inside or ahead are removed from the list.
			for (Map.Entry<Integer, Alert> e : airspaceAlerts.entrySet())
				if (!concerned.containsKey(e.getKey()))
					alerts.remove(e.getValue());
		}
		// From now on, only the airspaces concerned this time carry alerts.
		airspaceAlerts = concerned;
	}

	/**
	 * The airspaces of the one-degree tiles the positions are in, read from the "airspaces" dir.
	 */
	@SuppressWarnings("unchecked")
	private List<Airspace> getAirspacesAround(List<FALocation> path) {
		Map<Integer, Airspace> found = new HashMap<Integer, Airspace>();
		for (FALocation p : path) {
			// One file per degree of latitude and longitude, by floor: latitude 45.7 and longitude
			// -1.2 give "airspaces_045--02.obj".
			String file = String.format("airspaces_%03d-%03d.obj", (int) Math.floor(p.getLatitude()), (int) Math.floor(p.getLongitude()));
			List<Airspace> tile = airspaceTiles.get(file);
			// A tile that is missing or unreadable is stored as null and not read again.
			// containsKey tells it apart from a tile never looked up.
			if (tile == null && !airspaceTiles.containsKey(file)) {
				File aspFile = new File(FileUtils.getPrivateWritableDir(context, "airspaces"), file);
				if (aspFile.exists()) {
					try {
						FileInputStream fis = new FileInputStream(aspFile);
						ObjectInputStream is = new ObjectInputStream(fis);
						tile = (List<Airspace>) is.readObject();
						is.close();
						fis.close();
					} catch (Exception e) {
						Log.w(this, e, "Got %s %s while reading airspace file %s... Ignoring.", e.getClass().getSimpleName(), e.getMessage(), file);
					}
				}
				airspaceTiles.put(file, tile);
			}
			if (tile != null)
				for (Airspace a : tile)
					found.put(a.getId(), a);
		}
		// Airspaces found in several tiles appear once, by id.
		return new ArrayList<Airspace>(found.values());
	}

	// ------------------------------------------------------------------------------------------
	// Gauge feed
	// ------------------------------------------------------------------------------------------

	public int getDataTypeForField(String field) {
		// The value getters below need a non-null field: a switch on a null String throws
		// NullPointerException.
		if (field == null)
			return FIELD_TYPE_UNKNOWN;
		switch (field) {
		case "altitude":
		case "leg_altitude":
		case "to_altitude":
		case "target_altitude":
		case "constrained_to_altitude":
		case "bearing":
		case "bearing_to_next":
		case "leg_course":
		case "course_dev":
		case "fix_accuracy":
		case "leg_distance":
		case "next_leg_distance":
		case "next_leg_course":
		case "next_leg_altitude":
		case "speed":
		case "fly_distance":
			return FIELD_TYPE_DOUBLE;
		case "vnav_mode":
		case "vnav_alert":
		case "mode":
			return FIELD_TYPE_LONG;
		case "has_fix":
		case "fix_has_speed":
		case "fix_has_bearing":
		case "fix_has_altitude":
		case "has_vnav":
			return FIELD_TYPE_BOOLEAN;
		case "from_name":
		case "from_desc":
		case "to_name":
		case "to_desc":
		case "next_leg_to_name":
		case "next_leg_to_desc":
			return FIELD_TYPE_STRING;
		case "ete":
		case "eta":
		case "fly_time":
		case "time":
			return FIELD_TYPE_TIME;
		case "location":
		case "flight_plan":
		case "track":
		case "from":
		case "to":
			return FIELD_TYPE_OBJECT;
		default:
			return FIELD_TYPE_UNKNOWN;
		}
	}

	public double getFloatValueForField(String field) {
		Leg leg = getCurrentLeg();
		Leg next = getNextLeg();
		switch (field) {
		case "altitude":
			return getAltitude();
		case "leg_altitude":
			return leg != null ? leg.getCruiseAltitude() : 0;
		case "to_altitude":
			return leg != null ? leg.getToAltitude() : 0;
		case "target_altitude":
			return getTargetAltitude();
		case "constrained_to_altitude":
			return leg != null ? leg.getConstrainedToAltitude() : 0;
		case "bearing":
			return location != null ? location.getBearing() : 0;
		case "bearing_to_next":
			return bearingToNext;
		case "leg_course":
			return getFrom() != null && getTo() != null ? getFrom().bearingTo(getTo()) : 0;
		case "course_dev":
			return courseDeviation;
		case "fix_accuracy":
			return location != null ? location.getAccuracy() : 0;
		case "leg_distance":
			return distanceToNext;
		case "next_leg_distance":
			return next != null ? next.getDistance(FALocation.getDistanceUnit()) : 0;
		case "next_leg_course":
			return next != null ? next.getLegBearing() : 0;
		case "next_leg_altitude":
			return next != null ? next.getCruiseAltitude() : 0;
		case "speed":
			return location != null ? location.getSpeed() : 0;
		case "fly_distance":
			// flyDistance is kept in km. Any other unit gets nautical miles, at 1.852 km each.
			return FALocation.getDistanceUnit() == Units.DistanceUnit.KM ? flyDistance : flyDistance / 1.852;
		default:
			return 0;
		}
	}

	public long getLongValueForField(String field) {
		switch (field) {
		case "vnav_mode":
			return vNavState != null ? vNavState.mode : 0;
		case "vnav_alert":
			return getCurrentLeg() != null ? getCurrentLeg().getVNavAlert() : 0;
		case "mode":
			return mode;
		default:
			return 0;
		}
	}

	public boolean getBooleanValueForField(String field) {
		switch (field) {
		case "has_fix":
			return hasFix();
		case "fix_has_speed":
			return location != null && location.hasSpeed();
		case "fix_has_bearing":
			return location != null && location.hasBearing();
		case "fix_has_altitude":
			return location != null && location.hasAltitude();
		case "has_vnav":
			// Altitudes alone are not enough. Without a plane there is no vertical profile.
			return hasVNav() && plane != null;
		default:
			return false;
		}
	}

	public String getStringValueForField(String field) {
		Waypoint wp;
		switch (field) {
		case "from_name":
			return getFrom() != null ? getFrom().getName() : "";
		case "from_desc":
			return getFrom() != null ? getFrom().getDescription() : "";
		case "to_name":
			return getTo() != null ? getTo().getName() : "";
		case "to_desc":
			return getTo() != null ? getTo().getDescription() : "";
		case "next_leg_to_name":
			wp = getNextLeg() != null ? getNextLeg().getTo() : null;
			return wp != null ? wp.getName() : "";
		case "next_leg_to_desc":
			wp = getNextLeg() != null ? getNextLeg().getTo() : null;
			return wp != null ? wp.getDescription() : "";
		default:
			return "";
		}
	}

	public long getTimeValueForField(String field) {
		switch (field) {
		case "ete":
			return estTimeEnRoute;
		case "eta":
			// Without a current leg (goto, free flight), the ETA is now plus the live estimate.
			return getCurrentLeg() != null ? getCurrentLeg().getEta() : System.currentTimeMillis() + estTimeEnRoute;
		case "fly_time":
			return getFlyTime();
		case "time":
			return System.currentTimeMillis();
		default:
			return 0;
		}
	}

	public Object getObjectValueForField(String field) {
		switch (field) {
		case "location":
			return location;
		case "flight_plan":
			return flightPlan;
		case "track":
			return track;
		case "from":
			return getFrom();
		case "to":
			return getTo();
		default:
			return null;
		}
	}
}
