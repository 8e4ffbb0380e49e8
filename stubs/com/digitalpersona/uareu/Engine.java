/*
 * Stand-in for the DigitalPersona U.are.U SDK (no served package): feature extraction and
 * comparison, done by SourceAFIS.
 */
package com.digitalpersona.uareu;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Engine {

	/**
	 * Extracts the minutiae of an 8-bit grey image, one byte per pixel, row by row.
	 */
	public Fmd CreateFmd(byte[] image, int width, int height, int resolution, int finger_position, int cbeff_id,
			Fmd.Format format) throws UareUException {
		try {
			FingerprintTemplate template = new FingerprintTemplate(
					new FingerprintImage(width, height, image, new FingerprintImageOptions().dpi(resolution)));
			return new Fmd(FingerprintCompatibility.toAnsiIncits378v2004(template));
		} catch (RuntimeException e) {
			throw new UareUException(e);
		}
	}

	/**
	 * Answers a dissimilarity: 0 for the same finger, up to Integer.MAX_VALUE for unrelated ones.
	 * It is the false-match rate scaled to that range; a SourceAFIS similarity s stands for a rate
	 * of about 10^(-s/10).
	 */
	public int Compare(Fmd fmd1, int view_index1, Fmd fmd2, int view_index2) throws UareUException {
		try {
			double similarity = new FingerprintMatcher(fmd1.template).match(fmd2.template);
			double falseMatchRate = Math.min(1.0, Math.pow(10, -similarity / 10));
			return (int) (falseMatchRate * Integer.MAX_VALUE);
		} catch (RuntimeException e) {
			throw new UareUException(e);
		}
	}
}
