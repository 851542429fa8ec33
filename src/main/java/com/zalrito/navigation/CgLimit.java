/*
 * Holds one centre-of-gravity limit point (weight, arm and rank) and carries it between a database
 * row, a Parcel and the metric or imperial unit systems. The Cursor constructor and getDbRecord
 * use the same column names. writeToParcel and the Parcel constructor share one field order. The
 * comparator sorts points by ascending rank, and equality ignores both id and plane.
 */
package com.zalrito.navigation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

/**
 * Center of gravity limit point.
 */
public class CgLimit implements Parcelable {
	/**
	 * Written first into every parcel; the Parcel constructor reads and discards it.
	 */
	private static int CLASS_VERSION = 1;

	public static final class CgLimitComparator implements Comparator<CgLimit> {

		@Override
		public int compare(CgLimit lhs, CgLimit rhs) {

			Integer rank2 = rhs.getRank();
			Integer rank1 = lhs.getRank();
			// Integer.compareTo avoids the overflow that subtracting two extreme ranks could
			// cause.
			return rank1.compareTo(rank2);
		}
	}

	public static final Parcelable.Creator<CgLimit> CREATOR = new Parcelable.Creator<CgLimit>() {
		public CgLimit createFromParcel(Parcel in) {
			return new CgLimit(in);
		}

		public CgLimit[] newArray(int size) {
			return new CgLimit[size];
		}
	};

	@JsonIgnore
	private int id = -1;
	private float weight, arm;
	private int rank;

	@JsonIgnore
	private Plane plane;

	public CgLimit() {

	}

	public CgLimit(Cursor c) {
		id = c.getInt(c.getColumnIndexOrThrow("id_cg_limit"));
		rank = c.getInt(c.getColumnIndexOrThrow("rank"));
		arm = c.getFloat(c.getColumnIndexOrThrow("arm"));
		weight = c.getFloat(c.getColumnIndexOrThrow("weight"));
	}

	private CgLimit(Parcel in) {

		// Class version, currently not used
		in.readInt();
		// Fields must be read in exactly the order writeToParcel writes them, or every later value
		// is misread.
		id = in.readInt();
		weight = in.readFloat();
		arm = in.readFloat();
		rank = in.readInt();

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getArm() {
		return arm;
	}

	public void setArm(float arm) {
		this.arm = arm;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public Plane getPlane() {
		return plane;
	}

	public void setPlane(Plane plane) {
		this.plane = plane;
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(CLASS_VERSION);
		dest.writeInt(id);
		dest.writeFloat(weight);
		dest.writeFloat(arm);
		dest.writeInt(rank);

	}

	@Override
	public boolean equals(Object o) {
		// Two points with the same arm, rank and weight are equal even when their ids differ, for
		// example a saved point and an unsaved copy of it.
		boolean result = true;
		if (this == o)
			return true;
		if (!(o instanceof CgLimit))
			result = false;
		else {
			CgLimit that = (CgLimit) o;

			if (Float.compare(that.arm, arm) != 0)
				return false;
			if (rank != that.rank)
				return false;
			if (Float.compare(that.weight, weight) != 0)
				return false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Both +0.0f and -0.0f take the zero branch here, so they hash to 0.
		int result = (weight != +0.0f ? Float.floatToIntBits(weight) : 0);
		result = 31 * result + (arm != +0.0f ? Float.floatToIntBits(arm) : 0);
		result = 31 * result + rank;
		return result;
	}

	@JsonIgnore
	public ContentValues getDbRecord() {

		ContentValues cv = new ContentValues();
		if (id != -1) {
			cv.put("id_cg_limit", id);
		}
		cv.put("arm", arm);
		cv.put("weight", weight);
		cv.put("rank", rank);
		return cv;
	}
	
	/**
	 * Converts values from parameter units.
	 * 
	 * @param from
	 *            Source units
	 * @param to
	 *            Destination units
	 */
	public void convert(Units.MomentUnit from, Units.MomentUnit to) {
		if (from != to) {
			// Any source unit other than KG_M is treated as inch and pound and converted back to
			// mm and kg.
			if (from == Units.MomentUnit.KG_M) {
				arm = Units.convert(arm, Units.LengthUnit.MM, Units.LengthUnit.INCH);
				weight = Units.convert(weight, Units.WeightUnit.KG, Units.WeightUnit.LB);
			} else {
				arm = Units.convert(arm, Units.LengthUnit.INCH, Units.LengthUnit.MM);
				weight = Units.convert(weight, Units.WeightUnit.LB, Units.WeightUnit.KG);
			}
		}
	}

}
