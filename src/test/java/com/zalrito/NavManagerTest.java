/*
 * Commands the navigation manager with Messages that carry a reply Messenger, and feeds it GPS
 * fixes through the shadow location manager, to check flight plan navigation, track recording with
 * GPX export, and airspace alerts. Every send and every fix idles the main looper, so the
 * service's replies are already in received when the test reads the newest navigation update. Fix
 * timestamps start ten minutes in the past and step by 15 seconds while Robolectric's clock moves
 * by the same amount, so the time between fixes matches their stamps.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.zalrito.navigation.Alert;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.tools.ExportGpxTrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The navigation manager service, bound and commanded as FAClientActivity does, fed GPS fixes
 * through the location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NavManagerTest {

    private Application app;
    private ServiceController<NavManager> controller;
    private Messenger service;
    /**
     * Copies of every message the service sends back, in the order they arrived.
     */
    private final ArrayList<Message> received = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so a copy is stored
            // instead of the original.
            Message copy = new Message();
            copy.copyFrom(msg);
            received.add(copy);
        }
    });
    /**
     * Timestamp of the next fix in milliseconds; each fix moves it on by 15 seconds.
     */
    private long fixTime;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted and the GPS provider enabled before any service is built.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Starting ten minutes back means that even the 44 fixes of the track test, 645 seconds
        // apart from first to last, end only about 45 seconds after the current time.
        fixTime = System.currentTimeMillis() - 10 * 60 * 1000;
    }

    @After
    public void tearDown() {
        // Only tests that bound a service have a controller to destroy.
        if (controller != null)
            controller.destroy();
    }

    private void bind() {
        controller = Robolectric.buildService(NavManager.class, new Intent(app, NavManager.class)).create();
        service = new Messenger(controller.get().onBind(new Intent(app, NavManager.class)));
        // The register message, like every send, carries the client Messenger as replyTo.
        send(1, 1, 0, null); // register
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Message m = Message.obtain(null, what, arg1, arg2, obj);
        m.replyTo = client;
        try {
            service.send(m);
        } catch (RemoteException e) {
            // A failed send becomes a test failure.
            throw new AssertionError(e);
        }
        // Idling runs the service's handling and delivers its replies into received before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lon, float bearing, float speedKt, double altFt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        // Knots to metres per second: 110 kt × 1.852 / 3.6 ≈ 56.6 m/s.
        l.setSpeed(speedKt * 1.852f / 3.6f);
        // Feet to metres: 3500 ft × 0.3048 = 1066.8 m.
        l.setAltitude(altFt * 0.3048);
        l.setAccuracy(5);
        l.setTime(fixTime);
        fixTime += 15000;
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // GPS fixes come at most every second
        // Elapsed realtime is read after the clock has moved, so the fix is current by that same
        // clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The navigation of the last MSG_NAV_UPDATED received. */
    private Navigation lastUpdate() {
        // Searches from the end so the newest update wins; an update is a message with what 2 and
        // a Navigation payload.
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).what == 2 && received.get(i).obj instanceof Navigation)
                return (Navigation) received.get(i).obj;
        throw new AssertionError("no navigation update received");
    }

    private static Waypoint wpt(String name, double lat, double lon) {
        Waypoint w = new Waypoint(lat, lon, name, name + " point");
        w.setType("RP");
        return w;
    }

    private Navigation plan() {
        // AAA to BBB runs due east along 45N and BBB to CCC due north along 5.5E, which the
        // bearing checks rely on.
        Waypoint a = wpt("AAA", 45.0, 5.0), b = wpt("BBB", 45.0, 5.5), c = wpt("CCC", 45.5, 5.5);
        Navigation n = new Navigation(app);
        n.setName("Test plan");
        Leg l1 = new Leg(a, b);
        l1.setCruiseAltitude(3500);
        Leg l2 = new Leg(b, c);
        l2.setCruiseAltitude(3500);
        // Leg 2 ends at 2500 ft, read back later as to_altitude.
        l2.setToAltitude(2500);
        n.addLeg(l1);
        n.addLeg(l2);
        return n;
    }

    @Test
    public void navigatesAFlightPlanFromGpsFixes() {
        bind();
        send(3, 7, 0, new Plane());       // set plane
        send(3, 3, 0, plan());            // load
        send(3, 1, 0, null);              // start
        // Starting with a plan loaded gives mode 2; the track test, which starts with no plan,
        // gets mode 1.
        Navigation n = lastUpdate();
        assertTrue(n.isRunning());
        assertEquals(2, n.getMode());

        fix(45.0, 5.1, 90, 110, 3500);
        send(1, 6, 0, null);              // request update
        n = lastUpdate();
        assertTrue(n.hasFix());
        assertEquals(0, n.getCurrentLegIndex());
        assertEquals("BBB", n.getStringValueForField("to_name"));
        assertEquals(90, n.getBearingToNext(), 1);
        assertEquals(17.0, n.getDistanceToNext(), 0.2);          // 0.4 degree of longitude at 45N, in nm
        // 17 nm at 110 kt takes 17 / 110 h ≈ 9.3 minutes, checked within 30 seconds.
        assertEquals(9.3 * 60000, n.getEstTimeEnRoute(), 30000);  // at 110 kt
        assertEquals(2L, n.getLongValueForField("vnav_mode"));   // at cruise altitude
        assertEquals(3500, n.getFloatValueForField("leg_altitude"), 0.1);

        // 5.52E is past BBB at 5.5E, so the manager must move on to the second leg.
        fix(45.0, 5.52, 90, 110, 3500);   // past BBB
        send(1, 6, 0, null);
        n = lastUpdate();
        assertEquals(1, n.getCurrentLegIndex());
        assertEquals("CCC", n.getTo().getName());
        assertEquals("BBB", n.getStringValueForField("from_name"));
        // The leg runs due north, so the bearing is accepted on either side of 0/360.
        assertTrue(n.getBearingToNext() > 355 || n.getBearingToNext() < 5);
        assertEquals(2500, n.getFloatValueForField("to_altitude"), 0.1);

        // The new cruise altitude goes in arg2, with the leg taken from the last update.
        send(3, 9, 4500, n.getLeg(1));    // cruise altitude, in feet
        assertEquals(4500, lastUpdate().getLeg(1).getCruiseAltitude(Units.AltitudeUnit.FT));

        // Goto switches to mode 3 toward GGG; resume (3, 6) must then bring back mode 2.
        send(3, 4, 0, wpt("GGG", 45.2, 5.0)); // goto
        n = lastUpdate();
        assertEquals(3, n.getMode());
        assertEquals("GGG", n.getTo().getName());

        send(3, 6, 0, null);              // resume the flight plan
        assertEquals(2, lastUpdate().getMode());

        send(3, 2, 0, null);              // stop
        assertFalse(lastUpdate().isRunning());
    }

    @Test
    public void recordsTheTrackAndExportsItAsGpx() throws Exception {
        // Storage is mounted and route recording turned on with a 30-second interval, given as a
        // string, before the service is bound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_key_record_route), true)
                .putString(app.getString(R.string.pref_key_record_route_interval), "30")
                .commit();
        bind();
        send(3, 1, 0, null);              // start, free flight
        // Each fix moves 0.01 degree east and 1 ft up, so fix i is at 5.0 + 0.01 i E and 2000 + i
        // ft.
        for (int i = 0; i < 44; i++)      // 11 minutes, a fix every 15 s
            fix(45.0, 5.0 + i * 0.01, 90, 100, 2000 + i);
        Navigation n = lastUpdate();
        assertEquals(1, n.getMode());
        // 44 fixes 15 seconds apart, recorded every 30 seconds, give 22 track points.
        assertEquals(22, n.getTrack().size()); // every 30 s
        // 43 gaps of 15 seconds make 645 seconds, just over 10 minutes.
        assertTrue(n.getFlyTime() > 10 * 60 * 1000);

        send(3, 2, 0, null);              // stop: the track goes to the export service
        Intent export = shadowOf(app).getNextStartedService();
        assertNotNull(export);
        assertEquals(ExportGpxTrackService.class.getName(), export.getComponent().getClassName());
        // The export service is built from the captured intent, and its onHandleIntent runs
        // directly on this thread.
        ExportGpxTrackService exporter = Robolectric.buildService(ExportGpxTrackService.class, export).create().get();
        exporter.onHandleIntent(export);

        File gpx = new File(export.getStringExtra(ExportGpxTrackService.EXTRA_FILE_NAME));
        String xml = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx.getName().endsWith(".gpx"));
        // Splitting on the opening tag gives one more piece than there are points.
        assertEquals(22, xml.split("<trkpt ").length - 1);
        assertTrue(xml.contains("<trkpt lat=\"45\" lon=\"5.01\">"));
        // Fix 1: 2001 ft × 0.3048 = 609.90 m, at 5.01E as the line above expects.
        assertTrue(xml.contains("<ele>609.90"));       // 2001 ft
        assertTrue(xml.trim().endsWith("</gpx>"));
    }

    @Test
    public void alertsAboutAirspacesOfTheChosenCategories() throws Exception {
        // A CTR from 45.00N to 45.10N, 5.00E to 5.10E, up to 3000 ft, in tile 045-005
        NavRig.writeCtrTile(42, "TEST CTR",
                new double[][] {{5.0, 45.0}, {5.1, 45.0}, {5.1, 45.1}, {5.0, 45.1}, {5.0, 45.0}}, "airspaces_045-005.obj");
        // CTR is on the warn list and PROHIBITED on the alert list, with a 3-minute warning delay.
        app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_warn_airspaces), ";CTR;")
                .putString(app.getString(R.string.pref_key_alert_airspaces), ";PROHIBITED;")
                .putInt(app.getString(R.string.pref_key_airspace_warning_delay), 3)
                .commit();

        bind();
        send(3, 1, 0, null);
        // 0.4 degree of longitude at 45.05N is about 17 nm, over 8 minutes at 120 kt, which is
        // beyond the 3-minute delay.
        fix(45.05, 4.6, 90, 120, 2000);   // 17 nm away: no alert yet
        send(1, 6, 0, null);
        Navigation n = lastUpdate();
        assertEquals(0, n.getAlerts().size());

        // 0.05 degree short of 5.0E is about 2.1 nm, a little over a minute at 120 kt, which is
        // within the delay, so a CTR warning is raised.
        fix(45.05, 4.95, 90, 120, 2000);  // about 2 min from the boundary
        send(1, 6, 0, null);
        n = lastUpdate();
        assertEquals(1, n.getAlerts().size());
        Alert alert = n.getAlerts().get(0);
        assertEquals(Alert.Type.WARNING, alert.getType());
        assertTrue(alert.getMessage().contains("TEST CTR"));
        // Not yet inside: the warning comes before entry.
        assertEquals(0, n.getInAirspaces().size());

        fix(45.05, 5.05, 90, 120, 2000);  // inside
        send(1, 6, 0, null);
        n = lastUpdate();
        // Looked up by 42, the value passed with the CTR to writeCtrTile.
        assertEquals("TEST CTR", n.getInAirspaces().get(42).getName());
        // assertSame checks identity, so a rebuilt alert with the same content would fail.
        assertSame(alert, n.getAlerts().get(0)); // the same airspace is not raised again

        // 5000 ft is above the 3000 ft top, so the plane counts as outside although it is over the
        // same ground.
        fix(45.05, 5.05, 90, 120, 5000);  // above it
        send(1, 6, 0, null);
        assertEquals(0, lastUpdate().getInAirspaces().size());
    }
}
