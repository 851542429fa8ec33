/*
 * Tests the point search screen against rows put straight into the shared database: five French
 * points of four types, three of whose names start with LFP. Each test starts SearchPointActivity
 * in a selection mode with the nearest button hidden. It types into the name field and waits for
 * the result list to reach an expected size, because the results come after the text changes.
 * setUp and tearDown start and stop the NavManager the screen binds to.
 */
package com.zalrito.fpedit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.NavRig;
import com.zalrito.R;
import com.zalrito.SearchPointActivity;
import com.zalrito.navigation.Waypoint;
import com.zalrito.DataTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchPointActivityTest {

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen is a client of NavManager, bound as the platform would.
        NavRig.startNavManager();
        // LFPV has a VOR type and LFPX a marker type; together with the airfields they show which
        // types each search mode lists.
        point("LFPN", "TOUSSUS LE NOBLE", "AF.AD", 48.75, 2.1);
        point("LFPO", "PARIS ORLY", "AF.AD", 48.72, 2.38);
        point("LFPV", "VILLACOUBLAY VOR", "RN.VOR", 48.77, 2.2);
        point("LFPX", "TOP OF CLIMB", "MRK.TOC", 48.8, 2.3);
        point("LFQA", "REIMS", "AF.AD", 49.3, 4.0);
    }

    @After
    public void tearDown() {
        NavRig.stopNavManager();
    }

    private static void point(String name, String desc, String type, double lat, double lon) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("country_code", "FR");
        cv.put("name", name);
        cv.put("description", desc);
        cv.put("type", type);
        cv.put("lat", lat);
        cv.put("lon", lon);
        FAApplication.getSharedDatabase().insertOrUpdate("point", cv);
    }

    /** Types the text into the search field and returns the names listed once the query has run. */
    private static List<String> search(Activity a, String text, int expected) throws Exception {
        ((TextView) a.findViewById(R.id.nameSearchTxt)).setText(text);
        ListView list = (ListView) a.findViewById(R.id.resultListPoint);
        // The wait is on the expected row count rather than on a fixed delay; the names are then
        // read from each row cursor's name column, in adapter order.
        DataTestSupport.waitFor(() -> list.getAdapter().getCount() == expected);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    private static SearchPointActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchPointActivity.class)
                .putExtra(SearchPointActivity.SEL_MODE_KEY, mode)
                .putExtra(SearchPointActivity.SHOW_NEAREST_BTN_KEY, false);
        return Robolectric.buildActivity(SearchPointActivity.class, intent).setup().get();
    }

    @Test
    public void findsAPointByNameAndHandsItToTheCaller() throws Exception {
        SearchPointActivity a = start(SearchPointActivity.SELECT_WPT);
        // In waypoint mode the LFP search lists the two airfields and the VOR, but not the MRK.TOC
        // point.
        assertEquals("[LFPN, LFPO, LFPV]", search(a, "LFP", 3).toString());

        ListView list = (ListView) a.findViewById(R.id.resultListPoint);
        // Row 1 is LFPO, and its view shows the point's description.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("PARIS ORLY", ((TextView) row.findViewById(R.id.searchResultPtDesc)).getText().toString());
        // Clicking a row finishes with RESULT_OK and the chosen point as a Waypoint extra,
        // carrying the row's name, type and latitude.
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Waypoint picked = shadowOf(a).getResultIntent().getParcelableExtra(SearchPointActivity.SELECTED_WAYPOINT_KEY);
        assertEquals("LFPO", picked.getName());
        assertEquals("AF.AD", picked.getType());
        assertEquals(48.72, picked.getLatitude(), 1e-9);
    }

    @Test
    public void typeFiltersFollowTheSearchMode() throws Exception {
        // Airfields only, found by name or by description
        SearchPointActivity a = start(SearchPointActivity.SELECT_AIRFIELD);
        // The VOR drops out of the LFP results, and REI finds LFQA only through its REIMS
        // description.
        assertEquals("[LFPN, LFPO]", search(a, "LFP", 2).toString());
        assertEquals("[LFQA]", search(a, "REI", 1).toString());
    }
}
