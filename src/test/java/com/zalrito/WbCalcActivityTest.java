/*
 * Drives the weight-and-balance screen from start to finish under Robolectric. Each test saves a
 * plane built from the default weight stations and CG limits, then opens the activity with that
 * plane and sometimes a flight plan. Most tests set the fly time, load a pilot on the loads tab
 * and read the results tab. The checks cover the points plotted on the CG graph, the alerts block,
 * the flight-plan summary tables and the message shown for a plane with no MTOW. selectTab flushes
 * each tab switch through the fragment manager and the main looper before any view is looked up.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrito.db.DataHelper;
import com.zalrito.fragments.flight_prep.PlaneLoadDefFrgmnt;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.WbCalculator;
import com.zalrito.navigation.Waypoint;
import com.zalrito.navigation.WeightStation;
import com.zalrito.widgets.WeightNBalanceGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SandboxDrawableInflaterShadow.class)
public class WbCalcActivityTest {

    /**
     * One hour in milliseconds, the unit setFlyTime takes here; 6 * HOUR appears as "6h00" in the
     * fuel alert.
     */
    private static final long HOUR = 3600000L;

    /**
     * Saves the plane and reads it back by call sign, so the activity receives the stored plane
     * and not the in-memory object. The assertion stops the test at once if the save reports no
     * row, and get(0) takes the first plane with that call sign.
     */
    private static Plane savedPlane() {
        DataHelper db = FAApplication.getSharedDatabase();
        Plane p = new Plane();
        p.setCallSign("F-WBCD");
        p.setWeightStations(PlaneUtils.getDefaultWeightStations(RuntimeEnvironment.getApplication(), p));
        p.setCgLimitsCatN(PlaneUtils.getDefaultCgLimits(RuntimeEnvironment.getApplication(), p));
        assertTrue(PlaneUtils.savePlane(p, db) > 0);
        return db.getPlanes("F-WBCD").get(0);
    }

    /**
     * A null navigation leaves the NAVIGATION extra out, so the activity starts without a flight
     * plan. The cast picks the Parcelable overload of putExtra, and setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private static WbCalcActivity start(Navigation navigation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WbCalcActivity.class)
                .putExtra("PLANE", savedPlane());
        if (navigation != null) intent.putExtra("NAVIGATION", (android.os.Parcelable) navigation);
        return Robolectric.buildActivity(WbCalcActivity.class, intent).setup().get();
    }

    private static void selectTab(WbCalcActivity a, int index) {
        ActionBar bar = a.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        // Selecting a tab adds its fragment through a transaction; executing the transaction and
        // idling the main looper make the new views findable as soon as this returns.
        a.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the loads tab and puts a pilot of 80 kg in the first seat; tanks start full, luggage at its max. */
    private static void loadPilot(WbCalcActivity a) {
        selectTab(a, 1);
        ListFragment loads = (ListFragment) a.getSupportFragmentManager().findFragmentByTag(PlaneLoadDefFrgmnt.class.getCanonicalName());
        ListAdapter adapter = loads.getListAdapter();
        // The default stations for this plane number seven, so the test fails at once if that
        // count changes.
        assertEquals(7, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row view before the weight is set, as the list would when it shows the
            // rows.
            adapter.getView(i, null, loads.getListView());
            WeightStation ws = (WeightStation) adapter.getItem(i);
            // Only the pilot station of rank 0 gets the 80 kg; every other station keeps its
            // default load.
            if (ws.getType() == WeightStation.WsType.PILOT && ws.getRank() == 0) ws.setActualWeight(80f);
        }
    }

    private static WeightNBalanceGraph graph(WbCalcActivity a) {
        return (WeightNBalanceGraph) a.findViewById(R.id.wbres_cg_graph);
    }

    private static int alerts(WbCalcActivity a) {
        // Counts the children of the issues block less one, so three alerts mean four children.
        return ((android.view.ViewGroup) a.findViewById(R.id.wbres_wb_issues_block)).getChildCount() - 1;
    }

    @Test
    public void computesWeightAndBalanceOverTheFlyTime() {
        WbCalcActivity a = start(null);
        // With no flight plan, the fly-time field starts at one hour.
        assertEquals("1h00", ((EditText) a.findViewById(R.id.flightprep_fly_time_fld)).getText().toString());
        a.setFlyTime(3 * HOUR);
        loadPilot(a);
        selectTab(a, 2);

        assertEquals(View.VISIBLE, a.findViewById(R.id.wbres_result_lyt).getVisibility());
        // Take-off on both tanks, switch from tank #2 to tank #1 after about 2 h, landing.
        List<WbCalculator.WbGraphPoint> points = graph(a).getWbResultPoints();
        assertEquals(3, points.size());
        // empty plane, pilot, luggage at its max load, 190 l of AVGAS
        assertEquals(633f + 80f + 40f + 190f * 0.7278f, points.get(0).weight, 0.1f);
        assertEquals(a.getString(R.string.switching_to_pcs, a.getString(R.string.fuel_tank) + " #1"), points.get(1).message);
        assertEquals(a.getString(R.string.landing), points.get(2).message);
        for (WbCalculator.WbGraphPoint gp : points) assertTrue(!gp.hasError);
        WeightNBalanceGraph g = graph(a);
        // Measures, lays out and draws the graph on a 480 by 600 bitmap so that its drawing code
        // runs at a real size; only the alerts and tables are checked afterwards.
        g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 480, 600);
        g.draw(new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888)));
        // Three alerts are expected even though no graph point has an error, and the no-issue
        // block is hidden.
        assertEquals(3, alerts(a));
        assertEquals(View.GONE, a.findViewById(R.id.wbres_wb_no_issue_block).getVisibility());
        // Without a flight plan the results summary table holds one row; with a flight plan it
        // holds six, as the last test shows.
        assertEquals(1, ((TableLayout) a.findViewById(R.id.wbres_fp_summary_tbl)).getChildCount());
    }

    @Test
    public void aFlightLongerThanTheFuelEndsOutOfFuel() {
        WbCalcActivity a = start(null);
        // Six hours is more than the fuel allows, so the calculation ends in an out-of-fuel point.
        a.setFlyTime(6 * HOUR);
        loadPilot(a);
        selectTab(a, 2);

        List<WbCalculator.WbGraphPoint> points = graph(a).getWbResultPoints();
        WbCalculator.WbGraphPoint last = points.get(points.size() - 1);
        assertTrue(last.hasError);
        assertEquals(a.getString(R.string.out_of_fuel), last.message);
        WbCalculator.WbCalcResult result = a.getWbCalcResult();
        WbCalculator.WbAlert alert = result.alerts.get(result.alerts.size() - 1);
        assertEquals(WbCalculator.WbAlertType.ERROR, alert.type);
        // startsWith allows any text the alert adds after the formatted fly time "6h00".
        assertTrue(alert.message.startsWith(a.getString(R.string.not_enough_fuel_to_fly_pcs, "6h00")));
    }

    @Test
    public void aPlaneWithoutMtowGetsAMessageInsteadOfTheTabs() {
        Plane p = savedPlane();
        // Zero MTOW makes the plane unfit for weight and balance. The plane goes straight into the
        // intent and not through start, so this unsaved change reaches the activity.
        p.setMtow(0f);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WbCalcActivity.class).putExtra("PLANE", (android.os.Parcelable) p);
        WbCalcActivity a = Robolectric.buildActivity(WbCalcActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.no_suitable_plane_for_wb), ((TextView) a.findViewById(R.id.message)).getText().toString());
        // In this case no tabs are added, only the message.
        assertEquals(0, a.getSupportActionBar().getTabCount());
    }

    @Test
    public void aFlightPlanGivesTheFlyTime() {
        // A single leg from LFPN to LFPT is enough for the activity to take its fly time from the
        // flight plan instead of the field.
        Navigation nav = new Navigation(RuntimeEnvironment.getApplication());
        nav.setName("LFPN-LFPT");
        nav.addLeg(new Leg(new Waypoint(48.75, 2.10, "LFPN", "Toussus"), new Waypoint(49.10, 2.04, "LFPT", "Pontoise")));
        WbCalcActivity a = start(nav);
        // With a flight plan given, the switch shows the plan in use and the prep table lists six
        // rows.
        assertTrue(((SwitchCompat) a.findViewById(R.id.flightprep_use_fp_switch)).isChecked());
        assertEquals("LFPN-LFPT", ((EditText) a.findViewById(R.id.flightprep_fp_name_fld)).getText().toString());
        assertEquals(6, ((TableLayout) a.findViewById(R.id.flightprep_fp_summary_tbl)).getChildCount());

        loadPilot(a);
        selectTab(a, 2);
        assertEquals("LFPN-LFPT", ((TextView) a.findViewById(R.id.wbres_fp_name_txt)).getText().toString());
        assertEquals(6, ((TableLayout) a.findViewById(R.id.wbres_fp_summary_tbl)).getChildCount());
        // A short hop lands on the last tank: take-off and landing points.
        assertEquals(2, graph(a).getWbResultPoints().size());
    }
}
