package com.zalrito.map.airspaces;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Units;
import com.ixvovo.commons.log.Log;

import java.io.Serializable;

/**
 * This class is used to hold information about borders and restrictions for a certain airspace class.
 */
public class Airspace implements Parcelable, Serializable
{
	//@formatter:off
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 7168304767508754113L;	
	
	/**
	 * List of airspaces, that will be displayed by default. 
	 */
	public static String DEFAULT_DISPLAYED_ASP = ";" + Category.A + ";" + Category.B + ";" + Category.C + ";" + Category.D + ";" +			Category.TMZ + ";" + Category.CTR + ";" + Category.PROHIBITED + ";" + Category.RESTRICTED + ";" + Category.DANGER + ";";

	/**
	 * List of airspaces, that a user will be warned about by default (e.g. when route crosses or is too close to one...)
	 */
	public static String DEFAULT_WARN_ASP = ";" + Category.A + ";" + Category.B + ";" + Category.C + ";" + Category.D + ";" +
			Category.TMA + ";" + Category.TMZ + ";" + Category.CTR + ";" + Category.PROHIBITED + ";" + Category.RESTRICTED + ";" + Category.DANGER + ";";

	/**
	 * List of airspaces, that the user will be alerted about, if you're currently inside one.
	 */
	public static String DEFAULT_ALERT_ASP = ";" + Category.A + ";" + Category.TMZ + ";" + Category.CTR + ";" + Category.PROHIBITED + ";";

	/**
	 * Minimal flight time to the boundary of a certain airspace required to issue a warning if its set to WARN.
	 */
	public static int DEFAULT_WARN_DELAY = 5;

	/**
	 * Minimal flight time to the boundary of a certain airspace required to issue an alert if its set to ALERT.
	 */
	public static int DEFAULT_ALERT_DELAY = 3;

	/**
	 * If the altitude is within this many feet of the altitude boundaries the airspace is still recognized as in range.
	 */
	public static double DEFAULT_ALTITUDE_TOLERANCE = 200;

	private static String MSL = "MSL"; // Mean sea level.
	private static String GND = "GND"; // Ground level.
	private static String STD = "STD"; // Standard altitude.
	
	public enum Category { 
		A("A"), B("B"), C("C"), CTR("CTR"), D("D"), DANGER("DANGER"), E("E"), F("F"), G("G"), GLIDING("GLIDING"), OTH("OTH"),RESTRICTED("RESTRICTED"),  TMA("TMA"), TMZ("TMZ"), WAVE("WAVE"), PROHIBITED("PROHIBITED"), FIR("FIR"), UIR("UIR");
		
		private String string;
		 
		/**
		 * Constructor to store the String value of the enum.
		 * @param string
		 */
		private Category(String string)
		{
			this.string = string;
		}
		 
		/**
		 * Matching is exact and case sensitive. An unknown value, or null, throws
		 * IllegalArgumentException.
		 */
		public static Category fromString(String string)
		{
			for (Category category : Category.values())
			{
				if (category.string.equals(string))
				{
					return category;
				}
			}
			throw new IllegalArgumentException(string + " is not a valid airspace category (as string).");
		}
		 
		/**
		 * This returns the same text that fromString accepts, so the two round-trip.
		 */
		String asString() {return this.string;}
	};
	//@formatter:on
	
	private static int CLASS_VERSION = 1;
	
	private String version;
	
	private int id;
	
	private String country;
	
	private String category;
	
	private String name;
	
	private String altTopReference;
	
	private String altTopUnit;
	
	private int altTop;
	
	private String altBottomReference;
	
	private String altBottomUnit;
	
	private int altBottom;
	
	private double east;
	
	private double south;
	
	private double west;
	
	private double north;

	private Geometry geometry;

	/** 
	 * Contructs an empty object. 
	 */
	public Airspace() {}

    /**
     * Constructs an object from a parcable to be used as intent extra.
     */
    public Airspace(Parcel in)
    {
        // The class version is read and discarded. Every following read must mirror the order and
        // types in writeToParcel exactly, or all later fields shift.
        in.readInt(); // class version

        this.version = in.readString();
        id = in.readInt();
        country = in.readString();
        category = in.readString();
        name = in.readString();
        altTopReference = in.readString();
        altTopUnit = in.readString();
        altTop = in.readInt();
        altBottomReference = in.readString();
        altBottomUnit = in.readString();
        altBottom = in.readInt();
        east = in.readDouble();
        south = in.readDouble();
        west = in.readDouble();
        north = in.readDouble();
        geometry = in.readParcelable(Geometry.class.getClassLoader());
    }

	/**
	 * Returns the version of the airspace object.
	 * @return
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Sets the version of the airspace object.
	 * @param version
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}
	
	/**
	 * Returns the id of the airspace.
	 * @return
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * Sets the id of the airspace object.
	 * @param id
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Returns the country of the airspace.
	 * @return
	 */
	public String getCountry()
	{
		return country;
	}

	/**
	 * Sets the country of the airspace.
	 * @param country
	 */
	public void setCountry(String country)
	{
		this.country = country;
	}

	/**
	 * Returns the category of the airspace.
	 * @return
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * Sets the category of the airspace.
	 * @param category
	 */
	public void setCategory(String category)
	{
		this.category = category;
	}

	/**
	 * Returns the name of the airspace.
	 * @return
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the airspace.
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Returns the top altitude reference of the airspace.
	 * @return
	 */
	public String getAltTopReference()
	{
		return altTopReference;
	}

	/**
	 * Sets the top altitude reference of the airspace.
	 * @param altTopReference
	 */
	public void setAltTopReference(String altTopReference)
	{
		this.altTopReference = altTopReference;
	}

	/**
	 * Returns the top altitude unit of the airspace.
	 * @return
	 */
	public String getAltTopUnit()
	{
		return altTopUnit;
	}

	/**
	 * Sets the top altitude unit of the airspace.
	 * @param altTopUnit
	 */
	public void setAltTopUnit(String altTopUnit)
	{
		this.altTopUnit = altTopUnit;
	}

	/**
	 * Returns the top elevation of the airspace.
	 * @return
	 */
	public int getAltTop()
	{
		return altTop;
	}

	/**
	 * Sets the top elevation of the airspace.
	 * @param altTop
	 */
	public void setAltTop(int altTop)
	{
		this.altTop = altTop;
	}
	
	/**
	 * Returns the bottom altitude reference of the airspace.
	 * @return
	 */
	public String getAltBottomReference()
	{
		return altBottomReference;
	}

	/**
	 * Sets the bottom altitude reference of the airspace.
	 * @param altBottomReference
	 */
	public void setAltBottomReference(String altBottomReference)
	{
		this.altBottomReference = altBottomReference;
	}

	/**
	 * Returns the bottom altitude unit of the airspace.
	 * @return
	 */
	public String getAltBottomUnit()
	{
		return altBottomUnit;
	}

	/**
	 * Sets the bottom altitude unit of the airspace.
	 * @param altBottomUnit
	 */
	public void setAltBottomUnit(String altBottomUnit)
	{
		this.altBottomUnit = altBottomUnit;
	}

	/**
	 * Returns the bottom altitude of the airspace.
	 * @return
	 */
	public int getAltBottom()
	{
		return altBottom;
	}

	/**
	 * Sets the bottom altitude of the airspace.
	 * @param altBottom
	 */
	public void setAltBottom(int altBottom)
	{
		this.altBottom = altBottom;
	}

	/**
	 * Retruns the east border of the airspace.
	 * @return
	 */
	public double getEast()
	{
		return east;
	}

	/**
	 * Sets the east border of the airspace.
	 * @param east
	 */
	public void setEast(double east)
	{
		this.east = east;
	}

	/**
	 * Returns the south border of the airspace.
	 * @return
	 */
	public double getSouth()
	{
		return south;
	}

	/**
	 * Sets the south border of the airspace.
	 * @param south
	 */
	public void setSouth(double south)
	{
		this.south = south;
	}

	/**
	 * Returns the west border of the airspace.
	 * @return
	 */
	public double getWest()
	{
		return west;
	}

	/**
	 * Sets the west border of the airspace.
	 * @param west
	 */
	public void setWest(double west)
	{
		this.west = west;
	}

	/**
	 * Returns the north border of the airspace.
	 * @return
	 */
	public double getNorth()
	{
		return north;
	}

	/**
	 * Sets the north border of the airspace.
	 * @param north
	 */
	public void setNorth(double north)
	{
		this.north = north;
	}

    /**
     * Returns the geometry of the airspace.
     * @return
     */
    public Geometry getGeometry()
    {
        return geometry;
    }

    /**
     * Sets the geometry of the airspace.
     * @param geometry
     */
    public void setGeometry(Geometry geometry)
    {
        this.geometry = geometry;
    }

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so 0 is returned.
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags)
    {
        // The write order must match the Parcel constructor field by field. Any field added here
        // needs the same read at the same place there.
        dest.writeInt(CLASS_VERSION);
        dest.writeString(version);
        dest.writeInt(id);
        dest.writeString(country);
        dest.writeString(category);
        dest.writeString(name);
        dest.writeString(altTopReference);
        dest.writeString(altTopUnit);
        dest.writeInt(altTop);
        dest.writeString(altBottomReference);
        dest.writeString(altBottomUnit);
        dest.writeInt(altBottom);
        dest.writeDouble(east);
        dest.writeDouble(south);
        dest.writeDouble(west);
        dest.writeDouble(north);
        dest.writeParcelable(geometry, parcelableFlags);
    }

    /**
     * Android locates this field by name to rebuild objects from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<Airspace> CREATOR = new Parcelable.Creator<Airspace>() {
        @Override
        public Airspace createFromParcel(Parcel in)
        {
            return new Airspace(in);
        }

        @Override
        public Airspace[] newArray(int size)
        {
            return new Airspace[size];
        }
    };

    /**
	 * Checks if the passed location is within the geometry of the airspace. 
	 * @param position Location Object that contains a longitude and latitude in WGS84.
	 * @param checkAltitude check if the current altitude inside the airspace?
	 * @param altitudeTolerance +/- feet to the boundary. Mainly used for airspace warnings!
	 * @return true if location is within the geometry of the airspace.
	 */
	public boolean contains(FALocation position, boolean checkAltitude, double altitudeTolerance)
	{
        // Without a geometry or polygon the airspace never contains any position, whatever the
        // altitude.
        if (geometry == null || geometry.getPolygon() == null)
        {
            return false;
        }

        boolean result = false;
        if (position != null)
        {
            // Degrees are scaled by 1e6 and truncated to int, with x as longitude and y as
            // latitude. For example, 8.5° becomes 8500000. The polygon must use the same scale and
            // axis order.
            Point pos = new Point((int)(1e6 * position.getLongitude()),
                                  (int)(1e6 * position.getLatitude()));

            result = geometry.getPolygon().contains(pos);
            // Altitude is only checked after a horizontal hit, and the log line is written only
            // when altitude alone excludes the position.
            if (result && checkAltitude)
            {
                boolean insideAltRange = isInAltitudeBoundaries(position.getAltitude(Units.AltitudeUnit.FT), altitudeTolerance);
                if (!insideAltRange)
                {
                    Log.v(this, "  -> %s %s %s : %5.0fft not in alt. boundaries.", name, category, altitudeBoundaries(), position.getAltitude(Units.AltitudeUnit.FT));
                }
                result = result && insideAltRange;
            }
        }

        return result;
	}

	/**
	 * Checks if a certain height is within the range of altitude boundaries of the airspace.
	 * 
	 * @param height altitude that should be checked.
	 * @param alertTolerance only recognize altitude as outside, if it exceeds this range. (Important for warnings to prevent unwanted alerts).
	 * 
	 * @return true if the altitude is in the altitude range of the airspace +/- the threshold defined by the alertTolerance. 
     *
	 * TODO: shouldn't standard altitude be converted to MSL or something else before comparing, must be done already before storing the airspace?
     *
	 */
	public boolean isInAltitudeBoundaries(double height, double alertTolerance)
    {
        double altitudeFt = 0;

        // A bottom of 0 or a GND reference sets the lower bound to 0 ft, and the tolerance is not
        // subtracted. Any height of 0 or more passes, and a negative height fails.
        if (altBottom == 0 || GND.equals(altBottomReference)) // No bottom limit
        {
            altitudeFt = 0;
        }
        else if (MSL.equals(altBottomReference))
        {
            // MSL values are used as feet directly, and the tolerance widens the range downward.
            // For example, a bottom of 1500 with a tolerance of 200 gives a lower bound of 1300
            // ft.
            altitudeFt = altBottom - alertTolerance;
        }
        else
        {
            // Any reference other than GND or MSL is read as a flight level and multiplied by 100
            // before conversion. For example, a bottom of 65 is passed in as 6500.
            altitudeFt = FALocation.convertFromStandardAltitude(altBottom * 100) - alertTolerance;
        }

        // The lower bound is checked first, so a height below the floor returns false before the
        // top is looked at.
        if (height < altitudeFt)
        {
            return false;
        }

        // A GND top returns true without comparing the height to altTop at all.
        if (GND.equals(altTopReference)) // No upper limit, exit with true
        {
            return true;
        }
        else if (MSL.equals(altTopReference))
        {
            // The MSL top is in feet and the tolerance widens the range upward. For example, a top
            // of 4500 with a tolerance of 200 gives 4700 ft.
            altitudeFt = altTop + alertTolerance;
        }
        else
        {
            // As with the bottom, a top of 95 is treated as a flight level and passed in as 9500.
            altitudeFt = FALocation.convertFromStandardAltitude(altTop * 100) + alertTolerance;
        }

        // The upper bound is inclusive, so a height exactly at the widened top still counts as
        // inside.
        return height <= altitudeFt;
	}

	/**
	 * Returns altitude boundaries as readable string.
	 * @return
	 */
	public String altitudeBoundaries()
	{
        String bottom = "";
        String top = "";
        // A bottom of 0 is shown as SFC whatever its reference is.
        if (altBottom == 0)
        {
            bottom = "SFC";
        }
        else if (STD.equals(altBottomReference))
        {
            // STD values are shown as flight levels, so a bottom of 65 with a top of 95 reads
            // "FL65 > FL95".
            bottom = "FL" + altBottom;
        }
        else
        {
            // Every reference other than GND is labelled AMSL, including MSL and any unrecognised
            // value.
            bottom = altBottom + "ft " + (GND.equals(altBottomReference) ? "ASFC" : "AMSL");
        }

        if (STD.equals(altTopReference))
        {
            top = "FL" + altTop;
        }
        else
        {
            top = altTop + "ft " + (GND.equals(altTopReference) ? "ASFC" : "AMSL");
        }

        return bottom + " > " + top;
	}
}
