package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradetix.crossmatch.UareUBiomericWrapper;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;
import com.example.selvelin.R;
import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.CandidateDetail;
import com.selvelin.dbcontoller.Subject;
import com.selvelin.main.LaunchActivity;
import com.selvelin.main.VerificationActivity;
import com.telsano.neurotecfleet.CandidateFingerScore;
import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.biometrics.FingerprintSyncResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 7 and 14: centre pickers, fingerprint match, exam-number search, report, device client. */
public class VerificationTest extends AppTest {
	static final int W = 300, H = 360;

	/** Candidate n's fingers are seeds 10n (left) and 10n + 1 (right). */
	static Bitmap scan(long seed) {
		return AndroidHost.bitmap(AndroidHost.finger(seed, W, H), W, H);
	}

	static byte[] enrolled(long seed) {
		return AndroidHost.template(AndroidHost.finger(seed, W, H), W, H);
	}

	@Before
	public void enrolFingersAndPhoto() throws Exception {
		for (int id = 1; id <= 4; id++) {
			host.sql("update Candidates set LeftfingerPrint = ?, RightfingerPrint = ? where Id = ?",
					enrolled(10 * id), enrolled(10 * id + 1), String.valueOf(id));
		}
		host.passport("101", 5001, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
		host.offline();
	}

	/** Chooses the English paper at a centre and opens verification with its candidates loaded. */
	VerificationActivity verifyAt(String custodianPoint, String centre) {
		LaunchActivity setup = openFromMenu(R.id.btnVerification);
		select(setup, R.id.ddCenterArea, custodianPoint);
		select(setup, R.id.ddCenter, centre);
		select(setup, R.id.ddSubjects, "English Language");
		select(setup, R.id.ddPaper, "English Language 1");
		setup.findViewById(R.id.btnverify).performClick();
		VerificationActivity verification = host.startNext();
		// the progress dialog goes when the centre's templates are loaded
		host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return verification;
	}

	String touchAndVerify(VerificationActivity verification, long seed) throws Exception {
		host.touchSensor(scan(seed));
		int shown = ShadowDialog.getShownDialogs().size();
		verification.findViewById(R.id.btnverify).performClick();
		host.waitFor(() -> !message(shown).isEmpty());
		return message(shown);
	}

	/** The message of the last dialog shown other than a progress dialog. */
	static String message() {
		return message(0);
	}

	static String message(int from) {
		String message = "";
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog dialog : shown.subList(from, shown.size())) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return message;
	}

	@Test
	public void pickersNarrowAndVerifyButtonChecksCentreSubjectPaper() {
		LaunchActivity setup = openFromMenu(R.id.btnVerification);
		View verify = setup.findViewById(R.id.btnverify);
		verify.performClick();
		assertEquals("Please select an Examination Center", ShadowToast.getTextOfLatestToast());

		select(setup, R.id.ddCenterArea, "Ikeja Custodian Point");
		assertEquals(3, ((Spinner) setup.findViewById(R.id.ddCenter)).getCount());
		select(setup, R.id.ddCenter, "Ikeja Grammar School");
		verify.performClick();
		assertEquals("Please select an Examination Subject", ShadowToast.getTextOfLatestToast());

		select(setup, R.id.ddSubjects, "English Language");
		assertEquals(3, ((Spinner) setup.findViewById(R.id.ddPaper)).getCount());
		verify.performClick();
		assertEquals("Please select a Paper", ShadowToast.getTextOfLatestToast());

		select(setup, R.id.ddPaper, "English Language 2");
		verify.performClick();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		Attendance attendance = (Attendance) opened.getSerializableExtra("attendance");
		assertEquals("101", attendance.getSubjectCode());
		assertEquals("1012", attendance.getPaperCode());
		assertEquals("2510101", attendance.getCentercode());
		assertEquals("101", PreferenceManager.getDefaultSharedPreferences(setup).getString("centerid", null));
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(setup).getString("custid", null));
	}

	@Test
	public void enrolledFingerShowsTheCandidateAndTakesAttendance() throws Exception {
		VerificationActivity verification = verifyAt("Ikeja Custodian Point", "Ikeja Grammar School");
		assertEquals("Verification Completed!\nCandidate registered for the subject.", touchAndVerify(verification, 11));
		assertEquals("Adaeze Okafor", text(verification, R.id.lblCandidateName));
		assertEquals("2510101001", text(verification, R.id.lblExamno));
		assertEquals("Female", text(verification, R.id.lblGender));
		assertEquals("2009-03-14", text(verification, R.id.lblDobt));
		assertEquals("2510101", text(verification, R.id.lblCentreCode));
		assertEquals(2, ((ListView) verification.findViewById(R.id.listSubjects)).getCount());
		assertNotNull(((BitmapDrawable) ((ImageView) verification.findViewById(R.id.imgPassport)).getDrawable()).getBitmap());

		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.databases, "fulldb.db3").getPath(), null, 0);
		Cursor row = db.rawQuery("select * from AttendanceRecord", null);
		assertTrue(row.moveToFirst());
		assertEquals("2510101001", row.getString(row.getColumnIndex("ExamNo")));
		assertEquals("101", row.getString(row.getColumnIndex("SubjectCode")));
		assertEquals("1011", row.getString(row.getColumnIndex("PaperCode")));
		assertEquals("566", row.getString(row.getColumnIndex("CountryId")));
		assertEquals("1", row.getString(row.getColumnIndex("ExamType")));
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), row.getString(row.getColumnIndex("ExamYear")));
		assertEquals(0, row.getInt(row.getColumnIndex("SynchStatus")));
		row.close();
		db.close();
	}

	@Test
	public void strangerFingerIsNotMatched() throws Exception {
		VerificationActivity verification = verifyAt("Ikeja Custodian Point", "Ikeja Grammar School");
		// candidate 3 does not sit English; candidate 4 is enrolled at another centre
		assertEquals("Verification Completed!\nCandidate did not register for the subject.",
				touchAndVerify(verification, 31));
		assertEquals("No matching fingerprint found, please try again", touchAndVerify(verification, 40));
		assertEquals("1", query("select count(*) from AttendanceRecord"));
	}

	@Test
	public void centreWithoutCandidatesSaysSo() {
		VerificationActivity verification = verifyAt("Ibadan Custodian Point", "Ibadan Boys High School");
		assertEquals("No candidate registered for this center", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, verification.findViewById(R.id.btnverify).getVisibility());
	}

	void search(Activity screen, String examNumber) {
		DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("SearchDialog");
		((TextView) dialog.getDialog().findViewById(R.id.txtSearch)).setText(examNumber);
		dialog.getDialog().findViewById(R.id.btnSearch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchByExamNumberShowsTheCandidate() {
		VerificationActivity search = openFromMenu(R.id.btnExamSearch);
		search(search, "2510101001");
		assertEquals("Adaeze Okafor", text(search, R.id.lblCandidateName));
		assertEquals("Female", text(search, R.id.lblGender));
		assertNotNull(((ImageView) search.findViewById(R.id.imgPassport)).getDrawable());
		assertEquals("Verification Completed!\n", message());

		shadowOf(search).clickMenuItem(R.id.cand_data);
		shadowOf(Looper.getMainLooper()).idle();
		search(search, "2510109999");
		assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
		shadowOf(search).clickMenuItem(R.id.cand_data);
		shadowOf(Looper.getMainLooper()).idle();
		search(search, "");
		assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void attendanceReportCountsSynchedAndUnsynched() {
		for (int id = 1; id <= 5; id++) {
			host.sql("insert into AttendanceRecord (Id, ExamNo, SubjectCode, PaperCode, SynchStatus) values (?, ?, '101', '1011', ?)",
					id, "251010100" + id, id <= 2 ? 1 : 0);
		}
		LaunchActivity setup = openFromMenu(R.id.btnVerification);
		shadowOf(setup).clickMenuItem(R.id.cand_data);
		String nl = System.getProperty("line.separator");
		assertEquals("Total number of Candidates: 5" + nl + "Unsynched Records: 3" + nl + "Synched Records: 2", message());
	}

	@Test
	public void deviceClientRequestsReachTheDeviceAndComeBack() throws Exception {
		BiometricsManager device = new BiometricsManager(host.app);
		Biometrics.ResultCode[] answers = new Biometrics.ResultCode[2];
		device.initializeBiometrics((result, sdkVersion, required) -> answers[0] = result);
		host.waitFor(() -> answers[0] != null);
		assertEquals(Biometrics.ResultCode.OK, answers[0]);
		assertTrue(device.hasFingerprintScanner());
		assertFalse(device.hasIrisScanner());

		device.captureIrises(Biometrics.EyeSelection.BOTH_EYES, new Biometrics.OnIrisesCapturedListener() {
			@Override
			public void onIrisesCaptured(Biometrics.ResultCode result, Bitmap left, Bitmap right, String leftPath,
					String rightPath, String status) {
				answers[1] = result;
			}

			@Override
			public void onCloseIrisScanner(Biometrics.ResultCode result, Biometrics.CloseReasonCode reason) {
			}
		});
		host.waitFor(() -> answers[1] != null);
		assertEquals(Biometrics.ResultCode.FAIL, answers[1]);

		host.touchSensor(scan(11));
		FingerprintSyncResponse grabbed = device.grabFingerprintSync(10000);
		assertEquals(Biometrics.ResultCode.OK, grabbed.resultCode);
		assertEquals(W * H, grabbed.rawImage.length);
	}

	@Test
	public void subjectIsRegisteredByTrimmedCode() {
		Attendance attendance = new Attendance();
		ArrayList<Subject> subjects = new ArrayList<>(Arrays.asList(new Subject("102", "Mathematics"), new Subject("101 ", "English")));
		assertTrue(attendance.isSubjectRegistered(subjects, "101"));
		assertFalse(attendance.isSubjectRegistered(subjects, "103"));
		assertFalse(attendance.isSubjectRegistered(new ArrayList<Subject>(), "101"));

		CandidateDetail candidate = new CandidateDetail();
		candidate.setSubject1("101");
		candidate.setSubject2("N/A");
		candidate.setSubject3("");
		candidate.setSubject4("103");
		assertEquals(2, candidate.getRegisteredSubjectDetails().size());
	}

	@Test
	public void matcherTakesTheCandidateWhoseFingerScoresUnderTheThreshold() throws Exception {
		List<CandidateFingerScore> enrolment = new ArrayList<>();
		for (int id = 1; id <= 3; id++) {
			for (long seed : new long[] { 10 * id, 10 * id + 1 }) {
				CandidateFingerScore finger = new CandidateFingerScore();
				finger.set_id(String.valueOf(id));
				finger.setFmd(UareUGlobal.GetImporter().ImportFmd(enrolled(seed), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004));
				enrolment.add(finger);
			}
		}
		UareUBiomericWrapper matcher = new UareUBiomericWrapper();
		assertEquals("2", matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(20, W, H), W, H)).get_id());
		assertEquals("3", matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(31, W, H), W, H)).get_id());
		assertNull(matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(77, W, H), W, H)));
	}
}
