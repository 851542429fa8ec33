package com.ixvovo.commons.graphics;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent and scale-independent sizes to pixels for the given context's
 * display. Negative sizes keep their sign.
 */
public class GraphicUtils {

	private GraphicUtils() {}

	public static float dipToPixels(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	public static float spToPixels(Context context, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics());
	}
}
