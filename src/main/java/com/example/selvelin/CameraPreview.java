package com.example.selvelin;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
   
	/**
	 * The log tag is taken from CameraActivity, so entries from this view appear under that
	 * activity's tag.
	 */
	public static final String TAG = CameraActivity.class.getSimpleName();
	
	private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context  mContext;
    private Camera.AutoFocusCallback autoFocusCallback;

 
    /**
     * A SurfaceView that feeds the camera preview; the owning activity opens and releases the
     * camera, this view only attaches and configures it.
     */
    @SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera,Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
       
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mContext=context;
        autoFocusCallback=autoFocusCb;
        
        // deprecated push-buffer surface type
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    /**
     * Called on every size or format change, so parameters, orientation and preview start are
     * reapplied each time.
     */
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// attach the preview surface only when both camera and surface exist
		if (mCamera != null && mHolder.getSurface() != null) {
			try {
				// setPreviewDisplay failing is only logged; the parameter block below still runs.
				mCamera.setPreviewDisplay(mHolder);
			} catch (Exception e) {
				Log.e(TAG, "Exception in setPreviewDisplay()", e);
			}
		}

		try {

			// using Camera.Parameters to set the desired camera settings
			Camera.Parameters parameters = mCamera.getParameters();

			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			// Every rotation requests a 640x478 preview; the display orientation turns the
			// camera's image against the screen's rotation.
			if (display.getRotation() == Surface.ROTATION_0) {
				parameters.setPreviewSize(640,478);
				mCamera.setDisplayOrientation(90);	

			}

			if (display.getRotation() == Surface.ROTATION_90) {
				parameters.setPreviewSize(640,478);
				mCamera.setDisplayOrientation(0);

					}

			if (display.getRotation() == Surface.ROTATION_180) {
				parameters.setPreviewSize(640,478);
				mCamera.setDisplayOrientation(270);
				
					}

			if (display.getRotation() == Surface.ROTATION_270) {
				parameters.setPreviewSize(640,478);
				mCamera.setDisplayOrientation(180);
				
					}
            
			
			//set picture properties
			parameters.setPictureSize(640, 480); 
			parameters.setJpegQuality(40); 
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			// The best supported size that fits the surface replaces the 640x478 set above.
			Camera.Size previewSize = getBestPreviewSize(w, h, parameters);
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
		        }
			
			// set Camera parameters
	    	mCamera.setParameters(parameters);
			mCamera.startPreview();
			// Starts the focus loop; the callback posts the next autoFocus call through the
			// activity's handler.
			mCamera.autoFocus(autoFocusCallback);

		} catch (Exception e) {
			Log.e(TAG, "Error setting camera preview parameters: " + e.getMessage(), e);
		}

	}

	/**
	 * Largest supported preview size fitting inside width x height; for example, 1280x720 beats
	 * 640x480 when both fit. Returns null when none fits.
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea)
						result = size;
				}
			}
		}

		return (result);
	}
}
