package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * What grabFingerprintSync returns: the captured image, its raw bytes, the result and the status.
 */
public class FingerprintSyncResponse {
	public Bitmap bitmap;
	public byte[] rawImage;
	public Biometrics.ResultCode resultCode;
	public String status;

	/**
	 * Fields are public and hold the objects as given; the byte array is not copied.
	 */
	public FingerprintSyncResponse(Bitmap bitmap, byte[] rawImage, Biometrics.ResultCode resultCode, String status) {
		this.bitmap = bitmap;
		this.rawImage = rawImage;
		this.resultCode = resultCode;
		this.status = status;
	}
}
