/*
 * Stand-in for the DigitalPersona U.are.U SDK (no served package): its entry points.
 */
package com.digitalpersona.uareu;

public class UareUGlobal {

	public static Engine GetEngine() {
		return new Engine();
	}

	public static Importer GetImporter() {
		return new Importer();
	}
}
