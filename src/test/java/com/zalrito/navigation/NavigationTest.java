package com.zalrito.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The rules of the navigation: finding and sequencing legs, vertical navigation, editing and
 * saving a flight plan.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static Waypoint wpt(String name, double lat, double lon) {
        Waypoint w = new Waypoint(lat, lon, name, null);
        w.setType("RP");
        return w;
    }

    private static Navigation plan(int cruise, Waypoint... points) {
        Navigation n = new Navigation(RuntimeEnvironment.getApplication());
        // n points make n - 1 legs, each starting at the previous leg's end, all at the same
        // cruise.
        for (int i = 0; i + 1 < points.length; i++) {
            Leg leg = new Leg(points[i], points[i + 1]);
            leg.setCruiseAltitude(cruise);
            n.addLeg(leg);
        }
        return n;
    }

    private static Location fix(double lat, double lon, float bearing, double altFt) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        // 100 kt is 100 × 1.852 ÷ 3.6, about 51.4 m/s, the unit Location takes.
        l.setSpeed(100 * 1.852f / 3.6f);
        // Location takes metres: 2000 ft × 0.3048 is 609.6 m.
        l.setAltitude(altFt * 0.3048);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void findsTheLegFlownAndResumesThePlanAfterADirectTo() {
        Navigation n = plan(0, wpt("A", 45.0, 5.0), wpt("B", 45.0, 5.5), wpt("C", 45.5, 5.5), wpt("D", 45.5, 6.0));
        n.start();
        n.setLocation(fix(45.25, 5.49, 0, 2000));       // half way from B to C
        assertEquals(1, n.getCurrentLegIndex());
        assertEquals("B", n.getFrom().getName());

        n.setDirectTo(n.getLeg(1));                      // straight to C from here
        n.setLocation(fix(45.3, 5.45, 45, 2000));
        // Mode 4 while the direct-to is flown, 2 once C is passed and the plan resumes.
        assertEquals(4, n.getMode());
        assertEquals("C", n.getTo().getName());
        assertEquals("Auto", n.getFrom().getName());     // from the present position

        n.setLocation(fix(45.52, 5.5, 0, 2000));         // past C
        assertEquals(2, n.getMode());
        assertEquals(2, n.getCurrentLegIndex());
        assertEquals("D", n.getTo().getName());

        // Points added or removed behind the plane leave the leg flown as it is
        n.insertWaypoint(wpt("X", 45.0, 5.25), 0);
        assertEquals("D", n.getTo().getName());
        n.removeWaypoint(0);
        assertEquals("D", n.getTo().getName());
    }

    @Test
    public void constrainsAltitudesAndGuidesTheDescent() {
        Waypoint a = wpt("A", 45.0, 5.0);
        a.setElevation(500, Units.AltitudeUnit.FT);
        Navigation n = plan(5500, a, wpt("B", 45.0, 5.5), wpt("C", 45.1, 5.5));
        // C must be reached at 1500 ft. From 2884 ft, 1384 ft at 500 ft/min takes 2.77 min, which
        // at 130 kt covers the 6 nm from B.
        n.setToAltitude(1, 1500, Units.AltitudeUnit.FT);
        n.setPlane(new Plane());                          // 500 ft/min at 85 kt up, 130 kt down

        // 6 nm from B to C is too short to descend from 5500 to 1500 ft: B must be crossed at
        // about 2884 ft, which in turn leaves no room to hold the cruise on the first leg.
        assertEquals(2884, n.getLeg(0).getConstrainedToAltitude(Units.AltitudeUnit.FT), 10);
        assertEquals(3, n.getLeg(0).getVNavAlert());
        assertEquals(2, n.getLeg(1).getVNavAlert());

        // The same plane given in km/h and m/s plans the same time on the first leg
        long ete = n.getLeg(0).getEte();
        Plane metric = new Plane();
        metric.setSpeedUnit(Units.SpeedUnit.KMH);
        metric.setVerticalSpeedUnit(Units.VerticalSpeedUnit.M_S);
        n.setPlane(metric);
        assertEquals(ete, n.getLeg(0).getEte(), 1000);

        n.start();
        n.setLocation(fix(45.0, 5.3, 90, 5500));         // 8.5 nm before B, at cruise
        assertEquals(0, n.getCurrentLegIndex());
        assertEquals(3L, n.getLongValueForField("vnav_mode")); // descending to the constraint
        // 8.49 nm at 130 kt is 3.92 min, which at 500 ft/min adds about 1960 ft to the 2884 ft at
        // B, giving about 4843 ft.
        assertEquals(2884 + 500 * 8.49 / 130 * 60, n.getTargetAltitude(), 40);
    }

    @Test
    public void editsAndSavesTheFlightPlan() throws Exception {
        Waypoint a = wpt("A", 45.0, 5.0), b = wpt("B", 45.0, 5.5), c = wpt("C", 45.5, 5.5);
        Navigation n = plan(3500, a, b, c);
        n.setName("Edited");
        n.setToAltitude(0, 3000, Units.AltitudeUnit.FT);

        // Returns 1, the leg B-X.
        assertEquals(1, n.insertWaypoint(wpt("X", 45.25, 5.6))); // between B and C
        // The legs share waypoint objects rather than copies of them.
        assertSame(n.getLeg(0).getTo(), b);
        assertEquals("X", n.getLeg(1).getTo().getName());
        assertEquals("X", n.getLeg(2).getFrom().getName());
        assertEquals(0, n.moveWaypointUp(1));             // A X B C
        assertEquals("X", n.getLeg(0).getTo().getName());
        assertEquals("X", n.getLeg(1).getFrom().getName());
        n.removeWaypoint(0);                              // A B C
        assertEquals(2, n.getLegCount());
        assertSame(b, n.getLeg(0).getTo());
        assertSame(b, n.getLeg(1).getFrom());

        n.revert();                                       // C B A, the 3000 ft stays at B
        assertEquals("C", n.getDeparture());
        assertEquals("A", n.getArrival());
        assertEquals(3000, n.getLeg(0).getToAltitude(Units.AltitudeUnit.FT));
        // Leg 1 now ends at A, which had no altitude set.
        assertEquals(0, n.getLeg(1).getToAltitude(Units.AltitudeUnit.FT));

        // saved as a .fpn file is
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(n);
        }
        Navigation read = (Navigation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Edited", read.getName());
        assertEquals(2, read.getLegCount());
        assertEquals("B", read.getLeg(0).getTo().getName());
        assertEquals(3000, read.getLeg(0).getToAltitude(Units.AltitudeUnit.FT));
        assertEquals(n.getTotalDistance(), read.getTotalDistance(), 1e-6);
        assertEquals(n.getTaxiTime(), read.getTaxiTime());

        // handed to another screen
        n.setPlane(new Plane());
        Parcel p = Parcel.obtain();
        p.writeParcelable(n, 0);
        // Rewind before reading back what was just written.
        p.setDataPosition(0);
        Navigation parcelled = p.readParcelable(Navigation.class.getClassLoader());
        assertEquals("A", parcelled.getArrival());
        assertEquals(n.getTotalBlockTime(), parcelled.getTotalBlockTime());
        assertEquals("DEFAULT", parcelled.getPlane().getCallSign());
    }
}
