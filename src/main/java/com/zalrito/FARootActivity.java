/*
 * Common base for the app's activities. onCreate calls the subclass hooks onLoadResources and then
 * onLoadWidget for every view below the window's decor view, and creates a full wake lock that is
 * held from onResume to onPause. The options menu is inflated from the subclass's menuResourceId,
 * and the preferences item is wired to preferenceActivityClass with the chosen screen id.
 * showOkDialog overloads build a simple OK dialog that can finish the activity.
 */
package com.zalrito;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalrito.widgets.ActionDrawer;
import com.ixvovo.commons.activity.IBSLegacyPreferenceActivity;
import com.ixvovo.commons.log.Log;

public abstract class FARootActivity extends ActionBarActivity {

    protected static final String EXTRA_DIALOG_MESSAGE = "key_dialog_message";
    protected static final String EXTRA_DIALOG_TITLE = "key_dialog_title";
    protected static final String EXTRA_DIALOG_FINISH_ON_OK = "key_dialog_finish_on_ok";

    protected static final int OK_DIALOG = Integer.MAX_VALUE;

    /**
     * Subclasses set these before onCreate; -1 means no menu, and a preference screen id of 0 or
     * -1 (none) disables the prefs item.
     */
    protected int menuResourceId = -1;
    /**
     * Defaults to Preferences in the constructor; subclasses may replace it before the menu is
     * created.
     */
    protected Class<? extends IBSLegacyPreferenceActivity> preferenceActivityClass;
    protected int preferenceScreenResourceId = -1;

    protected FARootActivity() {
        super();
        preferenceActivityClass = Preferences.class;
    }

    private PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Resources are loaded before the widget walk, so onLoadWidget can rely on what
        // onLoadResources prepared.
        onLoadResources();

        // Let subclasses handle every widget of the window
        View cv = getWindow().getDecorView();

        // The instanceof test alone already rejects a null view.
        if (cv != null && cv instanceof ViewGroup) {
            triggerOnLoadWidget((ViewGroup) cv);
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen fully bright. It is acquired on every resume and
        // released on pause only if held, so each acquire is matched.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        Log.v(this, "Activity created...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(this, "Activity destroyed...");
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (wl.isHeld()) {
            wl.release();
        }

        Log.v(this, "Activity paused...");
    }

    @Override
    protected void onResume() {
        super.onResume();

        wl.acquire();

        Log.v(this, "Activity resumed...");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.v(this, "Creating  options menu (resource = %d)...", menuResourceId);

        boolean onCreateMenuResult = false;

        // With the default of -1 no menu is inflated and false is returned, so no options menu is
        // shown.
        if (menuResourceId > 0) {

            MenuInflater inflater = getMenuInflater();

            inflater.inflate(menuResourceId, menu);

            // Associate the preferences intent with the preferences menu item

            Intent intent = new Intent(getApplicationContext(), preferenceActivityClass);
            // The target preference screen travels as an extra, and REORDER_TO_FRONT reuses an
            // open preferences activity.
            intent.putExtra(Preferences.EXTRA_PREF_SCREEN_ID, preferenceScreenResourceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


            MenuItem thisItem = menu.findItem(R.id.prefs_mnu);
            if (thisItem != null) {
                // The intent is attached only for a positive screen id; otherwise the item stays
                // visible but disabled.
                if (preferenceScreenResourceId > 0) {
                    thisItem.setIntent(intent);
                } else {
                    thisItem.setEnabled(false);
                }
            }

            onCreateMenuResult = true;
        }

        return onCreateMenuResult;

    }

    /**
     * Depth-first pre-order walk: each child, including groups, is passed to onLoadWidget before
     * its own children; the starting group itself is not passed.
     */
    private void triggerOnLoadWidget(ViewGroup vg) {

        for (int i = 0; i < vg.getChildCount(); i++) {

            View v = vg.getChildAt(i);

            onLoadWidget(v);

            if (v instanceof ViewGroup) {
                triggerOnLoadWidget((ViewGroup) v);
            }
        }
    }

    /**
     * Defaults that report no action drawer; subclasses return true after filling or updating one.
     */
    protected boolean onCreateActionDrawer(ActionDrawer actionDrawer) {
        return false;
    }

    protected boolean onPrepareActionDrawer(ActionDrawer actionDrawer) {
        return false;
    }

    public void showOkDialog(String title, String message, final boolean finishOnOk) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Custom_Theme_App_Dialog_Alert);

        builder.setIcon(R.drawable.icon);

        if (title != null) {
            builder.setTitle(title);
        } else {
            builder.setTitle(R.string.error);
        }

        if (message != null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(R.string.unknown_error);
        }

        DialogInterface.OnClickListener listener = null;

        if (finishOnOk) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
        }

        builder.setPositiveButton(R.string.ok, listener);

        try {
            builder.show();
        } catch (Exception e) {
            Log.e(this, e, "Got %s (%s) while showing dialog \"%s\" - \"%s\"... Dialog won't show.",
                    e.getClass().getSimpleName(), e.getMessage(), title, message);
        }
    }

    public void showOkDialog(String title, String message) {
        showOkDialog(title, message, false);
    }

    public void showOkDialog(int titleId, int messageId) {
        // Resource ids are resolved with getString, which throws for an unknown id before any
        // dialog is built.
        showOkDialog(getString(titleId), getString(messageId));
    }

    public void showOkDialog(int titleId, int messageId, boolean finishOnOk) {
        showOkDialog(getString(titleId), getString(messageId), finishOnOk);
    }

    /**
     * The View parameter fits a layout onClick attribute; the sender is ignored.
     */
    public void showMenu(View sender) {
        openOptionsMenu();
    }

    /**
     * Called from onCreate before the widget walk.
     */
    public abstract void onLoadResources();

    /**
     * Called once for each descendant view of the decor view during onCreate.
     */
    public abstract void onLoadWidget(View widget);

}
