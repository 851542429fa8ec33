/*
 * Builds, saves and loads flight plans for the flight plan tests. The helpers make waypoints and a
 * Navigation whose legs join consecutive points. They write it with Java object serialization into
 * the app's flight plan folder and read it back. They also render a plan's point names as one
 * string for assertions.
 */
package com.zalrito.fpedit;

import android.content.Context;

import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Flight plans for the flight plan tests, written and read as the app keeps them (.fpn). */
final class FpFixtures {

    private FpFixtures() {
    }

    static Waypoint wpt(String name, double lat, double lon, String type) {
        Waypoint w = new Waypoint(lat, lon, name, name + " field");
        w.setType(type);
        return w;
    }

    /**
     * Each pair of neighbouring points becomes a leg, so n points make n - 1 legs, and fewer than
     * two points leave the plan with no legs.
     */
    static Navigation nav(Context c, String name, Waypoint... points) {
        Navigation n = new Navigation(c);
        n.setName(name);
        for (int i = 0; i + 1 < points.length; i++) {
            n.addLeg(new Leg(points[i], points[i + 1]));
        }
        return n;
    }

    static File flightPlanDir(Context c) throws Exception {
        return FileUtils.getWritableAppDir(c, "flightplans");
    }

    static File write(Navigation n, File file) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(n);
        }
        return file;
    }

    static Navigation read(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Navigation) in.readObject();
        }
    }

    /** The names of the plan's points, departure first. */
    static String points(Navigation n) {
        // Starts from the first leg's origin, so the plan needs at least one leg; each leg then
        // adds its destination, so legs A-B and B-C give "A B C".
        StringBuilder sb = new StringBuilder(n.getLeg(0).getFrom().getName());
        for (Leg l : n.getFlightPlan()) {
            sb.append(' ').append(l.getTo().getName());
        }
        return sb.toString();
    }
}
