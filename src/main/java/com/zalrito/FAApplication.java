/*
 * Sets up process-wide services at app start (crash reporting, logging, the database helper,
 * display metrics and the Facebook SDK). It then exposes the database, the application context and
 * the display metrics through static getters, so code without its own Context can reach them.
 */
package com.zalrito;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.zalrito.db.DataHelper;
import com.zalrito.tools.ExtDisplayMetrics;
import com.zalrito.utils.AiracCycle;
import com.facebook.FacebookSdk;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.application.IBSApplication;
import com.ixvovo.commons.log.Log;

import java.util.Date;

public class FAApplication extends IBSApplication {

    /**
     * Static singletons filled in onCreate; the getters below return null if they are called
     * before onCreate has run.
     */
    private static DataHelper db;
    private static Context context;

    protected static ExtDisplayMetrics displayMetrics;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilt on every configuration change so that getDisplayMetrics reflects the new
        // orientation or screen size.
        displayMetrics = new ExtDisplayMetrics(this);
    }

    @Override
    public void onCreate() {

        // Crash reporting and the log tag and level are set before super.onCreate, so they are in
        // place for everything that runs after.
        CrashHandler.setApiKey("YOUR_CRASH_HANDLER_API_KEY");
        CrashHandler.init(this);

        Log.setTag(getString(R.string.debug_tag));
        Log.setLevel(5);
        super.onCreate();

        db = new DataHelper(getApplicationContext(), 0);

        context = getApplicationContext();

        displayMetrics = new ExtDisplayMetrics(this);

        logPreferences(context.getString(R.string.prefs_filename));

        Log.i(this, "   -> Current AIRAC cycle : %1$s", AiracCycle.currentAiracCycle());
        // All three conversions use argument 1, so one Date supplies the ISO date (%tF), the time
        // (%tT) and the zone offset (%tz).
        Log.i(this, "   -> Current AIRAC cycle  started %1$tF %1$tT%1$tz...",
                new Date(AiracCycle.currentAiracCycleDate()));

        Log.v(this, "Initializing Facebook SDK...");
        FacebookSdk.sdkInitialize(this);

        Log.v(this, "Application created %s %s (name=%s, version=%s, code=%d).",
                getString(R.string.app_name), getVersionString(),
                getName(), getVersion(), getVersionCode());
    }

    @Override
    public String getAnalyticsID() {
        return "YOUR_ANALYTICS_ID";
    }

    public static Context getSharedContext() {
        return context;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public static DataHelper getSharedDatabase() {
        return db;
    }
}
