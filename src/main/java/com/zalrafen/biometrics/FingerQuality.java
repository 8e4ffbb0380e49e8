/*
 * Holds fingerprint template attributes and converts them to and from a twelve-slot String array.
 * Both directions use the same index constants, so a slot means the same field on the way in and
 * out. Numeric fields travel as decimal strings, and text fields are copied as they are.
 */
package com.zalrafen.biometrics;

public class FingerQuality {

	/**
	 * These indexes fix the slot order for both fromArray and toArray; changing one changes the
	 * array layout on both sides.
	 */
	private static int iG = 0;
	private static int iIMPRESSION_TYPE = 1;
	private static int iPATTERN_CLASS = 2;
	private static int iCBEFF_PRODUCT_TYPE = 3;
	private static int iPOSITION = 4;
	private static int iRIDGE_COUNTS_TYPE = 5;
	private static int iWIDTH = 6;
	private static int iHEIGHT = 7;
	private static int iHORIZONTAL_RESOLUTION = 8;
	private static int iVERTICAL_RESOLUTION = 9;
	private static int iTEMPLATE_QUALITY = 10;
	private static int iFORMAT_SIZE = 11;

	/**
	 * Must be one more than the highest index, 11, or toArray throws.
	 */
	private static int NUM_ELEMENTS = 12;

	public int g;
	/**
	 * Text fields default to empty strings, so toArray yields no nulls for them unless a caller
	 * sets null.
	 */
	public String impressionType = "";
	public String patternClass = "";
	public int cbeffProductType;
	public String position = "";
	public String ridgeCountsType = "";
	public int width;
	public int height;
	public int horizontalResolution;
	public int verticalResolution;
	public int templateQuality;
	public int formatSize;

	/**
	 * Writes the same field that toArray places in slot 10.
	 */
	public void setQualityScore(int score) {
		this.templateQuality = score;
	}

	/**
	 * The array needs at least twelve entries, and every numeric slot must parse as an int, or
	 * NumberFormatException is thrown; a[6] = "320" gives width 320.
	 */
	public static FingerQuality fromArray(String[] a) {
		FingerQuality fq = new FingerQuality();
		fq.g = Integer.parseInt(a[iG]);
		fq.impressionType = a[iIMPRESSION_TYPE];
		fq.patternClass = a[iPATTERN_CLASS];
		fq.cbeffProductType = Integer.parseInt(a[iCBEFF_PRODUCT_TYPE]);
		fq.position = a[iPOSITION];
		fq.ridgeCountsType = a[iRIDGE_COUNTS_TYPE];
		fq.width = Integer.parseInt(a[iWIDTH]);
		fq.height = Integer.parseInt(a[iHEIGHT]);
		fq.horizontalResolution = Integer.parseInt(a[iHORIZONTAL_RESOLUTION]);
		fq.verticalResolution = Integer.parseInt(a[iVERTICAL_RESOLUTION]);
		fq.templateQuality = Integer.parseInt(a[iTEMPLATE_QUALITY]);
		fq.formatSize = Integer.parseInt(a[iFORMAT_SIZE]);
		return fq;
	}

	/**
	 * Numbers are written with Integer.toString, so fromArray can read the result back unchanged.
	 */
	public String[] toArray() {
		String[] a = new String[NUM_ELEMENTS];
		a[iG] = Integer.toString(g);
		a[iIMPRESSION_TYPE] = impressionType;
		a[iPATTERN_CLASS] = patternClass;
		a[iCBEFF_PRODUCT_TYPE] = Integer.toString(cbeffProductType);
		a[iPOSITION] = position;
		a[iRIDGE_COUNTS_TYPE] = ridgeCountsType;
		a[iWIDTH] = Integer.toString(width);
		a[iHEIGHT] = Integer.toString(height);
		a[iHORIZONTAL_RESOLUTION] = Integer.toString(horizontalResolution);
		a[iVERTICAL_RESOLUTION] = Integer.toString(verticalResolution);
		a[iTEMPLATE_QUALITY] = Integer.toString(templateQuality);
		a[iFORMAT_SIZE] = Integer.toString(formatSize);
		return a;
	}
}
