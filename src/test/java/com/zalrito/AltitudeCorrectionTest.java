package com.zalrito;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrito.navigation.FALocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: a tap on the altitude opens the correction picker; the corrected altitude is shown. */
@RunWith(RobolectricTestRunner.class)
public class AltitudeCorrectionTest {

    @After
    public void tearDown() {
        NavRig.stopNavManager();
        FALocation.setAltitudeOffset(0);
    }

    private static void press(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                press(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @Test
    public void tapOnTheAltitudeCorrectsIt() {
        NavRig.startNavManager();
        OverviewActivity overview = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        NavRig.idle();
        overview.messageNavManager(3, 1, 0, null);
        NavRig.fix(45.0, 5.25, 1000.0);
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        View altitude = overview.findViewById(R.id.altitudeDisp);
        TextView value = (TextView) altitude.findViewById(R.id.digiGaugeValueTxt);
        assertEquals("3281", value.getText().toString().trim());

        altitude.performClick();
        NavRig.idle();
        View picker = ((DialogFragment) overview.getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView();
        for (String digit : new String[]{"3", "5", "0", "0"}) {
            press(picker, digit);
        }
        picker.findViewById(com.doomonafireball.betterpickers.R.id.set_button).performClick();
        NavRig.idle();

        assertEquals("3500", value.getText().toString().trim());
    }
}
