/*
 * Models one load point of a plane and its current loading. It records the arm, empty weight, fuel
 * capacity and limits, and the last weight or fuel entered. It is read from a database Cursor,
 * written back through getDbRecord, and passed between Android components as a Parcel; fields
 * marked @JsonIgnore are left out of JSON. Setters that change the type or a limit reset
 * defaultValue to VALUE_UNSET. setActualWeight and setActualFuel clamp their input and copy the
 * result into defaultValue. The convert overloads rescale stored values in place between unit
 * systems, and WsComparator gives the display order.
 */
package com.zalrito.navigation;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Comparator;

public class WeightStation implements Parcelable
{
    /**
     * Written as the first int of every parcel; the Parcel constructor reads it and discards it.
     */
    private static final int CLASS_VERSION = 1;
    /**
     * Sentinel meaning "no value" for defaultValue, actualWeight and actualFuel.
     */
    public static final float VALUE_UNSET = -1f;

    /**
     * Required by Parcelable; each instance is rebuilt through the private Parcel constructor.
     */
    public static final Creator<WeightStation> CREATOR = new Creator<WeightStation>()
    {
        @Override
        public WeightStation createFromParcel(Parcel source)
        {
            return new WeightStation(source);
        }

        @Override
        public WeightStation[] newArray(int size)
        {
            return new WeightStation[size];
        }
    };

    /**
     * Back-reference that is set only through setPlane; no parcel, database record or JSON carries
     * it.
     */
    @JsonIgnore
    private Plane plane;
    /**
     * -1 marks a station that has no row yet; getDbRecord then leaves out the id column.
     */
    @JsonIgnore
    private int id = -1;
    private String name = "";
    private int rank;
    private boolean emptyPlane;
    private float emptyWeight;
    private boolean deletable;
    private float arm;
    private WsType type = WsType.OTHER;
    private float fuelCapacity;
    private float unusableFuel;
    private float maxLoad;
    /**
     * Stored in the database as default_value. Changing the type or any limit resets it, and
     * setting an actual weight or fuel overwrites it.
     */
    private float defaultValue = VALUE_UNSET;
    /**
     * actualWeight and actualFuel go only into the parcel and into equals/hashCode, not into the
     * database record.
     */
    @JsonIgnore
    private float actualWeight = VALUE_UNSET;
    @JsonIgnore
    private float actualFuel = VALUE_UNSET;


    public WeightStation()
    {
    }

    /**
     * Every listed column must exist or getColumnIndexOrThrow throws. Booleans are stored as 1/0,
     * and load_type must match a WsType string or fromString throws. actualWeight and actualFuel
     * stay VALUE_UNSET and plane stays null.
     */
    public WeightStation(Cursor cursor)
    {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id_weight_station"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
        emptyPlane = cursor.getInt(cursor.getColumnIndexOrThrow("is_empty_weight")) == 1;
        emptyWeight = cursor.getFloat(cursor.getColumnIndexOrThrow("empty_weight"));
        deletable = cursor.getInt(cursor.getColumnIndexOrThrow("is_deletable")) == 1;
        arm = cursor.getFloat(cursor.getColumnIndexOrThrow("arm"));
        type = WsType.fromString(cursor.getString(cursor.getColumnIndexOrThrow("load_type")));
        fuelCapacity = cursor.getFloat(cursor.getColumnIndexOrThrow("fuel_capacity"));
        unusableFuel = cursor.getFloat(cursor.getColumnIndexOrThrow("unusable_fuel"));
        maxLoad = cursor.getFloat(cursor.getColumnIndexOrThrow("max_load"));
        defaultValue = cursor.getFloat(cursor.getColumnIndexOrThrow("default_value"));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one side must be
     * made on the other, or every later field is misread.
     */
    private WeightStation(Parcel source)
    {
        // class version, currently unused
        source.readInt();
        id = source.readInt();
        name = source.readString();
        rank = source.readInt();
        emptyPlane = source.readInt() == 1;
        emptyWeight = source.readFloat();
        deletable = source.readInt() == 1;
        arm = source.readFloat();
        type = WsType.fromString(source.readString());
        fuelCapacity = source.readFloat();
        unusableFuel = source.readFloat();
        maxLoad = source.readFloat();
        defaultValue = source.readFloat();
        actualWeight = source.readFloat();
        actualFuel = source.readFloat();
    }

    public Plane getPlane()
    {
        return plane;
    }

    public void setPlane(Plane plane)
    {
        this.plane = plane;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public boolean isDeletable()
    {
        return deletable;
    }

    public void setDeletable(boolean deletable)
    {
        this.deletable = deletable;
    }

    public float getArm()
    {
        return arm;
    }

    public void setArm(float arm)
    {
        this.arm = arm;
    }

    public WsType getType()
    {
        return type;
    }

    /**
     * The stored default was entered under the old type, so it is dropped.
     */
    public void setType(WsType type)
    {
        this.type = type;
        defaultValue = VALUE_UNSET;
    }

    public float getFuelCapacity()
    {
        return fuelCapacity;
    }

    /**
     * Each limit setter drops defaultValue because it may no longer fit the new capacity, unusable
     * amount or max load.
     */
    public void setFuelCapacity(float fuelCapacity)
    {
        this.fuelCapacity = fuelCapacity;
        defaultValue = VALUE_UNSET;
    }

    public float getUnusableFuel()
    {
        return unusableFuel;
    }

    public void setUnusableFuel(float unusableFuel)
    {
        this.unusableFuel = unusableFuel;
        defaultValue = VALUE_UNSET;
    }

    public float getMaxLoad()
    {
        return maxLoad;
    }

    public void setMaxLoad(float maxLoad)
    {
        this.maxLoad = maxLoad;
        defaultValue = VALUE_UNSET;
    }





    public boolean isEmptyPlane()
    {
        return emptyPlane;
    }

    public void setEmptyPlane(boolean emptyPlane)
    {
        this.emptyPlane = emptyPlane;
    }

    public float getEmptyWeight()
    {
        return emptyWeight;
    }

    public void setEmptyWeight(float emptyWeight)
    {
        this.emptyWeight = emptyWeight;
    }

    public float getActualWeight()
    {
        return actualWeight;
    }

    /**
     * A maxLoad of zero or below means no upper limit. Only the upper bound is applied, so
     * negative input, including VALUE_UNSET, passes through. Example: with maxLoad 80, an input of
     * 95 is stored as 80, and defaultValue becomes 80 as well.
     */
    public void setActualWeight(float actualWeight)
    {
        if (maxLoad > 0)
        {
            this.actualWeight = Math.min(actualWeight, maxLoad);
        }
        else
        {
            this.actualWeight = actualWeight;
        }
        defaultValue = this.actualWeight;
    }

    public float getActualFuel()
    {
        return actualFuel;
    }

    public void setActualFuel(float actualFuel)
    {
        // The upper bound is applied first and the lower bound last, so unusableFuel wins if it
        // exceeds fuelCapacity. Example: with capacity 100 and unusable 5, an input of 120 gives
        // 100, 2 gives 5, and VALUE_UNSET (-1) gives 5.
        this.actualFuel = Math.max(Math.min(actualFuel, fuelCapacity), unusableFuel);
        defaultValue = this.actualFuel;
    }

    public float getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Unlike the actual-value setters, this applies no clamping.
     */
    public void setDefaultValue(float defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The field order here is the wire format the Parcel constructor expects. plane is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(CLASS_VERSION);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeInt(emptyPlane ? 1 : 0);
        dest.writeFloat(emptyWeight);
        dest.writeInt(deletable ? 1 : 0);
        dest.writeFloat(arm);
        dest.writeString(type.asString());
        dest.writeFloat(fuelCapacity);
        dest.writeFloat(unusableFuel);
        dest.writeFloat(maxLoad);
        dest.writeFloat(defaultValue);
        dest.writeFloat(actualWeight);
        dest.writeFloat(actualFuel);
    }

    /**
     * Compares every field except id, plane and defaultValue. Float.compare treats NaN as equal to
     * itself but 0.0f and -0.0f as different. name must be non-null here.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof WeightStation))
        {
            return false;
        }

        WeightStation that = (WeightStation) o;

        if (Float.compare(that.actualFuel, actualFuel) != 0)
        {
            return false;
        }
        if (Float.compare(that.actualWeight, actualWeight) != 0)
        {
            return false;
        }
        if (Float.compare(that.arm, arm) != 0)
        {
            return false;
        }
        if (deletable != that.deletable)
        {
            return false;
        }
        if (emptyPlane != that.emptyPlane)
        {
            return false;
        }
        if (Float.compare(that.emptyWeight, emptyWeight) != 0)
        {
            return false;
        }
        if (Float.compare(that.fuelCapacity, fuelCapacity) != 0)
        {
            return false;
        }
        if (Float.compare(that.maxLoad, maxLoad) != 0)
        {
            return false;
        }
        if (rank != that.rank)
        {
            return false;
        }
        if (Float.compare(that.unusableFuel, unusableFuel) != 0)
        {
            return false;
        }
        if (!name.equals(that.name))
        {
            return false;
        }
        if (type != that.type)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;

        // Uses the same fields as equals so that equal stations hash alike. The zero tests make
        // 0.0f and -0.0f both contribute 0, which is allowed because unequal objects may share a
        // hash.
        result = name.hashCode();
        result = 31 * result + rank;
        result = 31 * result + (emptyPlane ? 1 : 0);
        result = 31 * result + (emptyWeight != 0.0f ? Float.floatToIntBits(emptyWeight) : 0);
        result = 31 * result + (deletable ? 1 : 0);
        result = 31 * result + (arm != 0.0f ? Float.floatToIntBits(arm) : 0);
        result = 31 * result + type.hashCode();
        result = 31 * result + (fuelCapacity != 0.0f ? Float.floatToIntBits(fuelCapacity) : 0);
        result = 31 * result + (unusableFuel != 0.0f ? Float.floatToIntBits(unusableFuel) : 0);
        result = 31 * result + (maxLoad != 0.0f ? Float.floatToIntBits(maxLoad) : 0);
        result = 31 * result + (actualWeight != 0.0f ? Float.floatToIntBits(actualWeight) : 0);
        result = 31 * result + (actualFuel != 0.0f ? Float.floatToIntBits(actualFuel) : 0);
        return result;
    }

    /**
     * actualWeight and actualFuel are not stored, so defaultValue is the only trace of the last
     * load entered. type is stored as its string so the Cursor constructor can read it back with
     * fromString.
     */
    @JsonIgnore
    public ContentValues getDbRecord()
    {
        ContentValues contentValues = new ContentValues();
        if (id != -1)
        {
            contentValues.put("id_weight_station", id);
        }
        contentValues.put("name", name);
        contentValues.put("rank", rank);
        contentValues.put("is_empty_weight", emptyPlane ? 1 : 0);
        contentValues.put("empty_weight", emptyWeight);
        contentValues.put("is_deletable", deletable ? 1 : 0);
        contentValues.put("arm", arm);
        contentValues.put("load_type", type.asString());
        contentValues.put("fuel_capacity", fuelCapacity);
        contentValues.put("unusable_fuel", unusableFuel);
        contentValues.put("max_load", maxLoad);
        contentValues.put("default_value", defaultValue);

        return contentValues;
    }

    /**
     * Only arm, emptyWeight and maxLoad are rescaled; fuel fields are handled by the FuelUnit
     * overload, and actualWeight is left as it is. Any source unit other than KG_M is treated as
     * imperial. defaultValue is reset because it is still in the old unit.
     */
    public void convert(Units.MomentUnit from, Units.MomentUnit to)
    {
        if (from != to)
        {
            if (from == Units.MomentUnit.KG_M)
            {
                // metric -> imperial
                arm = Units.convert(arm, Units.LengthUnit.MM, Units.LengthUnit.INCH);
                emptyWeight = Units.convert(emptyWeight, Units.WeightUnit.KG, Units.WeightUnit.LB);
                maxLoad = Units.convert(maxLoad, Units.WeightUnit.KG, Units.WeightUnit.LB);
            }
            else
            {
                // imperial -> metric
                arm = Units.convert(arm, Units.LengthUnit.INCH, Units.LengthUnit.MM);
                emptyWeight = Units.convert(emptyWeight, Units.WeightUnit.LB, Units.WeightUnit.KG);
                maxLoad = Units.convert(maxLoad, Units.WeightUnit.LB, Units.WeightUnit.KG);
            }
            defaultValue = VALUE_UNSET;
        }
    }

    /**
     * Any source unit other than L is treated as gallons. The stored default is dropped because it
     * is in the old unit.
     */
    public void convert(Units.FuelUnit from, Units.FuelUnit to)
    {
        if (from != to)
        {
            if (from == Units.FuelUnit.L)
            {
                // l -> gal
                fuelCapacity = Units.convert(fuelCapacity, Units.FuelUnit.L, Units.FuelUnit.GAL);
                unusableFuel = Units.convert(unusableFuel, Units.FuelUnit.L, Units.FuelUnit.GAL);
            }
            else
            {
                // gal -> l
                fuelCapacity = Units.convert(fuelCapacity, Units.FuelUnit.GAL, Units.FuelUnit.L);
                unusableFuel = Units.convert(unusableFuel, Units.FuelUnit.GAL, Units.FuelUnit.L);
            }
            defaultValue = VALUE_UNSET;
        }
    }

    /**
     * Puts empty-plane stations first, then orders by WsType declaration order, then by ascending
     * rank. Example: a PASSENGER station of rank 5 sorts before a TANK station of rank 1.
     */
    public static final class WsComparator implements Comparator<WeightStation>
    {
        @Override
        public int compare(WeightStation lhs, WeightStation rhs)
        {
            if (lhs.isEmptyPlane() && !rhs.isEmptyPlane())
            {
                return -1;
            }
            if (!lhs.isEmptyPlane() && rhs.isEmptyPlane())
            {
                return 1;
            }
            if (lhs.getType() != rhs.getType())
            {
                // The types differ here, so the >= test acts as a strict greater-than on ordinal.
                if (lhs.getType().ordinal() >= rhs.getType().ordinal())
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
            if (lhs.getRank() < rhs.getRank())
            {
                return -1;
            }
            if (lhs.getRank() > rhs.getRank())
            {
                return 1;
            }
            return 0;
        }
    }

    public enum WsType
    {
        /**
         * Declaration order sets the sort order in WsComparator. The strings are the values stored
         * in the database and in parcels.
         */
        PILOT("PILOT"), PASSENGER("PASSENGER"), TANK("TANK"), LUGGAGE("LUGGAGE"), OTHER("OTHER");
        private String string;

        WsType(String string)
        {
            this.string = string;
        }

        /**
         * The match is exact and case-sensitive. A null or unknown string finds no match and
         * raises IllegalArgumentException.
         */
        public static WsType fromString(String string)
        {
            for (WsType type : WsType.values())
            {
                if(type.string.equals(string))
                {
                    return type;
                }
            }
            throw new IllegalArgumentException(string + " is not a valid weight station type (as string).");
        }

        public String asString()
        {
            return string;
        }
    }
}
