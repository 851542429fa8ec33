/*
 * Checks what the overview and FMS screens show while the navigation manager runs: gauge values,
 * the no-fix and stopped flag, and the leg list with the current leg selected. Most tests load a
 * plan, start it, feed a fix and ask for an update through messageNavManager, then idle so that
 * the replies reach the views before anything is asserted. The @After hook stops the manager, so
 * the next test starts without it.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.graphics.Symbol;
import com.zalrito.navgauges.DigitalDisplay;
import com.zalrito.navgauges.FlagDisplay;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With navigation running and fixes coming in, the displays show Navigation's values. */
@RunWith(RobolectricTestRunner.class)
public class LiveValuesTest {

    /**
     * Runs after every test, whether it passed or failed, so a manager started by one test cannot
     * feed the next.
     */
    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    /**
     * Reads a digital gauge's value text and trims it, so assertions can compare bare strings such
     * as "3281".
     */
    private static String value(View gauge) {
        return ((TextView) gauge.findViewById(R.id.digiGaugeValueTxt)).getText().toString().trim();
    }

    @Test
    public void overviewShowsTheLiveValuesAndFlagsWhenNavigationStops() {
        OverviewActivity overview = NavRig.flyingOverview(NavRig.plan());

        assertEquals("3281", value(overview.findViewById(R.id.altitudeDisp)));
        assertEquals("100", value(overview.findViewById(R.id.speedDisp)));
        assertEquals("ZZRP", ((TextView) overview.findViewById(R.id.toBlock).findViewById(R.id.nameTxt)).getText().toString().trim());
        // The distance is parsed as a number and compared within 0.3, so small differences in how
        // it is computed or rounded still pass.
        double legDistance = Double.parseDouble(value(overview.findViewById(R.id.legDistanceDisp)));
        assertEquals(10.6, legDistance, 0.3);
        View flag = ((FlagDisplay) overview.findViewById(R.id.flagDisplay)).findViewById(R.id.FlagDisplayView);
        assertEquals(View.GONE, flag.getVisibility());

        // This is the stop command (what 3, arg1 2), the code NavManagerTest sends to stop; once
        // idled, the flag must be visible and filled red.
        overview.messageNavManager(3, 2, 0, null);
        NavRig.idle();
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(overview.getResources().getColor(R.color.red), ((Symbol) flag).getFillPaint().getColor());
    }

    /** Navigation reads System.currentTimeMillis(): instrumented, it follows Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.zalrito.navigation")
    public void overviewFlagsNoFixOnceFixesStop() {
        NavRig.startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // Loads the plan (3, 3) and then starts it (3, 1), the same codes NavManagerTest
        // documents.
        overview.messageNavManager(3, 3, 0, NavRig.plan());
        overview.messageNavManager(3, 1, 0, null);
        NavRig.fix(45.0, 5.25, 1000.0);
        Symbol flag = (Symbol) overview.findViewById(R.id.FlagDisplayView);

        // This first update comes right after the fix, so the fix is fresh and the flag stays
        // hidden.
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        assertEquals(View.GONE, flag.getVisibility());

        // Advances Robolectric's clock by 11 seconds with no new fix, so the next update must show
        // the flag in the warning colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(overview.getResources().getColor(R.color.warning_flag), flag.getFillPaint().getColor());
    }

    @Test
    public void fmsListsTheLegsWithTheCurrentLegSelectedUnderItsHeader() {
        NavRig.startNavManager();
        FMSActivity fms = Robolectric.buildActivity(FMSActivity.class).setup().get();
        // Idling once before the plan is sent lets work queued during the screen's setup run
        // first.
        NavRig.idle();
        fms.messageNavManager(3, 3, 0, NavRig.plan());
        fms.messageNavManager(3, 1, 0, null);
        NavRig.fix(45.0, 5.6, 1300.0);
        fms.messageNavManager(1, 6, 0, null);
        NavRig.idle();

        ListView list = (ListView) fms.findViewById(R.id.fmsListView);
        // Three rows: the header plus the two legs, since the comment below puts the second leg at
        // row 2 under the header.
        assertEquals(3, list.getCount());
        assertEquals("Test plan", ((TextView) fms.findViewById(R.id.fmsHeaderFpNameTxt)).getText().toString());
        // past ZZRP: the second leg (list row 2, under the header) is the current one
        assertEquals(2, list.getSelectedItemPosition());
        // Asks the adapter for row 2's view instead of a laid-out child, so the check does not
        // depend on which rows the list has drawn.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("ZZBB", ((TextView) row.findViewById(R.id.fmsItemPtName)).getText().toString());
        assertEquals("4500", ((TextView) row.findViewById(R.id.fmsItemLegAlt)).getText().toString());
    }
}
