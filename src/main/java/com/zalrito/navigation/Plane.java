/*
 * Models one aircraft's performance and loading profile: speeds, climb and descent rates, fuel
 * flow, maximum weights, weight stations and CG limits, each held as a raw number in the plane's
 * own units. The get/set pairs convert between the caller's unit and those units, and the unit
 * setters rewrite the stored numbers in place. A Plane is read from a database Cursor, written
 * back as ContentValues rows, passed between Android components as a versioned Parcel, and
 * serialized to JSON from its fields. getVNavState uses these figures and a leg's geometry to
 * report a vertical mode, target altitude, time estimate and top-of-climb/descent markers, built
 * on getSegmentForAltitudeChange.
 */
package com.zalrito.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalrito.navigation.Units.DistanceUnit;
import com.zalrito.navigation.Units.FuelType;
import com.zalrito.navigation.Units.FuelUnit;
import com.zalrito.navigation.Units.MomentUnit;
import com.zalrito.navigation.Units.SpeedUnit;
import com.zalrito.navigation.Units.VerticalSpeedUnit;
import com.zalrito.navigation.Units.WeightUnit;
import com.zalrito.utils.Constants;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;
import com.ixvovo.commons.math.MathUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads and writes the fields directly and ignores getters and setters, so the JSON holds
 * the raw stored numbers in the plane's own units, not converted values.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Plane implements Parcelable {

    /**
     * Wraps the number in bold and the unit label in two nested small tags, giving HTML-styled
     * text rounded to whole units.
     */
    private static final String DECIMAL_0_AND_UNIT_FORMAT = "<b>%.0f</b><small><small>%s</small></small>";

    /**
     * Same layout as the whole-unit format but with one decimal, used for vertical speeds that are
     * not in ft/min.
     */
    private static final String DECIMAL_1_AND_UNIT_FORMAT = "<b>%.1f</b><small><small>%s</small></small>";

    /**
     * Written first by writeToParcel; the Parcel constructor uses it to decide whether the
     * weight-station list (version 2 and up) and the CG-limit list (version 3 and up) follow.
     * Appending a field means bumping this and gating its read.
     */
    private static final int PARCEL_VERSION = 3;

    // min 50kt to be considered during flight
    private static final float MIN_FLIGHT_SPEED = 50f;

    /**
     * A 10% relative margin: a planned altitude change fits when it needs less than 1.1 times the
     * distance available, and the aircraft counts as on profile when the relative distance
     * difference is under 0.1.
     */
    private static final float ALT_CHANGE_DISTANCE_TOLERANCE = 0.1f;

    /**
     * Half-width in feet of the band treated as being at an altitude: 4,950 ft counts as at 5,000
     * ft, 4,899 ft does not.
     */
    private static final int ALT_ACQUIRED_RANGE = 100;

    @JsonIgnore
    private int id = -1;

    private String callSign = "DEFAULT";

    private String manufacturer = "";

    private String model = "";

    /**
     * The speed, rate and fuel-flow fields below are stored in the units named by these four
     * fields, so changing a unit field directly would reinterpret the numbers; use the unit
     * setters.
     */
    private SpeedUnit speedUnit = SpeedUnit.KT;

    private VerticalSpeedUnit verticalSpeedUnit = VerticalSpeedUnit.FT_MN;

    private FuelUnit fuelUnit = FuelUnit.L;

    private MomentUnit momentUnit = MomentUnit.KG_M;

    /**
     * Defaults are expressed in the default units: knots for the three speeds, ft/min for the two
     * rates, litres for fuel flow and kilograms for the weights.
     */
    private float cruiseSpeed = 110;

    private float climbSpeed = 85;

    private float descentSpeed = 130;

    private float climbRate = 500;

    private float descentRate = 500;

    private FuelType fuelType = FuelType.AVGAS;

    private float avgFuelFlow = 35;

    private float mtow = 1100;

    private float mlw = 1045;

    /**
     * Compared in equals and carried in parcels, but the Cursor constructor does not fill them, so
     * a plane read from a row keeps these empty lists until set.
     */
    private List<WeightStation> weightStations = new ArrayList<WeightStation>();

    private List<CgLimit> cgLimitsCatN = new ArrayList<CgLimit>();

    /**
     * Android finds this static field by name to rebuild a Plane from a Parcel; createFromParcel
     * hands off to the private constructor, which must read fields in the exact order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<Plane> CREATOR = new Parcelable.Creator<Plane>() {

        @Override
        public Plane createFromParcel(Parcel in) {
            return new Plane(in);
        }

        @Override
        public Plane[] newArray(int size) {
            return new Plane[size];
        }
    };

    /**
     * Result of getSegmentForAltitudeChange: how long one constant-rate altitude change takes and
     * how much ground it covers.
     */
    private class FlySegment {
        public long time;
        public double distance;

        public FlySegment(long time, double distance) {
            super();
            this.time = time;
            this.distance = distance;
        }

    }

    /**
     * Result of getVNavState: the vertical mode, the altitude the aircraft should be at now, the
     * time to the to point, the altitude expected on arrival there, an alert code and up to two
     * marker waypoints. from and to are set after construction, and toString dereferences from
     * whenever a marker is present.
     */
    public class VNavState {
        public FALocation from, to;
        // 0 idle, 1 at to altitude, 2 at cruise altitude, 3 descending to altitude,
        // 4 climbing to altitude, 5 descending to cruise altitude, 6 climbing to cruise altitude
        public int mode = 0;
        public double targetAltitude = 0;
        public long ete = 0;
        /**
         * topAcqArrival marks where the change to the to-point altitude begins; topAcqCruise marks
         * where cruise altitude is reached or where a climb turns into a descent.
         */
        public Waypoint topAcqArrival, topAcqCruise;
        public double finalAltitude = 0;
        // 0 no alert, 1 cannot reach to altitude, 2 cannot reach cruise altitude
        public int alert = 0;

        public VNavState(int mode, double targetAlt, long ete, double finalAlt,
                int alert) {
            this.mode = mode;
            this.targetAltitude = targetAlt;
            this.ete = ete;
            this.finalAltitude = finalAlt;
            this.alert = alert;
        }

        @Override
        public String toString() {

            String s = null;
            switch (mode) {
            case 0:
                s = "IDLE";
                break;
            case 1:
                s = "AT_TO_ALTITUDE";
                break;
            case 2:
                s = "AT_CRUISE_ALTITUDE";
                break;
            case 3:
                s = "DESC_TO_ALTITUDE";
                break;
            case 4:
                s = "CLIMB_TO_ALTITUDE";
                break;
            case 5:
                s = "DESC_CRUISE_ALTITUDE";
                break;
            case 6:
                s = "CLIMB_CRUISE_ALTITUDE";
                break;
            default:
                s = "UNKNOWN";
                break;
            }

            String a = null;
            switch (alert) {
            case 0:
                a = "NO_ALERT";
                break;
            case 1:
                a = "CANNOT_REACH_TO";
                break;
            case 2:
                a = "CANNOT_REACH_CRUISE";
                break;
            default:
                a = "UNKNOWN";
                break;
            }

            // ete is held in milliseconds and shown as seconds; each marker that is set is
            // appended with its type, its numeric type and its distance in nautical miles from the
            // leg start.
            return String
                    .format(
                            "[mode:%s,  target:%5.0fft, ete:%4.0fs, final:%5.0fft, alert:%s%s%s]",
                            s,
                            targetAltitude,
                            (float) (ete / 1000),
                            finalAltitude,
                            a,
                            topAcqCruise != null ? String
                                    .format(", %s(%d):%.1fnm",
                                            topAcqCruise.getType(),
                                            topAcqCruise.getIntType(),
                                            from
                                                    .distanceTo(
                                                            topAcqCruise,
                                                            DistanceUnit.NM))
                                    : "",
                            topAcqArrival != null ? String
                                    .format(", %s(%d):%.1fnm",
                                            topAcqArrival.getType(),
                                            topAcqArrival.getIntType(),
                                            from
                                                    .distanceTo(
                                                            topAcqArrival,
                                                            DistanceUnit.NM))
                                    : "");

        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Plane() {

    }

    /**
     * Reads one plane row by column name; getColumnIndexOrThrow throws IllegalArgumentException if
     * a listed column is missing. Numbers are taken as stored, in the units read from the same
     * row, so no conversion is applied.
     */
    public Plane(Cursor c) {

        callSign = c.getString(c.getColumnIndexOrThrow("call_sign"));
        id = c.getInt(c.getColumnIndexOrThrow("id_plane"));
        cruiseSpeed = c.getFloat(c
                .getColumnIndexOrThrow("cruise_speed"));
        climbSpeed = c.getFloat(c
                .getColumnIndexOrThrow("climb_speed"));
        descentSpeed = c.getFloat(c
                .getColumnIndexOrThrow("descent_speed"));
        climbRate = c.getFloat(c.getColumnIndexOrThrow("climb_rate"));
        descentRate = c.getFloat(c
                .getColumnIndexOrThrow("descent_rate"));
        manufacturer = c.getString(c
                .getColumnIndexOrThrow("manufacturer"));
        model = c.getString(c.getColumnIndexOrThrow("model"));
        String tmp = c.getString(c
                .getColumnIndexOrThrow("speed_unit"));
        // fromString turns the text written by asString in getDbRecord back into the enum.
        speedUnit = SpeedUnit.fromString(tmp);

        verticalSpeedUnit = VerticalSpeedUnit
                .fromString(c.getString(c
                        .getColumnIndexOrThrow("vertical_speed_unit")));

        fuelUnit = FuelUnit.fromString(c.getString(c
                .getColumnIndexOrThrow("fuel_unit")));

        momentUnit = MomentUnit.fromString(c.getString(c
                .getColumnIndexOrThrow("moment_unit")));

        fuelType = FuelType.fromString(c.getString(c
                .getColumnIndexOrThrow("fuel_type")));

        avgFuelFlow = c.getFloat(c
                .getColumnIndexOrThrow("avg_fuel_flow"));

        mtow = c.getFloat(c
                .getColumnIndexOrThrow("max_takeoff_weight"));

        mlw = c.getFloat(c
                .getColumnIndexOrThrow("max_landing_weight"));

    }

    private Plane(Parcel in) {

        // Read before any field because it gates the optional list reads at the end.
        int parcelVersion = in.readInt();

        id = in.readInt();
        callSign = in.readString();
        manufacturer = in.readString();
        model = in.readString();
        // Enums travel as ordinals, so reordering the constants in Units makes existing parcels
        // decode to different units or throw ArrayIndexOutOfBoundsException.
        speedUnit = Units.SpeedUnit.values()[in.readInt()];
        verticalSpeedUnit = Units.VerticalSpeedUnit.values()[in.readInt()];
        fuelUnit = FuelUnit.values()[in.readInt()];
        momentUnit = MomentUnit.values()[in.readInt()];
        cruiseSpeed = in.readFloat();
        climbSpeed = in.readFloat();
        descentSpeed = in.readFloat();
        climbRate = in.readFloat();
        descentRate = in.readFloat();
        fuelType = FuelType.values()[in.readInt()];
        avgFuelFlow = in.readFloat();
        mtow = in.readFloat();
        mlw = in.readFloat();

        // Version 1 parcels stop after mlw; the lists then keep their empty defaults.
        if (parcelVersion >= 2) {
            weightStations = in.readArrayList(WeightStation.class
                    .getClassLoader());
        }

        if (parcelVersion >= 3) {
            cgLimitsCatN = in.readArrayList(CgLimit.class.getClassLoader());
        }
    }

    public int getId() {
        return id;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    /**
     * The stored cruise speed is in speedUnit; Units.convert maps it to whatever unit the caller
     * asks for, so callers never see the raw number.
     */
    public float getCruiseSpeed(SpeedUnit targetSpeedUnit) {
        return Units.convert(cruiseSpeed, this.speedUnit, targetSpeedUnit);
    }

    /**
     * The incoming value is interpreted in the given unit and stored as its equivalent in
     * speedUnit.
     */
    public void setCruiseSpeed(float speed, SpeedUnit speedUnit) {
        this.cruiseSpeed = Units.convert(speed, speedUnit, this.speedUnit);
    }

    public float getClimbSpeed(SpeedUnit targetSpeedUnit) {
        return Units.convert(climbSpeed, this.speedUnit, targetSpeedUnit);
    }

    public void setClimbSpeed(float speed, SpeedUnit speedUnit) {
        this.climbSpeed = Units.convert(speed, speedUnit, this.speedUnit);
    }

    public float getDescentSpeed(SpeedUnit targetSpeedUnit) {
        return Units.convert(descentSpeed, this.speedUnit, targetSpeedUnit);
    }

    public void setDescentSpeed(float speed, SpeedUnit speedUnit) {
        this.descentSpeed = Units.convert(speed, speedUnit, this.speedUnit);
    }

    /**
     * Rates are stored in verticalSpeedUnit and converted to the requested unit on every read.
     */
    public float getClimbRate(VerticalSpeedUnit targetVerticalSpeedUnit) {
        return Units.convert(climbRate, verticalSpeedUnit,
                targetVerticalSpeedUnit);
    }

    /**
     * Stores the equivalent of the given rate in the plane's vertical speed unit.
     */
    public void setClimbRate(float climbRate,
            VerticalSpeedUnit verticalSpeedUnit) {
        this.climbRate = Units.convert(climbRate, verticalSpeedUnit,
                this.verticalSpeedUnit);
    }

    public float getDescentRate(VerticalSpeedUnit targetVerticalSpeedUnit) {
        return Units.convert(descentRate, verticalSpeedUnit,
                targetVerticalSpeedUnit);
    }

    public void setDescentRate(float descentRate,
            VerticalSpeedUnit verticalSpeedUnit) {
        this.descentRate = Units.convert(descentRate, verticalSpeedUnit,
                this.verticalSpeedUnit);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public SpeedUnit getSpeedUnit() {
        return speedUnit;
    }

    /**
     * Rewrites all three stored speeds before switching the field, since each conversion needs the
     * old unit as its source; the speed reported in any given unit stays the same. Passing the
     * current unit changes nothing.
     */
    public void setSpeedUnit(SpeedUnit speedUnit) {
        if (this.speedUnit != speedUnit) {
            cruiseSpeed = Units.convert(cruiseSpeed, this.speedUnit, speedUnit);
            climbSpeed = Units.convert(climbSpeed, this.speedUnit, speedUnit);
            descentSpeed = Units.convert(descentSpeed, this.speedUnit,
                    speedUnit);
        }
        this.speedUnit = speedUnit;
    }

    public VerticalSpeedUnit getVerticalSpeedUnit() {
        return verticalSpeedUnit;
    }

    /**
     * Converts both stored rates from the old to the new vertical unit before the field changes,
     * keeping the reported climb and descent rates unchanged.
     */
    public void setVerticalSpeedUnit(VerticalSpeedUnit verticalSpeedUnit) {
        if (this.verticalSpeedUnit != verticalSpeedUnit) {
            climbRate = Units.convert(climbRate, this.verticalSpeedUnit,
                    verticalSpeedUnit);
            descentRate = Units.convert(descentRate, this.verticalSpeedUnit,
                    verticalSpeedUnit);
        }
        this.verticalSpeedUnit = verticalSpeedUnit;
    }

    public FuelUnit getFuelUnit() {
        return fuelUnit;
    }

    /**
     * Converts each weight station and the average fuel flow from the old fuel unit before the
     * field is replaced; a null station list is skipped.
     */
    public void setFuelUnit(FuelUnit fuelUnit) {
        if (fuelUnit != this.fuelUnit) {
            if (weightStations != null) {
                for (WeightStation ws : weightStations) {
                    ws.convert(this.fuelUnit, fuelUnit);
                }
            }
            avgFuelFlow = Units.convert(avgFuelFlow, this.fuelUnit, fuelUnit);
        }
        this.fuelUnit = fuelUnit;
    }

    public MomentUnit getMomentUnit() {
        return momentUnit;
    }

    /**
     * Converts the CG limits and weight stations first, then switches MTOW and MLW between mass
     * units: picking LB_IN converts them from kilograms to pounds, any other unit converts pounds
     * to kilograms. The default 1100 kg MTOW becomes about 2425 lb.
     */
    public void setMomentUnit(MomentUnit momentUnit) {
        if (momentUnit != this.momentUnit) {
            if (cgLimitsCatN != null) {
                for (CgLimit l : cgLimitsCatN) {
                    l.convert(this.momentUnit, momentUnit);
                }
            }
            if (weightStations != null) {
                for (WeightStation ws : weightStations) {
                    ws.convert(this.momentUnit, momentUnit);
                }
            }
            if (momentUnit == MomentUnit.LB_IN) {
                mtow = Units.convert(mtow, WeightUnit.KG, WeightUnit.LB);
                mlw = Units.convert(mlw, WeightUnit.KG, WeightUnit.LB);
            } else {
                mtow = Units.convert(mtow, WeightUnit.LB, WeightUnit.KG);
                mlw = Units.convert(mlw, WeightUnit.LB, WeightUnit.KG);
            }
        }

        this.momentUnit = momentUnit;
    }

    public FuelType getFuelType() {
        return fuelType;
    }

    public void setFuelType(FuelType fuelType) {
        this.fuelType = fuelType;
    }

    /**
     * Converts the stored flow, kept in fuelUnit, into the requested fuel unit.
     */
    public float getAvgFuelFlow(FuelUnit targetFuelUnit) {
        return Units.convert(avgFuelFlow, fuelUnit, targetFuelUnit);
    }

    /**
     * Avg fuel flow expressed in current setting unit
     */
    public float getAvgFuelFlow() {
        return avgFuelFlow;
    }

    /**
     * The argument is taken in the given unit and stored as its equivalent in fuelUnit.
     */
    public void setAvgFuelFlow(float avgFuelFlow, FuelUnit targetFuelUnit) {
        this.avgFuelFlow = Units.convert(avgFuelFlow, targetFuelUnit, fuelUnit);
    }

    /**
     * Returned raw, in the mass unit that setMomentUnit keeps in step with momentUnit; setMtow and
     * setMlw store their argument without conversion.
     */
    public float getMtow() {
        return mtow;
    }

    public void setMtow(float mtow) {
        this.mtow = mtow;
    }

    public float getMlw() {
        return mlw;
    }

    public void setMlw(float mlw) {
        this.mlw = mlw;
    }

    /**
     * Compares the raw stored numbers, so two planes describing the same aircraft in different
     * units are unequal. Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Plane plane = (Plane) o;

        if (Float.compare(plane.avgFuelFlow, avgFuelFlow) != 0)
            return false;
        if (Float.compare(plane.climbRate, climbRate) != 0)
            return false;
        if (Float.compare(plane.climbSpeed, climbSpeed) != 0)
            return false;
        if (Float.compare(plane.cruiseSpeed, cruiseSpeed) != 0)
            return false;
        if (Float.compare(plane.descentRate, descentRate) != 0)
            return false;
        if (Float.compare(plane.descentSpeed, descentSpeed) != 0)
            return false;
        if (id != plane.id)
            return false;
        if (Float.compare(plane.mlw, mlw) != 0)
            return false;
        if (Float.compare(plane.mtow, mtow) != 0)
            return false;
        if (!callSign.equals(plane.callSign))
            return false;
        if (fuelType != plane.fuelType)
            return false;
        if (fuelUnit != plane.fuelUnit)
            return false;
        if (manufacturer == null && plane.manufacturer != null)
            return false;
        if (manufacturer != null && !manufacturer.equals(plane.manufacturer))
            return false;
        if (model == null && plane.model != null)
            return false;
        if (model != null && !model.equals(plane.model))
            return false;
        if (momentUnit != plane.momentUnit)
            return false;
        if (speedUnit != plane.speedUnit)
            return false;
        if (verticalSpeedUnit != plane.verticalSpeedUnit)
            return false;
        if (!weightStations.equals(plane.weightStations))
            return false;
        if (!cgLimitsCatN.equals(plane.cgLimitsCatN))
            return false;

        return true;
    }

    /**
     * Mixes the same fields as equals with the usual multiply-by-31 chain. A float that compares
     * equal to zero, of either sign, contributes 0 and any other value its bit pattern; equal
     * objects have identical bits, so the hash stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + callSign.hashCode();
        result = 31 * result + (manufacturer != null ? manufacturer.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + speedUnit.hashCode();
        result = 31 * result + verticalSpeedUnit.hashCode();
        result = 31 * result + fuelUnit.hashCode();
        result = 31 * result + momentUnit.hashCode();
        result = 31 * result + (cruiseSpeed != +0.0f ? Float.floatToIntBits(cruiseSpeed) : 0);
        result = 31 * result + (climbSpeed != +0.0f ? Float.floatToIntBits(climbSpeed) : 0);
        result = 31 * result + (descentSpeed != +0.0f ? Float.floatToIntBits(descentSpeed) : 0);
        result = 31 * result + (climbRate != +0.0f ? Float.floatToIntBits(climbRate) : 0);
        result = 31 * result + (descentRate != +0.0f ? Float.floatToIntBits(descentRate) : 0);
        result = 31 * result + fuelType.hashCode();
        result = 31 * result + (avgFuelFlow != +0.0f ? Float.floatToIntBits(avgFuelFlow) : 0);
        result = 31 * result + (mtow != +0.0f ? Float.floatToIntBits(mtow) : 0);
        result = 31 * result + (mlw != +0.0f ? Float.floatToIntBits(mlw) : 0);
        result = 31 * result + (weightStations != null ? weightStations.hashCode() : 0);
        result = 31 * result + (cgLimitsCatN != null ? cgLimitsCatN.hashCode() : 0);
        return result;
    }

    /**
     * The unit label comes from the speed unit's string resource; a 110 kt cruise speed renders as
     * a bold 110 followed by the small label.
     */
    public String getFormattedCruiseSpeed(Context ctx) {

        String us = ctx.getString(getSpeedUnit().getDisplayStringId());
        String r = String.format(DECIMAL_0_AND_UNIT_FORMAT,
                getCruiseSpeed(getSpeedUnit()), us);

        return r;

    }

    public String getFormattedClimbSpeed(Context ctx) {

        String us = ctx.getString(getSpeedUnit().getDisplayStringId());
        String r = String.format(DECIMAL_0_AND_UNIT_FORMAT,
                getClimbSpeed(getSpeedUnit()), us);

        return r;

    }

    public String getFormattedDescentSpeed(Context ctx) {

        String us = ctx.getString(getSpeedUnit().getDisplayStringId());
        String r = String.format(DECIMAL_0_AND_UNIT_FORMAT,
                getDescentSpeed(getSpeedUnit()), us);

        return r;

    }

    /**
     * ft/min rates are shown whole, such as 500; any other vertical unit gets one decimal, such as
     * 2.5.
     */
    public String getFormattedClimbRate(Context ctx) {

        String us = ctx.getString(getVerticalSpeedUnit().getDisplayStringId());

        String format = getVerticalSpeedUnit() == VerticalSpeedUnit.FT_MN ? DECIMAL_0_AND_UNIT_FORMAT
                : DECIMAL_1_AND_UNIT_FORMAT;
        String r = String.format(format,
                getClimbRate(getVerticalSpeedUnit()), us);

        return r;

    }

    public String getFormattedDescentRate(Context ctx) {

        String us = ctx.getString(getVerticalSpeedUnit().getDisplayStringId());

        String format = getVerticalSpeedUnit() == VerticalSpeedUnit.FT_MN ? DECIMAL_0_AND_UNIT_FORMAT
                : DECIMAL_1_AND_UNIT_FORMAT;
        String r = String.format(format,
                getDescentRate(getVerticalSpeedUnit()), us);

        return r;

    }

    /**
     * Takes the empty weight from the first station flagged as the empty plane and stops there;
     * returns 0 when the list is null, empty or has no such station.
     */
    public float getEmptyWeight() {
        float r = 0;

        if (weightStations == null || weightStations.size() <= 0) {
            return r;
        }

        for (WeightStation ws : weightStations) {
            if (ws.isEmptyPlane()) {
                r = ws.getEmptyWeight();
                break;
            }
        }

        return r;
    }

    /**
     * Field order must match the Parcel constructor exactly. Null lists are written as empty lists
     * so a reader of version 2 or later always finds a list where it expects one.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(PARCEL_VERSION);
        out.writeInt(id);
        out.writeString(callSign);
        out.writeString(manufacturer);
        out.writeString(model);
        out.writeInt(speedUnit.ordinal());
        out.writeInt(verticalSpeedUnit.ordinal());
        out.writeInt(fuelUnit.ordinal());
        out.writeInt(momentUnit.ordinal());
        out.writeFloat(cruiseSpeed);
        out.writeFloat(climbSpeed);
        out.writeFloat(descentSpeed);
        out.writeFloat(climbRate);
        out.writeFloat(descentRate);
        out.writeInt(fuelType.ordinal());
        out.writeFloat(avgFuelFlow);
        out.writeFloat(mtow);
        out.writeFloat(mlw);

        out.writeList(weightStations != null ? weightStations
                : new ArrayList<WeightStation>());

        out.writeList(cgLimitsCatN != null ? cgLimitsCatN
                : new ArrayList<CgLimit>());
    }

    /**
     * Returns milliseconds at the ground speed reported by from, or at cruise speed when that is
     * below 50 kt (on the ground). For 55 nm at a reported 30 kt with 110 kt cruise: 55 / 110 *
     * 3,600,000 = 1,800,000 ms (30 min). Either location null gives 0.
     */
    public long getEstimatedCruiseTime(FALocation from, FALocation to) {
        long ete = 0;
        if (from != null && to != null) {
            float fromSpeed = from.getSpeed(SpeedUnit.KT);
            float distance = from.distanceTo(to, DistanceUnit.NM);

            float hSpeed = fromSpeed < MIN_FLIGHT_SPEED ? getCruiseSpeed(SpeedUnit.KT)
                    : fromSpeed;
            ete = Float.valueOf(distance / hSpeed * 3600000).longValue();
        }

        return ete;
    }

    public VNavState getVNavState(FALocation from, FALocation location,
            FALocation to, int altitude, int cruiseAltitude,
            int fromAltitude, int toAltitude)

    {

        // distanceToTo runs from the current position to the leg end, distanceFromFrom from the
        // leg start to the current position; both are in nautical miles.
        double distanceToTo = location.distanceTo(to, DistanceUnit.NM);
        double distanceFromFrom = from.distanceTo(location, DistanceUnit.NM);

        int mode = 0;
        double targetAltitude = 0;
        long ete = 0;
        double finalAltitude = 0;
        int alert = 0;
        Waypoint topAcqArrival = null;
        Waypoint topAcqCruise = null;

        // does the to waypoint require an altitude other than cruise?
        if (toAltitude != 0 && toAltitude != cruiseAltitude) {

            // Climb or descent figures are picked by the direction from the current altitude to
            // the to-point altitude; equal altitudes take the descent values.
            float vSpeed = altitude < toAltitude ? getClimbRate(VerticalSpeedUnit.FT_MN)
                    : getDescentRate(VerticalSpeedUnit.FT_MN);
            float hSpeed = altitude < toAltitude ? getClimbSpeed(SpeedUnit.KT)
                    : getDescentSpeed(SpeedUnit.KT);

            // Describes the change from the current altitude straight to the to-point altitude.
            FlySegment flySegment = getSegmentForAltitudeChange(altitude, toAltitude);

            // The arrival branch applies only near the to point. Descending 4000 to 2000 ft at 500
            // ft/min and 130 kt takes 8.67 nm, so the branch starts inside 9.53 nm.
            if (distanceToTo < flySegment.distance
                    * (1.0 + ALT_CHANGE_DISTANCE_TOLERANCE)) {

                // A marker is placed only if the change fits inside the whole leg. It is set the
                // segment distance back from to along the bearing toward from, typed TOC for a
                // climb and TOD for a descent.
                if (flySegment.distance < to.distanceTo(from,
                        DistanceUnit.NM)) {

                    topAcqArrival = new Waypoint(FALocation.translate(to,
                            to.bearingTo(from), (float) (flySegment.distance)));
                    topAcqArrival
                            .setType(altitude < toAltitude ? Waypoint.TYPE_MRK_TOC
                                    : Waypoint.TYPE_MRK_TOD);
                }

                // Within 100 ft of the to-point altitude the constraint is met: mode 1, with time
                // at the reported or cruise speed.
                if (Math.abs(altitude - toAltitude) <= ALT_ACQUIRED_RANGE) {

                    mode = 1;
                    alert = 0;
                    targetAltitude = toAltitude;
                    finalAltitude = toAltitude;
                    ete = getEstimatedCruiseTime(location, to);

                } else {
                    if (altitude > toAltitude) {
                        mode = 3;

                    } else {
                        mode = 4;

                    }

                    // On profile when MathUtils.relVar of the remaining and needed distances is
                    // under 0.1 in absolute value. Otherwise alert 1, with finalAltitude projected
                    // at the current rate: at 4000 ft, 5 nm out, descending at 500 ft/min and 130
                    // kt gives 5 / 130 * 60 = 2.31 min, about 1154 ft, so about 2846 ft.
                    if (Math.abs(MathUtils.relVar(distanceToTo,
                            flySegment.distance)) < ALT_CHANGE_DISTANCE_TOLERANCE) {
                        alert = 0;
                        finalAltitude = toAltitude;

                    } else {
                        alert = 1;
                        finalAltitude = altitude
                                + (mode == 4 ? 1 : -1)
                                * (vSpeed * (distanceToTo / hSpeed) * 60.0);
                    }

                    // The altitude change still possible over the remaining distance, added to the
                    // to-point altitude for a descent and subtracted for a climb. This gives the
                    // altitude the ideal path has here: 2000 + 1153 = 3153 ft in the example
                    // above.
                    int expectedAltDif = (int) (vSpeed * (distanceToTo / hSpeed) * 60.0);
                    expectedAltDif = mode == 3 ? expectedAltDif
                            : -expectedAltDif;

                    targetAltitude = toAltitude + expectedAltDif;
                    // Time to the to point at climb or descent speed, in milliseconds.
                    ete = (long) (distanceToTo / hSpeed * 3600000);

                }
            }
        }

        // Mode is still 0 when there is no to-point altitude to meet or the arrival window has not
        // been reached, so cruise altitude governs.
        if (mode == 0) {
            // At cruise (within 100 ft): mode 2, holding cruise altitude as the target.
            if (Math.abs(altitude - cruiseAltitude) <= ALT_ACQUIRED_RANGE) {
                mode = 2;
                targetAltitude = cruiseAltitude;
                alert = 0;

                if (toAltitude != 0 && toAltitude != cruiseAltitude) {
                    finalAltitude = toAltitude;

                    // ete -> flysegment + remainder
                    FlySegment flySegment = getSegmentForAltitudeChange(cruiseAltitude,
                            toAltitude);

                    // Uses the speed reported by the leg-start location, falling back to cruise
                    // speed below 50 kt.
                    float fromSpeed = from.getSpeed(SpeedUnit.KT);
                    float hSpeed = fromSpeed < MIN_FLIGHT_SPEED ? getCruiseSpeed(SpeedUnit.KT)
                            : fromSpeed;
                    // Time for the final altitude change plus the level remainder. For 5000 to
                    // 2000 ft: 360,000 ms over 13 nm; with 30 nm to go at 110 kt, 360,000 + 17 /
                    // 110 * 3,600,000 ≈ 916,364 ms.
                    ete = flySegment.time
                            + (long) ((distanceToTo - flySegment.distance)
                                    / hSpeed * 3600000);

                    // Same arrival marker rule as above, now measured from cruise altitude.
                    if (flySegment.distance < to.distanceTo(from,
                            DistanceUnit.NM)) {
                        topAcqArrival = new Waypoint(FALocation.translate(
                                to, to.bearingTo(from),
                                (float) (flySegment.distance)));
                        topAcqArrival
                                .setType(cruiseAltitude < toAltitude ? Waypoint.TYPE_MRK_TOC
                                        : Waypoint.TYPE_MRK_TOD);
                    }

                } else {
                    finalAltitude = cruiseAltitude;

                    // ete -> dist * cruise speed
                    ete = getEstimatedCruiseTime(location, to);

                }
            } else {
                // Away from cruise: flySegment2 is the change from the current altitude to cruise,
                // and flySegment is the later change from cruise to the to-point altitude, left at
                // zero when there is none.
                targetAltitude = 0;
                FlySegment flySegment = new FlySegment(0, 0);

                FlySegment flySegment2 = getSegmentForAltitudeChange(altitude,
                        cruiseAltitude);

                if (toAltitude != 0 && toAltitude != cruiseAltitude) {
                    flySegment = getSegmentForAltitudeChange(cruiseAltitude,
                            toAltitude);

                }

                // Both changes fit when their total distance is under 1.1 times the remaining
                // distance; mode 5 descends and mode 6 climbs to cruise.
                if (flySegment2.distance + flySegment.distance < distanceToTo
                        * (1.0 + ALT_CHANGE_DISTANCE_TOLERANCE)) {

                    mode = altitude > cruiseAltitude ? 5 : 6;

                    alert = 0;

                    finalAltitude = toAltitude != 0 && toAltitude != cruiseAltitude ? toAltitude
                            : cruiseAltitude;

                    // Placed distanceToTo minus the cruise-change distance back from to, which is
                    // the cruise-change distance ahead of the current position when that lies on
                    // the leg. Typed EOC for a climb and EOD for a descent.
                    topAcqCruise = new Waypoint(FALocation.translate(to,
                            to.bearingTo(from),
                            (float) (distanceToTo - flySegment2.distance)));
                    topAcqCruise
                            .setType(altitude < cruiseAltitude ? Waypoint.TYPE_MRK_EOC
                                    : Waypoint.TYPE_MRK_EOD);

                    // Time for both altitude changes plus the level part between them at cruise
                    // speed.
                    ete = flySegment2.time + flySegment.time;

                    float hSpeed = getCruiseSpeed(SpeedUnit.KT);
                    ete += (long) ((distanceToTo - flySegment2.distance - flySegment.distance)
                            / hSpeed * 3600000);

                    // Recomputed from the leg-start altitude so the target follows a straight
                    // climb or descent from the leg start. From 1000 to 5000 ft the segment is
                    // 11.33 nm, so 5 nm in the target is 1000 + 4000 * 5 / 11.33 ≈ 2765 ft; past
                    // 11.33 nm it is cruise altitude.
                    flySegment2 = getSegmentForAltitudeChange(fromAltitude,
                            cruiseAltitude);

                    // estimated altitude
                    if (distanceFromFrom < flySegment2.distance) {
                        targetAltitude = fromAltitude
                                + (cruiseAltitude - fromAltitude)
                                * distanceFromFrom / flySegment2.distance;
                    } else {
                        targetAltitude = cruiseAltitude;
                    }

                    // A zero distance means there is no arrival constraint, so no arrival marker
                    // is placed.
                    if (flySegment.distance > 0
                            && flySegment.distance < from.distanceTo(to,
                                    DistanceUnit.NM)) {
                        topAcqArrival = new Waypoint(FALocation.translate(
                                to, to.bearingTo(from),
                                (float) (flySegment.distance)));
                        topAcqArrival
                                .setType(cruiseAltitude < toAltitude ? Waypoint.TYPE_MRK_TOC
                                        : Waypoint.TYPE_MRK_TOD);
                    }

                } else {
                    // Alert 2: the leg is too short to reach cruise and still make the arrival
                    // change.
                    alert = 2;

                    // Without an arrival constraint the aircraft just keeps climbing or descending
                    // toward cruise. The same linear interpolation runs past the leg end: for an 8
                    // nm leg and an 11.33 nm climb from 1000 to 5000 ft, the final altitude is
                    // 1000 + 4000 * 8 / 11.33 ≈ 3824 ft.
                    if (flySegment.time == 0) {
                        mode = (altitude > cruiseAltitude ? 5 : 6);
                        // These speeds are converted to kt as elsewhere.
                        float hSpeed = mode == 5 ? getDescentSpeed(SpeedUnit.KT)
                                : getClimbSpeed(SpeedUnit.KT);

                        targetAltitude = fromAltitude
                                + (cruiseAltitude - fromAltitude)
                                * distanceFromFrom / flySegment2.distance;

                        finalAltitude = fromAltitude
                                + (cruiseAltitude - fromAltitude)
                                * from.distanceTo(to, DistanceUnit.NM)
                                / flySegment2.distance;

                        ete = (long) (distanceToTo / hSpeed * 3600000);
                    } else {
                        // With an arrival constraint, the profile becomes two straight lines: one
                        // from the leg-start altitude toward cruise, one into the to-point
                        // altitude. Each slope is signed, negative for a descent.
                        float hSpeed = fromAltitude < cruiseAltitude ? getClimbSpeed(SpeedUnit.KT)
                                : getDescentSpeed(SpeedUnit.KT);
                        float vSpeed = fromAltitude < cruiseAltitude ? getClimbRate(VerticalSpeedUnit.FT_MN)
                                : -getDescentRate(VerticalSpeedUnit.FT_MN);

                        // slopes in nm of altitude per nm flown (6076.115 ft per nm)
                        float t1Slope = vSpeed / 6076.115f * 60f / hSpeed;

                        hSpeed = cruiseAltitude < toAltitude ? getClimbSpeed(SpeedUnit.KT)
                                : getDescentSpeed(SpeedUnit.KT);
                        vSpeed = cruiseAltitude < toAltitude ? getClimbRate(VerticalSpeedUnit.FT_MN)
                                : -getDescentRate(VerticalSpeedUnit.FT_MN);

                        // The slope of the arrival line. For a 500 ft/min descent at 130 kt this
                        // is about -0.0380; a 500 ft/min climb at 85 kt gives about 0.0581 for the
                        // first line.
                        float t2Slope = vSpeed / 6076.115f * 60f / hSpeed;

                        // distance from the from waypoint where the two slopes meet
                        float deltaAlt = (toAltitude - fromAltitude) / 6076.115f
                                - from.distanceTo(to, DistanceUnit.NM) * t2Slope;
                        // Setting fromAlt + x*t1 equal to toAlt + (x - L)*t2, in nm of altitude,
                        // gives x = ((toAlt - fromAlt) - L*t2) / (t1 - t2). From 1000 ft to 1500
                        // ft over a 10 nm leg: (0.0823 + 0.3798) / 0.0961 ≈ 4.81 nm, where the
                        // profile peaks near 2700 ft.
                        float changeDistance = deltaAlt / (t1Slope - t2Slope);
                        float changeAltitude = fromAltitude + changeDistance * t1Slope * 6076.115f;

                        // Still on the first line: time is the rest of the way to the turn point
                        // at the first speed plus the remainder of the leg at the arrival speed.
                        // The target is interpolated along the leg-start-to-cruise change.
                        if (distanceFromFrom <= changeDistance) {
                            mode = (fromAltitude < cruiseAltitude ? 6 : 5);
                            hSpeed = fromAltitude < cruiseAltitude ? getClimbSpeed(SpeedUnit.KT)
                                    : getDescentSpeed(SpeedUnit.KT);

                            ete = (long) ((changeDistance - distanceFromFrom) / hSpeed * 3600000);
                            hSpeed = cruiseAltitude < toAltitude ? getClimbSpeed(SpeedUnit.KT)
                                    : getDescentSpeed(SpeedUnit.KT);
                            ete += (long) ((from.distanceTo(to, DistanceUnit.NM) - changeDistance)
                                    / hSpeed * 3600000f);

                            targetAltitude = fromAltitude
                                    + (cruiseAltitude - fromAltitude)
                                    * distanceFromFrom / flySegment2.distance;
                        } else {

                            // Past the turn point the arrival line governs: mode 4 or 3, with the
                            // target computed as in the arrival branch above.
                            hSpeed = cruiseAltitude < toAltitude ? getClimbSpeed(SpeedUnit.KT)
                                    : getDescentSpeed(SpeedUnit.KT);
                            mode = cruiseAltitude < toAltitude ? 4 : 3;
                            ete = (long) (distanceToTo / hSpeed * 3600000);

                            vSpeed = cruiseAltitude < toAltitude ? getClimbRate(VerticalSpeedUnit.FT_MN)
                                    : getDescentRate(VerticalSpeedUnit.FT_MN);

                            int expectedAltDif = (int) (vSpeed
                                    * (distanceToTo / hSpeed) * 60.0);
                            expectedAltDif = mode == 3 ? expectedAltDif
                                    : -expectedAltDif;

                            targetAltitude = toAltitude + expectedAltDif;
                        }

                        finalAltitude = toAltitude;

                        // The turn point is placed changeDistance from from along the leg bearing,
                        // typed by whether the arrival climbs or descends from cruise. It replaces
                        // the arrival marker, which is cleared.
                        topAcqCruise = new Waypoint(FALocation.translate(from,
                                from.bearingTo(to), changeDistance));
                        topAcqCruise
                                .setType(cruiseAltitude < toAltitude ? Waypoint.TYPE_MRK_EODTOC
                                        : Waypoint.TYPE_MRK_EOCTOD);

                        topAcqArrival = null;
                    }
                }
            }
        }

        VNavState vs = new VNavState(mode, targetAltitude, ete, finalAltitude,
                alert);

        // Both markers point along the from-to leg regardless of which branch placed them.
        float legBearing = from.bearingTo(to);

        if (topAcqArrival != null) {
            topAcqArrival.setOrientation(legBearing);
        }

        if (topAcqCruise != null) {
            topAcqCruise.setOrientation(legBearing);
        }

        vs.topAcqArrival = topAcqArrival;
        vs.topAcqCruise = topAcqCruise;
        vs.from = from;
        vs.to = to;

        // Verbose log of the state in VNavState.toString form.
        Log.v(this, " > VNav %s", vs);

        return vs;

    }

    /**
     * Ground distance in nautical miles for a climb or descent between the two altitudes at this
     * plane's rates and speeds.
     */
    public double getDistanceToChangeAltitude(int fromAlt, int toAlt) {
        FlySegment seg = getSegmentForAltitudeChange(fromAlt, toAlt);
        return seg.distance;
    }

    /**
     * Inverse of the altitude change: the altitude to start from so that toAlt is reached after
     * the given nautical miles. Climbing to 5000 ft over 10 nm at 85 kt and 500 ft/min: 10 / 85 *
     * 60 = 7.06 min, so 5000 - 3529 = 1470 ft (truncated). A descent adds instead.
     */
    public int getFromAltitudeForDistance(boolean isClimb, int toAlt,
            double distance) {
        float vSpeed = isClimb ? getClimbRate(VerticalSpeedUnit.FT_MN)
                : getDescentRate(VerticalSpeedUnit.FT_MN);
        float hSpeed = isClimb ? getClimbSpeed(SpeedUnit.KT)
                : getDescentSpeed(SpeedUnit.KT);

        double distMin = distance / hSpeed * 60;

        return (int) ((isClimb ? -1.0 : 1.0) * vSpeed * distMin + toAlt);
    }

    public List<WeightStation> getWeightStations() {
        return weightStations;
    }

    /**
     * Stores the caller's list itself; later unit setters convert its elements in place.
     */
    public void setWeightStations(List<WeightStation> weightStations) {
        this.weightStations = weightStations;
    }

    public List<CgLimit> getCgLimitsCatN() {
        return cgLimitsCatN;
    }

    public void setCgLimitsCatN(List<CgLimit> cgLimitsCatN) {
        this.cgLimitsCatN = cgLimitsCatN;
    }

    /**
     * Builds the plane row using the same column names the Cursor constructor reads, with units
     * saved as their asString text. id_plane is set only for a plane that already has an id, and
     * an empty or null manufacturer or model is left out of the record.
     */
    public ContentValues getDbRecord() {
        ContentValues r = new ContentValues();

        if (id != -1) {
            r.put("id_plane", id);
        }

        r.put("call_sign", callSign);

        if (manufacturer != null && (!manufacturer.isEmpty())) {
            r.put("manufacturer", manufacturer);
        }
        if (model != null && (!model.isEmpty())) {
            r.put("model", model);
        }

        r.put("cruise_speed", cruiseSpeed);
        r.put("climb_speed", climbSpeed);
        r.put("descent_speed", descentSpeed);
        r.put("climb_rate", climbRate);
        r.put("descent_rate", descentRate);
        r.put("speed_unit", speedUnit.asString());

        r.put("vertical_speed_unit", verticalSpeedUnit.asString());
        r.put("fuel_unit", fuelUnit.asString());
        r.put("moment_unit", momentUnit.asString());
        r.put("fuel_type", fuelType.asString());
        r.put("avg_fuel_flow", avgFuelFlow);
        r.put("max_takeoff_weight", mtow);
        r.put("max_landing_weight", mlw);

        return r;

    }

    /**
     * One record per weight station, taken from the station's own getDbRecord and linked to this
     * plane through id_plane when the id is known. A null list gives an empty result.
     */
    public List<ContentValues> getWeighStationsDbRecords() {
        List<ContentValues> r = new ArrayList<ContentValues>();

        if (weightStations != null) {
            for (WeightStation ws : weightStations) {
                ContentValues cv = ws.getDbRecord();

                if (id != -1) {
                    cv.put("id_plane", id);
                }

                r.add(cv);
            }

        }

        return r;
    }

    /**
     * Like the weight-station records, but each CG limit is also tagged with category CAT_N, since
     * this list holds only those limits.
     */
    public List<ContentValues> getCgLimitsDbRecords() {
        List<ContentValues> r = new ArrayList<ContentValues>();

        if (cgLimitsCatN != null) {
            for (CgLimit wl : cgLimitsCatN) {
                ContentValues cv = wl.getDbRecord();
                cv.put("limit_categ", "CAT_N");
                if (id != -1) {
                    cv.put("id_plane", id);
                }
                r.add(cv);
            }

        }

        return r;
    }

    // time in millis, distance in nm
    private FlySegment getSegmentForAltitudeChange(int fromAlt, int toAlt) {
        // Climb or descent figures are picked by direction; equal altitudes give a zero segment.
        // For 1000 to 5000 ft at 500 ft/min and 85 kt: 4000 / 500 * 60000 = 480,000 ms, and
        // 480,000 * 85 / 3,600,000 ≈ 11.33 nm.
        float vSpeed = fromAlt < toAlt ? getClimbRate(VerticalSpeedUnit.FT_MN)
                : getDescentRate(VerticalSpeedUnit.FT_MN);
        float hSpeed = fromAlt < toAlt ? getClimbSpeed(SpeedUnit.KT)
                : getDescentSpeed(SpeedUnit.KT);

        // time = ft / (ft/min) * 60000
        float d = Math.abs(fromAlt - toAlt);
        // A zero rate with a nonzero height change makes the float infinite, which longValue turns
        // into Long.MAX_VALUE.
        long time = Float.valueOf((d / vSpeed) * 60000).longValue();

        // distance = kt * ms / 3600000
        double distance = Float.valueOf(time * hSpeed / 3600000.0f)
                .doubleValue();

        return new FlySegment(time, distance);
    }

    /**
     * Only the call sign, so lists and log lines show planes by name.
     */
    @Override
    public String toString() {
        return callSign;
    }

    /**
     * Serializes through JsonUtils using the field-only visibility set on the class, so id is left
     * out by its JsonIgnore; write failures surface as IOException.
     */
    public String toJsonString() throws IOException {
        String jsonStr = JsonUtils.convertObjectToJson(this, null,
                "yyyy-MM-dd HH:mm:ss", Constants.UTC_TIME_ZONE,
                "UTF-8");
        return jsonStr;
    }
}
