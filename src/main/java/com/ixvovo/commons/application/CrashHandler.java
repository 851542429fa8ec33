/*
 * Static wrapper over Crashlytics. init registers Crashlytics with Fabric and sets a flag, and
 * every reporting method does nothing until init has run.
 */
package com.ixvovo.commons.application;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashHandler {
	private static String key = null;
	private static boolean isInitialized = false;

	private CrashHandler() {}

	public static void setApiKey(String apiKey) {
		key = apiKey;
	}

	public static void init(Context context) {
		Fabric.with(context, new Crashlytics());
		isInitialized = true;
	}

	public static void close(Context context) {

	}

	public static void addExtraData(String key, String data) {
		if (isInitialized) {
			Crashlytics.setString(key, data);
		}
	}

	public static void setUserIdentifier(String id) {
		if (isInitialized) {
			Crashlytics.setUserIdentifier(id);
		}
	}

	public static void sendHandledException(String title, String message, Exception e) {
		if (isInitialized) {
			// Records the message as a log entry with priority 0 and the title as its tag, before
			// the exception itself is logged.
			Crashlytics.log(0, title, message);
			Crashlytics.logException(e);
		}
	}

	public static void sendHandledException(Exception e) {
		if (isInitialized) {
			Crashlytics.logException(e);
		}
	}
}
