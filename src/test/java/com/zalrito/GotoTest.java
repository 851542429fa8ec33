/*
 * Flies a plan through NavRig and follows the goto flow on OverviewActivity. A long press on
 * search starts a point selection, and the goto action starts SearchPointActivity. Results
 * delivered for that request then change the navigation held by the overview.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.zalrito.navigation.Waypoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The point chosen in the goto search becomes a goto in NavManager; resuming returns to the flight plan. */
@RunWith(RobolectricTestRunner.class)
public class GotoTest {

    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    @Test
    public void chosenPointBecomesTheGotoAndResumeReturnsToThePlan() {
        OverviewActivity overview = NavRig.flyingOverview(NavRig.plan());

        // A long press of the search key starts a selection screen with mode extra 3, while the
        // goto action asks for mode 2.
        overview.onKeyLongPress(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        Intent nearest = shadowOf(overview).getNextStartedActivity();
        assertEquals(3, nearest.getIntExtra("SelectPointMode", 0));
        overview.gotoSelected((android.view.View) null);
        Intent search = shadowOf(overview).getNextStartedActivity();
        assertEquals(SearchPointActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("SelectPointMode", 0));

        Intent chosen = new Intent().putExtra("SelectedWaypoint", new Waypoint(45.2, 5.1, "ZZGO", "Goto field"));
        // Once the manager's reply is processed, a chosen waypoint switches navigation to mode 3
        // towards ZZGO.
        shadowOf(overview).receiveResult(search, Activity.RESULT_OK, chosen);
        NavRig.idle();
        assertEquals(3, overview.navigation.getMode());
        assertEquals("ZZGO", overview.navigation.getTo().getName());

        // A result with ResumeGoto set returns to mode 2, with ZZRP as the next point again.
        shadowOf(overview).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("ResumeGoto", true));
        NavRig.idle();
        assertEquals(2, overview.navigation.getMode());
        assertEquals("ZZRP", overview.navigation.getTo().getName());
    }
}
