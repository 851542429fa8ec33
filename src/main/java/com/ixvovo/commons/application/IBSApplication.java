/*
 * Application base that, on creation, caches the application context and package details in static
 * fields and derives a release status from the app's BuildConfig BUILD_TYPE. It then starts
 * analytics unless the build is a debug one or no analytics ID is given. The static getters expose
 * these values without a Context, but they hold defaults until onCreate has run.
 */
package com.ixvovo.commons.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 Extend this to all applications.
 */
public abstract class IBSApplication extends Application {
	/**
	 * Return null or an empty string to keep analytics off.
	 */
	public abstract String getAnalyticsID();

	public static final int STATUS_DEV = 0;
	public static final int STATUS_BETA = 1;
	public static final int STATUS_PROD = 2;
	private static final String TYPE_DEBUG = "debug";
	private static final String TYPE_BETA = "beta";
	private static final String TYPE_RELEASE = "release";

	private static Context context;
	private static String name = "";
	private static String packageName = "";
	private static String version = "";
	private static int versionCode;
	private static long versionUpdate;
	private static int versionStatus = STATUS_PROD;

	@Override
	public void onCreate() {
		Log.v(this, "Creating...");

		super.onCreate();

		// This must be set before setAppInfo, which reads the label and BuildConfig through this
		// context.
		context = getApplicationContext();

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			setAppInfo(pInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure, setAppInfo still runs with null, so name and version become
			// "unknown" and the build status is still derived.
			setAppInfo(null);
			Log.e(this, e, "Got %s (%s) while getting package information... Ignoring.", e.getClass().getSimpleName(), e.getMessage());
		}

		String analyticsId = getAnalyticsID();
		// versionStatus is read after setAppInfo has set it, so a debug build never initializes
		// analytics.
		if (analyticsId != null && !analyticsId.isEmpty() && versionStatus != STATUS_DEV) {
			Analytics.initialize(this, analyticsId);
		} else {
			Log.i(this, "Application analytics not enabled...");
		}
	}

	public static Context getSharedContext() {
		return context;
	}

	public static String getName() {
		return name;
	}

	public static String getVersion() {
		return version;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	public static String getAppPackageName() {
		return packageName;
	}

	public static int getVersionStatus() {
		return versionStatus;
	}

	private static void setAppInfo(PackageInfo pInfo) {
		if (pInfo != null) {
			version = pInfo.versionName;
			int labelId = context.getApplicationInfo().labelRes;
			name = context.getString(labelId);
			packageName = pInfo.packageName;
			versionCode = pInfo.versionCode;
			versionUpdate = pInfo.lastUpdateTime;
		} else {
			version = "unknown";
			name = "unknown";
		}

		// This is null when BuildConfig or the field cannot be read, and null matches neither
		// type, so the status falls to production.
		String buildType = (String) getBuildConfigValue(getSharedContext(), "BUILD_TYPE");

		if (TYPE_DEBUG.equals(buildType))
			versionStatus = STATUS_DEV;
		else if (TYPE_BETA.equals(buildType))
			versionStatus = STATUS_BETA;
		else
			versionStatus = STATUS_PROD;

		Log.v(null, "Got PackageInfo :");
		Log.v(null, "  -> name             = %s", name);
		Log.v(null, "  -> packageName      = %s", packageName);
		Log.v(null, "  -> version          = %s", version);
		Log.v(null, "  -> versionCode      = %d", versionCode);
		Log.v(null, "  -> buildType        = %s", buildType);
		Log.i(null, "Got buildType \"%s\" version status set to %d", buildType, versionStatus);
	}

	protected void logPreferences(String preferenceStoreName) {
		SharedPreferences prefs;

		// A null store name selects the app's default preference file.
		if (preferenceStoreName != null)
			prefs = getApplicationContext().getSharedPreferences(preferenceStoreName, MODE_PRIVATE);
		else
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		List<String> keys = new ArrayList<>(prefs.getAll().keySet());
		Collections.sort(keys);
		Log.i(this, "Logging preferences :");
		for (String key : keys) {
			Log.i(this, "   -> %s : %s", key, prefs.getAll().get(key));
		}
	}

	@SuppressLint("DefaultLocale")
	public static String getVersionString() {
		// Worked example: a non-dev build with version 1.2 and code 5 gives "v1.2 r5". A dev build
		// shows the package's last update time in dd/MM/yy kk:mm:ss form in place of the code.
		return getVersionStatus() != IBSApplication.STATUS_DEV ?
					String.format("v%s r%d", version, versionCode) :
					String.format("v%s %s", version,
								DateFormat.format("dd/MM/yy kk:mm:ss", new Date(versionUpdate)));
	}

	public static Object getBuildConfigValue(Context context, String fieldName) {
		Object o = null;

		try {
			// Reflection loads the BuildConfig class from the app's package and reads a static
			// field, hence the null receiver. Any failure is logged and null is returned.
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			o = clazz.getField(fieldName).get(null);
		} catch (Exception e) {
			Log.e(null, e, "IBSApplication: Got %s %s while retrieving config values... Unexpected will happen.",
						e.getClass().getSimpleName(), e.getMessage());
		}

		return o;
	}

	public static int getScreenLayoutSize() {
		// The mask keeps only the size bits, giving one of the SCREENLAYOUT_SIZE_ constants. The
		// shared context must already be set by onCreate.
		return getSharedContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
}
