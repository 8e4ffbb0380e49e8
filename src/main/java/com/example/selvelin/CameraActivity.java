package com.example.selvelin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * Full-screen camera capture. The JPEG from the last shot is written to the private file
 * "BITMAP_A", which the caller reads back in onActivityResult.
 */
public class CameraActivity extends Activity {

	public static final String TAG = CameraActivity.class.getSimpleName();
	private Camera mCamera;
	private CameraPreview mPreview;
	private static final int CAMERA_REQUEST = 1888;
	private ImageView imgevidence;
	Button btncapture,btnreset,btnsave,btnback;
	
	private Handler autoFocusHandler;

	Bitmap bmp;
	byte[] bytearray;
	public boolean inPreview;
	boolean previewing;
	/**
	 * Keeps only the most recent shot: each capture overwrites bytearray and bmp, so Save always
	 * uses the last picture taken.
	 */
	Camera.PictureCallback pictureCB = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera cam) {

			if (data != null) {

				bytearray = data;
				// decodeByteArray may return null for undecodable data; bmp is then null while
				// bytearray is set, and compress on Save would throw.
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}

			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		btncapture=(Button)findViewById(R.id.btncamcapture);
		btnreset=(Button)findViewById(R.id.btncamCancel);
		btnback=(Button)findViewById(R.id.btncamBack);
		btnsave=(Button)findViewById(R.id.btncamSave);
		//add autofocus handler
		autoFocusHandler = new Handler();

		// Create an instance of Camera
		mCamera = getCameraInstance();
		if (mCamera == null) {
			// The camera is in use or absent, so there is nothing to show.
			Toast.makeText(this, "something went wrong with device camera",Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCamera,autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);
		// Restarting the preview right after attaching the view gives a running preview before the
		// surface callbacks have configured parameters.
		mCamera.stopPreview();
		mCamera.startPreview();
		previewing = true;

		btncapture.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				
				try {
					// The camera stops its preview after takePicture, and the focus loop with it;
					// Reset restarts both so another shot can be taken.
					mCamera.takePicture(null, null,null,pictureCB);
					previewing = false;
				} catch (Exception ex) {
					Toast.makeText(CameraActivity.this, "something went wrong with device camera",Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		btnreset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCamera.stopPreview();
				mCamera.startPreview();
				previewing = true;
				autoFocusHandler.removeCallbacks(doAutoFocus);
				mCamera.autoFocus(autoFocusCB);
			}
		});

		

		btnsave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Save does nothing until a picture has arrived in pictureCB.
				if (bytearray != null) {
					ContextWrapper cw = new ContextWrapper(
							getApplicationContext());
					Intent returnIntent = new Intent();
					returnIntent.putExtra("data", "sent");
					returnIntent.putExtra("ImageByteARRAY", bytearray);
					try {
						// The file name must match the one CaptureMalpracticeActivity opens in
						// onActivityResult.
						FileOutputStream fos = cw.openFileOutput("BITMAP_A",
								MODE_PRIVATE);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						// OK only once the file is written; a failure finishes with no result set,
						// which the caller sees as cancelled.
						setResult(RESULT_OK, returnIntent);

					} catch (Exception e) {
						Log.e(TAG, e.getMessage(),e);
					}

					
					Log.i(TAG, "Camera data sent to malpractice activity");
					
					// releaseCamera also finishes the activity, which returns control to the
					// caller.
					releaseCamera();
				}
			}
		});


		btnback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			onBackPressed();	
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camera, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	
	// Mimic continuous auto-focusing
	  Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
	    public void onAutoFocus(boolean success, Camera camera) {
	    	// Re-arms focus one second after each focus cycle, giving a repeating focus loop while
	    	// previewing is true.
	    	autoFocusHandler.postDelayed(doAutoFocus, 1000);
	    }
	  };
	  
	  private Runnable doAutoFocus = new Runnable() {
		    public void run() {

		      // The previewing check stops the loop once releaseCamera has cleared it, so
		      // autoFocus is not called on a camera that is about to be released.
		      if (previewing) mCamera.autoFocus(autoFocusCB);
		    }
		  };

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the camera is freed when leaving by Back; mCamera
		// being null makes a second call harmless.
		releaseCamera();

	}

	@Override
	protected void onDestroy() {
		// A rotation, or the system closing the screen, frees the camera too. The screen is
		// already going, so it is not finished again as releaseCamera would.
		if (mCamera != null) {
			previewing = false;
			mCamera.release();
			mCamera = null;
		}
		super.onDestroy();
	}

	private void releaseCamera() {
	    if (mCamera != null) {
	    	previewing = false;
	        mCamera.stopPreview();
	        
	        mCamera.lock();
	        mCamera.release();        // release the camera for other applications
	        mCamera = null;
	        
	        inPreview = false;
	        finish();
	    }
	}
	/** A safe way to get an instance of the Camera object. */
	public Camera getCameraInstance() {
		// Also sets the field, so a failed open leaves mCamera null and onCreate closes the
		// screen.
		mCamera = null;
		try {
			mCamera = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return mCamera; // returns null if camera is unavailable
	}

	

}
