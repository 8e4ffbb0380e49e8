/*
 * Holds thirteen iris image quality measures as ints and converts them to and from an int array.
 * Both directions use the same private index constants, so fromArray(toArray()) reproduces every
 * field. No value checking or range limits are applied.
 */
package com.zalrafen.biometrics;

public class IrisQuality {
	private static int iQUALITY = 0;
	private static int iGRAY_LEVEL_SPREAD = 1;
	private static int iIRIS_SIZE = 2;
	private static int iPUPIL_IRIS_RATIO = 3;
	private static int iUSABLE_IRIS_AREA = 4;
	private static int iIRIS_SCLERA_CONTRAST = 5;
	private static int iIRIS_PUPIL_CONTRAST = 6;
	private static int iIRIS_SCLERA_BOUNDARY_SHAPE = 7;
	private static int iIRIS_PUPIL_BOUNDARY_SHAPE = 8;
	private static int iMARGIN = 9;
	private static int iSHARPNESS = 10;
	private static int iSIGNAL_TO_NOISE_RATIO = 11;
	private static int iINTERLACE = 12;
	
	/**
	 * Must be one more than the highest index, 12, or toArray throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int NUM_ELEMENTS = 13;

	public int quality;
	public int grayLevelSpread;
	public int irisSize;
	public int pupilIrisRatio;
	public int usableIrisArea;
	public int irisScleraContrast;
	public int irisPupilContrast;
	public int irisScleraBoundaryShape;
	public int irisPupilBoundaryShape;
	public int margin;
	public int sharpness;
	public int signalToNoiseRatio;
	public int interlace;
	
	/**
	 * The array needs at least thirteen entries; a shorter one throws
	 * ArrayIndexOutOfBoundsException, and extra entries are ignored.
	 */
	public static IrisQuality fromArray(int[] a) {
		IrisQuality iq = new IrisQuality();

		iq.quality = a[iQUALITY];
		iq.grayLevelSpread= a[iGRAY_LEVEL_SPREAD];
		iq.irisSize= a[iIRIS_SIZE];
		iq.pupilIrisRatio= a[iPUPIL_IRIS_RATIO];
		iq.usableIrisArea= a[iUSABLE_IRIS_AREA];
		iq.irisScleraContrast= a[iIRIS_SCLERA_CONTRAST];
		iq.irisPupilContrast= a[iIRIS_PUPIL_CONTRAST];
		iq.irisScleraBoundaryShape= a[iIRIS_SCLERA_BOUNDARY_SHAPE];
		iq.irisPupilBoundaryShape= a[iIRIS_PUPIL_BOUNDARY_SHAPE];
		iq.margin= a[iMARGIN];
		iq.sharpness= a[iSHARPNESS];
		iq.signalToNoiseRatio= a[iSIGNAL_TO_NOISE_RATIO];
		iq.interlace= a[iINTERLACE];
		
		return iq;
	}

	/**
	 * A fresh array is built on each call, so changing it does not touch this object.
	 */
	public int[] toArray() {
		int[] a = new int[NUM_ELEMENTS];
		
		a[iQUALITY] = this.quality;
		a[iGRAY_LEVEL_SPREAD] = this.grayLevelSpread ;
		a[iIRIS_SIZE] = this.irisSize;
		a[iPUPIL_IRIS_RATIO] = this.pupilIrisRatio;
		a[iUSABLE_IRIS_AREA] = this.usableIrisArea;
		a[iIRIS_SCLERA_CONTRAST] = this.irisScleraContrast;
		a[iIRIS_PUPIL_CONTRAST] = this.irisPupilContrast;
		a[iIRIS_SCLERA_BOUNDARY_SHAPE] = this.irisScleraBoundaryShape;
		a[iIRIS_PUPIL_BOUNDARY_SHAPE] = this.irisPupilBoundaryShape;
		a[iMARGIN] = this.margin;
		a[iSHARPNESS] = this.sharpness;
		a[iSIGNAL_TO_NOISE_RATIO] = this.signalToNoiseRatio;
		a[iINTERLACE] = this.interlace;
		
		return a;
	}

}
