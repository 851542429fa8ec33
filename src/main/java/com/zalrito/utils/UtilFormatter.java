/*
 * Formats millisecond values as clock times and durations, using SimpleDateFormat instances shared
 * by all callers and created lazily on the first call of any format method.
 */
package com.zalrito.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UtilFormatter {
    
    private static SimpleDateFormat DEFAULT_ETA_FORMAT;
    private static SimpleDateFormat DEFAULT_ETE_FORMAT;
    private static SimpleDateFormat ETE_FORMAT_HOUR;

    private static SimpleDateFormat HH_MM_FORMAT;
    private static SimpleDateFormat MM_FORMAT;
    
    @SuppressLint("SimpleDateFormat")
    private static void init() {
        // All formats are built together, so a non-null ETA format means every one is ready.
        if (DEFAULT_ETA_FORMAT == null) {
            DEFAULT_ETA_FORMAT = new SimpleDateFormat("HH:mm");
            // Two single quotes give a literal apostrophe; duration formats use UTC so
            // epoch-relative millis read as elapsed time.
            DEFAULT_ETE_FORMAT = new SimpleDateFormat("mm''ss");
            DEFAULT_ETE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            ETE_FORMAT_HOUR = new SimpleDateFormat("K'h'mm''ss");
            ETE_FORMAT_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));

            HH_MM_FORMAT = new SimpleDateFormat("K'h'mm");
            HH_MM_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
            MM_FORMAT = new SimpleDateFormat("mm'mn'");
            MM_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
    
    public static String formatHhMm(long millis) {
        init();
        return HH_MM_FORMAT.format(new Date(millis));
    }
    
    public static String formatEte(long ete) {
        init();
        SimpleDateFormat format;
        // Under one hour only minutes and seconds show, e.g. 125000 gives 02'05; from one hour,
        // 3725000 gives 1h02'05.
        if (ete < 60 * 60 * 1000) {
            format = DEFAULT_ETE_FORMAT;
        } else {
            format = ETE_FORMAT_HOUR;
        }
        return format.format(new Date(ete));
    }
    
    public static String formatEta(long eta) {
        init();
        return DEFAULT_ETA_FORMAT.format(new Date(eta));
    }
}
