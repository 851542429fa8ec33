/*
 * Lists the document kinds, each tied to the string used in subscriptions and stored records;
 * asString and fromString convert in both directions.
 */
package com.zalrito.docs;

public enum DocType {
	NOTAM_AD("NOTAM_AD"), 
	NOTAM_FIR("NOTAM_FIR"), 
	METAR("METAR"), 
	TAF("TAF"), 
	CHART_VAC("CHART_VAC"), // Visual Approach
	/**
	 * The stored string can differ from the constant name (CHART_AIRP_DIAG is "AIRP_DIAG",
	 * AIRP_TEXT is "AIRP_TXT"), so convert with asString and fromString rather than name and
	 * valueOf.
	 */
	CHART_AIRP_DIAG("AIRP_DIAG"),
	CHART_UL_AF("CHART_UL_AF"), 
	CHART_IAC("CHART_IAC"), 
	CHART_SID("CHART_SID"), 
	CHART_STAR("CHART_STAR"),
	CHART_GMC("CHART_GMC"), // Ground movement chart
	CHART_APDC("CHART_APDC"),
	AIRP_TEXT("AIRP_TXT"),
	/**
	 * Miscellaneous airport documents.
	 */
	MISC_DOC("MISC_DOC");

	public static DocType[] AIRPORT_DOCS = new DocType[] { AIRP_TEXT, CHART_VAC, CHART_AIRP_DIAG, 
		CHART_APDC, CHART_UL_AF, CHART_IAC, CHART_SID, CHART_STAR, CHART_GMC, CHART_APDC, MISC_DOC };
	
	private String string;

	DocType(String string) {
		this.string = string;	
	}

	/**
	 * Linear, case-sensitive search; an unknown or null string throws IllegalArgumentException.
	 */
	public static DocType fromString(String string) {
		for (DocType f : values()) {
			if (f.string.equals(string))
				return f;
		}

		throw new IllegalArgumentException(string + " is not a valid DocType (as string).");
	}

	public String asString() {
		return this.string;
	}
}
