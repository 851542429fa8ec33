/*
 * Drives the start screen, ControlActivity, under Robolectric from launch to flight. The first
 * test finds the app's launcher through the package manager. It then checks that, with no agreed
 * disclaimer, a sign-in is started for result, that home-page buttons and menu items start their
 * screens, and that cancelling the sign-in finishes the activity. The second test stores two
 * planes in the shared database and a serialized flight plan in the app's flightplans directory.
 * It registers its own Messenger with the navigation manager's binder to capture updates, then
 * flies a plan, no plan and a free flight.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.widget.Spinner;

import com.zalrito.fragments.HomeNavFragment;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported mounted before each test, because the second test writes
        // its flight plan under an app directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Stores the current time under the disclaimer key of the app's preferences. commit writes
     * synchronously, so an activity built right after already sees the terms agreed and starts no
     * sign-in.
     */
    private void agreeTerms() {
        app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.pref_key_disclaimer_agreed_time), System.currentTimeMillis()).commit();
    }

    @Test
    public void theLauncherStartsAndShowsItsHomePages() throws Exception {
        // The same launcher intent the home screen uses, limited to this package so that only this
        // app's entry point can resolve.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity, so the
        // next assertion compares real activity classes.
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        assertEquals(ControlActivity.class, launcherClass);
        assertTrue(app instanceof FAApplication);
        NavRig.startNavManager();

        Activity activity = Robolectric.buildActivity(launcherClass, main).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the sign-in
        // request exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The usage terms were never agreed: sign in first
        Intent signin = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in intent is kept so that a result can be delivered for it later in the test.
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.flprep_manage_fp_btn).isShown());
        assertTrue(activity.findViewById(R.id.flprep_weght_n_balance_btn).isShown());
        assertTrue(activity.findViewById(R.id.navset_manage_planes_btn).isShown());
        assertTrue(activity.findViewById(R.id.navset_manage_maps_btn).isShown());

        // Embedded home pages stay shown after a click
        activity.findViewById(R.id.navset_manage_planes_btn).performClick();
        // The click starts ManagePlaneActivity while the button stays shown, so the click does not
        // replace the home page.
        assertEquals(ManagePlaneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.navset_manage_planes_btn).isShown());

        // A RoboMenu lets onCreateOptionsMenu inflate into a fake menu, so each item's intent and
        // click can be checked without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(GlobalPreferences.class.getName(), menu.findItem(R.id.prefs_mnu).getIntent().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.manage_points_mnu);
        assertEquals(UserWaypointsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Leaving the sign-in without agreeing leaves the app
        shadowOf(activity).receiveResult(signin, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        NavRig.stopNavManager();
    }

    /**
     * Written only by the reply handler on the main looper. It holds a copy because the looper
     * recycles a message after handleMessage returns, which would clear the original's fields.
     */
    private Message lastUpdate;

    /**
     * DataTestSupport.waitFor polls up to 400 rounds, each idling the main looper and sleeping 50
     * ms. The condition is then asserted, so a timeout fails the test instead of passing quietly.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        DataTestSupport.waitFor(condition);
        assertTrue(condition.call());
    }

    @Test
    public void preparesAndFliesAFlightPlanThenAFreeFlight() throws Exception {
        agreeTerms();
        // Two planes are saved. The spinner entry at position 0 is expected to be F-GABC, as the
        // stored last-used plane confirms.
        for (String callSign : new String[]{"F-GABC", "F-HXYZ"}) {
            Plane plane = new Plane();
            plane.setCallSign(callSign);
            PlaneUtils.savePlane(plane, FAApplication.getSharedDatabase());
        }
        Navigation saved = new Navigation(app);
        saved.setName("NCE-MRS");
        saved.addLeg(new Leg(new Waypoint(43.66, 7.21, "LFMN", "Nice"), new Waypoint(43.44, 5.22, "LFML", "Marseille")));
        File fpDir = FileUtils.getWritableAppDir(app, "flightplans");
        // The plan is written with Java serialization. The flight-plan spinner is expected to list
        // it at position 1, after the no-flight-plan entry at position 0.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(fpDir, "NCE-MRS.fpn")))) {
            oos.writeObject(saved);
        }

        IBinder binder = NavRig.startNavManager().onBind(new Intent(app, NavManager.class));
        // Another screen registered with the navigation manager
        Message register = Message.obtain(null, 1, 1, 0);
        register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only messages with what 2 that carry an object are kept, so lastUpdate stays
                // null until the first such update.
                if (msg.what == 2 && msg.obj != null) lastUpdate = Message.obtain(msg);
            }
        });
        new Messenger(binder).send(register);

        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Spinner planes = (Spinner) activity.findViewById(R.id.control_plane_spn);
        Spinner flightPlans = (Spinner) activity.findViewById(R.id.control_fp_spn);
        planes.setSelection(0);
        flightPlans.setSelection(1);
        // Idling delivers the spinners' selection callbacks. After that the plane is stored as
        // last used, and the flight-preparation fragment shows both choices.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("F-GABC", app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.pref_key_last_used_plane), null));
        HomeNavFragment flightPrep = (HomeNavFragment) activity.getSupportFragmentManager().findFragmentById(R.id.control_flight_prep_frame);
        assertEquals("F-GABC", flightPrep.getCurrentPlane().getCallSign());
        assertEquals("NCE-MRS", flightPrep.getCurrentNavigation().getName());

        activity.findViewById(R.id.control_start_nav_btn).performClick();
        // Starting is asynchronous: waitFor idles until the activity reports navigation running.
        // The last update then carries arg1 2 and the running plan with its plane.
        waitFor(() -> activity.isNavRunning);
        assertFalse(activity.findViewById(R.id.control_start_nav_btn).isEnabled());
        Navigation flying = (Navigation) lastUpdate.obj;
        assertEquals(2, lastUpdate.arg1);
        assertEquals("NCE-MRS", flying.getName());
        assertEquals("F-GABC", flying.getPlane().getCallSign());
        assertTrue(flying.isRunning());

        activity.findViewById(R.id.control_stop_nav_btn).performClick();
        waitFor(() -> !activity.isNavRunning);
        assertFalse(((Navigation) lastUpdate.obj).isRunning());
        // After stopping, the last update's plan is no longer running and Start is enabled again.
        assertTrue(activity.findViewById(R.id.control_start_nav_btn).isEnabled());

        // Choosing no flight plan again reaches the navigation manager: Start flies no plan
        assertEquals(app.getString(R.string.control_no_flight_plan), flightPlans.getItemAtPosition(0));
        // Selecting position 0 again must reach the manager. The next start then flies an empty
        // flight plan with mode 1, the same mode value the free-flight button gives below.
        flightPlans.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.control_start_nav_btn).performClick();
        waitFor(() -> activity.isNavRunning);
        assertTrue(((Navigation) lastUpdate.obj).getFlightPlan().isEmpty());
        assertEquals(1, ((Navigation) lastUpdate.obj).getMode());
        activity.findViewById(R.id.control_stop_nav_btn).performClick();
        waitFor(() -> !activity.isNavRunning);

        // Free flight is started from the stopped state, and its navigation still carries a plane.
        activity.findViewById(R.id.control_free_flight_btn).performClick();
        waitFor(() -> activity.isNavRunning);
        assertEquals(1, ((Navigation) lastUpdate.obj).getMode());
        assertNotNull(((Navigation) lastUpdate.obj).getPlane());
        NavRig.stopNavManager();
    }
}
