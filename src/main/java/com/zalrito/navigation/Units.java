/*
 * Groups the unit enums used by the navigation code (speed, altitude, distance, vertical speed,
 * fuel volume, moment, weight and length) and a fuel type enum, together with static convert
 * overloads. Each unit enum pairs a short code string with an Android string resource id for its
 * label. fromString turns stored text into a constant, and asString turns the constant back into
 * that text. The convert overloads take a value with its source and target unit for speed,
 * vertical speed, fuel, moment, weight and length. Each family has exactly two units, so a
 * mismatch can only run in one of two directions.
 */
package com.zalrito.navigation;

import com.zalrito.R;

/**
 * Declared abstract and holds only static members and nested enums, so callers reach everything
 * through the type name rather than through instances.
 */
public abstract class Units
{
	public static enum SpeedUnit
	{
		/**
		 * Each constant carries the code string that fromString matches and an R.string id for its
		 * label; KMH uses the code "KM/H", not its constant name, so stored text must use that
		 * exact form.
		 */
		KT("KT", R.string.knts), KMH("KM/H", R.string.kmph);
		private String string;
		
		/**
		 * Android string resource id for the on-screen label, kept apart from the code string that
		 * round-trips through fromString and asString.
		 */
		private int displayStringId;
		
		private SpeedUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		/**
		 * Scans the constants for an exact, case-sensitive match on the code string. Input such as
		 * "kt" or null matches nothing, because String.equals returns false for null, so it ends
		 * in the IllegalArgumentException rather than a null result.
		 */
		public static SpeedUnit fromString(String string)
		{
			for (SpeedUnit f : SpeedUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid SpeedUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum SpeedUnit
	
	public static enum AltitudeUnit
	{
		/**
		 * Waypoint keeps elevation in feet and uses these two constants to choose the unit it
		 * reads or writes in.
		 */
		FT("FT", R.string.ft), M("M", R.string.m);
		private String string;
		
		private int displayStringId;
		
		private AltitudeUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static AltitudeUnit fromString(String string)
		{
			for (AltitudeUnit f : AltitudeUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid AltitudeUnit (as string).");
		} // fromString(String)
		
		/**
		 * Unlike asString in the other enums, this one has package access, so only code in
		 * com.zalrito.navigation can read the altitude code string.
		 */
		String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum AltitudeUnit
	
	public static enum DistanceUnit
	{
		/**
		 * Distance codes are "KM" and "NM", and lookup follows the same exact-match rule as the
		 * other enums.
		 */
		KM("KM", R.string.km), NM("NM", R.string.nm);
		private String string;
		
		private int displayStringId;
		
		private DistanceUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static DistanceUnit fromString(String string)
		{
			for (DistanceUnit f : DistanceUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid DistanceUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum DistanceUnit
	
	public static enum VerticalSpeedUnit
	{
		/**
		 * The slash is part of each code ("FT/MN", "M/S"), so fromString needs the text verbatim.
		 */
		FT_MN("FT/MN", R.string.ft_min), M_S("M/S", R.string.m_s);
		private String string;
		
		private int displayStringId;
		
		private VerticalSpeedUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static VerticalSpeedUnit fromString(String string)
		{
			for (VerticalSpeedUnit f : VerticalSpeedUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid VerticalSpeedUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum VerticalSpeedUnit
	
	/**
	 * Returns the value unchanged when both units match. KT to KMH multiplies by 1.852, so 100 KT
	 * gives 185.2 KM/H; every other mismatch divides, so 185.2 KM/H gives back 100 KT.
	 */
	public static float convert(float startVal, SpeedUnit startUnit, SpeedUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == SpeedUnit.KMH && startUnit == SpeedUnit.KT)
			{
				// NM * 1.852 = KM
				endVal *= 1.852f;
			} // NM to KM
			else
			{
				// KM / 1.852 = NM
				endVal /= 1.852f;
			} // KM to NM
		} // if
		
		return endVal;
	} // convert(float, SpeedUnit, SpeedUnit)
	
	/**
	 * Converts in one expression each way. 5 M/S becomes 5 / 0.3048 * 60, about 984.25 FT/MN, and
	 * the reverse branch turns 1000 FT/MN into 1000 * 0.3048 / 60, about 5.08 M/S. Equal units
	 * return the input as is.
	 */
	public static float convert(float startVal, VerticalSpeedUnit startUnit, VerticalSpeedUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == VerticalSpeedUnit.FT_MN && startUnit == VerticalSpeedUnit.M_S)
			{
				// m/s / 0.3048 = FT/s
				// * 60 to convert per second to per minute
				endVal = endVal / 0.3048f * 60f;
			} // M/sec to FT/min
			else
			{
				// FT/min * 0.3048 = m/min
				// / 60 to convert per minute to per second
				endVal = endVal * 0.3048f / 60f;
			} // FT/min to M/sec
		} // if
		
		return endVal;
	} // convert(float, VerticalSpeedUnit, VerticalSpeedUnit)
	
	/**
	 * Fuel kinds identified only by a code string; unlike the unit enums, it carries no display
	 * resource id.
	 */
	public static enum FuelType
	{
		AVGAS("AVGAS"), JETA1("JETA1");
		private String string;
		
		private FuelType(String s)
		{
			string = s;
		}
		
		public static FuelType fromString(String string)
		{
			for (FuelType f : FuelType.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid FuelType (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
	} // enum FuelType
	
	/**
	 * GAL to L multiplies by 3.7854118, so 10 GAL gives about 37.85 L; any other mismatch divides
	 * by the same factor, and equal units pass through.
	 */
	public static float convert(float startVal, FuelUnit startUnit, FuelUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == FuelUnit.L && startUnit == FuelUnit.GAL)
			{
				endVal *= 3.7854118f;
			} // GAL to L
			else
			{
				endVal /= 3.7854118f;
			} // L to GAL
		} // if
		
		return endVal;
	} // convert(float, FuelUnit, FuelUnit)
	
	public static enum FuelUnit
	{
		/**
		 * GAL is labelled with the us_gal resource, which matches the gallon factor used in
		 * convert.
		 */
		L("L", R.string.l), GAL("GAL", R.string.us_gal);
		private String string;
		
		private int displayStringId;
		
		private FuelUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static FuelUnit fromString(String string)
		{
			for (FuelUnit f : FuelUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid FuelUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum FuelUnit
	
	/**
	 * LB_IN to KG_M multiplies by 0.011521246, so 100 LB.IN gives about 1.152 KG.M; the opposite
	 * direction divides, which turns 1.152 KG.M back into roughly 100 LB.IN.
	 */
	public static float convert(float startVal, MomentUnit startUnit, MomentUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == MomentUnit.KG_M && startUnit == MomentUnit.LB_IN)
			{
				endVal *= 0.011521246f;
			} // Lb.In to Kg.m
			else
			{
				endVal /= 0.011521246f;
			} // Kg.m to Lb.In
		} // if
		
		return endVal;
	} // convert(float, MomentUnit, MomentUnit)
	
	public static enum MomentUnit
	{
		/**
		 * Codes contain a dot ("KG.M", "LB.IN"), which fromString must receive verbatim.
		 */
		KG_M("KG.M", R.string.kg_m), LB_IN("LB.IN", R.string.lb_in);
		private String string;
		
		private int displayStringId;
		
		private MomentUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static MomentUnit fromString(String string)
		{
			for (MomentUnit f : MomentUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid MomentUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum MomentUnit
	
	/**
	 * LB to KG multiplies by 0.45359236, so 100 LB gives about 45.36 KG; KG to LB divides, so
	 * 45.36 KG returns roughly 100 LB.
	 */
	public static float convert(float startVal, WeightUnit startUnit, WeightUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == WeightUnit.KG && startUnit == WeightUnit.LB)
			{
				endVal *= 0.45359236f;
			} // Lb to Kg
			else
			{
				endVal /= 0.45359236f;
			} // Kg to Lb
		} // if
		
		return endVal;
	} // convert(float, WeightUnit, WeightUnit)
	
	public static enum WeightUnit
	{
		KG("KG", R.string.kg), LB("LB", R.string.lb);
		private String string;
		
		private int displayStringId;
		
		private WeightUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static WeightUnit fromString(String string)
		{
			for (WeightUnit f : WeightUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid WeightUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum WeightUnit
	
	/**
	 * INCH to MM multiplies by 25.4, so 2 inches give 50.8 mm; any other mismatch divides, and
	 * equal units return the input.
	 */
	public static float convert(float startVal, LengthUnit startUnit, LengthUnit endUnit)
	{
		float endVal = startVal;
		
		if (startUnit != endUnit)
		{
			if (endUnit == LengthUnit.MM && startUnit == LengthUnit.INCH)
			{
				endVal *= 25.4f;
			} // Inch to Mm
			else
			{
				endVal /= 25.4f;
			} // Mm to Inch
		} // if
		
		return endVal;
	} // convert(float, LengthUnit, LengthUnit)
	
	public static enum LengthUnit
	{
		/**
		 * INCH uses the code "IN" rather than its constant name, so fromString("INCH") throws.
		 */
		MM("MM", R.string.mm), INCH("IN", R.string.in);
		private String string;
		
		private int displayStringId;
		
		private LengthUnit(String s, int d)
		{
			string = s;
			displayStringId = d;
		}
		
		public static LengthUnit fromString(String string)
		{
			for (LengthUnit f : LengthUnit.values())
			{
				if (f.string.equals(string))
				{
					return f;
				}
			}
			
			throw new IllegalArgumentException(string + " is not a valid LengthUnit (as string).");
		} // fromString(String)
		
		public String asString()
		{
			return string;
		} // asString()
		
		public int getDisplayStringId()
		{
			return displayStringId;
		} // getDisplayStringId()
	} // enum LengthUnit
	
}
