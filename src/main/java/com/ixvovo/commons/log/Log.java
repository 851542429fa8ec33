/*
 * Sends log calls to android.util.Log under one shared tag and drops any call whose priority is
 * below a shared minimum level. Each of the five priority methods has two forms, with and without
 * a Throwable. All of them build their text through formatLog, which fills the printf-style format
 * and prefixes the sender's simple class name. Level and tag are static, so setLevel or setTag
 * affects every later call in the process.
 */
package com.ixvovo.commons.log;

/**
 * Logging delegate class.
 * - Consolidates the class name of the sender with the TAG in the actual logging string,
 *   to better identify the source for logs.
 */
public abstract class Log {

    //
    // Members
    //

    private static int level = android.util.Log.VERBOSE;
    /**
     * Used as the Android tag for every message until setTag replaces it.
     */
    private static String tag = "TAG_UNSET";



    //***********************************************************************************************
    // Getters/Setters
    //***********************************************************************************************

    public static int getLevel() {
        return level;
    }

    /**
     * Takes one of android.util.Log's priority constants; calls with a lower priority are skipped,
     * e.g. WARN lets e and w through but drops i, d and v.
     */
    public static void setLevel(int level) {
        Log.level = level;
    }

    public static String getTag() {
        return tag;
    }

    public static void setTag(String tag) {
        Log.tag = tag;
    }



    //***********************************************************************************************
    // Undecorated log methods
    //***********************************************************************************************

    private static String formatLog(Object sender, String msgFormat, Object... args) {

        // Construct log line by replacing any passed formats with their associated arguments...
        final String logLine = String.format(msgFormat, (Object[]) args);

        // Construct the formatted log string to return; if an Object reference is non-null,
        // include its string class name...
        return String.format("%s%s", (sender != null) ? sender.getClass().getSimpleName() + ": " : "", logLine);

    }

    /**
     * A MainActivity sender with "count=%d" and 3 logs "MainActivity: count=3"; a null sender
     * gives just "count=3".
     */
    public static void e(Object sender, String msgFormat, Object... args) {
        // ERROR is the highest of these priorities, so this check fails only when the level is set
        // above it, such as ASSERT.
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(sender, msgFormat, args));
        }
    }

    /**
     * The Throwable goes to Android separately, which adds its stack trace after the message.
     */
    public static void e(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.ERROR) {
            android.util.Log.e(tag, formatLog(sender, msgFormat, args), t);
        }
    }

    public static void w(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(tag, formatLog(sender, msgFormat, args));
        }
    }

    public static void w(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.WARN) {
            android.util.Log.w(tag, formatLog(sender, msgFormat, args), t);
        }
    }

    public static void i(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, formatLog(sender, msgFormat, args));
        }
    }

    public static void i(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.INFO) {
            android.util.Log.i(tag, formatLog(sender, msgFormat, args), t);
        }
    }

    public static void d(Object sender, String msgFormat, Object... args) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, formatLog(sender, msgFormat, args));
        }
    }

    public static void d(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, formatLog(sender, msgFormat, args), t);
        }
    }

    public static void v(Object sender, String msgFormat, Object... args) {
        // VERBOSE is the lowest priority, so these calls pass at the default level and stop only
        // once the level is raised.
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(tag, formatLog(sender, msgFormat, args));
        }
    }

    public static void v(Object sender, Throwable t, String msgFormat, Object... args) {
        if (level <= android.util.Log.VERBOSE) {
            android.util.Log.v(tag, formatLog(sender, msgFormat, args), t);
        }
    }


}
