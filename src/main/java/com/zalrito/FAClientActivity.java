/*
 * Base activity for the navigation screens. It binds to the NavManager service, registers a
 * Messenger with it, and turns each status message into gauge updates and alert pop-ups. Messages
 * flow from IncomingHandler into processMessage, which calls onNavigationUpdate to walk the
 * window's views and fill every FANavigationGauge, then picks one alert to show. Binding happens
 * in onCreate, unregistering and unbinding in onDestroy, and each onResume requests a fresh
 * update. Swipes and D-pad keys move through a fixed cycle of nav activities, and two static
 * fields shared by all instances hold the last nav screen and the pending slide animation.
 */
package com.zalrito;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrito.navgauges.FANavigationGauge;
import com.zalrito.navigation.Alert;
import com.zalrito.navigation.Navigation;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

public abstract class FAClientActivity extends FARootActivity implements SimpleGestureFilter.SimpleGestureListener {

    /**
     * The order of this array is the swipe cycle: neighbourNavAvtivity steps through it and wraps
     * from the last entry to the first and back.
     */
    public static final Class[] NAV_ACTICITY_CLASSES = new Class[]{
            MovingMapActivity.class,
            OverviewActivity.class,
            HsiActivity.class,
            FMSActivity.class

    };

    /**
     * Delay in milliseconds (15 s) before WarningDismissTask acknowledges and closes a WARNING
     * dialog.
     */
    private static final long DEFAULT_WARNING_DURATION = 15000L;

    /**
     * Static, so it outlives any single activity: each NavActivity stores its class here in
     * onResume, and onFling reads it when swiping from a screen outside the cycle.
     */
    private static Class<NavActivity> lastNavActivityClass = null;

    /**
     * Direction codes passed to neighbourNavAvtivity; any value other than PREVIOUS moves forward.
     */
    private static int NEXT = 0;
    private static int PREVIOUS = 1;

    /**
     * Static hand-off between activities: onFling stores the swipe direction, and the next
     * activity's onResume reads it to pick the matching transition, then resets it to -1.
     */
    private static int startAnimationDirection = -1;

    public static final int NAV_ALARM_DIALOG = 2147483644;
    public static final int NAV_WARNING_DIALOG = 2147483645;
    public static final int NAV_INFO_DIALOG = 2147483646;

    private SimpleGestureFilter gestureFilter;

    /**
     * Both fields are non-null only while a non-toast alert dialog is up. processMessage shows a
     * new alert only when currentlyDisplayedAlert is null, so at most one dialog alert is open at
     * a time.
     */
    private AlertDialog alertDialog;
    private Alert currentlyDisplayedAlert;

    /**
     * True between onResume and onPause; gauge updates and alert display are skipped while false.
     */
    protected boolean isVisible;

    /**
     * Mirrors the last status message (arg1 2 with arg2 1) and drives whether the manage-points
     * menu item is enabled.
     */
    protected boolean isNavRunning;

    /**
     * navManagerMsngr is set only between onServiceConnected and onServiceDisconnected, while
     * isNavManagerBound turns true as soon as bindService is called, before the connection exists.
     */
    private Messenger navManagerMsngr = null;
    private boolean isNavManagerBound = false;

    public boolean isVisible() {
        return isVisible;
    }

    public FAClientActivity() {
        super();
        isVisible = false;
        isNavRunning = false;
    }

    @Override
    public void onFling(int direction) {

        // 3 = swipe towards the previous activity, 2 = swipe towards the next one
        if (direction == 3
                || direction == 2) {

            Class<NavActivity> nextActivityClass;

            // From an activity outside the nav cycle, a swipe enters at the nav activity shown
            // last; before any was shown, a left swipe enters at the last nav activity and a right
            // swipe at the first.
            if (!(this instanceof NavActivity)) {
                nextActivityClass = lastNavActivityClass != null ? lastNavActivityClass
                        : NAV_ACTICITY_CLASSES[direction == 3 ? NAV_ACTICITY_CLASSES.length - 1 : 0];
            } else {
                // Inside the cycle the target is the neighbour of this activity's class, so from
                // index 0 a swipe towards the previous one wraps to the last class.
                nextActivityClass = neighbourNavAvtivity(direction == 3 ? PREVIOUS : NEXT);
            }

            if (nextActivityClass != null) {
                Intent intent = new Intent(getApplicationContext(), nextActivityClass);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // Remembered so the incoming activity's onResume replays the same slide direction.
                startAnimationDirection = direction;

                if (direction == 3) {
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                } else {
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }

    /**
     * Finds this class's exact position in NAV_ACTICITY_CLASSES and steps one slot with
     * wrap-around. For example, OverviewActivity (index 1) with PREVIOUS gives MovingMapActivity
     * (index 0), and FMSActivity (index 3) with NEXT gives index 0 again. If the class is not in
     * the array, it returns the first entry for either direction, so it never returns null.
     */
    public Class<NavActivity> neighbourNavAvtivity(int direction) {

        int classIdx = ArrayUtils.indexOf(NAV_ACTICITY_CLASSES, this.getClass());
        int nextClassIdx = 0;

        if (classIdx != ArrayUtils.INDEX_NOT_FOUND) {
            if (direction == PREVIOUS) {
                nextClassIdx = classIdx > 0 ? classIdx - 1 : NAV_ACTICITY_CLASSES.length - 1;
            } else {
                nextClassIdx = classIdx < NAV_ACTICITY_CLASSES.length - 1 ? classIdx + 1 : 0;
            }
        }

        return NAV_ACTICITY_CLASSES[nextClassIdx];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bind here is paired with the unbind in onDestroy. Until gestureFilter exists,
        // dispatchTouchEvent's null check passes touches straight to super.
        bindNavigationManager();
        gestureFilter = new SimpleGestureFilter(this, this);
    }

    @Override
    protected void onDestroy() {
        unBindNavigationManager();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Value 3 gets the left-slide pair. Both 2 and -1 get the right-slide pair, so resumes
        // that are not caused by a swipe also use the right-slide animation.
        if (startAnimationDirection == 3) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        startAnimationDirection = -1;

        isVisible = true;
        // If the service connection is not up yet, messageNavManager rebinds instead of sending,
        // and this update request is not delivered.
        messageNavManager(NavManager.MSG_TYPE_SYSTEM, NavManager.MSG_REQUEST_UPDATE, 0, null);

        if (this instanceof NavActivity) {
            // Records this screen as the re-entry point for swipes made from activities outside
            // the cycle.
            lastNavActivityClass = (Class<NavActivity>) this.getClass();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Point management is disabled while navigation runs and re-enabled once it stops. The
        // item is looked up because not every menu resource contains it.
        MenuItem thisItem = menu.findItem(R.id.manage_points_mnu);
        if (thisItem != null) {
            if (isNavRunning) {
                thisItem.setEnabled(false);
            } else {
                thisItem.setEnabled(true);
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Left and right D-pad presses act as swipes 3 and 2. Long presses, cancelled keys and
        // Alt-modified keys are ignored, and super always gets the event as well.
        if (!event.isLongPress() && !event.isCanceled() && !event.isAltPressed()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                onFling(3);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                onFling(2);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        // The gesture filter sees each touch first; when it reports the event as consumed, the
        // short-circuit keeps the event from reaching the normal view dispatch.
        return ((gestureFilter != null) && (gestureFilter.onTouchEvent(me))) || super.dispatchTouchEvent(me);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {

        Dialog dialog;

        switch (id) {
            case NAV_INFO_DIALOG: {

                LayoutInflater layoutInflater = getLayoutInflater();

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);

                builder.setIcon(R.drawable.icon);

                //Dialog view
                ViewGroup alarmView = (ViewGroup) layoutInflater.inflate(R.layout.dialog_fa_alarm_view, null);
                builder.setView(alarmView);

                //Dialog title
                ViewGroup alarmTitle = (ViewGroup) layoutInflater.inflate(R.layout.dialog_fa_alarm_title, null);
                builder.setCustomTitle(alarmTitle);

                // A null listener leaves the OK button with the dialog's default behaviour of
                // closing it.
                builder.setPositiveButton(R.string.ok, null);

                dialog = builder.create();

                break;
            }

            default: {
                dialog = super.onCreateDialog(id, bundle);
            }
        }

        return dialog;
    }

    @Override
    public void onLoadResources() {

    }

    @Override
    public void onLoadWidget(View widget) {

    }

    /**
     * bindService connects asynchronously, so the flag is set right away even though
     * navManagerMsngr stays null until onServiceConnected runs.
     */
    private void bindNavigationManager() {
        Log.v(this, "Binding to navigation manager service...");
        bindService(new Intent(this, NavManager.class), navMngrConnection, Context.BIND_AUTO_CREATE);
        isNavManagerBound = true;
    }

    private void unBindNavigationManager() {

        Log.v(this, "Unbinding from navigation manager service...");

        if (isNavManagerBound) {
            // The unregister message is sent only when the connection exists. A RemoteException is
            // ignored because the unbind that follows goes ahead either way.
            if (navManagerMsngr != null) {
                try {
                    // Unregister from the navigation manager
                    Message msg = Message.obtain(null, 1, 2, 0);
                    // Carries the same messenger that was sent at registration.
                    msg.replyTo = messenger;
                    navManagerMsngr.send(msg);
                } catch (RemoteException e) {
                }
            }
            unbindService(navMngrConnection);
            isNavManagerBound = false;
        }
    }

    /**
     * Created with the activity. IncomingHandler's no-argument constructor attaches to the
     * creating thread's Looper, the main thread for activities, so processMessage runs on the UI
     * thread.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Messages that processMessage reports as unhandled fall through to Handler's default
            // handling.
            if (!processMessage(msg.what, msg.arg1, msg.arg2, msg.obj)) {
                super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection navMngrConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            navManagerMsngr = new Messenger(service);
            try {

                // Register with the navigation manager
                Message msg = Message.obtain(null, 1, 1, 0);
                msg.replyTo = messenger;
                navManagerMsngr.send(msg);

            } catch (RemoteException e) {
                // In this case nothing happens (service crashed)...
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // isNavManagerBound stays true here, so the null check in messageNavManager is what
            // triggers a rebind later.
            navManagerMsngr = null;
        }

    };

    /**
     * Walks the view tree depth-first. Each FANavigationGauge found gets a status flag and then
     * the current value of every field it displays. A gauge that is also a ViewGroup is searched
     * further for nested gauges.
     */
    private void propagateNavigationUpdate(
            ViewGroup vg,
            Navigation n,
            int updateType,
            int navStatus) {

        for (int i = 0; i < vg.getChildCount(); i++) {

            View v = vg.getChildAt(i);

            if (v instanceof FANavigationGauge) {

                FANavigationGauge ng = (FANavigationGauge)v;

                ArrayList<String> dispFields = ng.getDisplayedFields();

                // Flags: 0 = ok, 1 = no fix, 2 = not running
                if(n == null) {

                    // With no Navigation object, the flag changes only when updateType is 3 or
                    // navStatus is 0; otherwise the gauge keeps whatever flag it already shows.
                    if (updateType == 3 || navStatus == 0) {
                        ng.showFlag(2);
                    }

                } else if (!n.isRunning()) {
                    ng.showFlag(2);
                } else if (!n.hasFix()) {
                    ng.showFlag(1);
                } else {
                    ng.showFlag(0);
                }

                // Values are pushed only when there is a Navigation and the gauge lists its
                // fields. Each field is routed by the type code Navigation returns, codes 1 and 2
                // both go through the float getter into setDoubleValue, and any unlisted code
                // marks the field as an error and logs it.
                if (n != null && dispFields != null) {

                    for (String field : dispFields) {

                        int dataType = n.getDataTypeForField(field);

                        if (dataType == 1) {

                            ng.setDoubleValue(field, n.getFloatValueForField(field));

                        } else if (dataType == 2) {

                            ng.setDoubleValue(field, n.getFloatValueForField(field));

                        } else if (dataType == 0) {

                            ng.setLongValue(field, n.getLongValueForField(field));

                        } else if (dataType == 3) {

                            ng.setStringValue(field, n.getStringValueForField(field));

                        } else if (dataType == 4) {

                            ng.setTimeValue(field, n.getTimeValueForField(field));

                        } else if (dataType == 100) {

                            ng.setObjectValue(field, n.getObjectValueForField(field));

                        } else if (dataType == 5) {

                            ng.setBooleanValue(field, n.getBooleanValueForField(field));

                        } else {
                            ng.setError(field);
                            Log.e(this, "Unknown navigation field type %d for \"%s\".", dataType, field);
                        }
                    }
                }
            }

            if (v instanceof ViewGroup) {
                propagateNavigationUpdate((ViewGroup) v, n, updateType, navStatus);
            }
        }
    }

    protected void onNavigationUpdate(int updateType, int navStatus, Navigation n) {

        // Hidden activities do no view work; the walk starts at the window's decor view so gauges
        // anywhere in the layout are reached.
        if (isVisible) {
            View cv = getWindow().getDecorView();

            propagateNavigationUpdate((ViewGroup) cv, n, updateType, navStatus);
        }
    }

    /**
     * Scheduled on a java.util.Timer, so run executes on that timer's thread. It acknowledges and
     * clears whichever alert and dialog are current when it fires, and it logs any exception from
     * dismiss without rethrowing it.
     */
    class WarningDismissTask extends TimerTask {
        @Override
        public void run() {
            // Warnings get acknowledged without the user having to acknowledge manually...
            if (currentlyDisplayedAlert != null) {
                currentlyDisplayedAlert.hasBeenAcknowledged();
                currentlyDisplayedAlert = null;
            }
            try {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            } catch(Exception e) {
                Log.e(FAClientActivity.this, e,
                        "Got %s %s while closing alert dialog (alarms & warning)... Ignoring exception.",
                        e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    protected void displayAlert(Alert alert) {

        // The alert is marked as displayed before either branch, including when showing it later
        // fails.
        alert.hasBeenDisplayed();

        // Toast alerts are not stored in currentlyDisplayedAlert, so they never block a later
        // alert; every other type becomes a dialog.
        if(alert.getType() == Alert.Type.TOAST) {

            // 10 dp converted to pixels for the current density, e.g. 20 px at a density of 2.0.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics());

            Toast toast = new Toast(this);

            toast.setDuration(Toast.LENGTH_LONG);

            // A custom view from the alert takes precedence over its message text.
            if(alert.getView() != null) {

                toast.setView(alert.getView());

            } else if(alert.getMessage() != null && alert.getMessage().length() > 0) {

                TextView text = new TextView(this);
                text.setText(alert.getMessage());
                text.setTextAppearance(this, R.style.ToastAlertTextStyle);
                text.setBackgroundResource(R.drawable.toast_alert_background);
                text.setPadding(padding, padding, padding, padding);
                toast.setView(text);
            }

            toast.show();

        } else {
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);

                View dlgView;

                if (alert.getView() != null) {
                    dlgView = alert.getView();
                } else {
                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The root of default_alert must be a TextView, because it is cast to one to
                    // set the message.
                    dlgView = inflater.inflate(R.layout.default_alert, null);
                    ((TextView) dlgView).setText(alert.getMessage());
                }

                builder.setView(dlgView);

                // Cancelling with back or a tap outside counts as acknowledging the alert and
                // frees the slot for the next one.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        alertDialog = null;

                        if (currentlyDisplayedAlert != null) {
                            currentlyDisplayedAlert.hasBeenAcknowledged();
                            currentlyDisplayedAlert = null;
                        }
                    }

                });

                // Set before the dialog is shown, so status messages arriving meanwhile see a
                // dialog alert as active and do not open another.
                currentlyDisplayedAlert = alert;

                alertDialog = builder.create();

                // A tap anywhere on the content view closes the dialog and acknowledges the alert.
                dlgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Log.v(FAClientActivity.this, "Dismissing alert dialog...");

                        if (alertDialog != null) {
                            alertDialog.dismiss();
                            alertDialog = null;
                        }

                        if (currentlyDisplayedAlert != null) {
                            currentlyDisplayedAlert.hasBeenAcknowledged();
                            currentlyDisplayedAlert = null;
                        }
                    }

                });

                // Only WARNING dialogs close themselves after DEFAULT_WARNING_DURATION, using a
                // new Timer each time; other dialog types stay until tapped or cancelled.
                if (alert.getType() == Alert.Type.WARNING) {
                    WarningDismissTask task = new WarningDismissTask();
                    Timer timer = new Timer("FlightAssistant Auto Warning Dismissal");
                    timer.schedule(task, DEFAULT_WARNING_DURATION);
                }

                alertDialog.show();

            } catch (Exception e) {
                // Failures are logged and reported through CrashHandler instead of being rethrown
                // to the message handler.
                String message = String.format("Got %s %s while displaying alert...", e.getClass().getSimpleName(), e.getMessage());
                Log.e(this, e, message);
                CrashHandler.sendHandledException("CANNOT_DISPLAY_ALERT", message, e);
            }
        }
    }
    @TargetApi(11)
    protected boolean processMessage(int what, int arg1, int arg2, Object obj) {
        boolean done = true;

        switch (what) {
            case 2:
                // Navigation status update

                if (obj != null) {
                    // Holds the Navigation object's monitor while its data is read, and below the
                    // alerts list's monitor while it is scanned.
                    synchronized (obj) {

                        onNavigationUpdate(arg1, arg2, (Navigation) obj);

                        if (isVisible && ((Navigation) obj).getAlerts() != null && ((Navigation) obj).getAlerts().size() > 0) {

                            ArrayList<Alert> alerts = ((Navigation) obj).getAlerts();
                            Alert bestAlert = null;

                            synchronized (alerts) {

                                for (Alert alert : alerts) {

                                    if (alert.isDisplayable()
                                            && (bestAlert == null
                                            || alert.getType().ordinal() > bestAlert.getType().ordinal())) {

                                        bestAlert = alert;
                                    }
                                }

                                // A new alert is shown only if no dialog alert is currently open.
                                if (bestAlert != null && currentlyDisplayedAlert == null) {
                                    displayAlert(bestAlert);
                                }
                            }
                        }
                    }
                } else {

                    onNavigationUpdate(arg1, arg2, (Navigation) obj);
                }

                // On API 11 and later, the menu is invalidated only when the running state
                // changes, so onPrepareOptionsMenu re-evaluates the manage-points item.
                boolean newNavState = (arg1 == 2 && arg2 == 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isNavRunning != newNavState) {

                    invalidateOptionsMenu();
                }

                isNavRunning = (arg1 == 2 && arg2 == 1);

                break;
            case 1:
                // Only arg1 4 (finish) is handled for what 1; other values report the message as
                // unhandled.
                switch (arg1) {
                    case 4: {
                        Log.i(this, "Got message to finish...");
                        finish();
                        break;
                    }
                    default:
                        done = false;
                }

                break;
            default:
                done = false;
        }

        return done;
    }

    protected boolean messageNavManager(int what, int arg1, int arg2, Object obj) {

        boolean done = false;

        Log.v(this, "Messaging the nav manager (what=%d, arg1=%d, arg2=%d)", what, arg1, arg2);

        if (!isNavManagerBound || navManagerMsngr == null) {
            Log.w(this, "Trying to send a message when undbound... Rebinding.");
            bindNavigationManager();
        }

        if (isNavManagerBound && navManagerMsngr != null) {
            try {

                Message msg = Message.obtain(null, what, arg1, arg2, obj);
                // The reply address lets replies come back through IncomingHandler.
                msg.replyTo = messenger;
                navManagerMsngr.send(msg);
                done = true;

            } catch (RemoteException e) {

                Log.e(this, "Got RemoteException when messaging navigation manager (what=%d, arg1%d, arg2=%d, object %s)...)",
                        what, arg1, arg2, obj == null ? "not provided" : "provided");
            }

        } else {
            Log.e(this, "Failed to bind to navigation manager when sending a message (what=%d, arg1=%d, arg2=%d, object %s)...)",
                    what, arg1, arg2, obj == null ? "not provided" : "provided");
        }

        return done;
    }
}
