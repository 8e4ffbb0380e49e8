/*
 * Runs the verification flow under Robolectric: the centre, subject and paper pickers, fingerprint
 * matching against the candidate database, search by exam number, the attendance report, and the
 * BiometricsManager client that talks to a device service by Messenger. Before each test,
 * enrolFingersAndPhoto writes generated templates for candidates 1 to 4 and a passport photo, then
 * sets the inherited host offline. Tests drive the screens through helpers that wait on dialogs
 * and toasts. A scan and a template made from the same seed by AndroidHost are the same finger, so
 * scanning seed s matches the template enrolled from seed s.
 */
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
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
import com.selvelin.services.FleetBioService;
import com.telsano.neurotecfleet.CandidateFingerScore;
import com.zalrafen.biometrics.ApduCommand;
import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.biometrics.FingerprintSyncResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Centre pickers, fingerprint match, exam-number search, report, device client. */
public class VerificationTest extends AppTest {
	/**
	 * Size in pixels of every generated finger, so a raw grey grab of one is W * H = 300 * 360 =
	 * 108000 bytes.
	 */
	static final int W = 300, H = 360;

	/** Candidate n's fingers are seeds 10n (left) and 10n + 1 (right). */
	static Bitmap scan(long seed) {
		// The finger for seed as a bitmap; touchAndVerify passes it to host.touchSensor before the
		// verify click.
		return AndroidHost.bitmap(AndroidHost.finger(seed, W, H), W, H);
	}

	/**
	 * The template for the same finger that scan draws; the matcher test imports these bytes as
	 * ANSI 378-2004.
	 */
	static byte[] enrolled(long seed) {
		return AndroidHost.template(AndroidHost.finger(seed, W, H), W, H);
	}

	/**
	 * Runs before each test and overwrites both finger columns of candidates 1 to 4, so candidate
	 * 2, for example, gets seeds 20 (left) and 21 (right).
	 */
	@Before
	public void enrolFingersAndPhoto() throws Exception {
		for (int id = 1; id <= 4; id++) {
			host.sql("update Candidates set LeftfingerPrint = ?, RightfingerPrint = ? where Id = ?",
					enrolled(10 * id), enrolled(10 * id + 1), String.valueOf(id));
		}
		// The 48 by 64 photo stored here is what the enrolled-finger test expects to find as a
		// bitmap in imgPassport.
		host.passport("101", 5001, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
		host.offline();
	}

	/** Chooses the English paper at a centre and opens verification with its candidates loaded. */
	VerificationActivity verifyAt(String custodianPoint, String centre) {
		// Picks area before centre and subject before paper because each choice narrows the next
		// spinner; then it waits until the progress dialog is dismissed.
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

	/**
	 * Counts the dialogs already shown before clicking, so the wait and the result read only
	 * dialogs raised by this click; otherwise an earlier verification's message would end the wait
	 * at once.
	 */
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

	/**
	 * Keeps the last matching dialog from index from onward and answers "" when there is none,
	 * which is what the waits in touchAndVerify treat as not yet.
	 */
	static String message(int from) {
		String message = "";
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (Dialog dialog : shown.subList(from, shown.size())) {
			// ProgressDialog is a subclass of AlertDialog, so it needs excluding separately.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return message;
	}

	/**
	 * Each verify click with a choice missing gives a toast naming the first missing one. Choosing
	 * English Language 2 gives paper code 1012, where English Language 1 gives 1011.
	 */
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
		// a dialog over the screen pauses it without stopping it; the services stay bound
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(setup);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(setup);
		// Lets the work posted by the pause and resume run before the verify click.
		host.pump();
		verify.performClick();
		// Reads the intent the click started; it carries the chosen codes in an Attendance extra,
		// and the click stores centerid and custid in the default preferences.
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		Attendance attendance = (Attendance) opened.getSerializableExtra("attendance");
		assertEquals("101", attendance.getSubjectCode());
		assertEquals("1012", attendance.getPaperCode());
		assertEquals("2510101", attendance.getCentercode());
		assertEquals("101", PreferenceManager.getDefaultSharedPreferences(setup).getString("centerid", null));
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(setup).getString("custid", null));
	}

	@Test
	public void verifyWaitsForTheVerificationService() {
		// With FleetBioService unbindable its connection never comes up, so the verify click must
		// start no activity.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, FleetBioService.class));
		LaunchActivity setup = openFromMenu(R.id.btnVerification);
		select(setup, R.id.ddCenterArea, "Ikeja Custodian Point");
		select(setup, R.id.ddCenter, "Ikeja Grammar School");
		select(setup, R.id.ddSubjects, "English Language");
		select(setup, R.id.ddPaper, "English Language 1");
		setup.findViewById(R.id.btnverify).performClick();
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void enrolledFingerShowsTheCandidateAndTakesAttendance() throws Exception {
		VerificationActivity verification = verifyAt("Ikeja Custodian Point", "Ikeja Grammar School");
		// Seed 11 is candidate 1's right finger.
		assertEquals("Verification Completed!\nCandidate registered for the subject.", touchAndVerify(verification, 11));
		assertEquals("Adaeze Okafor", text(verification, R.id.lblCandidateName));
		assertEquals("2510101001", text(verification, R.id.lblExamno));
		assertEquals("Female", text(verification, R.id.lblGender));
		assertEquals("2009-03-14", text(verification, R.id.lblDobt));
		assertEquals("2510101", text(verification, R.id.lblCentreCode));
		assertEquals(2, ((ListView) verification.findViewById(R.id.listSubjects)).getCount());
		assertNotNull(((BitmapDrawable) ((ImageView) verification.findViewById(R.id.imgPassport)).getDrawable()).getBitmap());

		// Reads the app's database file directly; flag 0 is OPEN_READWRITE.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(host.databases, "fulldb.db3").getPath(), null, 0);
		Cursor row = db.rawQuery("select * from AttendanceRecord", null);
		assertTrue(row.moveToFirst());
		assertEquals("2510101001", row.getString(row.getColumnIndex("ExamNo")));
		assertEquals("101", row.getString(row.getColumnIndex("SubjectCode")));
		assertEquals("1011", row.getString(row.getColumnIndex("PaperCode")));
		assertEquals("566", row.getString(row.getColumnIndex("CountryId")));
		assertEquals("1", row.getString(row.getColumnIndex("ExamType")));
		// The expected year is formatted from today's date, so the check holds in any year.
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
		// The count comes back as a string; one row remains after both verifications.
		assertEquals("1", query("select count(*) from AttendanceRecord"));
	}

	@Test
	public void failedGrabLetsTheInvigilatorTryAgain() {
		VerificationActivity verification = verifyAt("Ikeja Custodian Point", "Ikeja Grammar School");
		// no finger on the sensor
		verification.findViewById(R.id.btnverify).performClick();
		host.waitFor(() -> "Fingerprint not loaded".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progressShowing());
		assertTrue(verification.findViewById(R.id.btnverify).isEnabled());
	}

	static boolean progressShowing() {
		// True if any progress dialog shown so far is still showing.
		return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing());
	}

	@Test
	public void serviceLoadsACentresFingersOffTheCallersThread() {
		// A one-element array, so the anonymous connection can hand the service back to the test.
		FleetBioService[] service = new FleetBioService[1];
		host.app.bindService(new Intent(host.app, FleetBioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((FleetBioService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Delivers onServiceConnected; before this service[0] is still null.
		shadowOf(Looper.getMainLooper()).idle();
		service[0].LoadFingers("101", 1, "2510101");
		// the main thread stays busy here: loading must go on without it
		long end = System.currentTimeMillis() + 10000;
		// The main looper is not idled in this loop, so the load can finish only if it runs on
		// another thread; the loop gives up after 10 seconds.
		while (!service[0].isFingerTemplatesLoaded() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertTrue(service[0].isFingerTemplatesLoaded());
	}

	@Test
	public void centreWithoutCandidatesSaysSo() {
		// This centre has no enrolled candidates: a toast says so and the verify button is hidden.
		VerificationActivity verification = verifyAt("Ibadan Custodian Point", "Ibadan Boys High School");
		assertEquals("No candidate registered for this center", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, verification.findViewById(R.id.btnverify).getVisibility());
	}

	void search(Activity screen, String examNumber) {
		// Finds the search dialog by its fragment tag, types the number, clicks search, then idles
		// the main looper so the result reaches the screen.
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
		// A search that finds a candidate ends with this message, which has nothing after the line
		// break.
		assertEquals("Verification Completed!\n", message());

		// The cand_data menu item is clicked before each further search so that search finds a
		// SearchDialog fragment to type into.
		shadowOf(search).clickMenuItem(R.id.cand_data);
		shadowOf(Looper.getMainLooper()).idle();
		search(search, "2510109999");
		assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
		assertFalse(progressShowing());
		shadowOf(search).clickMenuItem(R.id.cand_data);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty exam number gets the same not-found toast as an unknown one.
		search(search, "");
		assertEquals("Candidate not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void attendanceReportCountsSynchedAndUnsynched() {
		// Ids 1 and 2 get SynchStatus 1 and ids 3 to 5 get 0, so the report should show 5 in all,
		// 3 unsynched and 2 synched.
		for (int id = 1; id <= 5; id++) {
			host.sql("insert into AttendanceRecord (Id, ExamNo, SubjectCode, PaperCode, SynchStatus) values (?, ?, '101', '1011', ?)",
					id, "251010100" + id, id <= 2 ? 1 : 0);
		}
		LaunchActivity setup = openFromMenu(R.id.btnVerification);
		shadowOf(setup).clickMenuItem(R.id.cand_data);
		// The report lines are joined with the platform line separator, so the expected text is
		// built with it.
		String nl = System.getProperty("line.separator");
		assertEquals("Total number of Candidates: 5" + nl + "Unsynched Records: 3" + nl + "Synched Records: 2", message());
	}

	@Test
	public void deviceClientRequestsReachTheDeviceAndComeBack() throws Exception {
		BiometricsManager device = new BiometricsManager(host.app);
		Biometrics.ResultCode[] answers = new Biometrics.ResultCode[2];
		// The callback sets answers[0] when it arrives; waitFor polls until it is set.
		device.initializeBiometrics((result, sdkVersion, required) -> answers[0] = result);
		host.waitFor(() -> answers[0] != null);
		assertEquals(Biometrics.ResultCode.OK, answers[0]);
		assertTrue(device.hasFingerprintScanner());
		assertFalse(device.hasIrisScanner());

		// The device has a fingerprint scanner only, so an iris capture must come back FAIL.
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
		// A synchronous grab with the finger for seed 11 on the sensor.
		FingerprintSyncResponse grabbed = device.grabFingerprintSync(10000);
		assertEquals(Biometrics.ResultCode.OK, grabbed.resultCode);
		// The raw image is one grey byte per pixel.
		assertEquals(W * H, grabbed.rawImage.length);
	}

	/** A card reader that answers each kind of request once, then stays silent. */
	@Test
	public void cardCallsReturnOnlyTheirOwnReplies() throws Exception {
		// The response ends in the bytes 90 00, and the copy read back from the parcel must report
		// success.
		ApduCommand command = new ApduCommand("00A4040000");
		command.setResponse(new byte[] { 0x6f, (byte) 0x90, 0x00 });
		Parcel parcel = Parcel.obtain();
		command.writeToParcel(parcel, 0);
		// The parcel is rewound to its start before it is read back.
		parcel.setDataPosition(0);
		assertTrue(ApduCommand.CREATOR.createFromParcel(parcel).isSuccess());

		// The reader answers on its own thread, because each synchronous card call blocks the
		// test's thread while it waits for a reply.
		HandlerThread reader = new HandlerThread("card reader");
		reader.start();
		Set<Integer> answered = new HashSet<>();
		Messenger device = new Messenger(new Handler(reader.getLooper()) {
			@Override
			public void handleMessage(Message request) {
				// A repeated request code adds nothing to the set, so it gets no reply; a second
				// call of the same kind must then time out after 200 ms rather than take an
				// earlier reply.
				if (answered.add(request.what)) {
					// An arg1 of 1 is the value the device service also sends for OK.
					Message reply = Message.obtain(null, request.what, 1, 0);
					Bundle data = new Bundle();
					data.putByteArray("data", new byte[] { 0x6f });
					reply.setData(data);
					try {
						request.replyTo.send(reply);
					} catch (RemoteException e) {
						throw new AssertionError(e);
					}
				}
			}
		});
		// Routes a bind for the device's service intent to this messenger's binder.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.zalrafen.service.SERVICE").setPackage("com.zalrafen.service"),
				new ComponentName("com.zalrafen.service", "com.zalrafen.service.SERVICE"), device.getBinder());
		BiometricsManager manager = new BiometricsManager(host.app);
		manager.initializeBiometrics((result, sdkVersion, required) -> { });
		// Lets the bind complete before the synchronous calls start.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(manager.cardConnectSync(5000));
		assertFalse(manager.cardConnectSync(200));
		assertTrue(manager.cardDisconnectSync(5000));
		assertFalse(manager.cardDisconnectSync(200));
		assertEquals(0x6f, manager.cardCommandSync(command, true, 5000).data[0]);
		assertNull(manager.cardCommandSync(command, true, 200));
		// Stops the reader's thread.
		reader.quit();
	}

	@Test
	public void subjectIsRegisteredByTrimmedCode() {
		Attendance attendance = new Attendance();
		// The trailing space in "101 " must not stop it matching the code "101".
		ArrayList<Subject> subjects = new ArrayList<>(Arrays.asList(new Subject("102", "Mathematics"), new Subject("101 ", "English")));
		assertTrue(attendance.isSubjectRegistered(subjects, "101"));
		assertFalse(attendance.isSubjectRegistered(subjects, "103"));
		assertFalse(attendance.isSubjectRegistered(new ArrayList<Subject>(), "101"));

		CandidateDetail candidate = new CandidateDetail();
		candidate.setSubject1("101");
		candidate.setSubject2("N/A");
		candidate.setSubject3("");
		// "N/A" and the empty string are not counted, so two of the four subjects are registered.
		candidate.setSubject4("103");
		assertEquals(2, candidate.getRegisteredSubjectDetails().size());
	}

	@Test
	public void matcherTakesTheCandidateWhoseFingerScoresUnderTheThreshold() throws Exception {
		List<CandidateFingerScore> enrolment = new ArrayList<>();
		// Six templates: two fingers each for candidates 1 to 3, each tagged with its candidate
		// id.
		for (int id = 1; id <= 3; id++) {
			for (long seed : new long[] { 10 * id, 10 * id + 1 }) {
				CandidateFingerScore finger = new CandidateFingerScore();
				finger.set_id(String.valueOf(id));
				finger.setFmd(UareUGlobal.GetImporter().ImportFmd(enrolled(seed), Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004));
				enrolment.add(finger);
			}
		}
		UareUBiomericWrapper matcher = new UareUBiomericWrapper();
		// Seed 20 is candidate 2's left finger and seed 31 candidate 3's right. Seed 77 belongs to
		// no one, so the matcher returns null.
		assertEquals("2", matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(20, W, H), W, H)).get_id());
		assertEquals("3", matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(31, W, H), W, H)).get_id());
		assertNull(matcher.fingerMatcher(enrolment, matcher.extractFmdTemplate(AndroidHost.finger(77, W, H), W, H)));
	}
}
