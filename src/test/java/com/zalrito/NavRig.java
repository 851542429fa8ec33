package com.zalrito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrito.map.airspaces.Airspace;
import com.zalrito.map.airspaces.Geometry;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Joins the displays to a real NavManager the way Android does: the service is created and its
 * binder handed to every bindService of the activities; GPS fixes come from the LocationManager
 * shadow.
 */
public final class NavRig {

    private NavRig() {}

    /**
     * Set by startNavManager and used by fix; fix before startNavManager throws a
     * NullPointerException.
     */
    private static NavManager service;
    private static ServiceController<NavManager> controller;

    public static NavManager startNavManager() {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(NavManager.class).create();
        service = controller.get();
        // Any bindService to NavManager gets this binder, so every activity built afterwards talks
        // to this one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NavManager.class), service.onBind(new Intent(app, NavManager.class)));
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return service;
    }

    /** Stops the service, and with it the navigation timer, after a test. */
    public static void stopNavManager() {
        if (controller != null) {
            controller.destroy();
            // Cleared so a second call, or one with no service started, does nothing.
            controller = null;
        }
    }

    /** ZZAA (45N 5E) to ZZRP (45N 5.5E) at 3500 ft, then to ZZBB (45.5N 5.5E) at 4500 ft. */
    static Navigation plan() {
        Waypoint a = new Waypoint(45.0, 5.0, "ZZAA", "Departure");
        Waypoint b = new Waypoint(45.0, 5.5, "ZZRP", "Report point");
        Waypoint c = new Waypoint(45.5, 5.5, "ZZBB", "Arrival");
        Navigation nav = new Navigation(RuntimeEnvironment.getApplication());
        Leg first = new Leg(a, b);
        first.setCruiseAltitude(3500);
        Leg second = new Leg(b, c);
        second.setCruiseAltitude(4500);
        nav.addLeg(first);
        nav.addLeg(second);
        nav.setName("Test plan");
        return nav;
    }

    /** A GPS fix flying east at 100 kt, altitude in metres. */
    static void fix(double lat, double lon, double altitudeM) {
        // fixes are asked for at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(altitudeM);
        // 51.44 m/s = 100 kt (100 × 1.852 / 3.6).
        l.setSpeed(51.44f);
        l.setBearing(90f);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        // Taken after the clock advanced, so the fix is stamped with the current elapsed time.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An Overview bound to a started NavManager, navigating (the plan loaded first when there is
     * one) with a fix in and the display updated.
     */
    static OverviewActivity flyingOverview(Navigation plan) {
        startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        idle();
        // Without a plan the navigation starts free; codes as in NavManagerTest: 3/3 loads, 3/1
        // starts, 1/6 asks for an update.
        if (plan != null) overview.messageNavManager(3, 3, 0, plan);
        overview.messageNavManager(3, 1, 0, null);
        // Halfway along the first leg, at 1000 m, about 3281 ft.
        fix(45.0, 5.25, 1000.0);
        overview.messageNavManager(1, 6, 0, null);
        idle();
        return overview;
    }

    /** Writes a one-airspace tile, as the AIP import stores them: a CTR from GND to 3000 ft MSL. */
    static void writeCtrTile(int id, String name, double[][] ring, String tileFile) throws IOException {
        Airspace ctr = new Airspace();
        ctr.setId(id);
        ctr.setName(name);
        ctr.setCategory("CTR");
        ctr.setAltBottom(0);
        ctr.setAltBottomReference("GND");
        ctr.setAltTop(3000);
        ctr.setAltTopReference("MSL");
        Geometry g = new Geometry();
        // A single ring makes the polygon, its points in lon, lat order.
        g.setCoordinates(new double[][][] {ring});
        ctr.setGeometry(g);
        ArrayList<Airspace> tile = new ArrayList<>();
        tile.add(ctr);
        File dir = RuntimeEnvironment.getApplication().getDir("airspaces", Context.MODE_PRIVATE);
        // The tile is the serialized list itself; its file name in the airspaces folder selects
        // the tile.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, tileFile)))) {
            out.writeObject(tile);
        }
    }

    /** Clicks the buttons under root that show text, as a finger on a picker's key. */
    static void press(View root, String text) {
        // Text must match exactly; every matching button under root is clicked, not only the
        // first.
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                press(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
