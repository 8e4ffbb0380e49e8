/*
 * Collects a malpractice report from form fields, spinners filled from the database file that
 * DbFileManager.dynamicDbfile points to, and camera evidence. The evidence button starts
 * CameraActivity for a result, and onActivityResult reads the JPEG it wrote to the private file
 * "BITMAP_A", turns it, shows it and appends it to BitmapList. Submit validates the exam number,
 * then confirmData and confirmCenter, builds a Malpractice and saves it through
 * DradeTixOpenHelper. Only after a positive save result are the listed bitmaps written to files
 * and the form cleared. Two fields carry state between steps: hallcode, set by confirmCenter, and
 * paperCode, set by the paper spinner listener.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.dbcontoller.BitmapModel;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.Global;
import com.selvelin.dbcontoller.Malpractice;
import com.selvelin.dbcontoller.Offence;
import com.selvelin.dbcontoller.Paper;
import com.selvelin.dbcontoller.Subject;
import com.example.selvelin.util.Common;
import com.telsano.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CaptureMalpracticeActivity extends Activity {

	/**
	 * Passed to startActivityForResult and checked again in onActivityResult, so only the camera
	 * screen's reply is handled there.
	 */
	private static final int CAMERA_REQUEST = 1888;
	public static final String TAG = CaptureMalpracticeActivity.class.getSimpleName();
	Handler mainMenuHandler;
	/**
	 * Filled only by confirmCenter with the trimmed hall code, then read when the record is built,
	 * so confirmCenter must succeed before setCentercode runs.
	 */
	String hallcode;
	ArrayList<String> captureDataList;
	Button btncancel, btnsave, btnevidence;
	Spinner ddoffence, ddsubjects, ddPapers;
	EditText txtDetails;
	TextView txtexamno, txtinvigilator, captureImageText;
	ImageView imgsnappedpix;
	String paperCode;
	/**
	 * Static, so the list is shared across instances; initializeControls resets it on every
	 * onCreate.
	 */
	static ArrayList<BitmapModel> BitmapList;

	/**
	 * Appends each entry followed by a comma, so ["a", "b"] gives "a,b," with a trailing comma and
	 * an empty list gives "".
	 */
	public String imageArraylst(ArrayList<String> list) {
		String imageString = "";

		for (String url : list) {
			imageString += url + ",";
		}

		return imageString;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_malpractice);

		initializeControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.capture_malpractice, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The main menu is started from a posted runnable, so it runs on a later pass of the
		// message loop, after super.onBackPressed has begun finishing this screen.
		mainMenuHandler.post(new Runnable() {

			@Override
			public void run() {

				Intent mainmenu = new Intent(CaptureMalpracticeActivity.this,MainMenuActivity.class);
				startActivity(mainmenu);
				finish();

			}
		});

	}
	
	
	private void initializeControls() {

		// The static list is replaced here, so evidence from an earlier instance of the screen is
		// not carried into a new form.
		BitmapList = new ArrayList<BitmapModel>();
		captureDataList = new ArrayList<String>();
		captureImageText = (TextView) findViewById(R.id.captured_imageText);
		txtexamno = (TextView) findViewById(R.id.txtcapMalExamnum);
		txtinvigilator = (TextView) findViewById(R.id.txtcapmalInvigilator);
		txtDetails = (EditText) findViewById(R.id.txtCapMalDetails);
		ddoffence = (Spinner) findViewById(R.id.ddcapmalOffence);
		btnevidence = (Button) findViewById(R.id.btnCapMalEvidence);
		btncancel = (Button) findViewById(R.id.btnCapMalCancel);
		mainMenuHandler = new Handler();
		btnsave = (Button) findViewById(R.id.btnCapMalSubmit);
		imgsnappedpix = (ImageView) findViewById(R.id.imgCapmalpics);
		imgsnappedpix.setVisibility(View.INVISIBLE);
		ddsubjects = (Spinner) findViewById(R.id.ddSubject);
		ddPapers = (Spinner) findViewById(R.id.ddPaper);

		// Fills the subjects and sets its selection listener before the paper spinner gets its
		// initial list.
		loadSubjectSpinner();
		loadPaperspinner();

		this.btnevidence.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// open the camera preview screen
				Intent cameraActivity = new Intent(
						CaptureMalpracticeActivity.this, CameraActivity.class);
				startActivityForResult(cameraActivity, CAMERA_REQUEST);
			}
		});

		this.btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearControls();
			}
		});

		this.btnsave.setOnClickListener(new View.OnClickListener() {
			// saves and clears all controls

			@Override
			public void onClick(View v) {
				// Read before validation; pop is null while the image view holds no drawable, and
				// the record is then saved without evidence or an evidence file name.
				BitmapDrawable pop = (BitmapDrawable) imgsnappedpix
						.getDrawable();
				// At least ten characters are required, which also keeps substring(0, 7) in
				// confirmCenter within range.
				if (txtexamno.getText().toString().length() < 10) {
					Toast.makeText(CaptureMalpracticeActivity.this,
							"Ensure you input the full Examination Number",
							Toast.LENGTH_LONG).show();

				} else {
					// The && short-circuits, so confirmCenter, which looks up and stores hallcode,
					// runs only once the required fields are present.
					if (confirmData() && confirmCenter()) {

						Malpractice malpractice = new Malpractice();

						if (pop != null) {

							Bitmap bitmap = pop.getBitmap();
							// A four-digit year, then month, day, hour, minute, second and four S
							// digits; ".jpg" is appended to form the evidence file name.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyyMMddHHmmssSSSS");
							// get current date time with Date()
							Date d = new Date();
							String strDate = sdf.format(d);
							strDate += ".jpg";
							byte[] bytearray = NueroFleetUtil
									.bitmapToBytearray(bitmap);
							malpractice.setEvidence(bytearray);
							malpractice.setEvidencePixUrl(strDate);

						}
						// The same id goes into the record, into saveMalpractice and into every
						// saveBitmap call, so the record and its evidence files share it.
						int ids = Integer.parseInt(Common.randomVal());
						malpractice.setId(ids);
						malpractice.setDetails(txtDetails.getText().toString());
						malpractice.setCentercode(hallcode);
						malpractice.setExamnum(txtexamno.getText().toString());
						malpractice.setInvigilator(txtinvigilator.getText()
								.toString());
						// confirmData has already rejected a missing offence or one whose code is
						// "-1", so this cast reads a real entry.
						malpractice
								.setOffence(((Offence) ddoffence
										.getSelectedItem())
										.getCode());
						malpractice.setPaperCode(paperCode);
						malpractice.setCountryId(String.valueOf(Global
								.getInstance().getSetting().getCountryID()));
						malpractice.setExamType(String.valueOf(Global
								.getInstance().getSetting().getExamType()));
						// The year uses the default time zone, while the exam date below is
						// formatted in UTC.
						malpractice.setExamYear(new SimpleDateFormat("yyyy")
								.format(new Date()));

						// The current time in UTC, marked by the literal 'Z'.
						SimpleDateFormat examDate = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						examDate.setTimeZone(TimeZone.getTimeZone("UTC"));
						malpractice.setExamDate(examDate.format(new Date()));

						DradeTixOpenHelper fleetHelper = new DradeTixOpenHelper(
								DbFileManager.dynamicDbfile().getAbsolutePath());
						
						int resp = fleetHelper.saveMalpractice(
								malpractice, BitmapList, ids);
						// Evidence files are written, and the form cleared, only if the database
						// save reports a positive result; otherwise the entries stay for another try.
						if(resp > 0){
							// Each model's bitmap is written to the timestamp path given to it in
							// onActivityResult, together with the record id.
							for(int i = 0; i < BitmapList.size(); i++){
								BitmapModel model = BitmapList.get(i);
								saveBitmap(model.getBmp(), model.getPath(), ids);
							}

							clearControls();
							// alert
							toastAlert("Record saved successfully");
						} else {
							toastAlert("Record not saved, please try again");
						}

					} else {

						toastAlert("Data required");
					}
				}
			}
		});

		// The offence spinner is filled from the same database file after the buttons are wired.
		List<Offence> offences = new DradeTixOpenHelper(
				DbFileManager.dynamicDbfile().getAbsolutePath()).getOffences();

		ArrayAdapter<Offence> offenceadapter2 = new ArrayAdapter<Offence>(this,
				R.layout.spinner_multiline, offences);
		ddoffence.setAdapter(offenceadapter2);
	}

	private void loadSubjectSpinner() {

		List<Subject> subs = new DradeTixOpenHelper(
				DbFileManager.dynamicDbfile().getAbsolutePath()).getSubjects();

		ArrayAdapter<Subject> spinneradapter2 = new ArrayAdapter<Subject>(this,
				R.layout.spinner_multiline, subs);
		ddsubjects.setAdapter(spinneradapter2);
		ddsubjects
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Position 0 restores the initial paper list; any other position loads
						// only the papers of the chosen subject code.
						if (position == 0) {
							loadPaperspinner();
						} else {
							Subject selectedSubject = (Subject) parent
									.getItemAtPosition(position);
							String subjectCode = selectedSubject.getSubjectCode();
							List<Paper> papers = new DradeTixOpenHelper(
									DbFileManager.dynamicDbfile()
											.getAbsolutePath())
									.getPapersBySubject(subjectCode);

							// A new adapter and a new paper listener are installed on every
							// subject change, replacing the previous ones.
							ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(
									parent.getContext(),
									R.layout.spinner_multiline, papers);
							spinneradapter
									.setDropDownViewResource(R.layout.spinner_multiline);
							ddPapers.setAdapter(spinneradapter);
							// paperCode is set only from this listener, so it stays null until a
							// paper is picked after a subject.
							ddPapers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> adapterView, View view,
										int i, long l) {
									Paper selectedPaper = (Paper) adapterView
											.getItemAtPosition(i);
									paperCode = selectedPaper
											.getPaperCode();

								}

								@Override
								public void onNothingSelected(
										AdapterView<?> adapterView) {

								}
							});
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
	}

	/**
	 * InitializePaper receives an empty list and its return value fills the spinner; the dropdown
	 * uses the centered layout, unlike the subject-filtered list.
	 */
	private void loadPaperspinner() {

		List<Paper> aList = new ArrayList<Paper>();
		List<Paper> papers = new DradeTixOpenHelper(DbFileManager
				.dynamicDbfile().getAbsolutePath()).InitializePaper(aList);

		ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(this,
				R.layout.spinner_multiline, papers);
		spinneradapter.setDropDownViewResource(R.layout.spinner_center_multiline);
		ddPapers.setAdapter(spinneradapter);
	}

	/**
	 * True only when the exam number and invigilator are non-empty and both the offence and the
	 * selected paper have a code other than "-1".
	 */
	public boolean confirmData() {
		//confirm examnum or centercode
		return this.txtexamno.getText().length() != 0
				&& this.txtexamno.getText() != null
				&& this.txtinvigilator.getText().length() != 0
				&& this.txtinvigilator.getText() != null
				&& this.ddoffence.getSelectedItem() != null
				&& !"-1".equals(((Offence) this.ddoffence.getSelectedItem())
						.getCode())
				&& !"-1".equals(((Paper) this.ddPapers
						.getSelectedItem()).getPaperCode());
	}
	
	/**
	 * The centre is the first seven characters of the exam number, for example "ABC1234" from
	 * "ABC1234567"; an empty or null lookup result shows an alert and returns false.
	 */
	public boolean confirmCenter() {
		boolean valid = false;
		File file = DbFileManager.dynamicDbfile();
		String centre = this.txtexamno.getText().toString().substring(0, 7);
		String hallcode = new DradeTixOpenHelper(file.getAbsolutePath()).getHallCode(centre);
		if(hallcode != null && !hallcode.isEmpty()){
			this.hallcode = hallcode.trim();
			valid = true;
		}else{
			toastAlert("Invalid center name");
		}
		
		return valid;
		
	}

	public void toastAlert(String msg) {

		Toast.makeText(CaptureMalpracticeActivity.this, msg, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Failures are logged and swallowed, so submit still reports success when a file write fails.
	 */
	public void saveBitmap(Bitmap bmpe, String path,int ids) {
		try {
			NueroFleetUtil.bitmaptoFile(path, bmpe,ids);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a saved picture is read; Back leaves the photo of an earlier capture in "BITMAP_A".
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			
			// Reads the file CameraActivity compressed at JPEG quality 100 under the same private
			// name before it returned RESULT_OK.
			ContextWrapper cw = new ContextWrapper(getApplicationContext());
			try {
				// use the same key
				FileInputStream fis = cw.openFileInput("BITMAP_A");
				Bitmap photo = BitmapFactory.decodeStream(fis);
				fis.close();
				
				// Turned 90 degrees, so a 640x480 capture becomes 480x640 before it is shown and
				// stored.
				Bitmap rotbmp=RotateBitmap(photo, 90);
				imgsnappedpix.setVisibility(View.VISIBLE);
				imgsnappedpix.setImageBitmap(rotbmp);
				
				BitmapModel model = new BitmapModel();
				model.setBmp(rotbmp);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
				//get current date time with Date()
				Date d = new Date();
				String strDate = sdf.format(d);
				
				// The stored path is the malpractice folder plus a timestamp with no extension;
				// the file itself is written only after a successful save.
				File filePath = DbFileManager.getMalpracticeFolder();
								
				String path = filePath.getAbsolutePath() + File.separator + strDate;
				model.setPath(path);
				BitmapList.add(model);
				
				// The count includes every capture since the last clear, for example "2 Evidence
				// Captured" after two saved pictures.
				captureImageText.setText(BitmapList.size() + " Evidence Captured");

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(),e);
			}

		}
	}

	/**
	 * Queries the content resolver and returns the MediaStore DATA column of the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {

		Cursor cursor = getContentResolver()
				.query(contentUri, null, null, null, null);
		cursor.moveToFirst();

		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);

		String path = cursor.getString(column_index);
		cursor.close();
		return path;

	}

	/**
	 * Rotates the full bitmap about its origin with filtering on; for a 90 degree angle the width
	 * and height swap.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Resets the text fields, returns each spinner to its first entry, empties the evidence list
	 * and resets the count shown.
	 */
	private void clearControls() {
		txtDetails.setText("");
		txtexamno.setText("");
		txtinvigilator.setText("");
		ddoffence.setSelection(0);
		ddsubjects.setSelection(0);
		ddPapers.setSelection(0);
		imgsnappedpix.setImageBitmap(null);
		
		BitmapList.clear();
		
		captureImageText.setText("0 Evidence Captured");
	}

	/**
	 * Takes the last three characters and appends "0", so an exam number ending in "123" gives
	 * 1230; the number needs at least three characters and those must be digits.
	 */
	public int getMalpracticeID(String examNo) {
		String idVal = String.valueOf(examNo.charAt(examNo.length() - 3))
				+ String.valueOf(examNo.charAt(examNo.length() - 2))
				+ String.valueOf(examNo.charAt(examNo.length() - 1)) + "0";

		return Integer.parseInt(idVal);

	}

}
