/*
 * Runs GPS navigation as a bound foreground service. Bound clients talk to it through a Messenger.
 * The IncomingHandler registers clients or forwards control commands to processCommand, which
 * starts or stops GPS updates and a one-second Timer and edits the shared Navigation. Each
 * accepted GPS fix is fed into that Navigation. The timer pushes the Navigation to every
 * registered client each tick and, when route recording is on, periodically hands the track to
 * ExportGpxTrackService as a GPX file. Preference changes are applied live, and raw NMEA sentences
 * can be logged to hourly text files.
 */
package com.zalrito;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;
import android.widget.Toast;

import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.tools.ExportGpxTrackService;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.Analytics;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This service is responsible for interaction with the location provider (Android's location manager engine) 
 * and calling navigation routines to update user position and respective info.
 */
public class NavManager extends Service {
	
    // Commands to send to the service via Messenger
    static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Values overlap between groups (MSG_GOTO and MSG_FINISH are both 4, MSG_START_NAV equals
     * MSG_REGISTER_CLIENT), so each constant only has meaning in the Message slot (what, arg1 or
     * arg2) where the code reads or writes it.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_START_NAV = 1;
    static final int MSG_STOP_NAV = 2;
    static final int MSG_LOAD_NAV = 3;
    static final int MSG_GOTO = 4;
    static final int MSG_FINISH = 4;
    static final int MSG_NAV_STOPPED = 3;
    static final int MSG_BROADCAST_FINISH = 3;
    static final int MSG_DIREC_TO = 5;
    static final int MSG_FATAL_ERROR = 5;
    static final int MSG_NAV_UPDATED = 2;
    static final int MSG_REQUEST_UPDATE = 6;
    static final int MSG_DISPLAY_UNITS_CHANGED = 7;
    static final int MSG_SET_PLANE = 7;
    static final int MSG_RESUME_FP = 6;
    static final int MSG_SET_NAVIGATION = 8;
    static final int MSG_SET_CRUISE_ALT = 9;
    static final int MSG_SET_ARRIVAL_ALT = 10;
    static final int MSG_ALT_CALIBRATION_SET = 11;
    static final int MSG_FREE_FLIGHT = 12;
    static final int MSG_REVERSE_FP = 13;

    // Message types (sent and received from/to the navigation client).
    static final int MSG_TYPE_SYSTEM = 1;
    /**
     * Outgoing navigation updates use what = 2, which is also the value of MSG_NAV_UPDATED;
     * processCommand broadcasts with that constant in the what slot.
     */
    static final int MSG_TYPE_NAV = 2;
    static final int MSG_TYPE_CONTROL = 3;

    // Possible status of the navigation manager: running or stopped (paused)
    static final int STATUS_NAV_STOPPED = 0;
	/**
	 * Sent to clients in arg2, derived from navStarted: 1 while running, 0 otherwise.
	 */
	static final int STATUS_NAV_RUNNING = 1;

	/**
	 * A string resource id is reused as the notification id; startForeground in onCreate and
	 * cancel in onDestroy must use the same value.
	 */
	private static int ONGOING_SERVICE_NOTIFICATION = R.string.nav_manager_notification_title;
	/**
	 * Period of UpdateNavigationTask, so clients get a navigation broadcast about once a second.
	 */
	private static long DEFAULT_RUN_CYCLE = 1000; // in milliseconds (1000 = one second)

	/**
	 * Used twice: as the minimum flight age before a track is saved, and as the minimum spacing
	 * between two saves.
	 */
	private static long ROUTE_SAVE_INTERVAL = 5*60*1000; // 5 minutes in milliseconds
	/**
	 * Compared with a strict greater-than, so a track needs at least 21 points to be exported.
	 */
	private static long MIN_EXPORT_TRACK_SIZE = 20; // Only export tracks of more than 20 points
	/**
	 * A fix is dropped only when its reported accuracy is strictly above the limit, so a 20.0 m
	 * fix is still used.
	 */
	private static float DEFAULT_GPS_ACCURACY = 20f; // Will ignore position fix which are less accurate than that (in meters).

	/**
	 * Non-null only while navigation runs; START checks it to avoid scheduling a second timer.
	 */
	private Timer timer = null;                                            // the timer triggering the update thread
    /**
     * Drives the running/stopped status that every broadcast carries in arg2.
     */
    private boolean navStarted = false;
    /**
     * Kept between sentences so a name comparison can detect when the hour changes and a new file
     * is needed.
     */
    private File nmeaTraceFile = null;	                                   // The file to record NMEA trace of the current session.
	private Location currentLocation = null;	                           // Current GPS position.
	private String locProvider = null;			                           // The current location provider.
    /**
     * Recorded by onStatusChanged and only written to the log here.
     */
    private int locProviderStatus = 0;                                     // Current GPS status (available, not available, waiting...)
	/**
	 * Read and written from the handler thread and the timer thread, so every access is wrapped in
	 * synchronized(navClients).
	 */
	private ArrayList<Messenger> navClients = new ArrayList<Messenger>();  // The list of registered clients.
	private Navigation navigation = null;		                           // The current navigation data.
	private Plane plane = null;				                               // The plane.
	/**
	 * Set in onCreate so the preference listener can reach the LocationManager.
	 */
	private Context context = null;                                     // the context of the service.
	private boolean logNmeaSentences = false;                              // Log NMEA sentences, or not.
	private boolean logNmeaTimestamps = false;                             // Add timestamps to NMEA sentences (makes the file bigger).
    private boolean recordRoute = false;                                   // Record the route to file, or not.
    /**
     * Pushed into Navigation on every accepted fix, so a preference change takes effect at the
     * next fix.
     */
    private int recordRouteInterval = 10;                                  // Interval to record route to file, in seconds.
    /**
     * Starts at 0, so the first tick that meets the other route-save conditions saves at once.
     */
    private long lastWriteRouteTime = 0;                                   // The last time the route was written to file (on the call to write to file).
    private float gpsAccuracyLimit = DEFAULT_GPS_ACCURACY;                 // GPS accuracy limit in meters (updates with lower acc. than this are ignored).
	
	/**
	 * Dispatches on what. A what of 1 is a client-registration message whose arg1 selects the
	 * action. A what of 3 is a control command whose arg1, arg2 and obj go to processCommand as
	 * command, argument and payload.
	 */
	class IncomingHandler extends Handler { 
		@Override
		public void handleMessage(final Message msg) {
            Log.v(NavManager.this, "Handling message: %s", msg.toString());

            switch(msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Inside a registration message, arg1 values 1 and 2 reuse the START/STOP
                    // constants to mean register and unregister msg.replyTo.
                    switch(msg.arg1) {
                        case MSG_START_NAV:
                            addNavClient(msg.replyTo);
                            break;
                        case MSG_STOP_NAV:
                            removeNavClient(msg.replyTo);
                            break;
                        // Relays a finish notice to all clients as what 1, arg1 4, arg2 0.
                        case MSG_NAV_STOPPED:
                            // TODO: stop the service...
                            broadcastMessage(MSG_REGISTER_CLIENT, MSG_FINISH, 0, null);
                            break;
                        // Replies only to the asker. For example, when stopped the reply is what
                        // 2, arg1 3, arg2 0; when running it is what 2, arg1 2, arg2 1, with the
                        // Navigation (possibly null) as obj.
                        case MSG_REQUEST_UPDATE:
                            // Only send the navigation (from the perspective of the calling client) data...
                            Message message = Message.obtain(null, 2, navStarted?MSG_NAV_UPDATED:MSG_NAV_STOPPED, !navStarted?0: STATUS_NAV_RUNNING, navigation);
                            try {
                                msg.replyTo.send(message);
                            } catch (RemoteException e) {
                                // A replyTo that can no longer receive is dropped from the client
                                // list.
                                removeNavClient(msg.replyTo);
                            }
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                    break;
                case MSG_TYPE_CONTROL:
                    // Commands therefore run on the handler's thread, while broadcasts from
                    // UpdateNavigationTask run on the Timer thread.
                    processCommand(msg.arg1, msg.arg2, msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
            }
		}
	}

    /**
     * Runs on the Timer's own thread, once per DEFAULT_RUN_CYCLE, from START until STOP cancels
     * the timer.
     */
    class UpdateNavigationTask extends TimerTask {
        @Override
        public void run() {
        	// This method is run every second and posts the new nav info to the clients
        	broadcastMessage(2, 2, navStarted?1:0, navigation);

            // And every interval, flush the route out to disk...
            if (recordRoute && navigation != null && navigation.getTrack() != null
            		&& navigation.getTrack().size() > MIN_EXPORT_TRACK_SIZE
                    && navigation.getFlightStart() != 0
            		&& (System.currentTimeMillis() - navigation.getFlightStart()) > ROUTE_SAVE_INTERVAL
                    && lastWriteRouteTime + ROUTE_SAVE_INTERVAL < System.currentTimeMillis()) {
                // Reached only with recording on, more than 20 track points, a set flight start,
                // more than five minutes since that start and more than five minutes since the
                // last save. For example, a flight started at T with enough points saves first
                // just after T+5 min, then at most once every five minutes.
                saveRouteToFile();
                // The time is taken after the hand-off, so the next save is spaced from when this
                // one was requested.
                lastWriteRouteTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding client receives the same Messenger, backed by the single IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * The handler is built with no explicit Looper, so it binds to the Looper of the thread that
     * constructs the service.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());  // The messenger to talk to activities

	// Location listener for GPS updates - process them as they arrive from the sensors...
	LocationListener locationListener = new LocationListener() {
		// Filters each fix, then copies it and the current recording settings into the shared
		// Navigation under its lock, so readers holding the same lock do not see a half-updated
		// object.
		@Override
		public void onLocationChanged(final Location location) {
            // Filter out position fixes with low accuracy and no coordinates.
            if ((location.hasAccuracy() && location.getAccuracy() > gpsAccuracyLimit) || (location.getLongitude() == 0 && location.getLatitude() == 0)) {
                // A rejected fix leaves currentLocation and the Navigation unchanged. Exact 0,0
                // coordinates are treated as having no position.
                Log.d(NavManager.this, "Location update ignored (hasAccuracy=%b, accuracy=%.3fm, longitude=%.6f, latitude=%.6f", location.hasAccuracy(), location.getAccuracy(), location.getLongitude(), location.getLatitude());
            } else {
                currentLocation = location;
				// A fix arriving before any START or LOAD still gets a Navigation to land in.
				if (navigation == null)
					navigation = new Navigation(NavManager.this);
				synchronized (navigation) {
					// Compares references, so the plane is reapplied only when the Navigation
					// holds a different Plane object.
					if (plane != null && navigation.getPlane() != plane)
						navigation.setPlane(plane);
					if (currentLocation != null) {
						navigation.setLocation(currentLocation);
					}
					// Recording settings are copied on each fix because the preference listener
					// only updates this service's fields.
					navigation.setRecordTrack(recordRoute);
					navigation.setRecordTrackInterval(recordRouteInterval);
				}
            }
		}
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Keeps the last provider and status reported by the LocationManager.
			locProvider = provider;
            locProviderStatus = status;
			Log.v(NavManager.this, "Location provider status changed (provider=\"%s\", status=%d)", locProvider, locProviderStatus);
		}
	
		@Override
		public void onProviderEnabled(String provider) {}
	
		@Override
		public void onProviderDisabled(String provider) {}
	};

    // Listen to raw NMEA sentences, in case we want to record them.
    GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        // Runs for every raw sentence while the listener is registered; the logNmeaSentences check
        // lets it ignore sentences when logging is off.
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            // Only the RMC and GGA sentence types are written; every other sentence is skipped.
            if (logNmeaSentences && (nmea.startsWith("$GPRMC") || nmea.startsWith("$GPGGA"))) {
                Time now = new Time();
                now.setToNow();
                // One file per clock hour. Time.month is zero-based, hence the +1, and hour 9
                // gives a name ending in -090000.txt.
                String fileName = String.format("%04d%02d%02d-%02d0000.txt",
                        now.year, now.month + 1, now.monthDay, now.hour);
                // A new File object is built only on the first sentence or when the hour rolls
                // over and the name no longer matches.
                if (nmeaTraceFile == null || !fileName.equals(nmeaTraceFile.getName())) {
                    // The tracks directory from FileUtils replaces this on success. On failure the
                    // field becomes null, so this sentence is skipped and the next one retries.
                    nmeaTraceFile = new File(getExternalFilesDir(null), fileName);
                    try {
                        File dir = FileUtils.getWritableAppDir(NavManager.this, "tracks");
                        nmeaTraceFile = new File(dir, fileName);
                    } catch (CannotAccessFileException e) {
                        e.printStackTrace();
                        Log.e(this, "Unable to access tracks subdirectory (got %s, %s).", e.getClass().getSimpleName(), e.getMessage());
                        nmeaTraceFile = null;
                    }
                }
                if (nmeaTraceFile != null) {
                    // Writes are serialized on the File object for the current hour.
                    synchronized (nmeaTraceFile) {
                        if (!nmeaTraceFile.exists()) {
                            try {
                                nmeaTraceFile.createNewFile();
                            } catch (IOException e) {
                                Log.e(NavManager.this, "Unable to create NMEA trace file (%s)", nmeaTraceFile.getAbsolutePath());
                                e.printStackTrace();
                            }
                        }
                        if (nmeaTraceFile.exists()) {
                            try {
                                // Opened in append mode and closed after each sentence, so nothing
                                // stays open between sentences.
                                OutputStream fOut = new FileOutputStream(nmeaTraceFile, true);
                                OutputStreamWriter osw = new OutputStreamWriter(fOut);

                                // With timestamps on, the line is the listener's timestamp, a tab,
                                // then the sentence; no line break is added here.
                                if (logNmeaTimestamps)
                                    osw.append(String.format("%d\t%s", timestamp, nmea));
                                else
                                    osw.append(String.format("%s", nmea));

                                osw.flush();
                                osw.close();
                            } catch (FileNotFoundException e) {
                                Log.e(NavManager.this, "NMEA trace file does not exists(%s)", nmeaTraceFile.getAbsolutePath());
                                e.printStackTrace();
                            } catch (IOException e) {
                                Log.e(NavManager.this.getString(R.string.debug_tag), String.format("%s: unable to write to NMEA trace file (%s)", NavManager.class.getSimpleName(), nmeaTraceFile.getAbsolutePath()));
                                e.printStackTrace();
                            } catch (Exception e) {
                                Log.e(NavManager.this, "Error writing to NMEA trace file (%s)", nmeaTraceFile.getAbsolutePath());
                                e.printStackTrace();
                            }
                        } else {
                            Log.e(NavManager.this, "Unable to create NMEA trace file (%s)", nmeaTraceFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    };

    /**
     * Each branch matches one preference key and refreshes only the state tied to that key, so
     * edits take effect without restarting the service.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(getString(R.string.pref_key_log_nmea_sentences))
                    || key.equals(getString(R.string.pref_key_log_nmea_timestamps))) {
                // Both NMEA flags are reread together whichever of the two keys changed.
                logNmeaSentences = prefs.getBoolean(getString(R.string.pref_key_log_nmea_sentences), false);
                logNmeaTimestamps = prefs.getBoolean(getString(R.string.pref_key_log_nmea_timestamps), false);
                Log.i(NavManager.this, "NMEA sentences recording is %s (%s timestamps).",
                        logNmeaSentences?"enabled":"disabled", logNmeaTimestamps?"with":"without");
                // The NMEA listener is added or removed at once, whether or not navigation is
                // currently started.
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // In turn, (un)register native provider NMEA sentences listener.
                if (logNmeaSentences)
                    locationManager.addNmeaListener(nmeaListener);
                else
                    locationManager.removeNmeaListener(nmeaListener);
            }
            if (key.equals(getString(R.string.pref_key_record_route))) {
                // Read here; it reaches the Navigation on the next accepted fix.
                recordRoute = prefs.getBoolean(getString(R.string.pref_key_record_route), false);
            }
            if (key.equals(getString(R.string.pref_key_record_route_interval))) {
                // Stored as text; unparsable input such as "abc" falls back to 10 seconds.
                String tmp = prefs.getString(getString(R.string.pref_key_record_route_interval), "10");
                try { recordRouteInterval = Integer.parseInt(tmp); } catch (NumberFormatException e) { recordRouteInterval = 10; }
            }
            if (key.equals(getString(R.string.pref_key_altitude_correction))) {
            }
            if (key.equals(getString(R.string.pref_key_use_metric_alt_unit)) ||
                key.equals(getString(R.string.pref_key_use_metric_dist_unit)) ||
                key.equals(getString(R.string.pref_key_use_metric_h_speed_unit))) {
                // Unit settings are static on FALocation, so they change for every location object
                // before clients are told.
                setUnitsFromPreferences(prefs);
                Log.i(NavManager.this, "Units just changed... Broadcasting.");
                // Clients receive what 1, arg1 7, arg2 -1, with no payload.
                broadcastMessage(MSG_TYPE_SYSTEM, MSG_DISPLAY_UNITS_CHANGED, -1, null);
            }
            if (key.equals(getString(R.string.pref_key_gps_accuracy_limit))) {
                // Bad text falls back to the 20 m default, not to the previous limit.
                String tmp = prefs.getString(getString(R.string.pref_key_gps_accuracy_limit), Float.toString(DEFAULT_GPS_ACCURACY));
                try { gpsAccuracyLimit = Float.parseFloat(tmp); } catch (NumberFormatException e) { gpsAccuracyLimit = DEFAULT_GPS_ACCURACY; }
            }
        }
    };

    /**
     * Each missing or false preference selects the non-metric unit, so a fresh install uses FT, NM
     * and KT. The setters are static, so the choice applies to every FALocation.
     */
    private void setUnitsFromPreferences(SharedPreferences prefs) {
        // Call the static methods to actually set preferences on the classes...
        if (prefs.getBoolean(getString(R.string.pref_key_use_metric_alt_unit), false))
            FALocation.setAltitudeUnit(Units.AltitudeUnit.M);
        else
            FALocation.setAltitudeUnit(Units.AltitudeUnit.FT);
        if (prefs.getBoolean(getString(R.string.pref_key_use_metric_dist_unit), false))
            FALocation.setDistanceUnit(Units.DistanceUnit.KM);
        else
            FALocation.setDistanceUnit(Units.DistanceUnit.NM);
        if (prefs.getBoolean(getString(R.string.pref_key_use_metric_h_speed_unit), false))
            FALocation.setSpeedUnit(Units.SpeedUnit.KMH);
        else
            FALocation.setSpeedUnit(Units.SpeedUnit.KT);
    }

    @Override
	public void onCreate() {
		Log.v(this, "Creating navigation manager service...");
		super.onCreate();

        // Needed by the preference listener, which runs outside onCreate.
        context = this;

        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);

        // Units are set before any navigation starts so the first broadcast already uses them.
        setUnitsFromPreferences(sp);

        // Record NMEA sentences, dependent on the version status.
        if (FAApplication.getVersionStatus() != 2) {
            // Reached only when getVersionStatus() is not 2; otherwise both NMEA flags keep their
            // false defaults.
            logNmeaSentences = sp.getBoolean(getString(R.string.pref_key_log_nmea_sentences), false);
            logNmeaTimestamps = sp.getBoolean(getString(R.string.pref_key_log_nmea_timestamps), false);
        }
        Log.i(this, "Logging NMEA sentences = %b.", logNmeaSentences);
        Log.i(this, "NMEA sentences with timestamps = %b.", logNmeaTimestamps);

        recordRoute = sp.getBoolean(getString(R.string.pref_key_record_route), false);
        String tmp = sp.getString(getString(R.string.pref_key_record_route_interval), "10");
        try { recordRouteInterval = Integer.parseInt(tmp); } catch (NumberFormatException e) { recordRouteInterval = 10; }
        Log.i(this, "Recording route = %b, every %d sec.", recordRoute, recordRouteInterval);

        String gpsAccuracyLimitPref = sp.getString(getString(R.string.pref_key_gps_accuracy_limit), Float.toString(DEFAULT_GPS_ACCURACY));
        try { gpsAccuracyLimit = Float.parseFloat(gpsAccuracyLimitPref); } catch (NumberFormatException e) { gpsAccuracyLimit = DEFAULT_GPS_ACCURACY; }
        Log.i(this, "GPS accuracy limit is %.0fm.", gpsAccuracyLimit);

        // Registered on the same preferences file read above and unregistered in onDestroy.
        sp.registerOnSharedPreferenceChangeListener(prefChangeListener);

        // Warantee "foreground" status to this service (less prone to be killed by Android).
        Notification notification = new Notification(R.drawable.service_icon, getText(R.string.nav_manager_notification_ticker), System.currentTimeMillis());
        // REORDER_TO_FRONT brings an existing ControlActivity forward when the notification is
        // tapped.
        Intent nIntent = new Intent(this, ControlActivity.class);
        nIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getText(R.string.nav_manager_notification_title), getText(R.string.nav_manager_notification_text), pendingIntent);
        // Running in the foreground keeps the notification up for the service's lifetime.
        startForeground(ONGOING_SERVICE_NOTIFICATION, notification);

        // Finally, set the altitude correction (from value saved in preferences).
		float altCorrection = sp.getFloat(getString(R.string.pref_key_altitude_correction), 0);
		// The offset is static on FALocation, so it applies to all altitude values.
		FALocation.setAltitudeOffset(altCorrection);
		// The value is treated as meters and divided by 0.3048 for feet, e.g. 30.48 m logs as
		// 100.0ft.
		Log.i(this, "Setting altitude correction to %.1fm (%.1fft).", altCorrection, altCorrection / 0.3048f);
	}

	@Override
	public void onDestroy() {
        // Stopping first removes GPS listeners, cancels the timer, saves the route and logs
        // analytics while the service is still whole.
        processCommand(MSG_STOP_NAV, 0, null);

        Log.v(this, "Destroying service...");
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Uses the same id given to startForeground in onCreate.
		nm.cancel(ONGOING_SERVICE_NOTIFICATION);
        SharedPreferences sp = getSharedPreferences(getString(R.string.prefs_filename), MODE_PRIVATE);
        sp.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		super.onDestroy();
		Log.v(this, "Destroyed...");
	}
	
	/**
	 * Adds a client once, then immediately sends it the current state.
	 */
	private void addNavClient(Messenger messenger) {
		Log.v(this, "Adding NavClient (%s)...", messenger.toString());
		
		synchronized (navClients) {
			// indexOf keeps the list free of duplicates when a client registers twice.
			if (navClients.indexOf(messenger) == -1) {
				navClients.add(messenger);
			}
	
			// We send the current navigation data (possibly NULL) to distribute effects at initialization of the client.
			try {
	        	// The first message always has arg1 MSG_NAV_UPDATED, even when stopped, unlike the
	        	// REQUEST_UPDATE reply, which uses 3; arg2 still carries the status.
	        	Message message = Message.obtain(null, 2, MSG_NAV_UPDATED, !navStarted?STATUS_NAV_STOPPED:STATUS_NAV_RUNNING, navigation);
				messenger.send(message);
			} catch (RemoteException e) {
				// A client that failed here stays in the list; the next broadcast removes it.
				Log.e(this, "Remote exception when sending navigation to client [%s].", e.getMessage());
			}	
		}
	}
	
	/**
	 * A client that is not in the list only produces a warning.
	 */
	private void removeNavClient(Messenger messenger) {
		Log.v(this, "Removing NavClient (%s)...", messenger.toString());
		
		synchronized (navClients) {
			if (!navClients.remove(messenger)) 
				Log.w(this, "Failed to remove navigation client (%s)...", messenger.toString());
		}
	}
	
	/**
	 * Sends one message to each registered client and drops any client that throws
	 * RemoteException.
	 */
	private void broadcastMessage(int what, int arg1, int arg2, Object payload) {
		synchronized (navClients) {
			// Iterating backwards lets remove(i) run inside the loop without skipping the next
			// client.
			for (int i = navClients.size() -1; i >= 0; i--) {
				try {
					// A fresh Message is obtained per client because a sent Message is handed to
					// the receiving queue.
					Message message = Message.obtain(null, what, arg1, arg2, payload);
					navClients.get(i).send(message);
				} catch (RemoteException e) {
					navClients.remove(i);
					Log.e(this, "Broadcasting message, got remote exception [%s].", e.getMessage());
				}	
			}	
		}
	}
	
	/**
	 * Every branch except START, STOP and REVERSE_FP rebroadcasts the navigation after changing
	 * it, so clients see each edit at once.
	 */
	private void processCommand(int cmd, int arg, Object payload) {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		switch (cmd) {
		// START creates a Navigation if needed, subscribes to GPS and starts the timer. Calling it
		// again while running re-requests updates and calls navigation.start() again, but keeps
		// the existing timer.
		case MSG_START_NAV:
			if (navigation == null)
				navigation = new Navigation(NavManager.this);
			if (plane != null)				
				// On load, set the current plane performances to the navigation (in case we are loading onto a nav FP created on another plane).
				navigation.setPlane(plane); 
			
			// register location manager.
			try {
				// Asks for GPS fixes at most every 1000 ms with no minimum distance. If the GPS
				// provider is absent this throws, and the rest of the block, including navStarted
				// = true, is skipped.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                if (logNmeaSentences)
                    locationManager.addNmeaListener(nmeaListener);
                if (timer == null) {
                    Log.v(this, "Starting the navigation (timer).");
                    UpdateNavigationTask updateNavigation = new UpdateNavigationTask();
                    timer = new Timer("FlightAssistant Navigation Manager");
                    // A zero delay makes the first broadcast happen immediately, then one every
                    // DEFAULT_RUN_CYCLE.
                    timer.schedule(updateNavigation, 0, DEFAULT_RUN_CYCLE);
                } else {
                    Log.w(this, "Got request to start navigation, but it is already started.");
                }

                navStarted = true;
                navigation.start();
            } catch (IllegalArgumentException e) {
                // Catch "provider doesn't exist"
                Log.e(this, "Unable to subscribe to GPS location updates (got %s, %s).", e.getClass().getSimpleName(), e.getMessage());
                // The user sees a toast, and navigation stays marked as stopped.
                Toast toast = Toast.makeText(this, R.string.nav_manager_no_gps, Toast.LENGTH_LONG);
                toast.show();
			}
			
			// TODO: recover location manger (GPS) from the after_start Intent. Initialize the rest if needed.
			break;
		// STOP tears down in order: listeners, timer, final route save, analytics,
		// navigation.stop(), then the notices to clients.
		case MSG_STOP_NAV:
			// Unregister location manager, then remove pending requests.
			locationManager.removeUpdates(locationListener);
            locationManager.removeNmeaListener(nmeaListener);

            if (timer != null) {
                Log.v(this, "Stopping the navigation (timer).");
                // After cancel the timer cannot be reused, so it is set to null and the next START
                // builds a new one.
                timer.purge();
                timer.cancel();
                timer = null;
            }

            // saveRouteToFile still applies its own size and age thresholds, so a short flight is
            // not exported.
            if (navigation != null && recordRoute)
                saveRouteToFile();

            // Log a "flight_record" analytics event if the flight lasted more than 5 minutes
            if (navigation != null && navigation.getFlyTime() > 300000) {
            	// Reached only for a fly time over 300000 ms. The duration is sent in whole
            	// minutes, e.g. 359000 ms becomes 5.
            	Analytics.logEvent("flight", "distance", null, (long)navigation.getFlyDistance());
            	Analytics.logEvent("flight", "duration", null, navigation.getFlyTime() / 60000 );
            	// The type stays FREE without legs; with legs it is FLIGHT_PLAN_VNAV when
            	// hasVNav() is true, else FLIGHT_PLAN.
            	String eventType = "FREE";
            	if (navigation.getLegCount() > 0)
            		if (navigation.hasVNav())
            			eventType = "FLIGHT_PLAN_VNAV";
            		else
            			eventType = "FLIGHT_PLAN";
            	// Simple flight event, including flight duration (min) and distance (km).
            	String log = String.format("Flight record: %-10s | %3dmn | %5.1fkm", eventType, navigation.getFlyTime() / 60000, navigation.getFlyDistance());
            	// The event is pipe-separated, e.g. a 47-minute, 123.4 km planned flight with
            	// vertical navigation gives FLIGHT_PLAN_VNAV|47|123.4, then departure and arrival
            	// fields.
            	String event = String.format("%s|%d|%.1f", eventType, navigation.getFlyTime() / 60000, navigation.getFlyDistance());
            	String dep = navigation.getDeparture();
            	if (dep != null) {
            		log += String.format(" | Dep: %-20s", dep);
            		Analytics.logEvent("flight", "departure", dep, 0);
            	}
        		// A null departure or arrival still adds an empty field, so the event always has
        		// five fields.
        		event += String.format("|%s", dep == null?"":dep);
        		String arr = navigation.getArrival();
        		if (arr != null) {
        			log += String.format(" | Arr: %-20s", arr);
            		Analytics.logEvent("flight", "arrival", arr, 0);
        		}
        		event += String.format("|%s", arr == null?"":arr);
            	Analytics.logEvent("flight", "flight_record", event, 0);
            	Log.v(this, log);
            }

            if (navigation != null)
            	navigation.stop();
            
            navStarted = false;

            // Two notices go out, both what 2 and arg2 0: first arg1 2, then arg1 3.
            broadcastMessage(MSG_NAV_UPDATED, MSG_STOP_NAV, 0, navigation); // tell everybody the nav has stopped!
            broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_STOPPED, 0, navigation);

            // TODO: prepare stop and launch "after_stop" Intent
			break;
		// LOAD replaces the Navigation only when the payload is a Navigation; any other payload
		// just rebroadcasts the current one.
		case MSG_LOAD_NAV:
			if (payload != null && payload instanceof Navigation) {
				// Keep the existing track when loading a new navigation.
				ArrayList<FALocation> track = null;
				// The track recorded so far is carried into the new Navigation, so loading a plan
				// mid-flight keeps the flown path.
				if (navigation != null) track = navigation.getTrack();
				
				navigation = (Navigation) payload;
				navigation.setRoute(track);
                navigation.setContext(this);
				if (plane != null)
					navigation.setPlane(plane);
				// A plan loaded while running is started at once.
				if (navStarted)
					navigation.start();
			}
			broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			Log.v(this, "Loaded navigation \"%s\", ready to rock).", navigation.getName());
            break;
		// GOTO targets a Waypoint payload; a null payload re-arms the goto on the current target.
		case MSG_GOTO:
			if (navigation == null) navigation = new Navigation(NavManager.this);
            // We use the same message to reset "GOTO"... when payload is null, reset GOTO on same target...
            if (payload == null) {
                // A reset is applied only when getMode() returns 3; otherwise it is logged and
                // ignored.
                if (navigation.getMode() == 3) {
                    Log.v(this, "Resetting GOTO (to %s, %s).", navigation.getTo().getName(), navigation.getTo().getDescription());
                    navigation.setGoto();
                } else {
                    Log.w(getString(R.string.debug_tag), String.format("%s: requested to reset GOTO when not in GOTO mode (ignoring).",
                            getClass().getSimpleName()));
                }
            } else {
                // Any payload other than a Waypoint is logged and ignored, but the broadcast below
                // still goes out.
                if (payload instanceof Waypoint) {
                    navigation.setGoto((Waypoint) payload);
                    Log.v(this, "starting GOTO (to %s, %s).", navigation.getTo().getName(), navigation.getTo().getDescription());
                } else {
                    // TODO: what about FASpaces?
                    Log.w(this, "Requested to GOTO but object provided is not a waypoint (ignoring, object provided is \"%s\").", payload.getClass().getSimpleName());
                }
            }
            broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			break;
		case MSG_DIREC_TO:
			// Direct-to requires a non-empty flight plan and casts the payload to Leg.
			if (navigation != null && navigation.getFlightPlan() != null && navigation.getFlightPlan().size() > 0) {
				navigation.setDirectTo((Leg) payload);
                broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			}
			break;
		case MSG_RESUME_FP:
			if (navigation != null) {
				// Mode 2 is chosen with a non-empty flight plan; otherwise mode 1, the same mode
				// MSG_FREE_FLIGHT sets.
				if (navigation.getFlightPlan() != null && navigation.getFlightPlan().size() > 0)
					// TODO: flight plan mode should be determined at runtime based on navigation mode... 
					navigation.setMode(2);
				else 
					navigation.setMode(1);
				broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			}
			break;
		// The plane is kept even with no Navigation, so a later START, LOAD or GPS fix applies it.
		case MSG_SET_PLANE:
			if (payload instanceof Plane) {
				plane = (Plane) payload;
				if (navigation != null)
					navigation.setPlane(plane);
			} else {
				Log.e(this, "Got request load a plane but payload is not a plane.");
			}
			// Clients are notified even when the payload was rejected.
			broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			Log.v(this, "Set plane \"%s\".", plane!=null?plane.toString():"NULL (WTF ????)");
			break;
		case MSG_SET_CRUISE_ALT:
			if (navigation != null) {
				// arg is the altitude as an integer in the current display unit, applied to the
				// Leg given as payload.
				navigation.setCruiseAltitude((Leg)payload, arg, FALocation.getAltitudeUnit());
                broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			}
			break;
		case MSG_SET_ARRIVAL_ALT:
			if (navigation != null) { 
				// Same contract as the cruise altitude: integer arg in the display unit, Leg as
				// payload.
				navigation.setToAltitude((Leg)payload, arg, FALocation.getAltitudeUnit());
				broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			}
			break;
		// No state changes here; clients just receive the current navigation again.
		case MSG_ALT_CALIBRATION_SET:
            if (navigation != null) {
                broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
            }
            break;
		case MSG_FREE_FLIGHT:
			if (navigation != null) { 
				// Mode 1 is set whether or not a flight plan exists.
				navigation.setMode(1);
				broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
				Log.v(this, "Resumed navigation fo FREE_FLIGHT mode...");
			} else {
				Log.w(this, "Requested to resume navigation fo FREE_FLIGHT mode, but no navigation exists... Ignoring.");
			}
			break;
		case MSG_REVERSE_FP:
			Log.v(this, "Got a request to reverse the FP... Willco!");
			if (navigation != null) {
				// The flight plan is reversed in place and clients get the result.
				navigation.revert();
				broadcastMessage(MSG_NAV_UPDATED, MSG_NAV_UPDATED, navStarted?STATUS_NAV_RUNNING:STATUS_NAV_STOPPED, navigation);
			}
			break;
		// Command values with no case here, such as 8, end up in this branch and are only logged.
		default:
			Log.w(this, "Unknown command %d, ignoring.", cmd);
		}		
	}

    /**
     * Uses the same thresholds as the timer check, minus the recording flag and the spacing rule,
     * then hands the export to a separate service so no file work runs here.
     */
    private void saveRouteToFile() {
        // Export the route to a GPX file in the tracks directory
        if (navigation != null && navigation.getTrack() != null
                && navigation.getTrack().size() > MIN_EXPORT_TRACK_SIZE
                && navigation.getFlightStart() > 0
                && (System.currentTimeMillis() - navigation.getFlightStart()) > ROUTE_SAVE_INTERVAL) {
            try {
                File dir = FileUtils.getWritableAppDir(NavManager.this, "tracks");
                // The file is named after the flight name in the tracks directory, so each save of
                // the same flight targets the same path.
                String fileName = dir.getAbsolutePath() + "/" + navigation.getFlightName() + ".gpx";

                // Use intent-based service to handle this operation
                Bundle b = new Bundle();
                b.putString(ExportGpxTrackService.EXTRA_FILE_NAME, fileName);
                b.putString(ExportGpxTrackService.EXTRA_FLIGHT_NAME, navigation.getFlightName());
                b.putString(ExportGpxTrackService.EXTRA_FP_NAME, navigation.getName());
                b.putParcelableArrayList(ExportGpxTrackService.EXTRA_TRACK, navigation.getTrack());
                b.putParcelableArrayList(ExportGpxTrackService.EXTRA_ROUTE, navigation.getFlightPlan());
                Intent expIntent = new Intent(NavManager.this, ExportGpxTrackService.class);
                expIntent.putExtras(b);
                // The service receives the file name, both names, the track and the flight plan as
                // intent extras.
                startService(expIntent);
            } catch (CannotAccessFileException e) {
                e.printStackTrace();
                Log.e(this, "Unable to access tracks subdirectory (got %s, %s).", e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }
}
