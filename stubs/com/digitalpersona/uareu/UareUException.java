/*
 * Stand-in for the DigitalPersona U.are.U SDK (no served package): the error its calls throw.
 */
package com.digitalpersona.uareu;

public class UareUException extends Exception {

	UareUException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
