package com.selvelin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for runs: Robolectric's camera hands no picture to the four-argument
 * takePicture that the app calls, so the picture waits here until the run delivers it as the
 * camera would. Like a device's camera, it opens for one holder at a time, takes only the preview
 * sizes it lists and focuses only while previewing.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
	static Camera.PictureCallback waiting;
	static Camera taking;
	static Camera held;

	@RealObject
	Camera camera;

	@Implementation
	protected static Camera open() {
		// A second open while a camera is held fails, as on a device; a screen must release before
		// another can open.
		if (held != null) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		held = ShadowCamera.open();
		return held;
	}

	@Implementation
	protected void release() {
		super.release();
		// Only the holder's release frees the slot; releasing any other camera leaves the holder
		// in place.
		if (held == camera) {
			held = null;
		}
	}

	@Implementation
	protected void setParameters(Camera.Parameters parameters) {
		// A preview size not in the supported list is refused, so the app must choose from that
		// list.
		if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(parameters);
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		if (!isPreviewing()) {
			throw new RuntimeException("autoFocus failed");
		}
		super.autoFocus(callback);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		// The preview stops on a shot, as on a device; the app must restart it.
		stopPreview();
		waiting = jpeg;
		taking = camera;
	}

	/** The JPEG the lens took, handed to the app's callback. */
	static void deliver(byte[] jpeg) {
		// Cleared before the call, so each shot is delivered once; deliver with no shot taken
		// throws NullPointerException.
		Camera.PictureCallback callback = waiting;
		waiting = null;
		callback.onPictureTaken(jpeg, taking);
	}
}
