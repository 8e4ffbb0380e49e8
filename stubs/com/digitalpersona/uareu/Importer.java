/*
 * Stand-in for the DigitalPersona U.are.U SDK (no served package): reads stored templates.
 */
package com.digitalpersona.uareu;

public class Importer {

	/**
	 * Reads an ANSI 378-2004 template; that is the only format this stand-in knows.
	 */
	public Fmd ImportFmd(byte[] data, Fmd.Format in_format, Fmd.Format out_format) throws UareUException {
		try {
			return new Fmd(data);
		} catch (RuntimeException e) {
			throw new UareUException(e);
		}
	}
}
