package com.ixvovo.commons.math;

public class MathUtils {

	private MathUtils() {}

	/** Relative difference of value from reference: (value - reference) / reference. */
	public static double relVar(double value, double reference) {
		return (value - reference) / reference;
	}
}
