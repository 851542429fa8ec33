/*
 * Drives EditPlaneActivity on a plane that is first saved to the shared database with default
 * weight stations and CG limits, then read back and passed in the plane extra. Helpers switch
 * action-bar tabs, open a list row's popup menu and pick an item by title, and confirm the latest
 * alert dialog. One test edits fields, deletes a tank, inserts a CG-limit point and saves under a
 * new call sign. Another checks that edits restored after a rotation make Back ask before leaving.
 * The last checks that a zero descent rate stops the save.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrito.db.DataHelper;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.WeightStation;
import com.zalrito.widgets.WeightNBalanceGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditPlaneActivityTest {

    private static EditPlaneActivity start(String callSign) {
        DataHelper db = FAApplication.getSharedDatabase();
        Plane p = new Plane();
        p.setCallSign(callSign);
        p.setWeightStations(PlaneUtils.getDefaultWeightStations(RuntimeEnvironment.getApplication(), p));
        p.setCgLimitsCatN(PlaneUtils.getDefaultCgLimits(RuntimeEnvironment.getApplication(), p));
        // savePlane must return a positive value. The intent then carries the plane as read from
        // the database, not the object built above.
        assertTrue(PlaneUtils.savePlane(p, db) > 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPlaneActivity.class)
                .putExtra(EditPlaneActivity.EXTRA_PLANE, db.getPlanes(callSign).get(0));
        return Robolectric.buildActivity(EditPlaneActivity.class, intent).setup().get();
    }

    private static void selectTab(EditPlaneActivity a, int index) {
        ActionBar bar = a.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        // Tabs attach their fragments through transactions. Executing them and idling lets the
        // tab's views be found through the activity right after.
        a.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListAdapter unwrap(ListView list) {
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter.
        // Unwrapping makes positions count data rows only, so position 0 is the first station or
        // limit, not the header.
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** Taps the row's menu button, then the popup menu's item of that title. */
    private static void popupAction(ListView list, int position, int titleId) {
        unwrap(list).getView(position, null, list).findViewById(
                list.getId() == R.id.cglimit_list ? R.id.cglimit_ctxt_button : R.id.wghtstation_ctxt_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the item list itself or a layout that contains it.
        ListView items = content instanceof ListView ? (ListView) content : findList(content);
        String title = list.getContext().getString(titleId);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched on their displayed title against the string resource. The first
            // match is clicked and anything it posts is run.
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsStationsAndCgLimitsThenSavesThePlane() {
        EditPlaneActivity a = start("F-GHIJ");
        ((EditText) a.findViewById(R.id.edtPlnCallSign)).setText("F-KLMN");

        selectTab(a, 1);
        ((EditText) a.findViewById(R.id.edtPlnCruiseSpeed)).setText("120");

        // Deleting the first tank renumbers the other one to rank 0.
        selectTab(a, 2);
        ListView stations = (ListView) a.findViewById(R.id.wghtdetails_stations_lst);
        // Stays -1 if no tank has rank 0; a later match would overwrite an earlier one.
        int tank0 = -1;
        for (int i = 0; i < unwrap(stations).getCount(); i++) {
            WeightStation ws = (WeightStation) unwrap(stations).getItem(i);
            if (ws.getType() == WeightStation.WsType.TANK && ws.getRank() == 0) tank0 = i;
        }
        popupAction(stations, tank0, R.string.pln_delete);
        confirm();
        assertEquals(7, unwrap(stations).getCount());

        // A point inserted below point 2 sits halfway to point 3; the graph follows.
        selectTab(a, 3);
        ListView limits = (ListView) a.findViewById(R.id.cglimit_list);
        // Inserting below row 1 adds a point at position 2 with rank 2. Its arm and weight are the
        // means of its neighbours: (205 + 428) / 2 = 316.5 and (750 + 1100) / 2 = 925.
        popupAction(limits, 1, R.string.pln_insert_below);
        assertEquals(6, unwrap(limits).getCount());
        CgLimit inserted = (CgLimit) unwrap(limits).getItem(2);
        assertEquals(2, inserted.getRank());
        assertEquals((205f + 428f) / 2f, inserted.getArm(), 0.01f);
        assertEquals((750f + 1100f) / 2f, inserted.getWeight(), 0.01f);
        // Row 0 of the full, wrapped adapter is the header that holds the graph, and the graph
        // must now show all 6 limits.
        assertEquals(6, findGraph(limits).getCatNLimits().size());

        // save is called directly with a fake menu item; a successful save finishes the activity.
        a.save(new RoboMenuItem());
        assertTrue(a.isFinishing());

        List<Plane> saved = FAApplication.getSharedDatabase().getPlanes("F-KLMN");
        assertEquals(1, saved.size());
        Plane p = saved.get(0);
        // The cruise speed typed as 120 is read back in the plane's own speed unit.
        assertEquals(120f, p.getCruiseSpeed(p.getSpeedUnit()), 0.01f);
        assertEquals(6, p.getCgLimitsCatN().size());
        int tanks = 0;
        // Each remaining tank must carry the next rank counting from 0. With one tank left, that
        // tank must now have rank 0.
        for (WeightStation ws : p.getWeightStations()) {
            if (ws.getType() == WeightStation.WsType.TANK) {
                assertEquals(tanks++, ws.getRank());
            }
        }
        assertEquals(1, tanks);
    }

    private static WeightNBalanceGraph findGraph(ListView list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return (WeightNBalanceGraph) adapter.getView(0, null, list).findViewById(R.id.cglimit_graph);
    }

    @Test
    public void editsKeptOverARotationAreNotDiscardedWithoutAsking() {
        EditPlaneActivity a = start("F-WXYZ");
        ((EditText) a.findViewById(R.id.edtPlnCallSign)).setText("F-ABCD");
        selectTab(a, 1);
        Bundle state = new Bundle();
        // The saved state is given to a fresh activity with the same intent, as a rotation does.
        a.onSaveInstanceState(state);
        EditPlaneActivity rotated = Robolectric.buildActivity(EditPlaneActivity.class, a.getIntent()).setup(state).get();
        rotated.onBackPressed();
        // Back must not finish the activity; a dialog is shown instead.
        assertFalse(rotated.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPlaneWithoutDescentRateIsNotSaved() {
        EditPlaneActivity a = start("F-OPQR");
        ((EditText) a.findViewById(R.id.edtPlnCallSign)).setText("F-STUV");
        selectTab(a, 1);
        ((EditText) a.findViewById(R.id.edtPlnDescentRate)).setText("0");
        // With a zero descent rate, nothing is stored under the new call sign.
        a.save(new RoboMenuItem());
        assertEquals(0, FAApplication.getSharedDatabase().getPlanes("F-STUV").size());
    }
}
