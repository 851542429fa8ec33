/*
 * Stand-in for Crashlytics' crash reporter, which can't be had here (see README: stubs/).
 * It keeps the calls the app makes and reports nothing anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {

    public static void setString(String key, String value) {}

    public static void setUserIdentifier(String identifier) {}

    public static void log(int priority, String tag, String message) {}

    public static void logException(Throwable throwable) {}
}
