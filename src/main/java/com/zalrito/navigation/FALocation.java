package com.zalrito.navigation;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.FloatMath;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Class for representing geographic locations.
 */

public class FALocation extends Location implements Parcelable {

	public enum CoordinatePart {
		DEGREES, MINUTES, SECONDS
	}

	/**
	 * Source of padding digits in convert(double, int, int); its 25 characters cap the precision
	 * that can be padded.
	 */
	private static final String ZEROES = "0000000000000000000000000";

	private static int CLASS_VERSION = 1;

	private static Units.DistanceUnit distanceUnit = Units.DistanceUnit.NM;
	private static Units.AltitudeUnit altitudeUnit = Units.AltitudeUnit.FT;
	private static Units.SpeedUnit speedUnit = Units.SpeedUnit.KT;
	/**
	 * Altitude offset in feet.
	 */
	private static double altitudeOffset = 0d;
	/**
	 * Atmospheric pressure at mean sea level (in milibars).
	 */
	private static double mslPressure = 1013.25d;

	/**
	 * Convert from region.
	 */
	public static final int FROM_REGION = -1;

	/**
	 * Unknown region.
	 */
	public static final int UNKNOWN_REGION = 0;

	/**
	 * Convert to region.
	 */
	public static final int TO_REGION = 1;

	/**
	 * Degrees (as in 360&deg;) coordinate format, for both latitude and longitude.
	 */
	public static final int FORMAT_DEGREES = 0;

	/**
	 * Minutes (as in 360&deg;:59') coordinate format, for both latitude and longitude.
	 */
	public static final int FORMAT_MINUTES = 1;

	/**
	 * Seconds (as in 360&deg;:59':59") coordinate format, for both latitude and longitude.
	 */
	public static final int FORMAT_SECONDS = 2;

	/**
	 * Degrees, East-West coordinates (as in E360&deg;).
	 */
	public static final int FORMAT_DEGREES_EW = 12;

	/**
	 * Degrees, North-South coordinates (as in N360&deg;).
	 */
	public static final int FORMAT_DEGREES_NS = 13;

	/**
	 * Minutes, East-West coordinates (as in E360&deg;:59').
	 */
	public static final int FORMAT_MINUTES_EW = 14;

	/**
	 * Minutes, North-South coordinates (as in N360&deg;:59').
	 */
	public static final int FORMAT_MINUTES_NS = 15;

	/**
	 * Seconds, East-West coordinates (as in E360&deg;:59':59").
	 */
	public static final int FORMAT_SECONDS_EW = 16;

	/**
	 * Seconds North-South coordinates (as in N360&deg;:59':59").
	 */
	public static final int FORMAT_SECONDS_NS = 17;

	/**
	 * Created lazily on first use with the locale current at that moment; later locale changes are
	 * not picked up.
	 */
	private static NumberFormat nf = null;

	/**
	 * Constructor.
	 */
	public FALocation() {
		super("#NA");
	}

	/**
	 * Constructor
	 * 
	 * @param latitude
	 *            geographic latitude
	 * @param longitude
	 *            geographic longitude
	 */
	public FALocation(double latitude, double longitude) {
		super("#NA");

		// Altitude and speed are stored by Location in meters and m/s; the overrides below convert
		// them on the way in and out.
		super.setLatitude(latitude);
		super.setLongitude(longitude);

	}

	/*
	 * Copies an existing location.
	 */
	public FALocation(Location l) {
		super(l);
	}

	/**
	 * Private constructor from a serialized FALocation. We do not support serialization other than via Parcelable.
	 * 
	 * @param in
	 *            Parcel from which the FALocation should be deserialized.
	 */
	private FALocation(Parcel in) {
		super(Location.CREATOR.createFromParcel(in));

	}

	public static void setUnits(Units.DistanceUnit dUnit, Units.AltitudeUnit aUnit, Units.SpeedUnit sUnit) {
		distanceUnit = dUnit;
		altitudeUnit = aUnit;
		speedUnit = sUnit;
	}

	public static void setAltitudeUnit(Units.AltitudeUnit aUnit) {
		altitudeUnit = aUnit;
	}

	public static void setDistanceUnit(Units.DistanceUnit dUnit) {
		distanceUnit = dUnit;
	}

	public static void setSpeedUnit(Units.SpeedUnit sUnit) {
		speedUnit = sUnit;
	}
    public static void setAltitudeOffset(double offset){
        altitudeOffset = offset;
    }

	public static Units.DistanceUnit getDistanceUnit() {
		return distanceUnit;
	}

	public static Units.AltitudeUnit getAltitudeUnit() {
		return altitudeUnit;
	}

	public static Units.SpeedUnit getSpeedUnit() {
		return speedUnit;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
	}

	public static final Parcelable.Creator<FALocation> CREATOR = new Parcelable.Creator<FALocation>() {
		public FALocation createFromParcel(Parcel in) {
			return new FALocation(in);
		}

		public FALocation[] newArray(int size) {
			return new FALocation[size];
		}
	};

	@Override
	public float distanceTo(Location dest) {
		// Unlike Location, the result is in the globally selected distance unit, not meters.
		return distanceTo(dest, distanceUnit);
	}

	@Override
	public float getSpeed() {
		return getSpeed(speedUnit);
	}

	@Override
	public void setSpeed(float speed) {
		/*
		 * Convert from the global speed unit to m/s (Android's unit).
		 */
		super.setSpeed((speedUnit == Units.SpeedUnit.KMH) ? speed / 3.6f : 1.852f * speed / 3.6f);
	}

	@Override
	public double getAltitude() {
		return getAltitude(altitudeUnit);
	}

	/**
	 * Returns the stored altitude without altitudeOffset, unlike getAltitude(AltitudeUnit).
	 */
	public double getRawAltitude(Units.AltitudeUnit altitude) {
		if (altitude == Units.AltitudeUnit.M) {
			return super.getAltitude();
		} else {
			return super.getAltitude() / 0.3048f;
		}
	}

	public void setAltitude(double altitude, Units.AltitudeUnit altitudeUnit) {
		if (altitudeUnit == Units.AltitudeUnit.M) {
			super.setAltitude(altitude);
		} else {
			super.setAltitude(altitude * 0.3048f);
		}
	}

	@Override
	public float bearingTo(Location dest) {
		float result = super.bearingTo(dest);
		// Location returns -180..180; shifting negatives by 360 gives 0..360, e.g. -90 becomes
		// 270.
		if (result < 0) {
			result += 360;
		}
		return result;
	}

	/**
	 * Extracts one part (either the degrees, or the minutes, or the seconds) from the given coordinate.
	 * 
	 * @param coordinate
	 *            Coordinate (latitude or longitude) which needs to be parsed
	 * @param part
	 *            Specifies what part to extract
	 * @return The specific part requested from the coordinate
	 */
	private float extractPart(double coordinate, CoordinatePart part) {

		// Degrees, minutes and seconds are always taken from the seconds format, so each part is
		// available by index.
		String s = Location.convert(coordinate, Location.FORMAT_SECONDS);

		/*
		 * Location.convert() separates the parts with ":"; the locale is used for the decimal separator.
		 */
		String[] parts = s.split(":");

		float result = 0f;
		if (nf == null) {
			nf = NumberFormat.getInstance(Locale.getDefault());
		}
		try {
			switch (part) {
			case DEGREES:
				result = nf.parse(parts[0]).floatValue();
				break;
			case MINUTES:
				result = nf.parse(parts[1]).floatValue();
				break;
			case SECONDS:
				result = nf.parse(parts[2]).floatValue();
				break;
			}
		} catch (ParseException e) {
			Log.e(this, "Got %s while extracting %s from %s", e.getClass().getSimpleName(), part, s);
			e.printStackTrace();
			// A parse failure yields 0 for the requested part instead of an exception.
			result = 0f;
		}

		return result;
	}

	/**
	 * Get displayed distance unit.
	 * 
	 * @return Translated name of displayed distance unit
	 */
	public static String getDispayedDistanceUnit() {
		Context sharedCtx = FAApplication.getSharedContext();
		return (distanceUnit == Units.DistanceUnit.KM) ? sharedCtx.getString(R.string.km) : sharedCtx.getString(R.string.nm);
	}

	/**
	 * Get displayed altitude unit.
	 * 
	 * @return Translated name of displayed altitude unit
	 */
	public static String getDispayedAltitudeUnit() {
		Context sharedCtx = FAApplication.getSharedContext();
		return (altitudeUnit == Units.AltitudeUnit.M) ? sharedCtx.getString(R.string.m) : sharedCtx.getString(R.string.ft);
	}

	/**
	 * Get displayed speed unit.
	 * 
	 * @return Translated name of displayed speed unit
	 */
	public static String getDispayedSpeedUnit() {
		Context sharedCtx = FAApplication.getSharedContext();
		return (speedUnit == Units.SpeedUnit.KMH) ? sharedCtx.getString(R.string.kmph) : sharedCtx.getString(R.string.knts);
	}

	public static String convert(double coordinate, int outputType, int precision) {
		String postFix = "";

		// The sign is removed and shown as a hemisphere letter, so the formatted number is never
		// negative for the NS and EW formats.
		if ((outputType == FORMAT_DEGREES_NS) || (outputType == FORMAT_MINUTES_NS) || (outputType == FORMAT_SECONDS_NS)) {
			if (coordinate < 0d) {
				coordinate *= -1d;
				postFix = "S";
			} else {
				postFix = "N";
			}
		} else if ((outputType == FORMAT_DEGREES_EW) || (outputType == FORMAT_MINUTES_EW) || (outputType == FORMAT_SECONDS_EW)) {
			if (coordinate < 0d) {
				coordinate *= -1d;
				postFix = "W";
			} else {
				postFix = "E";
			}
		}

		// Values of 360 or more wrap, e.g. 370 becomes 10.
		if (coordinate >= 360d) {
			coordinate %= 360d;
		}

		String result;
		switch (outputType) {
		case FORMAT_MINUTES:
		case FORMAT_MINUTES_EW:
		case FORMAT_MINUTES_NS:
			result = Location.convert(coordinate, Location.FORMAT_MINUTES);
			break;
		case FORMAT_DEGREES:
		case FORMAT_DEGREES_EW:
		case FORMAT_DEGREES_NS:
			result = Location.convert(coordinate, Location.FORMAT_DEGREES);
			break;
		case FORMAT_SECONDS:
		case FORMAT_SECONDS_EW:
		case FORMAT_SECONDS_NS:
		default:
			result = Location.convert(coordinate, Location.FORMAT_SECONDS);
		}

		/*
		 * We use Location to format our coordinates. However, Location uses fixed length decimals. We want to fix this.
		 */
		int decPoint = result.lastIndexOf(".");
		if (decPoint == -1) {
			decPoint = result.lastIndexOf(",");
		}
		if (decPoint == -1) {
			if (precision > 0) {
				result = String.format("%s.%s", result, ZEROES.substring(0, precision));
			}
		} else {
			if (precision == 0) {
				result = result.substring(0, decPoint); // We get rid of the dot or comma and everything after it.
			} else {
				// The count includes the separator itself: "12.34567" gives 8 - 2 = 6 for five
				// decimals. The +1 below compensates; precision 3 keeps 8 - 3 + 1 = 6 characters,
				// giving "12.345".
				int curPrecision = result.length() - decPoint;
				if (curPrecision < precision) {
					// Pads with zeros up to the requested precision; the requested precision must
					// stay within the length of ZEROES.
					result += ZEROES.substring(0, precision - curPrecision + 1);
				} else if (precision < curPrecision) {
					result = result.substring(0, result.length() - (curPrecision - precision) + 1);
				}
			}
		}
		
		/*
		 * Location uses the plain character ':' as the only separator; replace it with degree and minute symbols.
		 */
		if ((outputType == FORMAT_MINUTES) || (outputType == FORMAT_SECONDS) || (outputType == FORMAT_MINUTES_NS) || (outputType == FORMAT_SECONDS_NS)
				|| (outputType == FORMAT_MINUTES_EW) || (outputType == FORMAT_SECONDS_EW)) {

			result = result.replaceFirst(":", "\u00b0");
			if ((outputType == FORMAT_SECONDS) || (outputType == FORMAT_SECONDS_NS) || (outputType == FORMAT_SECONDS_EW)) {
				result = result.replaceFirst(":", "'");
			}

		}

		if ((outputType == FORMAT_SECONDS) || (outputType == FORMAT_SECONDS_NS) || (outputType == FORMAT_SECONDS_EW)) {
			result += "\"";
		} else if ((outputType == FORMAT_MINUTES) || (outputType == FORMAT_MINUTES_NS) || (outputType == FORMAT_MINUTES_EW)) {
			result += "'";
		} else {
			result += "\u00b0";
		}

		// The hemisphere letter goes in front, e.g. "N45°30'".
		result = postFix + result;
		return result;
	}

	/**
	 * Converts a coordinate from generic format string (example S122.3141) to decimal format (example -122.3141).
	 * 
	 * @param coordinate
	 *            Original coordinate in generic format (example: N122&deg;2:3.56 or N122&deg;2'3.56")
	 * @return Converted coordinate in decimal degrees format (example: -122.23123)
	 */
	public static double convert(String coordinate) {
		String s = new String(coordinate.toUpperCase());
		// A leading N or E is dropped and a leading S or W becomes a minus sign. Degree, minute
		// and second marks turn into the colon form that Location.convert parses.
		if (s.startsWith("N") || s.startsWith("E")) {
			s = s.replaceFirst("N", "").replaceFirst("E", "");
		}
		if (s.startsWith("S") || s.startsWith("W")) {
			s = s.replaceFirst("W", "-").replaceFirst("S", "-");
		}
		s = s.replaceFirst("\u00b0", ":");
		// Also accepts the Unicode replacement character where a degree sign was mangled by
		// decoding.
		s = s.replaceFirst("\ufffd", ":");

		s = s.replaceFirst("'", ":");
		s = s.replaceFirst("\"", "");

		return Location.convert(s);
	}

	/**
	 * Ensures that a heading is set between 0 and 360 degrees.
	 * 
	 * @param heading
	 *            Heading before normalization
	 * @return Heading after normalization
	 */
	public static float normalizeHeading(float heading) {
		// Only one wrap is applied, so input is expected within -360..720.
		if (heading < 0) {
			heading += 360;
		}
		return (heading > 360) ? heading - 360 : heading;
	}

	/**
	 * Ensures that a heading is set between -180 and 180 degrees.
	 * 
	 * @param heading
	 *            Heading before denormalization
	 * @return Heading after denormalization
	 */
	public static float denormalizeHeading(float heading) {
		// Input is expected in 0..360; values above 180 map to negative, e.g. 270 becomes -90.
		return (heading > 180) ? heading - 360 : heading;
	}

	/**
	 * Translates a location with a given distance and heading.<br>
	 * 
	 * @param origin
	 *            Original location
	 * @param radial
	 *            Heading towards which the translation is done
	 * @param distance
	 *            Distance of translation (expressed in nautical miles)
	 * @return Result location
	 */
	public static Location translate(Location origin, float radial, float distance) {
		Location result = null;
		if (origin != null) {

			// Angular distance, using the earth radius in nautical miles
			double dist = distance / 3440.0647f;

			double phi1 = Math.PI / 180d * origin.getLatitude();
			double lambda1 = Math.PI / 180d * origin.getLongitude();
			double radialRad = Math.PI / 180d * radial;

			double phi2 = Math.asin(Math.sin(phi1) * Math.cos(dist) + Math.cos(phi1) * Math.sin(dist) * Math.cos(radialRad));
			// Great-circle destination from start point, initial bearing and angular distance. The
			// resulting longitude is not wrapped back into -180..180.
			double lambda2 = lambda1 + Math.atan2(Math.sin(radialRad) * Math.sin(dist) * Math.cos(phi1), Math.cos(dist) - Math.sin(phi1) * Math.sin(phi2));

			double latitude = 180d / Math.PI * phi2;
			double longitude = 180d / Math.PI * lambda2;

			// A null origin yields null; otherwise the result is a plain Location with an empty
			// provider.
			result = new Location("");
			result.setLatitude(latitude);
			result.setLongitude(longitude);
		}

		return result;
	}

	/**
	 * Computes the distance, initial bearing, and final bearing between two points on a spherical earth.
	 * 
	 * @param results
	 *            Results array. Must be at least length three (3.) Persistence of results array between calls is suggested for performance.
	 */
	public static void distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude, Units.DistanceUnit distanceUnit, float[] results) {

		Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);

		// Index 0 is converted from meters: divided by 1852 for NM, otherwise by 1000.
		if (results.length >= 1) {
			if (distanceUnit == Units.DistanceUnit.NM) {
				results[0] /= 1_852f;
			} else { // default to KM
				results[0] /= 1_000f;
			}
		}

		if (results.length >= 2) {
			/*
			 * Suppose to be between -180 and 180, but we prefer 0 ... 360, just like our headings.
			 */
			results[1] = FALocation.normalizeHeading(results[1]);
		}

		if (results.length >= 3) {
			/*
			 * Suppose to be between -180 and 180, but we prefer 0 ... 360, just like our headings.
			 */
			results[2] = FALocation.normalizeHeading(results[2]);
		}
	}

	/**
	 * Extracts the degrees, or the minutes, or the seconds from the latitude.
	 * 
	 * @param part
	 *            Identifies the part which needs to be extracted
	 * @return The specified part of the latitude
	 */
	public float extractLatitudePart(CoordinatePart part) {
		return extractPart(getLatitude(), part);
	}

	/**
	 * Extracts the degrees, or the minutes, or the seconds from the longitude.
	 * 
	 * @param part
	 *            Identifies the part which needs to be extracted
	 * @return The specified part of the longitude
	 */
	public float extractLongitudePart(CoordinatePart part) {
		return extractPart(getLongitude(), part);
	}

	/**
	 * Computes how much this location deviates from a line between two other points.
	 * 
	 * @param origin
	 *            Starting point of the line between where we compute the deviation
	 * @param destination
	 *            Ending point of the line between where we compute the deviation
	 * @return The course deviation of this location from the line between first two parameters
	 */
	public float getCourseDeviation(Location origin, Location destination) {
		if (origin != null && destination != null) {
			float course = origin.bearingTo(destination);
			float bearingTo = origin.bearingTo(this);

			// -1 is treated as "no bearing" and makes the deviation 0.
			if ((course != -1f) && (bearingTo != -1f)) {

				// The unit follows origin's type: an FALocation origin gives the global distance
				// unit, a plain Location gives meters.
				float distance = origin.distanceTo(this);
				float angleToLoc = course - bearingTo;

				if (angleToLoc < 0) {
					angleToLoc += 360;
				}
				// Positive when this location lies left of the origin-to-destination course and
				// negative when it lies right, because a bearing right of course wraps the angle
				// past 180.
				return (float) Math.sin(angleToLoc * 2 * (float) Math.PI / 360) * distance;
			}
		}
		return 0f;
	}

	/**
	 * Computes the distance between this location and a parallel local tangent to a line between two other locations.
	 * 
	 * @param origin
	 *            Starting point of the line between where we compute the deviation
	 * @param destination
	 *            Ending point of the line between where we compute the deviation
	 * @return Distance between this location and a parallel local tangent to a line between the other two
	 */
	public float getAbeamDistance(Location origin, Location destination) {
		if (origin != null && destination != null) {
			float course = origin.bearingTo(destination);
			float bearingTo = origin.bearingTo(this);
			if ((course != -1f) && (bearingTo != -1f)) {

				float distance = origin.distanceTo(this);
				float angleToLoc = course - bearingTo;

				if (angleToLoc < 0) {
					angleToLoc += 360;
				}
				// Distance measured along the course direction; it is negative when this location
				// is behind the origin.
				return FloatMath.cos(angleToLoc * 2 * (float) Math.PI / 360) * distance;
			}
		}
		return 0f;
	}

	/**
	 * Get the altitude in the given unit, including the altitude offset.
	 * 
	 * @return altitude in the given unit.
	 */
	public double getAltitude(Units.AltitudeUnit altitudeUnit) {
		// altitudeOffset is in feet; for meters it is scaled by 0.3048 before being added.
		return (altitudeUnit == Units.AltitudeUnit.FT) ? (super.getAltitude() / 0.3048f + altitudeOffset) : (super.getAltitude() + altitudeOffset
				* 0.3048f);
	}

	/**
	 * Get the speed over ground in the given unit.
	 * 
	 * @return speed in the given unit.
	 */
	public float getSpeed(Units.SpeedUnit speedUnit) {
		// m/s to km/h is *3.6; knots additionally divide by 1.852, so 51.44 m/s gives 100 kt.
		return (speedUnit == Units.SpeedUnit.KMH) ? 3.6f * super.getSpeed() : 3.6f * super.getSpeed() / (float) 1.852;
	}

	/**
	 * Returns the approximate distance in kilometers or nautical miles(depending on distanceUnit) between this location and the given location. Distance is defined using the WGS84 ellipsoid.
	 * 
	 * @param dest
	 *            the destination location
	 * @param distanceUnit
	 *            measurement unit
	 * @return the approximate distance in kilometers or nautical miles(depending on distanceUnit)
	 */
	public float distanceTo(Location dest, Units.DistanceUnit distanceUnit) {
		return (distanceUnit == Units.DistanceUnit.NM) ? super.distanceTo(dest) / (float) 1852 : super.distanceTo(dest) / (float) 1000;
	}

	/**
	 * Checks if a given location lies to left or rights of a vector.
	 * 
	 * @param location
	 *            Location whose region we need to check
	 * @param bearing
	 *            Bearing whose region we need to check
	 * @return Region of location or {@link #FROM_REGION}, {@link #TO_REGION}, or {@link #UNKNOWN_REGION} constants
	 */
	public int getRegion(Location location, float bearing) {
		if (location != null) {
			// TO_REGION means the location lies within ±90° of the bearing, i.e. ahead of the line
			// perpendicular to it.
			float minAngle = FALocation.normalizeHeading(bearing - 90f);
			float maxAngle = FALocation.normalizeHeading(bearing + 90f);
			float bearingTo = bearingTo(location);

			/*
			 * When the range wraps around north, it is checked in two pieces.
			 */
			if ((minAngle > 180f)) {
				return ((bearingTo >= minAngle && bearingTo <= 360f) || (bearingTo >= 0f && bearingTo <= maxAngle)) ? TO_REGION : FROM_REGION;
			} else {
				return (bearingTo >= minAngle && bearingTo <= maxAngle) ? TO_REGION : FROM_REGION;
			}
		}
		return UNKNOWN_REGION;
	}

	/**
	 * Checks if a given location lies to left or rights of a vector determined by current heading.
	 * 
	 * @param location
	 *            Location whose region we need to check
	 * @return Region of location or {@link #FROM_REGION}, {@link #TO_REGION}, or {@link #UNKNOWN_REGION} constants
	 */
	public int getRegion(Location location) {
		if (location != null && hasBearing()) {
			float heading = getBearing();
			return getRegion(location, heading);
		}
		return UNKNOWN_REGION;
	}

	public static double convertToStandardAltitude(double altitude) {
		// Assumes 27.3 ft per hPa: at 1003 hPa, (1013.25 - 1003) * 27.3 = 279.8 ft is added.
		return altitude + (1013.25d - FALocation.mslPressure) * 27.3d;
	}

	public static double convertFromStandardAltitude(double standardAltitude) {
		return standardAltitude - (1013.25d - FALocation.mslPressure) * 27.3d;
	}
}
