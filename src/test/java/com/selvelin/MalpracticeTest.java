/*
 * Drives the malpractice screens the way a user would and then checks the centre database and
 * files they leave behind. Each test starts from AppTest's freshly provisioned device, taken
 * offline with the camera's static holder cleared. Camera screens open from a form's evidence
 * button. CameraDevice keeps the JPEG callback that takePicture receives, and photograph hands it
 * a generated picture, so a capture only completes once the test calls deliver. The last tests
 * reach past the screens: they bind the attendance service to get a CSV export, and call the
 * database helper directly to store image paths and read them back as Base64.
 */
package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.selvelin.CameraActivity;
import com.example.selvelin.CameraPreview;
import com.example.selvelin.CaptureMalpracticeActivity;
import com.example.selvelin.MalpracticeCaptureActivity;
import com.example.selvelin.R;
import com.selvelin.dbcontoller.BitmapModel;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.Malpractice;
import com.selvelin.dbcontoller.MalpracticeImageModel;
import com.selvelin.services.FleetBioService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Malpractice forms, the camera and the attendance CSV export. */
@Config(shadows = CameraDevice.class)
public class MalpracticeTest extends AppTest {

	@Before
	public void goOffline() {
		host.offline();
		// held is static, so it outlives a test; a camera that a previous test never released
		// would make CameraDevice.open throw on the next screen.
		CameraDevice.held = null;
	}

	/**
	 * JUnit makes a new instance for each test, so this captures the zone as it was before the
	 * test changed it.
	 */
	TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}


	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}


	/**
	 * Builds a solid one-colour picture and compresses it as a real JPEG, so the app decodes an
	 * actual image rather than arbitrary bytes.
	 */
	static byte[] jpeg(int width, int height, int colour) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Opens the camera from the form's evidence button, takes a picture and saves it. */
	CameraActivity photograph(Activity form, int evidenceButton, int colour) {
		form.findViewById(evidenceButton).performClick();
		CameraActivity camera = host.startNext();
		camera.findViewById(R.id.btncamcapture).performClick();
		// The 64 by 48 size matters later: cameraCapturesResetsSavesAndGoesBack expects the form
		// to show the picture with width and height swapped.
		CameraDevice.deliver(jpeg(64, 48, colour));
		camera.findViewById(R.id.btncamSave).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		host.returnResult(form, camera);
		return camera;
	}


	@Test
	public void formSavesTheRecordWithItsEvidencePhotos() throws Exception {
		// With the default zone five hours from UTC, a DateTime written in local time but parsed
		// as UTC would be five hours out and fail the one-minute check below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		CaptureMalpracticeActivity form = openFromMenu(R.id.btnMalpractice);
		type(form, R.id.txtcapMalExamnum, "2510101002");
		type(form, R.id.txtcapmalInvigilator, "Mrs Ade");
		type(form, R.id.txtCapMalDetails, "Notes under the desk");
		select(form, R.id.ddcapmalOffence, "Foreign material");
		select(form, R.id.ddSubject, "English Language");
		select(form, R.id.ddPaper, "English Language 2");
		photograph(form, R.id.btnCapMalEvidence, 0xff3366cc);
		photograph(form, R.id.btnCapMalEvidence, 0xffcc6633);
		// leaving the camera by Back adds no evidence
		form.findViewById(R.id.btnCapMalEvidence).performClick();
		CameraActivity camera = host.startNext();
		camera.findViewById(R.id.btncamBack).performClick();
		host.returnResult(form, camera);
		// Two saved photos count and the Back visit adds none, so the label reads 2.
		assertEquals("2 Evidence Captured", text(form, R.id.captured_imageText));

		form.findViewById(R.id.btnCapMalSubmit).performClick();
		assertEquals("Record saved successfully", ShadowToast.getTextOfLatestToast());
		// query answers only the first row; the database is fresh for each test, so this form's
		// record is the only one.
		String id = query("select Id from MalpracticeRecord");
		assertEquals("2510101002", query("select ExamNo from MalpracticeRecord"));
		assertEquals("1012", query("select PaperCode from MalpracticeRecord"));
		assertEquals("2", query("select OffenceCode from MalpracticeRecord"));
		assertEquals("Notes under the desk", query("select OffenceDetails from MalpracticeRecord"));
		assertEquals("566", query("select CountryId from MalpracticeRecord"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long stamped = utc.parse(query("select DateTime from MalpracticeRecord")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 60000);
		assertEquals("1", query("select ExamType from MalpracticeRecord"));
		// Filename holds the paths joined by commas with a trailing comma, as checked in the last
		// test; String.split drops the trailing empty piece, so "x,y," gives two names.
		String[] files = query("select Filename from MalpracticeImages where MalpracticeId = " + id).split(",");
		assertEquals(2, files.length);
		for (String file : files) {
			// Each evidence file must sit in the Malpractice folder beside the databases directory
			// and exist on disk.
			assertTrue(file, file.startsWith(new File(host.databases.getParentFile(), "Malpractice").getPath()));
			assertTrue(file, new File(file).isFile());
		}
		// A successful save clears the form, including its evidence count.
		assertEquals("0 Evidence Captured", text(form, R.id.captured_imageText));
		assertEquals("", text(form, R.id.txtcapMalExamnum));
	}

	@Test
	public void formRefusesShortNumbersMissingDataAndUnknownCentres() {
		CaptureMalpracticeActivity form = openFromMenu(R.id.btnMalpractice);
		// Six digits are refused; the ten-digit numbers used elsewhere pass this check.
		type(form, R.id.txtcapMalExamnum, "251010");
		form.findViewById(R.id.btnCapMalSubmit).performClick();
		assertEquals("Ensure you input the full Examination Number", ShadowToast.getTextOfLatestToast());

		type(form, R.id.txtcapMalExamnum, "2510101002");
		select(form, R.id.ddcapmalOffence, "Collusion");
		select(form, R.id.ddSubject, "Mathematics");
		select(form, R.id.ddPaper, "Mathematics 1");
		form.findViewById(R.id.btnCapMalSubmit).performClick();
		assertEquals("Data required", ShadowToast.getTextOfLatestToast());
		// With the invigilator empty, the form stops at the data check and never gets as far as
		// the centre lookup.
		assertFalse(ShadowToast.showedToast("Invalid center name"));

		type(form, R.id.txtcapmalInvigilator, "Mr Obi");
		// Only the exam number changes before the centre refusal, so the centre is judged from the
		// exam number.
		type(form, R.id.txtcapMalExamnum, "9999999002");
		form.findViewById(R.id.btnCapMalSubmit).performClick();
		assertTrue(ShadowToast.showedToast("Invalid center name"));
		assertEquals(null, query("select Id from MalpracticeRecord"));

		// a record the database does not take leaves the form as it was
		host.sql("drop table MalpracticeRecord");
		type(form, R.id.txtcapMalExamnum, "2510101002");
		form.findViewById(R.id.btnCapMalSubmit).performClick();
		assertEquals("Record not saved, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals("2510101002", text(form, R.id.txtcapMalExamnum));

		// Cancel empties the text fields and sets the spinners back to their first item.
		form.findViewById(R.id.btnCapMalCancel).performClick();
		assertEquals("", text(form, R.id.txtcapmalInvigilator));
		assertEquals(0, ((Spinner) form.findViewById(R.id.ddcapmalOffence)).getSelectedItemPosition());
	}

	@Test
	public void cameraCapturesResetsSavesAndGoesBack() throws Exception {
		host.startApp();
		// MalpracticeCaptureActivity is not reached through the menu here, so it is started
		// directly by intent.
		MalpracticeCaptureActivity form = host.start(new Intent(host.app, MalpracticeCaptureActivity.class));
		CameraActivity camera = photograph(form, R.id.btnEvidence, 0xff33aa55);
		Bitmap shown = ((BitmapDrawable) ((ImageView) form.findViewById(R.id.imgcapMalpix)).getDrawable()).getBitmap();
		assertEquals(48, shown.getWidth());
		assertEquals(64, shown.getHeight());
		// Saving must release the camera, otherwise the next camera screen's open would throw.
		assertTrue(((ShadowCamera) Shadow.extract(CameraDevice.taking)).isReleased());
		// The saved picture's bytes are kept so that the end of the test can confirm a later visit
		// without Save leaves them as they were.
		byte[] saved = Files.readAllBytes(new File(host.app.getFilesDir(), "BITMAP_A").toPath());

		form.findViewById(R.id.btnEvidence).performClick();
		camera = host.startNext();
		camera.findViewById(R.id.btncamcapture).performClick();
		ShadowCamera lens = Shadow.extract(CameraDevice.taking);
		// CameraDevice.takePicture stops the preview itself; Cancel (the Reset button) must start
		// it again.
		assertFalse(lens.isPreviewing());
		camera.findViewById(R.id.btncamCancel).performClick();
		assertTrue(lens.isPreviewing());
		camera.findViewById(R.id.btncamBack).performClick();
		assertTrue(camera.isFinishing());
		// Back releases the camera, and the BITMAP_A comparison below confirms it writes no
		// picture.
		assertTrue(lens.isReleased());
		assertTrue(java.util.Arrays.equals(saved, Files.readAllBytes(new File(host.app.getFilesDir(), "BITMAP_A").toPath())));
	}

	@Test
	public void cameraKeepsToTheDeviceAndIsFreedWithItsScreen() {
		// setup creates, starts and resumes the screen, which opens the camera into
		// CameraDevice.held.
		ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity camera = screen.get();
		Camera lens = CameraDevice.held;
		// the surface gets its size: the largest listed preview size that fits it, then focusing
		CameraPreview preview = (CameraPreview) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0);
		((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(PixelFormat.RGB_565, 800, 600);
		// CameraDevice.setParameters throws on a preview size that is not in the supported list,
		// so getting here also shows the chosen size came from that list.
		assertEquals(640, lens.getParameters().getPreviewSize().width);
		assertTrue(shadowOf(lens).hasRequestedAutoFocus());
		// a shot stops the preview and the focus loop; Reset starts both again
		shadowOf(lens).invokeAutoFocusCallback(true, lens);
		camera.findViewById(R.id.btncamcapture).performClick();
		// Idling two seconds runs any focus request queued on the main looper;
		// CameraDevice.autoFocus throws while the preview is stopped, so a focus loop still
		// running after the shot would fail here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		camera.findViewById(R.id.btncamCancel).performClick();
		assertTrue(shadowOf(lens).hasRequestedAutoFocus());
		// while this screen holds the camera another cannot open it, and closes
		assertTrue(Robolectric.buildActivity(CameraActivity.class).setup().get().isFinishing());
		assertEquals("something went wrong with device camera", ShadowToast.getTextOfLatestToast());
		// the system closing the screen frees the camera
		screen.pause().stop().destroy();
		assertTrue(shadowOf(lens).isReleased());
	}

	@Test
	public void olderFormSavesARecordForAKnownCentre() {
		host.startApp();
		MalpracticeCaptureActivity form = host.start(new Intent(host.app, MalpracticeCaptureActivity.class));
		type(form, R.id.txtMalExmNum, "2510102001");
		type(form, R.id.txtDetail, "Left the hall");
		select(form, R.id.ddOffence, "Collusion");
		form.findViewById(R.id.btnMalSave).performClick();
		// The invigilator is still empty, so the form is refused before its centre field is
		// checked.
		assertEquals("Data required", ShadowToast.getTextOfLatestToast());

		type(form, R.id.txtInvigilator, "Mrs Ade");
		// This form takes the centre from its own field instead of from the exam number.
		type(form, R.id.txtmalExamCenter, "9999999");
		form.findViewById(R.id.btnMalSave).performClick();
		assertTrue(ShadowToast.showedToast("Invalid center name"));
		assertEquals(null, query("select ExamNo from MalpracticeRecord"));

		type(form, R.id.txtmalExamCenter, "2510102");
		// Renaming the table makes the insert fail without losing the table, and renaming it back
		// lets the same, unchanged form save on the next click.
		host.sql("alter table MalpracticeRecord rename to Kept");
		form.findViewById(R.id.btnMalSave).performClick();
		assertEquals("Record not saved, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals("2510102001", text(form, R.id.txtMalExmNum));
		host.sql("alter table Kept rename to MalpracticeRecord");
		form.findViewById(R.id.btnMalSave).performClick();
		assertEquals("Record saved successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("2510102001", query("select ExamNo from MalpracticeRecord"));
		// Collusion is stored as offence code 3; in the first test, Foreign material gave 2.
		assertEquals("3", query("select OffenceCode from MalpracticeRecord"));
		assertEquals("Left the hall", query("select OffenceDetails from MalpracticeRecord"));
		assertEquals("", text(form, R.id.txtMalExmNum));
	}

	@Test
	public void boundServiceExportsEveryAttendanceToCsv() {
		host.startApp();
		// Adds three unsynced attendance rows, with exam numbers ending 1, 2 and 3.
		for (int id = 1; id <= 3; id++) {
			host.sql("insert into AttendanceRecord (Id, ExamNo, SubjectCode, PaperCode, SynchStatus) values (?, ?, '101', '1011', 0)",
					id, "251010100" + id);
		}
		// The export runs once the binder arrives, so the call is made from onServiceConnected
		// rather than straight after bindService.
		host.app.bindService(new Intent(host.app, FleetBioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				((FleetBioService.LocalBinder) binder).getService().publishAttendance();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		File csv = new File(host.databases, "AttendanceList.csv");
		// Four lines are one header plus the three rows. The file may be written after this line
		// is reached, so the test polls; lines answers an empty list while the file is missing,
		// which keeps the condition false instead of throwing.
		host.waitFor(() -> lines(csv).size() == 4);
		assertEquals("\"Id\",\"Stateid\",\"SubjectCode\",\"ExamNumber\",\"CentreCode\",\"Logdate\"", lines(csv).get(0));
		// Row 1 carries the paper code under Stateid, then the subject code and the exam number,
		// in that order.
		assertTrue(lines(csv).get(1), lines(csv).get(1).startsWith("\"1\",\"1011\",\"101\",\"2510101001\""));
	}

	/**
	 * Turns any read failure, including a file not yet written, into an empty list.
	 */
	static List<String> lines(File file) {
		try {
			return Files.readAllLines(file.toPath());
		} catch (java.io.IOException e) {
			return new ArrayList<>();
		}
	}

	@Test
	public void imageFileNamesSavedWithTheRecordAreReadBackForUpload() throws Exception {
		host.startApp();
		File folder = new File(host.databases.getParentFile(), "Malpractice");
		ArrayList<BitmapModel> photos = new ArrayList<>();
		// Each photo's path is a folder; the helper is expected to read the file named after the
		// malpractice id, 4560.jpg, inside it.
		for (String name : new String[] { "a", "b" }) {
			BitmapModel photo = new BitmapModel();
			photo.setPath(new File(folder, name).getPath());
			photos.add(photo);
			new File(folder, name).mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(folder, name + "/4560.jpg"))) {
				out.write(name.getBytes());
			}
		}
		Malpractice record = new Malpractice();
		record.setExamnum("2510101001");
		String db = new File(host.databases, "fulldb.db3").getPath();
		// Here the helper is driven directly, with no screen. saveMalpractice should answer 1 for
		// the record it stores.
		assertEquals(1, new DradeTixOpenHelper(db).saveMalpractice(record, photos, 4560));
		// Each name is the folder path plus "/4560.jpg," so the two photos give
		// a/4560.jpg,b/4560.jpg, with a trailing comma.
		assertEquals(folder + "/a/4560.jpg," + folder + "/b/4560.jpg,", query("select Filename from MalpracticeImages"));
		// Reading back with the same id should give one model per stored name, in order, each
		// holding its file's bytes Base64-encoded without line breaks.
		List<MalpracticeImageModel> images = new DradeTixOpenHelper(db).malpracticeImageListFunction(4560);
		assertEquals(2, images.size());
		assertEquals(Base64.encodeToString("a".getBytes(), Base64.NO_WRAP), images.get(0).getBase64Images());
		assertEquals(Base64.encodeToString("b".getBytes(), Base64.NO_WRAP), images.get(1).getBase64Images());
	}
}
