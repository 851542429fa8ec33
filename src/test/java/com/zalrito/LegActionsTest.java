/*
 * Exercises the per-leg action dialog on FMSActivity and the current-leg documents on
 * OverviewActivity against a running navigation manager. flyingFms sends the NavRig plan to the
 * manager, with leg 1's destination typed as an aerodrome, then a second message, then a position
 * fix. chooseLegAction opens a leg's action list and picks an entry by its leading text. The tests
 * cover a cruise altitude typed in metres, direct-to, the arrival briefing, resume and reverse,
 * and opening an outdated VAC chart.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.docs.DocProcessorFactory;
import com.zalrito.docs.DocType;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The actions of a leg on the FMS (altitudes, direct-to, briefing), resume and reverse. */
@RunWith(RobolectricTestRunner.class)
public class LegActionsTest {

    @After
    public void tearDown() {
        // The altitude unit is set through a static method, so it is put back to feet to keep a
        // metric setting from reaching later tests.
        NavRig.stopNavManager();
        FALocation.setAltitudeUnit(Units.AltitudeUnit.FT);
    }

    private static FMSActivity flyingFms() {
        NavRig.startNavManager();
        FMSActivity fms = Robolectric.buildActivity(FMSActivity.class).setup().get();
        NavRig.idle();
        Navigation plan = NavRig.plan();
        plan.getLeg(1).getTo().setType("AF.AD");
        // The plan is sent with its object, then a message without one; the chart test sends the
        // same pair.
        fms.messageNavManager(3, 3, 0, plan);
        fms.messageNavManager(3, 1, 0, null);
        // A position fix gives the manager a current location before any action is chosen.
        NavRig.fix(45.0, 5.25, 1000.0);
        return fms;
    }

    /** Clicks the FMS row of a leg (row 0 is the header) and picks the action whose text starts so. */
    private static void chooseLegAction(FMSActivity fms, int row, String action) {
        ListView list = (ListView) fms.findViewById(R.id.fmsListView);
        // Row 0 is the list's header, so row 2 is leg 1, the leg the assertions read through
        // getLeg(1).
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Actions are matched by prefix, since their text may go on past the part the test
            // names.
            if (items.getItemAtPosition(i).toString().startsWith(action)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                NavRig.idle();
                return;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void legActionsSetAltitudesInTheUnitEnteredGoDirectAndOpenTheBriefing() {
        // The metric-altitude preference is committed before the FMS is built, so the altitude
        // typed below is read in metres.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.prefs_filename), Context.MODE_PRIVATE)
                .edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_use_metric_alt_unit), true).commit();
        FMSActivity fms = flyingFms();

        chooseLegAction(fms, 2, "Cruise altitude");
        View picker = ((DialogFragment) fms.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
        // Typing 1, 5, 0, 0 enters 1500 in the picker's dialog, the first fragment held by the
        // FMS.
        for (String digit : new String[]{"1", "5", "0", "0"}) {
            NavRig.press(picker, digit);
        }
        picker.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
        NavRig.idle();
        // kept in whole feet by the leg: 1500 m comes back as 1499 or 1500
        assertEquals(1500, fms.navigation.getLeg(1).getCruiseAltitude(Units.AltitudeUnit.M), 1);

        chooseLegAction(fms, 2, "Direct to ZZBB");
        // Direct to ZZBB switches to mode 4, with ZZBB as the next point.
        assertEquals(4, fms.navigation.getMode());
        assertEquals("ZZBB", fms.navigation.getTo().getName());

        chooseLegAction(fms, 2, "Arrival briefing");
        assertEquals(AfInfoActivity.class.getName(), shadowOf(fms).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fmsResumesAndReversesTheFlightPlan() {
        FMSActivity fms = flyingFms();
        chooseLegAction(fms, 2, "Direct to ZZBB");
        assertEquals(4, fms.navigation.getMode());

        // Resuming returns to mode 2.
        fms.resumeFlightPlan(null);
        NavRig.idle();
        assertEquals(2, fms.navigation.getMode());

        fms.reverseFlightPlan(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        NavRig.idle();
        assertEquals("ZZAA", fms.navigation.getLeg(1).getTo().getName());
        ListView list = (ListView) fms.findViewById(R.id.fmsListView);
        assertEquals("ZZRP", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.fmsItemPtName)).getText().toString());
    }

    @Test
    public void chartOfTheLegsAirfieldOpensInAPdfViewerWithAWarningWhenOutdated() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NavRig.startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        NavRig.idle();
        Navigation plan = NavRig.plan();
        Waypoint field = plan.getLeg(0).getTo();
        field.setName("LFZZ");
        field.setType("AF.AD");
        field.setCountry("FR");
        field.setIcaoAirport(true);
        // The chart's file name comes from the document processor for this field, so the empty
        // file made here is the one the chart entry resolves to.
        String name = DocProcessorFactory.getProcessorFor(field).getDocuments(field, DocType.CHART_VAC).get(0).getFilename();
        File chart = new File(FileUtils.getWritableAppDir(overview, "documents"), name);
        chart.createNewFile();
        // A last-modified time of 1000 ms makes the file older than the current AIRAC cycle, which
        // the toast checked at the end warns about.
        chart.setLastModified(1000L);
        overview.messageNavManager(3, 3, 0, plan);
        overview.messageNavManager(3, 1, 0, null);
        NavRig.fix(45.0, 5.25, 1000.0);

        // Clicking the destination block lists its documents, with the VAC chart first.
        overview.currentLegClicked(overview.findViewById(R.id.toBlock));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("VAC chart LFZZ", items.getItemAtPosition(0).toString());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        NavRig.idle();

        // The chart opens as a PDF ACTION_VIEW on the file's own path.
        Intent view = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(chart.getAbsolutePath(), view.getData().getPath());
        assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().contains("older than the current AIRAC cycle"));
    }
}
