package com.selvelin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera for runs: Robolectric's camera hands no picture to the four-argument
 * takePicture that the app calls, so the picture waits here until the run delivers it as the
 * camera would.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
	static Camera.PictureCallback waiting;
	static Camera taking;

	@RealObject
	Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		stopPreview();
		waiting = jpeg;
		taking = camera;
	}

	/** The JPEG the lens took, handed to the app's callback. */
	static void deliver(byte[] jpeg) {
		Camera.PictureCallback callback = waiting;
		waiting = null;
		callback.onPictureTaken(jpeg, taking);
	}
}
