/*
 * Carries a card's status bytes, reply data and result code; the sole constructor always replaces
 * the FAIL default.
 */
package com.zalrafen.biometrics;

public class CardCommandResponse {
	public byte sw1;
	public byte sw2;
	public byte[] data;
	public Biometrics.ResultCode result = Biometrics.ResultCode.FAIL;

	public CardCommandResponse(byte sw1, byte sw2, byte[] data, Biometrics.ResultCode result) {
		this.sw1 = sw1;
		this.sw2 = sw2;
		this.data = data;
		this.result = result;
	}
}
