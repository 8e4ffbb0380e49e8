/*
 * Records an exam malpractice case: the invigilator fills exam number, invigilator, details,
 * centre name and an offence chosen from a database-backed spinner, and can attach a photo. The
 * evidence button starts CameraActivity for a result; onActivityResult reads the picture from the
 * private file "BITMAP_A", rotates it 90 degrees and shows it. Save first checks the required
 * fields, then resolves the typed centre name to a hall code, which it stores in a field for the
 * record. It then builds a Malpractice from the form and the shown image and writes it to the
 * local database, clearing the form only when the insert reports a positive result.
 */
package com.example.selvelin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.Malpractice;
import com.selvelin.dbcontoller.Offence;
import com.telsano.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MalpracticeCaptureActivity extends Activity {
	public final static String TAG = MalpracticeCaptureActivity.class
			.getSimpleName();
	/**
	 * Request code that onActivityResult matches to recognise the camera's reply.
	 */
	private static final int CAMERA_REQUEST = 1888;
	TextView txtexamno, txtinvigilator, txtDetails;
	Spinner ddoffence;

	Button btnevidence, btncancel, btnsave;
	EditText txtmalCenters;
	ArrayList<String> captureImageList;
	Handler mainMenuHandler;

	ImageView imgsnappedpix;

	/**
	 * Written only by confirmCenter and read by the save handler, so it holds the code for the
	 * most recently validated centre name.
	 */
	String hallcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_malpractice_capture);

		initializeControls();

	}

	private void initializeControls() {
		captureImageList = new ArrayList<String>();

		txtexamno = (TextView) findViewById(R.id.txtMalExmNum);
		txtinvigilator = (TextView) findViewById(R.id.txtInvigilator);
		txtDetails = (TextView) findViewById(R.id.txtDetail);
		ddoffence = (Spinner) findViewById(R.id.ddOffence);
		btnevidence = (Button) findViewById(R.id.btnEvidence);
		btncancel = (Button) findViewById(R.id.btnMalCancel);
		mainMenuHandler = new Handler();
		btnsave = (Button) findViewById(R.id.btnMalSave);
		imgsnappedpix = (ImageView) findViewById(R.id.imgcapMalpix);
		imgsnappedpix.setVisibility(View.INVISIBLE);
		txtmalCenters = (EditText) findViewById(R.id.txtmalExamCenter);

		btnevidence.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cameraActivity = new Intent(
						MalpracticeCaptureActivity.this, CameraActivity.class);
				startActivityForResult(cameraActivity, CAMERA_REQUEST);
			}
		});

		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearControls();
			}
		});

		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown image is read before validation; if it has no drawable, the record is
				// saved without evidence bytes or file name.
				BitmapDrawable pop = (BitmapDrawable) imgsnappedpix
						.getDrawable();
				// Short-circuit order means the centre lookup runs only when all required fields
				// are filled; a failed lookup also falls through to the "Data required" toast.
				if (confirmData() && confirmCenter()) {
					Malpractice malpractice = new Malpractice();
					if (pop != null) {
						Bitmap bitmap = pop.getBitmap();

						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyyMMddHHmmssSSSS");
						Date now = new Date();
						String strDate = sdf.format(now) + ".jpg";
						byte[] bytearray = NueroFleetUtil
								.bitmapToBytearray(bitmap);

						malpractice.setEvidence(bytearray);
						malpractice.setEvidencePixUrl(strDate);

					}

					malpractice.setDetails(txtDetails.getText().toString());
					malpractice.setCentercode(hallcode);
					malpractice.setExamnum(txtexamno.getText().toString());
					malpractice.setInvigilator(txtinvigilator.getText()
							.toString());
					// Safe to cast because the adapter below holds only Offence objects.
					malpractice.setOffence(((Offence) ddoffence
							.getSelectedItem()).getCode());
					malpractice.setExamDate(new SimpleDateFormat("dd-MM-yyyy")
							.format(new Date()));

					int resp;
					if (captureImageList != null) {
						resp = new DradeTixOpenHelper(DbFileManager
								.dynamicDbfile().getAbsolutePath())
								.saveMalpractice(malpractice, null,0);

					} else {
						resp = new DradeTixOpenHelper(DbFileManager
								.dynamicDbfile().getAbsolutePath())
								.saveMalpractice(malpractice, null, 0);
					}

					// The form is cleared only once the database took the record.
					if (resp > 0) {
						clearControls();
						toastAlert("Record saved successfully");
					} else {
						toastAlert("Record not saved, please try again");
					}
				}else{
					toastAlert("Data required");
				}

			}
		});

		// Offences are loaded once, at setup; the spinner reflects the database as it stood when
		// the screen opened.
		List<Offence> offences = new DradeTixOpenHelper(DbFileManager
				.dynamicDbfile().getAbsolutePath()).getOffences();

		ArrayAdapter<Offence> offenceadapter2 = new ArrayAdapter<Offence>(this,
				R.layout.spinner_multiline, offences);
		ddoffence.setAdapter(offenceadapter2);

	}

	@Override
	public void onBackPressed() {
		// The default handling finishes this activity; the posted runnable then opens a new main
		// menu.
		super.onBackPressed();

		mainMenuHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent mainmenu = new Intent(MalpracticeCaptureActivity.this,
						MainMenuActivity.class);
				startActivity(mainmenu);
				MalpracticeCaptureActivity.this.finish();
			}
		});
	}

	/**
	 * Returns false when the exam number, invigilator or centre text is empty, or when no offence
	 * is selected or the selected offence's code is "-1"; otherwise true.
	 */
	public boolean confirmData() {
		if (txtexamno.getText().length() == 0 || txtexamno.getText() == null) {

			return false;

		}

		if (txtinvigilator.getText().length() == 0
				|| txtinvigilator.getText() == null) {

			return false;

		}

		if (ddoffence.getSelectedItem() == null
				|| "-1".equals(((Offence) ddoffence.getSelectedItem()).getCode())) {
			return false;

		}

		if (txtmalCenters.getText().length() == 0
				|| txtmalCenters.getText() == null) {
			return false;

		}
		return true;
	}

	public boolean confirmCenter() {

		String centerName = txtmalCenters.getText().toString();
		File dbstring = DbFileManager.dynamicDbfile();
		DradeTixOpenHelper db = new DradeTixOpenHelper(
				dbstring.getAbsolutePath());

		// This local shadows the field, which is assigned explicitly through this.
		String hallcode = db.getHallCode(centerName);

		if (hallcode != null && !hallcode.isEmpty()) {
			this.hallcode = hallcode.trim();
		} else {

			this.toastAlert("Invalid center name");
			return false;

		}
		return true;
	}

	public void toastAlert(String msg) {
		Toast.makeText(MalpracticeCaptureActivity.this, msg, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Joins entries with a trailing comma, for example ["a.jpg","b.jpg"] gives "a.jpg,b.jpg," and
	 * an empty list gives "".
	 */
	public String imageArraylst(ArrayList<String> url) {
		String imageString = "";
		for (String s : url) {
			imageString = imageString + s + ",";
		}
		return imageString;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			// The camera screen leaves the captured picture in the private file "BITMAP_A"
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			FileInputStream fis;
			Bitmap photo = null, rotatedBitmap;

			try {
				fis = cw.openFileInput("BITMAP_A");
				photo = BitmapFactory.decodeStream(fis);
				fis.close();

				// The image is shown before the URI lookup, so a failure in that lookup still
				// leaves the photo on screen and is only logged.
				rotatedBitmap = RotateBitmap(photo, 90);

				imgsnappedpix.setImageBitmap(rotatedBitmap);

				Uri imgUri = data.getData();

				String realPath = getRealPathFromURI(imgUri);

				captureImageList.add(realPath);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

		}
	}

	/**
	 * Resolves a content URI to a file path by reading the media DATA column of the query's first
	 * row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor
				.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.malpractice_capture, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// With filtering on, a 90-degree turn swaps the dimensions, for example 640x480 becomes
		// 480x640.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Resets the offence spinner to its first entry; captureImageList and hallcode keep their
	 * values.
	 */
	private void clearControls() {
		txtDetails.setText("");
		txtmalCenters.setText("");
		txtexamno.setText("");
		txtinvigilator.setText("");
		ddoffence.setSelection(0);
		imgsnappedpix.setImageBitmap(null);

	}

}
