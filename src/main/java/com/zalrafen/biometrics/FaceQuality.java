/*
 * Holds four face image quality measures and converts them to and from a double array whose slot
 * order is set by the private index constants, shared by both directions.
 */
package com.zalrafen.biometrics;

public class FaceQuality {

	private static final int iSCORE = 0;
	private static final int iSHARPNESS = 1;
	private static final int iBACKGROUND_UNIFORMITY = 2;
	private static final int iGRAYSCALE_DENSITY = 3;
	private static final int NUM_ELEMENTS = 4;
	
	public double score;
	public double sharpness;
	public double backgroundUniformity;
	public double grayscaleDensity;

	/**
	 * The array needs at least four entries; a shorter one throws ArrayIndexOutOfBoundsException,
	 * and extra entries are ignored.
	 */
	public static FaceQuality fromArray(double[] a) {
		FaceQuality fq = new FaceQuality();
		fq.score = a[iSCORE];
		fq.sharpness = a[iSHARPNESS];
		fq.backgroundUniformity = a[iBACKGROUND_UNIFORMITY];
		fq.grayscaleDensity = a[iGRAYSCALE_DENSITY];
		return fq;
	}

	public double[] toArray() {
		double[] a = new double[NUM_ELEMENTS];
		a[iSCORE] = score;
		a[iSHARPNESS] = sharpness;
		a[iBACKGROUND_UNIFORMITY] = backgroundUniformity;
		a[iGRAYSCALE_DENSITY] = grayscaleDensity;
		return a;
	}
}
