package com.zalrito.navgauges;

import android.text.format.Time;

import java.util.ArrayList;

/**
 * The gauge interface. All Gauges must implement this.
 *
 */
public interface FANavigationGauge {

    /** No flag. */
    public static int NO_FLAG = 0;

    /** No fix. */
    public static int NO_FIX_FLAG = 1;

    /** Gauge turned off. */
    public static int OFF_FLAG = 2;

    /**
     * Sets the double value.
     *
     * @param valueName
     *            the value key
     * @param value
     *            the new value
     */
    public void setDoubleValue(String valueName,double value);

    /**
     * Sets the long value.
     *
     * @param valueName
     *            the value key
     * @param value
     *            the new value
     */
    public void setLongValue(String valueName,long value);

    /**
     * Sets the String value.
     *
     * @param valueName
     *            the value key
     * @param value
     *            the new value
     */
    public void setStringValue(String valueName,String value);

    /**
     * Sets the time value from long.
     *
     * @param updateTime
     *            the new time value
     */
    public void setTimeValue(String valueName,long updateTime);

    /**
     * Sets the time value.
     *
     * @param updateTime
     *            the new time value
     */
    public void setTimeValue(String valueName,Time updateTime);

    /**
     * Sets the object value (for more advanced data types).
     *
     * @param gpsData
     *            the new object value
     */
    public void setObjectValue(String valueName,Object gpsData);

    /**
     *
     * @param valueName the value key
     * @param value the new boolean value
     */
    public void setBooleanValue(String valueName, boolean value);

    /**
     * Gets the displayed fields.
     *
     * @return the displayed fields
     */
    public ArrayList<String> getDisplayedFields();

    /**
     * Sets the value to a error.
     */
    public void setError(String valueNme);


    /**
     * Show a symbol flag (No fix or gauge off).
     *
     * @param flage
     *            #NO_FLAG or #NO_FIX_FLAG or #OFF_FLAG
     */
    public void showFlag(int flage);
}
