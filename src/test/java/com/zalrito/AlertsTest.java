/*
 * Tests that queue alerts on the running navigation of a flying overview. Each round sends the
 * same nav manager message and calls NavRig.idle so the alerts are handled, then inspects the
 * latest dialog or toast. An alarm shows first as a dialog even though the toast was added before
 * it. The toast waits until the alarm is acknowledged. An alarm closed with the back key counts as
 * acknowledged.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zalrito.navigation.Alert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The navigation's alerts show by priority, as a dialog or a toast, and are acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @After
    public void stopNavManager() {
        NavRig.stopNavManager();
    }

    @Test
    public void alarmShowsFirstAsADialogThenTheToast() {
        OverviewActivity overview = NavRig.flyingOverview(null);
        Alert toast = new Alert(overview, Alert.Type.TOAST, null, "Leg ZZRP reached");
        Alert alarm = new Alert(overview, Alert.Type.ALARM, null, "Inside CTR ZZ");
        overview.navigation.getAlerts().add(toast);
        // The toast is queued before the alarm, so the alarm's dialog appearing first shows that
        // the alarm type takes precedence over the order in the queue.
        overview.navigation.getAlerts().add(alarm);

        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(R.id.default_alert_text);
        assertEquals("Inside CTR ZZ", message.getText().toString());
        // The toast is still displayable, so it was held back while the alarm dialog was up.
        assertTrue(toast.isDisplayable());

        // A click on the message text both acknowledges the alarm and dismisses the dialog.
        message.performClick();
        assertTrue(alarm.isAcknowledged());
        assertFalse(dialog.isShowing());

        // The same message is sent again, and this time the held toast is shown.
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        assertEquals("Leg ZZRP reached", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Once the toast has been shown it is no longer displayable, so it will not show a second
        // time.
        assertFalse(toast.isDisplayable());

        // An alarm closed with the back key is acknowledged and lets the next one show
        Alert backed = new Alert(overview, Alert.Type.ALARM, null, "Inside TMA ZZ");
        overview.navigation.getAlerts().add(backed);
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        ShadowDialog.getLatestDialog().onBackPressed();
        // A second idle lets the dismissal from the back key be handled before the acknowledgement
        // is checked.
        NavRig.idle();
        assertTrue(backed.isAcknowledged());
        overview.navigation.getAlerts().add(new Alert(overview, Alert.Type.ALARM, null, "Inside P ZZ"));
        overview.messageNavManager(1, 6, 0, null);
        NavRig.idle();
        message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.default_alert_text);
        // The newest alarm's text in the latest dialog shows that the earlier dialog closed with
        // the back key no longer blocks the queue.
        assertEquals("Inside P ZZ", message.getText().toString());
    }
}
