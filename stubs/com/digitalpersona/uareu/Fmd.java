/*
 * Stand-in for the DigitalPersona U.are.U SDK (no served package): a fingerprint minutiae record in
 * ANSI 378-2004 form, read with SourceAFIS.
 */
package com.digitalpersona.uareu;

import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Template;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintTemplate;

public class Fmd {

	public enum Format { ANSI_378_2004 }

	final FingerprintTemplate template;
	private final int resolution;

	Fmd(byte[] data) {
		// ANSI 378 keeps the resolution in pixels per centimetre
		this.resolution = (int) Math.round(new Ansi378v2004Template(data).resolutionX * 2.54);
		this.template = FingerprintCompatibility.importTemplate(data);
	}

	/** Resolution in dots per inch. */
	public int getResolution() {
		return resolution;
	}
}
