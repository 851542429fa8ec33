/*
 * Robolectric tests that drive the action drawer through real activities. The drawer is opened
 * with the MENU key or with a tap at the screen edge. Each item's click is checked through the
 * next intent the activity started. Enabled states are checked against whether the display has
 * settings and whether navigation runs. Each test starts the nav manager through NavRig, and the
 * @After method stops it.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalrito.widgets.ActionDrawer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The MENU key opens the action drawer, whose items open the display's settings, goto and the other displays. */
@RunWith(RobolectricTestRunner.class)
public class ActionDrawerTest {

    /**
     * Runs after each test, even one whose assertion failed, so a nav manager started in one test
     * does not carry into the next.
     */
    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    @Test
    public void menuKeyOpensTheDrawerAndItsItemsStartTheirScreens() {
        NavRig.startNavManager();
        HsiActivity hsi = Robolectric.buildActivity(HsiActivity.class).setup().get();
        // onKeyDown is called on the activity directly rather than dispatched, and it opens the
        // drawer that is looked up just below.
        hsi.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ActionDrawer drawer = (ActionDrawer) hsi.findViewById(R.id.action_drawer);

        View settings = drawer.findItem(R.id.nav_settings_action);
        assertTrue(settings.isEnabled());
        settings.performClick();
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each later
        // call sees only the intent from the next click.
        Intent intent = shadowOf(hsi).getNextStartedActivity();
        assertEquals(HsiPreferences.class.getName(), intent.getComponent().getClassName());
        // The extra defaults to 0 when it is absent, so a missing screen id fails this check
        // instead of passing.
        assertEquals(R.xml.hsi_prefs, intent.getIntExtra(Preferences.EXTRA_PREF_SCREEN_ID, 0));

        // the document binder needs a running navigation; the HSI has no item for itself
        assertFalse(drawer.findItem(R.id.nav_doc_binder_action).isEnabled());
        // findItem returns null for an item the drawer does not contain.
        assertEquals(null, drawer.findItem(R.id.nav_hsi_action));

        drawer.findItem(R.id.nav_fms_action).performClick();
        assertEquals(FMSActivity.class.getName(), shadowOf(hsi).getNextStartedActivity().getComponent().getClassName());

        drawer.findItem(R.id.nav_control_action).performClick();
        assertEquals(ControlActivity.class.getName(), shadowOf(hsi).getNextStartedActivity().getComponent().getClassName());

        drawer.findItem(R.id.nav_goto_action).performClick();
        intent = shadowOf(hsi).getNextStartedActivity();
        assertEquals(SearchPointActivity.class.getName(), intent.getComponent().getClassName());
        // The goto item must pass 2 in the SelectPointMode extra; the 0 default would show up a
        // missing extra.
        assertEquals(2, intent.getIntExtra("SelectPointMode", 0));

        // once the drawer has closed by itself and navigation runs, the binder is offered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // idleFor advanced the main looper's clock by ten seconds, which runs the drawer's delayed
        // close before this check.
        assertFalse(drawer.isOpened());
        hsi.messageNavManager(3, 1, 0, null);
        hsi.messageNavManager(1, 6, 0, null);
        // Lets the two messages be handled before the drawer is shown again, and only then is the
        // binder item expected to be enabled.
        NavRig.idle();
        hsi.showActionDrawer();
        assertTrue(drawer.findItem(R.id.nav_doc_binder_action).isEnabled());
    }

    @Test
    public void aTapAtTheScreenEdgeOpensTheDrawerWithSettingsOffWhereTheDisplayHasNone() {
        NavRig.startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        DisplayMetrics dm = FAApplication.getDisplayMetrics();
        // The point lies two pixels inside the right edge at mid-height; a 480 by 800 screen would
        // give x = 478 and y = 400.
        float x = dm.widthPixels - 2, y = dm.heightPixels / 2f;
        overview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down at 0 ms followed by an up at 10 ms at the same point forms a tap rather than a
        // drag.
        overview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        ActionDrawer drawer = (ActionDrawer) overview.findViewById(R.id.action_drawer);
        assertFalse(drawer.findItem(R.id.nav_settings_action).isEnabled());
    }
}
