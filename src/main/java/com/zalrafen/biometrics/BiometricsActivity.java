package com.zalrafen.biometrics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Base of the screens that use the biometric device: it connects a BiometricsManager to the
 * device's service, grabs fingerprints for its subclass and pauses the device with the screen.
 */
public abstract class BiometricsActivity extends Activity implements Biometrics.OnFingerprintGrabbedListener {
	private static final String TAG = BiometricsActivity.class.getSimpleName();

	private BiometricsManager biometricsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so calling grabFingerprint before onCreate fails with a
		// NullPointerException.
		biometricsManager = new BiometricsManager(this);
		biometricsManager.initializeBiometrics(new Biometrics.OnInitializedListener() {
			@Override
			public void onInitialized(Biometrics.ResultCode result, String sdkVersion, String requiredVersion) {
				// The result is only logged; a FAIL does not stop later grabs from being sent.
				Log.i(TAG, "Biometrics initialized: " + result + ", device version " + sdkVersion);
			}
		});
	}

	/**
	 * The captured finger arrives in onFingerprintGrabbed.
	 */
	public void grabFingerprint() {
		// Always a single-finger scan. This activity is the listener, so the subclass must
		// implement onFingerprintGrabbed.
		biometricsManager.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, this);
	}

	@Override
	public void onCloseFingerprintReader(Biometrics.ResultCode result, Biometrics.CloseReasonCode reason) {
		Log.i(TAG, "Fingerprint reader closed: " + result + ", " + reason);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs after the activity's own pause; the manager is told on every pause.
		biometricsManager.onPause();
	}
}
