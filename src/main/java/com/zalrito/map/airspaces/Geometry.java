package com.zalrito.map.airspaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvovo.commons.graphics.Polygon;
import com.ixvovo.commons.graphics.SPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outline of an airspace, as the "geometry" property of the airspace JSON holds it (a GeoJSON
 * polygon: "type" and "coordinates", rings of [longitude, latitude] pairs in degrees). Only the
 * outer ring is used. Points and polygon are given in millionths of a degree, x being the
 * longitude and y the latitude.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Geometry implements Parcelable, Serializable
{
	/**
	 * Not written by Java serialisation: after deserialisation it is null, and getPolygon rebuilds
	 * it from the coordinates.
	 */
	private static final long serialVersionUID = 1L;

	private String type = "Polygon";

	private double[][][] coordinates;

	private transient Polygon polygon;

	public Geometry() {}

	private Geometry(Parcel in)
	{
		type = in.readString();
		// A count of -1 stands for null coordinates, as writeToParcel writes it. The reads must
		// follow the write order exactly.
		int rings = in.readInt();
		if (rings >= 0)
		{
			coordinates = new double[rings][][];
			for (int r = 0; r < rings; r++)
			{
				int n = in.readInt();
				coordinates[r] = new double[n][2];
				for (int i = 0; i < n; i++)
				{
					coordinates[r][i][0] = in.readDouble();
					coordinates[r][i][1] = in.readDouble();
				}
			}
		}
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public double[][][] getCoordinates()
	{
		return coordinates;
	}

	public void setCoordinates(double[][][] coordinates)
	{
		this.coordinates = coordinates;
		// The cached polygon belongs to the old coordinates. Dropping it makes getPolygon rebuild
		// it.
		polygon = null;
	}

	/**
	 * The points of the outer ring, x = longitude x 1e6, y = latitude x 1e6.
	 */
	@JsonIgnore
	public List<SPoint> getPoints()
	{
		List<SPoint> points = new ArrayList<SPoint>();
		if (coordinates != null && coordinates.length > 0 && coordinates[0] != null)
		{
			for (double[] c : coordinates[0])
			{
				// Only the first two values of each position are read. The cast truncates toward
				// zero, so 2.3456789 gives 2345678.
				points.add(new SPoint((int) (1e6 * c[0]), (int) (1e6 * c[1])));
			}
		}
		return points;
	}

	/**
	 * The outer ring as a polygon in the same units as {@link #getPoints()}, or null without
	 * coordinates.
	 */
	@JsonIgnore
	public Polygon getPolygon()
	{
		// Built once and cached. When the outer ring is null, the polygon is built empty rather
		// than left null.
		if (polygon == null && coordinates != null && coordinates.length > 0)
		{
			Polygon p = new Polygon();
			p.addAll(getPoints());
			polygon = p;
		}
		return polygon;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(type);
		dest.writeInt(coordinates == null ? -1 : coordinates.length);
		if (coordinates != null)
		{
			for (double[][] ring : coordinates)
			{
				dest.writeInt(ring.length);
				for (double[] c : ring)
				{
					dest.writeDouble(c[0]);
					dest.writeDouble(c[1]);
				}
			}
		}
	}

	public static final Parcelable.Creator<Geometry> CREATOR = new Parcelable.Creator<Geometry>() {
		@Override
		public Geometry createFromParcel(Parcel in)
		{
			return new Geometry(in);
		}

		@Override
		public Geometry[] newArray(int size)
		{
			return new Geometry[size];
		}
	};
}
