package com.zalrito.navigation;

/**
 * Base class for documentation item of any kind (including GPS data).
 */
public class DocItem {

	/** Unknown airfield or airspace . */
	public static final int DOC_ITEM_AF_AD = DocItem.DOC_AF_CHART;

	/** Airfield or airspace chart . */
	public static final int DOC_AF_CHART = 0;

	/** NOTAM. */
	public static final int DOC_NOTAM = 1;

	/** TAF. */
	public static final int DOC_TAF = 2;

	/** METAR. */
	public static final int DOC_METAR = 3;

	/** Flight Information Region . */
	public static final int DOC_ITEM_FIR = 10;

	/** Upper Information Region . */
	public static final int DOC_ITEM_UIR = 11;

	/**
	 * Never read or written within this class.
	 */
	private int type;
}
