package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D-pad and swipes cycle the displays and wrap; the start screen enters at the last one shown. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCycleTest {

    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void dpadAndSwipesCycleTheDisplays() {
        NavRig.startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // The overview stays alive after each key press, so next() reads each started display in
        // turn.
        overview.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(HsiActivity.class.getName(), next(overview));
        overview.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(MovingMapActivity.class.getName(), next(overview));

        FMSActivity fms = Robolectric.buildActivity(FMSActivity.class).setup().get();
        // a quick swipe to the left across the screen
        fms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 200, 0));
        fms.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 130, 200, 0));
        fms.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 10, 200, 0));
        assertEquals(MovingMapActivity.class.getName(), next(fms));

        // the FMS was shown last: a swipe on the start screen goes back to it
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).create().get();
        control.onFling(SimpleGestureFilter.RIGHT);
        assertEquals(FMSActivity.class.getName(), next(control));
    }
}
