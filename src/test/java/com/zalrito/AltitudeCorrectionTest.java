/*
 * Opens a flying overview and reads the value of the altitude gauge. A tap on the gauge opens the
 * picker dialog fragment, where the digits 3, 5, 0, 0 are entered and Set is pressed. The gauge
 * must then show 3500. The correction is kept through a static FALocation call, so the teardown
 * resets it as well as stopping the nav manager.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.zalrito.navigation.FALocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on the altitude opens the correction picker; the corrected altitude is shown. */
@RunWith(RobolectricTestRunner.class)
public class AltitudeCorrectionTest {

    @After
    public void tearDown() {
        NavRig.stopNavManager();
        // setAltitudeOffset is static, so an offset left here would carry into later tests running
        // in the same JVM.
        FALocation.setAltitudeOffset(0);
    }

    @Test
    public void tapOnTheAltitudeCorrectsIt() {
        OverviewActivity overview = NavRig.flyingOverview(null);
        View altitude = overview.findViewById(R.id.altitudeDisp);
        TextView value = (TextView) altitude.findViewById(R.id.digiGaugeValueTxt);
        // trim drops any padding around the gauge text, so only the digits are compared.
        assertEquals("3281", value.getText().toString().trim());

        altitude.performClick();
        NavRig.idle();
        // The picker is the first fragment in the support manager, and the decor view of its
        // dialog is the root in which the keys are looked up.
        View picker = ((DialogFragment) overview.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
        for (String digit : new String[]{"3", "5", "0", "0"}) {
            NavRig.press(picker, digit);
        }
        // The Set button's id comes from the picker library's own R class, not from the app's.
        picker.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
        NavRig.idle();

        assertEquals("3500", value.getText().toString().trim());
    }
}
