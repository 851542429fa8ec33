/*
 * Collects shared constant values for the app: text, date and time-zone formats, analytics event
 * category and label strings, angle, pressure, fuel and unit conversion factors, map zoom limits,
 * catalog locations, and screen size and orientation codes. Extending the commons Constants class
 * lets callers reach the inherited values and these through one class name, and a field declared
 * here hides any inherited field of the same name. Apart from the two TimeZone fields, every field
 * is a constant expression, so classes using one keep a copy of its value and must be rebuilt when
 * it changes.
 */
package com.zalrito.utils;

import android.content.res.Configuration;

import java.util.TimeZone;

public class Constants extends com.ixvovo.commons.constants.Constants {

	/** I/O **/
	public static final String UTF8                     = "UTF-8";
	/**
	 * This pattern and US_DATE_FORMAT are identical and both put the day field before the month
	 * field, so text parsed with either reads the middle number as the day.
	 */
	public static final String JSON_DATE_FORMAT         = "yyyy/dd/MM";
	/**
	 * HH is the 24-hour field; MM is the month and mm is the minute, so swapping their case
	 * silently changes the meaning.
	 */
	public static final String DEFAULT_MYSQL_DATE       = "yyyy-MM-dd HH:mm:ss";
	public static final String US_DATE_FORMAT           = "yyyy/dd/MM";
	public static final TimeZone JSON_TIME_ZONE         = TimeZone.getTimeZone("CET");
	/**
	 * TimeZone.getTimeZone returns the GMT zone for an ID it does not recognize, so this field is
	 * GMT whether or not the lower-case ID is accepted.
	 */
	public static final TimeZone UTC_TIME_ZONE          = TimeZone.getTimeZone("gmt");

	// Building pretty coordinates
	public static final String COORD_DEG_FORMAT = "%d" + "\u00B0";
	/**
	 * Together with COORD_DEG_FORMAT, degrees 48, minutes 5 and seconds 7 format to 48°05'07";
	 * only minutes and seconds are zero-padded to two digits.
	 */
	public static final String COORD_MIN_FORMAT = "%02d'";
	public static final String COORD_SEC_FORMAT = "%02d\"";

	/** Event categories **/
	public static final String EVENT_CATEGORY_INSTALL_V2 = "install_v2";
	public static final String EVENT_CATEGORY_PLANE = "plane";
	public static final String EVENT_CATEGORY_FLIGHT = "flight";
	public static final String EVENT_CATEGORY_FLIGHT_PLAN = "flight_plan";
	public static final String EVENT_CATEGORY_ACCOUNT = "account";
	public static final String EVENT_CATEGORY_RATING = "rating";
	public static final String EVENT_CATEGORY_MESSAGES = "user_messages";
	public static final String EVENT_CATEGORY_EXIT_SCREEN = "exit_screen";
	public static final String EVENT_CATEGORY_V2_MESSAGE = "v2_message";

	/** Event labels **/
	public static final String EVENT_USER_ALREADY_HAS_V2 = "already_has_v2";
	public static final String EVENT_FLIGHT_DEPARTURE = "departure";
	public static final String EVENT_FLIGHT_ARRIVAL = "arrival";
	public static final String EVENT_FLIGHT_DURATION = "duration";
	public static final String EVENT_FLIGHT_DISTANCE = "distance";
	public static final String EVENT_USER_WILL_INSTALL_LATER = "will_install_v2_later";
	public static final String EVENT_USER_KNEW_V2_MESSAGE = "knew_v2_message";
	public static final String EVENT_USER_CREATED_ACCOUNT = "created_account";
	public static final String EVENT_USER_RATING_LATER = "rating_later";
	public static final String EVENT_USER_ACCEPTED_RATING = "rating_accepted";
	public static final String EVENT_USER_REFUSED_RATING = "rating_refused";
	public static final String EVENT_USER_DISLIKED_APP = "disliked_app";
	public static final String EVENT_USER_LIKED_APP = "liked_app";
	public static final String EVENT_USER_DISMISSED_ACCOUNT_CREATION = "user_dismissed";
	public static final String EVENT_MESSAGE_PRE_ICS_UNSUPPORTED = "pre_ics_unsupported";

	public static final String EVENT_CREATED = "created"; // generic event for tracking creation of things
	public static final String EVENT_SHARED = "shared"; // generic event for tracking sharing of things

	public static final String EVENT_ACTION = "action"; // generic event for tracking actions
	public static final String EVENT_PRESENTED = "presented"; // generic event for tracking if things were displayed on screen
	public static final String EVENT_RECEIVED = "received"; // generic event for tracking if things were properly received

	public static final String EVENT_USER_READ_V2_MESSAGE = "read_v2_message";
	public static final String EVENT_USER_INSTALLED = "installed_v2";
	public static final String EVENT_USER_READ_V2_MESSAGE_LATER = "read_v2_message_later";
	public static final String EVENT_USER_ACCEPTED_FEEDBACK = "feedback_accepted";
	public static final String EVENT_USER_REFUSED_FEEDBACK = "feedback_refused";

	public static final String EVENT_FLIGHT_RECORD = "flight_record";
	/**
	 * These three flight-type values are upper case, unlike the other event strings, so any
	 * comparison against them must match case.
	 */
	public static final String EVENT_FLIGHT_TYPE_FREE = "FREE";
	public static final String EVENT_FLIGHT_TYPE_FLIGHTPLAN = "FLIGHT_PLAN";
	public static final String EVENT_FLIGHT_TYPE_FLIGHTPLAN_VNAV = "FLIGHT_PLAN_VNAV";

    /** Miscs constants **/
    public static final double ONE_MIN_AS_DEG = 60.0 / 3600; // used to convert minutes of an angle to degrees
    /**
     * ONE_MIN_AS_DEG equals 1/60, so 30 minutes × ONE_MIN_AS_DEG = 0.5°, and 36 seconds ×
     * ONE_SEC_AS_DEG = 0.01°.
     */
    public static final double ONE_SEC_AS_DEG = 1.0 / 3600; // used to convert seconds of an angle to degrees
    /**
     * Equals about 6371 km divided by NM (1.852 km): 6371 / 1.852 ≈ 3440.06.
     */
    public static final float EARTH_RADIUS_NM = 3440.0647f;

    /** Airfield/aircraft-type constants **/
    public static final double HPA_TO_FEET = 27.3; //hpa to altitude  conversion
    /**
     * At HPA_TO_FEET, a pressure 10 hPa below this standard value (1003.25 hPa) corresponds to 10
     * × 27.3 = 273 feet of altitude difference.
     */
    public static final double STD_PRESSURE_HPA = 1013.25;

	/** Airspaces display **/
	public static final float NM = 1.852f; // a NM in km
	public static final int IMPERIAL_UNITS = 0;
	public static final int METRIC_UNITS = 1;

	/** Display and layout **/
	public static final String MAPS_LISTING_URL = "http://maps.aviation-tools.example/maps.json";
	public static final String DOC_CATALOG_URL = "http://data.aviation-tools.example/documents/documents.daily.json";
	/**
	 * Same base name as the file in DOC_CATALOG_URL, without its .json extension.
	 */
	public static final String DOC_CATALOG_FILENAME = "documents.daily";
	public static final int ABSOLUTE_MIN_ZOOM = 5;
	public static final int ABSOLUTE_MAX_ZOOM = 16;
	/**
	 * Display thresholds lie inside the ABSOLUTE_MIN_ZOOM to ABSOLUTE_MAX_ZOOM range of 5 to 16
	 * and rise from 7 for airfields to 10 for other points.
	 */
	public static final int MIN_AIRFIELD_DISPLAY_ZOOM = 7;
	public static final int MIN_NAVAID_DISPLAY_ZOOM = 9;
	public static final int MIN_AIRSPACES_DISPLAY_ZOOM = 9;
	public static final int MIN_OTHER_POINT_DISPLAY_ZOOM = 10;
	public static final int CTXT_MENU_WDTH_DP = 350;

	/** Altitude calibration settings **/
	public static final float ALT_CALIB_AF_RADIUS = 1.852f; // 1 NM in km
	public static final float ALT_AF_CALIB_MAX_SPEED = 20.0f;

	/** Density of various fuels **/
	public static final double DENSITY_AVGAS_KG_L = 0.7278000116348267;
	/**
	 * Litres times density gives kilograms: 100 L × DENSITY_AVGAS_KG_L ≈ 72.78 kg, and 100 L ×
	 * DENSITY_JEATA1_KG_L ≈ 80.40 kg.
	 */
	public static final double DENSITY_JEATA1_KG_L = 0.8040000200271606;

	/** Unit conversion (from metric to displayed units) **/
	public static final float GALLON = 3.7854118f;
	/**
	 * Each factor is the number of metric units in one displayed unit, so a metric value is
	 * divided by it: 37.854118 L / GALLON = 10 gallons and 4.5359236 kg / LB = 10 lb.
	 */
	public static final float LB = 0.45359236f;
	public static final float FOOT = 0.3048f; // * 3.2808399 (3)
	/**
	 * Equals 1852 m divided by FOOT (0.3048 m), which gives 6076.115 feet per nautical mile.
	 */
	public static final float NM_AS_FEET = 6076.115f; //  * 0.000164578834 (6).
	/**
	 * INCH is in millimetres, whereas FOOT is in metres, so the two can't be mixed without a
	 * factor of 1000.
	 */
	public static final float INCH = 25.4f;
	/**
	 * Equals LB × 0.0254 (one inch in metres): 0.45359236 × 0.0254 ≈ 0.011521246 kilogram-metres
	 * per pound-inch.
	 */
	public static final float LB_INCH = 0.011521246f;

	/** Display size categories **/
	public static final int SIZE_XSMALL = -2;
	/**
	 * Codes run from -2 to 2 with SIZE_MEDIUM at 0, so one category is larger than another exactly
	 * when its code is greater.
	 */
	public static final int SIZE_SMALL = -1;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_XLARGE = 2;

	/**
	 * Ratios grow with category, from 0.75 for extra small up to 3 for extra large, with
	 * SMALL_SIZE_RATIO at 1.
	 */
	public static final float XLARGE_SIZE_RATIO = 3f;
	public static final float LARGE_SIZE_RATIO = 2f;
	public static final float MEDIUM_SIZE_RATIO = 1.5f;
	public static final float SMALL_SIZE_RATIO = 1f;
	public static final float XSMALL_SIZE_RATIO = 0.75f;

	/**
	 * These values equal Android's Configuration.SCREENLAYOUT_SIZE_* codes, and 0 matches
	 * SCREENLAYOUT_SIZE_UNDEFINED, so they compare directly with screenLayout masked by
	 * Configuration.SCREENLAYOUT_SIZE_MASK.
	 */
	public static final int SCREEN_SIZE_UNDEF = 0; // unknown screen size category
	public static final int SCREEN_SIZE_SMALL = Configuration.SCREENLAYOUT_SIZE_SMALL; // 1
	public static final int SCREEN_SIZE_NORMAL = Configuration.SCREENLAYOUT_SIZE_NORMAL; // 2
	public static final int SCREEN_SIZE_LARGE = Configuration.SCREENLAYOUT_SIZE_LARGE; // 3
	public static final int SCREEN_SIZE_XLARGE = Configuration.SCREENLAYOUT_SIZE_XLARGE; // 4

	/**
	 * These are the app's own 0/1 codes, not Android's Configuration.ORIENTATION_PORTRAIT (1) and
	 * ORIENTATION_LANDSCAPE (2), so a Configuration.orientation value must be mapped before it is
	 * compared with them.
	 */
	public static final int SCREEN_PORTRAIT	= 0;
	public static final int SCREEN_LANDSCAPE = 1;
}
