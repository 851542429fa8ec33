/*
 * Models a navigation point such as an airfield, radio beacon, city or user point. It adds a type
 * code, name, description, country, region, elevation, population, orientation, source and ICAO
 * flag to the coordinates held by FALocation. Instances are built from raw coordinates, an Android
 * Location, a database Cursor or a Parcel. They are written out through writeToParcel, the
 * versioned writeObject stream or writeToContentValues, and each writer's field order must match
 * its reader. The type is kept as a code string from DataHelper.ALL_POINT_TYPES, and the integer
 * type is that string's index in the array; equality and hashing use only country and name.
 */
package com.zalrito.navigation;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrito.db.DataHelper;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Jackson skips these property names both when writing and when reading JSON. The list covers the
 * derived intType, the label properties and the Location-style fields.
 */
@JsonIgnoreProperties({ "intType",
		"complete",
		"fromMockProvider",
		"isFromMockProvider",
		"elapsedRealtimeNanos",
		"accuracy",
		"speed",
		"extras",
		"time",
		"provider",
		"orientation",
		"population",
		"bearing",
		"mLat2",
		"mHasBearing",
		"mDistance",
		"mElapsedRealtimeNanos",
		"mHasAccuracy",
		"mResults",
		"mLon1",
		"mLon2",
		"mInitialBearing",
		"mTime",
		"mAltitude",
		"mExtras",
		"mLatitude",
		"mIsFromMockProvider",
		"mProvider",
		"mLat1",
		"mBearing",
		"mLongitude",
		"mAccuracy",
		"mHasSpeed",
		"mHasAltitude",
		"mSpeed",
		"latitudeRad",
		"longitudeRad",
		"primarylabel",
		"secondarylabel",
		"tertiarylabel",
		"mainRadioFregs" })
public class Waypoint extends FALocation implements Parcelable
{

	// Each TYPE_ constant is the index of a type code in DataHelper.ALL_POINT_TYPES, looked up
	// once at class load. A code missing from that array yields -1. These ints are what
	// setType(int) accepts and what getIntType returns.
	public static final int TYPE_AIRFIELD = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "AF.AD");
	public static final int TYPE_ULTRALIGHT = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "AF.UL");
	public static final int TYPE_HELI = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "AF.H");

	public static final int TYPE_VOR = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "RN.VOR");
	public static final int TYPE_NDB = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "RN.NDB");
	public static final int TYPE_VORDME = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "RN.VOR-DME");
	public static final int TYPE_VORTAC = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "RN.VORTAC");

	public static final int TYPE_REPORT = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "RP");
	public static final int TYPE_INTERS = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "IT");

	public static final int TYPE_CITY = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "PL.CITY");
	public static final int TYPE_OBSTACLE = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "PL.OBSTACLE");

	public static final int TYPE_OTHER = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "OTHER");
	public static final int TYPE_USER = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "US");

	public static final int TYPE_MRK_EOC = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.EOC");
	public static final int TYPE_MRK_EOD = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.EOD");
	public static final int TYPE_MRK_TOC = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.TOC");
	public static final int TYPE_MRK_TOD = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.TOD");
	public static final int TYPE_MRK_EOCTOD = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.EOCTOD");
	public static final int TYPE_MRK_EODTOC = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, "MRK.EODTOC");

	// The fields are transient, so default Java serialisation skips them and writeObject and
	// readObject carry them by hand. type starts as "US", the code behind TYPE_USER, until
	// something sets it.
	private transient String type = "US";
	private transient String country;
	private transient String name = null;
	private transient String description = null;
	// Elevation is always held in feet; getElevation and setElevation convert at the boundary.
	private transient int elevation = 0;
	private transient String region;
	private transient boolean isIcaoAirport = false;
	private transient String source;
	private transient int population = 0;
	private transient float orientation = 0;

	// Database row id, -1 until a cursor with an id_point column supplies one;
	// writeToContentValues emits it only when it is positive.
	private transient long dbId = -1;

	public Waypoint()
	{
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param name
	 * @param description
	 */
	public Waypoint(double latitude, double longitude, String name, String description)
	{
		super(latitude, longitude);

		setName(name);
		setDescription(description);
	} // Waypoint(double, double, String, String)

	/**
	 * Constructor, based on a database cursor.
	 * 
	 * @param c
	 */
	public Waypoint(Cursor c)
	{
		// lat, lon, name, description and type are required, because getColumnIndexOrThrow throws
		// IllegalArgumentException when a column is absent. The later optional columns use
		// getColumnIndex, which returns -1, and are skipped when missing.
		super(c.getDouble(c.getColumnIndexOrThrow("lat")), c.getDouble(c.getColumnIndexOrThrow("lon")));

		setName(c.getString(c.getColumnIndexOrThrow("name")));
		setDescription(c.getString(c.getColumnIndexOrThrow("description")));

		// A type code not found in ALL_POINT_TYPES gives -1 and is ignored. The point then keeps
		// the default "US" instead of throwing as setType(String) would.
		final int type = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, c.getString(c.getColumnIndexOrThrow("type")));

		if (type != -1)
		{
			setType(type);
		} // if (type != -1)

		{ // limit the scope of int
			int idx = c.getColumnIndex("elevation");
			if (idx != -1)
			{
				// The column is taken to be in feet, so the value is stored without conversion.
				setElevation(c.getInt(idx), Units.AltitudeUnit.FT);
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("population");

			if (idx != -1)
			{
				setPopulation(c.getInt(idx));
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("country_code");
			if (idx != -1)
			{
				setCountry(c.getString(idx));
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("region_code");
			if (idx != -1)
			{
				setRegion(c.getString(idx));
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("icao_airport");
			if (idx != -1)
			{
				// Only a stored value of exactly 1 counts as true; 0, 2 or any other number gives
				// false.
				setIcaoAirport(c.getInt(idx) == 1);
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("source");
			if (idx != -1)
			{
				setSource(c.getString(idx));
			}
		}

		{ // limit the scope of int
			int idx = c.getColumnIndex("id_point");
			if (idx != -1)
			{
				dbId = c.getLong(idx);
			}
		}

	} // Waypoint(Cursor)

	/**
	 * Constructor based on a Location object
	 * 
	 * @param l
	 */
	public Waypoint(Location l)
	{
		super(l);
	} // Waypoint(Location)

	private Waypoint(final Parcel in)
	{
		// The parent's location state is read first because writeToParcel writes it first. The
		// fields that follow must be read in exactly the order writeToParcel writes them, or every
		// later value is shifted.
		super(FALocation.CREATOR.createFromParcel(in));

		type = in.readString();
		country = in.readString();

		name = in.readString();
		description = in.readString();
		elevation = in.readInt();

		population = in.readInt();
		orientation = in.readFloat();

		region = in.readString();
		isIcaoAirport = (in.readInt() == 1);

		source = in.readString();

	} // Waypoint(Parcel)

	/**
	 * Return the point type.
	 * 
	 * @return The point type.
	 * @see {@link DataHelper#ALL_POINT_TYPES}
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Set the point type.
	 * 
	 * @param type A valid type.
	 * @see {@link DataHelper#ALL_POINT_TYPES}
	 */
	public void setType(String type)
	{
		// Rejects any code that is not in ALL_POINT_TYPES, null included, with
		// IllegalArgumentException, so this setter never stores an unlisted code.
		final int intType = ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, type);

		if (intType == -1)
		{
			throw new IllegalArgumentException(String.format("%s is not a valid point type.", type == null ? "null"
					: type));
		}

		this.type = type;
	} // setType(String)

	public int getIntType()
	{
		// Recomputed from the string on every call rather than cached, so it follows any change to
		// type; it gives -1 when type is not in the array.
		return ArrayUtils.indexOf(DataHelper.ALL_POINT_TYPES, type);
	} // getIntType()

	/**
	 * Set the point type.
	 * 
	 * @param intType A valid type.
	 * @see {@link DataHelper#ALL_POINT_TYPES}
	 */
	public void setType(int intType)
	{
		// The only check is the array bound: an index outside ALL_POINT_TYPES, including -1 from a
		// failed lookup, throws ArrayIndexOutOfBoundsException.
		type = DataHelper.ALL_POINT_TYPES[intType];
	} // setType(int)

	/**
	 * Return the point population (used for towns).
	 * 
	 * @return The population
	 */
	public int getPopulation()
	{
		return population;
	}

	/**
	 * Set the point population (used for towns).
	 * 
	 * @param population The population
	 */
	public void setPopulation(int population)
	{
		this.population = population;
	}

	public String getName()
	{
		// A null name reads as "Auto". equals, hashCode and writeToContentValues use the raw field
		// instead, so two unnamed points compare equal on name and null is what gets stored.
		return name == null ? "Auto" : name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		// Without a description, fall back to the formatted coordinates
		return description == null ? String.format("%s - %s",
				convert(getLatitude(), 17, 0), convert(getLongitude(), 16, 0))
				: description;
	}

	public void setDescription(String descr)
	{
		this.description = descr;
	}

	public float getOrientation()
	{
		return orientation;
	}

	public void setOrientation(float orientation)
	{
		this.orientation = orientation;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public String toString()
	{
		// A null type or country prints as "#NA". The coordinates go through the inherited convert
		// with 2 as the last argument, where getDescription passes 0.
		return String.format("%s %s/%s/%s, %s [%s, %s]", getClass().getSimpleName(), getName(),
				getType() != null ? getType() : "#NA",
				getCountry() != null ? getCountry() : "#NA",
				getDescription() != null ? getDescription() : "",
				convert(getLatitude(), 17, 2),
				convert(getLongitude(), 16, 2));
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public boolean isIcaoAirport()
	{
		return isIcaoAirport;
	}

	public void setIcaoAirport(boolean isIcaoAirport)
	{
		this.isIcaoAirport = isIcaoAirport;
	}

	public int describeContents()
	{
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	} // describeContents()

	public void writeToParcel(Parcel out, int flags)
	{
		// Base location data goes first, which matches the Parcel constructor handing the parcel
		// to FALocation.CREATOR before it reads these fields.
		super.writeToParcel(out, flags);

		out.writeString(type);
		out.writeString(country);

		out.writeString(name);
		out.writeString(description);
		out.writeInt(elevation);

		out.writeInt(population);
		out.writeFloat(orientation);

		out.writeString(region);
		out.writeInt(isIcaoAirport ? 1 : 0);

		out.writeString(source);

	} // writeToParcel(Parcel, int)

	// Required by Parcelable so that Android can rebuild Waypoint objects and arrays from a
	// Parcel.
	public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>()
	{
		public Waypoint createFromParcel(Parcel in)
		{
			return new Waypoint(in);
		} // createFromParcel(Parcel)

		public Waypoint[] newArray(int size)
		{
			return new Waypoint[size];
		} // newArray(int)
	};

	// Serialization

	private static int CLASS_VERSION = 5;

	// Writes a version number, then the fields in a fixed order with longitude before latitude.
	// readObject reads the same order and uses the version to decide which trailing fields exist,
	// so a new field has to go at the end along with a higher CLASS_VERSION.
	protected void writeObject(final ObjectOutputStream oos)
		throws IOException
	{
		Log.v(this, "Pseudo-serialising \"%s\" (v%d).", Waypoint.class.getSimpleName(), CLASS_VERSION);

		oos.writeInt(CLASS_VERSION);

		oos.writeObject(type);
		oos.writeObject(country);

		oos.writeObject(name);
		oos.writeObject(description);

		oos.writeInt(elevation);
		oos.writeInt(population);

		oos.writeDouble(getLongitude());
		oos.writeDouble(getLatitude());

		oos.writeFloat(orientation);
		oos.writeObject(region);
		oos.writeInt(isIcaoAirport ? 1 : 0);

		oos.writeObject(source);

	} // writeObject(ObjectOutputStream)

	protected void readObject(final ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		final int serialClassVersion = ois.readInt();

		Log.v(this, "Pseudo-deserialising \"%s\" (v%d).", Waypoint.class.getSimpleName(), serialClassVersion);

		// type is read without validation, except that the old "AF.ULM" code is swapped for
		// "AF.UL", the code behind TYPE_ULTRALIGHT.
		type = (String) ois.readObject();

		if (type.equals("AF.ULM"))
		{
			Log.w(this, "Found deprecated waypoint type \"AF.ULM\"... Swapping for \"AF.UL\".");
			type = "AF.UL";
		}

		country = (String) ois.readObject();

		name = (String) ois.readObject();
		description = (String) ois.readObject();
		elevation = ois.readInt();

		population = ois.readInt();

		// Longitude comes before latitude here, matching writeObject.
		setLongitude((ois.readDouble()));
		setLatitude((ois.readDouble()));

		//
		// Version 1 stored FR as "LF"
		//
		if (serialClassVersion == 1 && "LF".equals(country))
		{
			country = "FR";
		}

		// A version 1 or 2 stream ends before orientation. Region and the ICAO flag need version
		// 4, and source needs version 5. Fields missing from an older stream are not read and keep
		// whatever value the object already holds.
		if (serialClassVersion >= 3)
		{
			orientation = ois.readFloat();
		}

		if (serialClassVersion >= 4)
		{
			region = (String) ois.readObject();
			isIcaoAirport = (ois.readInt() == 1);
		}

		if (serialClassVersion >= 5)
		{
			source = (String) ois.readObject();
		}

	} // readObject(ObjectInputStream)
	
	/**
	 * Hash based on country and name
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Combines only country and name as 31 * (31 + hash(country)) + hash(name), with null
		// counting as 0, which keeps it consistent with equals. Coordinates and type play no part,
		// and changing either field on a point already used as a HashSet entry or HashMap key
		// leaves it in the wrong bucket.
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((country == null) ? 0 : country.hashCode());
		result = (prime * result) + ((name == null) ? 0 : name.hashCode());
		return result;
	} // hashCode()
	
	/**
	 * Equality based on country and name
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Requires an exact class match, so a Waypoint never equals a subclass instance even when
		// country and name agree.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Waypoint other = (Waypoint) obj;

		// Two nulls count as equal for each field. Points at different positions but with the same
		// country and name are therefore equal.
		if (country == null)
		{
			if (other.country != null)
			{
				return false;
			}
		}
		else if (!country.equals(other.country))
		{
			return false;
		}

		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}

		return true;
	}

	public int getElevation(Units.AltitudeUnit outputUnit)
	{
		if (outputUnit == Units.AltitudeUnit.FT)
		{
			return elevation;
		} // Feet
		else
		{
			// Metres are derived by multiplying by 0.3048 and truncating, so 1000 ft gives 304.8,
			// returned as 304.
			return (int) (elevation * 0.3048f);
		} // Meters
	}

	public void setElevation(final int elevation, final Units.AltitudeUnit altitudeUnit)
	{
		if (altitudeUnit == Units.AltitudeUnit.FT)
		{
			this.elevation = elevation;
		} // Feet
		else
		{
			// Metres are turned into feet and truncated toward zero, so 100 m gives 328.08, stored
			// as 328. Reading that back in metres gives 328 * 0.3048 = 99.97, returned as 99.
			this.elevation = (int) (elevation / 0.3048f);
		} // Meters
	} // setElevation(int, AltitudeUnit)

	public void writeToContentValues(ContentValues cv)
	{
		// A null target is logged and nothing is written; no exception is thrown.
		if (cv == null)
		{
			Log.e(this, "Asked to write to content values,  but content values is null... Aborting");
		} // if
		else
		{
			// Most keys match the column names the Cursor constructor reads. The raw fields are
			// used, so a null name or description is stored as null rather than as "Auto" or the
			// coordinate text.
			cv.put("country_code", country);
			cv.put("name", name);

			cv.put("description", description);
			cv.put("type", type);

			cv.put("lat", getLatitude());
			cv.put("lon", getLongitude());

			// Elevation is written in feet, the unit the Cursor constructor assumes when it reads
			// the value back.
			cv.put("elevation", elevation);
			cv.put("population", population);

			cv.put("icao_aiport", isIcaoAirport);
			cv.put("source", source);

			// The id is included only once a positive row id is known; the default -1 leaves
			// id_point out of the values.
			if (dbId > 0)
			{
				cv.put("id_point", dbId);
			} // if
		} // else
	} // writeToContentValues(ContentValues)

} // class Waypoint
