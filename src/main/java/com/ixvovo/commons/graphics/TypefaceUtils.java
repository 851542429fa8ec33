/*
 * Turns a font family name and a style word into an Android Typeface.
 */
package com.ixvovo.commons.graphics;

import android.graphics.Typeface;

public abstract class TypefaceUtils {

	private static String NORMAL = "normal";
	private static String BOLD = "bold";
	private static String ITALIC = "italic";
	private static String BOLD_ITALIC = "bold|italic";
	private static String ITALIC_BOLD = "italic|bold";

	public static Typeface getTypeface(String fontFamilly, String textStyle) {
		// Matching is exact and case-sensitive; null or any other value, such as "Bold" or "bold |
		// italic", falls back to Typeface.NORMAL.
		int style = Typeface.NORMAL;
		if (BOLD.equals(textStyle)) style = Typeface.BOLD;
		else if (ITALIC.equals(textStyle)) style = Typeface.ITALIC;
		else if ( (BOLD_ITALIC.equals(textStyle)) || (ITALIC_BOLD.equals(textStyle)) ) style = Typeface.BOLD_ITALIC;
		
		return Typeface.create(fontFamilly, style);
	}
	
}
