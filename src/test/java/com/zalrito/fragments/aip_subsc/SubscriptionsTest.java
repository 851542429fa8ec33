/*
 * Walks the subscriptions screen, opened from the document manager, through its four tabs. It
 * checks the string each tab stores in the shared preferences: AIP countries and regions, the
 * point type filter, NOTAM regions and document types. Each value is a list of
 * semicolon-terminated tokens such as BE;US-CA;. Tab changes go through the action bar navigation
 * and need a looper idle before the tab's views are used. The document tab's value is read only
 * after the screen has paused.
 */
package com.zalrito.fragments.aip_subsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zalrito.ManageDocActivity;
import com.zalrito.ManageSubscriptionsActivity;
import com.zalrito.R;
import com.zalrito.db.DataHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /** Ticks the check box of the row named text (a country, or a region of group). */
    private static void tick(Activity a, String text, int group) {
        // An inner index of -1 means the group's own row, so every group row is tried, but
        // children only within the given group; with group -1 only countries are searched. Hidden
        // check boxes are skipped.
        ExpandableListView elv = (ExpandableListView) a.findViewById(R.id.expandable_list);
        ExpandableListAdapter ad = elv.getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            int n = g == group ? ad.getChildrenCount(g) : 0;
            for (int c = -1; c < n; c++) {
                View v = c < 0 ? ad.getGroupView(g, false, null, elv) : ad.getChildView(g, c, false, null, elv);
                CheckBox cb = (CheckBox) v.findViewById(R.id.check_box);
                if (cb.getVisibility() == View.VISIBLE && text.equals(cb.getText().toString())) {
                    cb.performClick();
                    return;
                }
            }
        }
        // Reaching here means no visible check box carried the text.
        throw new AssertionError(text + " not listed");
    }

    private static int groupOf(Activity a, String name) {
        ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.expandable_list)).getExpandableListAdapter();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            // Matches by containment on the group's toString, so the first group whose text
            // contains the name is returned.
            if (ad.getGroup(g).toString().contains(name)) return g;
        }
        throw new AssertionError(name);
    }

    @Test
    public void subscriptionsAreStoredUnderTheKeysTheirReadersRead() {
        ManageDocActivity doc = Robolectric.buildActivity(ManageDocActivity.class).setup().get();
        doc.findViewById(R.id.manageDocBinderEditSubsciptionsBtn).performClick();
        Intent intent = shadowOf(doc).getNextStartedActivity();
        assertEquals(ManageSubscriptionsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ManageSubscriptionsActivity> ctl = Robolectric.buildActivity(ManageSubscriptionsActivity.class, intent).setup();
        ManageSubscriptionsActivity a = ctl.get();
        SharedPreferences prefs = a.getSharedPreferences(a.getString(R.string.prefs_filename), 0);

        tick(a, "Belgium", -1);
        tick(a, "California", groupOf(a, "United States"));
        // Ticking Belgium and then California under United States gives BE;US-CA;, and the screen
        // already reports RESULT_OK.
        assertEquals("BE;US-CA;", prefs.getString(a.getString(R.string.pref_key_aip_subscriptions), null));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Tab 1 holds the point type filter.
        a.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.filterAfUlCb).performClick();
        a.findViewById(R.id.filterAspAllCb).performClick();
        String filter = prefs.getString(a.getString(R.string.pref_key_aip_filter), null);
        // The stored filter must start with AF.AD;AF.UL;RN.VOR; once the UL airfield box is
        // ticked, and must carry EXCL_NON_ICAO. Clicking the all-airspaces box leaves airspace
        // downloads stored as false.
        assertTrue(filter, filter.startsWith("AF.AD;AF.UL;RN.VOR;") && filter.contains("EXCL_NON_ICAO;"));
        assertEquals(false, prefs.getBoolean(a.getString(R.string.pref_key_aip_download_airspaces), true));
        // every point type the filter offers is one the database takes
        ViewGroup tab = (ViewGroup) a.findViewById(R.id.filterAfAdCb).getParent();
        // Turns on every unchecked box in the tab, so the stored filter holds each type offered.
        // String.split drops the empty token after the final semicolon, so each remaining token
        // must be EXCL_NON_ICAO or a database point type.
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof CheckBox && !((CheckBox) tab.getChildAt(i)).isChecked()) tab.getChildAt(i).performClick();
        }
        for (String type : prefs.getString(a.getString(R.string.pref_key_aip_filter), "").split(";")) {
            assertTrue(type, type.equals(PointTypesSubscriptionsFrgmnt.EXCL_NON_ICAO) || Arrays.asList(DataHelper.ALL_POINT_TYPES).contains(type));
        }

        // Tab 2 lists NOTAM regions by country; Paris under France stores FR-LFFF, the value
        // NotamsAndWeatherTest subscribes with.
        a.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        tick(a, "Paris", groupOf(a, "France"));
        assertEquals("FR-LFFF;", prefs.getString(a.getString(R.string.pref_key_notam_subscriptions), null));

        a.getSupportActionBar().setSelectedNavigationItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.filterUlChartsCb).performClick();
        // The document choices are read after pausing the screen, the point by which this test
        // expects them to be saved.
        ctl.pause();
        String docs = prefs.getString(a.getString(R.string.pref_key_doc_subscriptions), null);
        // The stored list must hold CHART_VAC and, from the UL charts box, CHART_UL_AF, but not
        // AIRP_TXT.
        assertTrue(docs, docs.contains("CHART_VAC;") && docs.contains("CHART_UL_AF;") && !docs.contains("AIRP_TXT;"));
    }
}
