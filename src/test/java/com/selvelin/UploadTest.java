/*
 * Exercises the app's uploads against the host's HTTP server, which records each request and each
 * posted JSON body. Tests seed rows with SynchStatus 0 directly in the centre database and then
 * trigger a send. The send can come from the setup screen's menu, from the start, from the export
 * service's midday timer or from the splash once phone state is granted. Because the sends run
 * asynchronously, each test polls the database or the server's lists with waitFor until rows show
 * SynchStatus 1 or the expected posts arrive. The last tests call AttendanceExportService.split
 * and WebServiceUtil directly.
 */
package com.selvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;
import com.google.gson.JsonObject;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.main.LaunchActivity;
import com.selvelin.main.SplashScreenActivity;
import com.selvelin.services.AttendanceExportService;
import com.selvelin.services.WebServiceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Device tracker, attendance and malpractice uploads, against the server stand-in. */
public class UploadTest extends AppTest {
	TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Row ids run from 1 to rows, and each exam number is the id padded to three digits: id 7
	 * gives 2510101007.
	 */
	void attendance(int rows) {
		for (int id = 1; id <= rows; id++) {
			host.sql("insert into AttendanceRecord (Id, ExamNo, SubjectCode, PaperCode, DateTime, CountryId, ExamType, SynchStatus)"
					+ " values (?, ?, '101', '1011', '2026-06-02 09:00:00', '566', '1', 0)", id, String.format("2510101%03d", id));
		}
	}

	int unsynched() {
		return Integer.parseInt(query("select count(*) from AttendanceRecord where SynchStatus = 0"));
	}

	/** The verification setup screen; the last sync was an hour ago, so the export service's timer stays off. */
	LaunchActivity openSetup() {
		Date hourAgo = new Date(System.currentTimeMillis() - 3600000);
		// The date is written in the same yyyy-MM-dd HH:mm:ss form as the attendance rows'
		// DateTime.
		host.sql("update LastSynchDate set SyncDate = ?", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(hourAgo));
		return openFromMenu(R.id.btnVerification);
	}

	@Test
	public void menuSendsUnsyncedAttendanceInSlicesOfTen() {
		LaunchActivity setup = openSetup();
		String before = query("select SyncDate from LastSynchDate");
		// Twenty-three rows go in slices of ten, 10, 10 and 3, so three requests should reach the
		// server.
		attendance(23);
		shadowOf(setup).clickMenuItem(R.id.synchAttendance);
		// Waiting until the sync date changes as well makes sure the send has finished, not just
		// the flagging.
		host.waitFor(() -> unsynched() == 0 && !before.equals(query("select SyncDate from LastSynchDate")));
		assertEquals(23, host.server.attendances.size());
		// The server records each request as its path, a space and the status it answered.
		assertEquals(3, host.server.requests.stream().filter(r -> r.equals("/Sync/Attendance 200")).count());
		JsonObject first = host.server.attendances.get(0);
		assertEquals("2510101001", first.get("ExamNo").getAsString());
		assertEquals("566", first.get("CountryId").getAsString());
		assertEquals("23 Attendance record(s) has been sent to remote server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsStayUnsyncedWhenTheServerAnswersAnError() throws Exception {
		LaunchActivity setup = openSetup();
		attendance(12);
		// The server answers 404 under this prefix; twelve rows make slices of 10 and 2, so the
		// send should make two requests.
		System.setProperty("attendance.service.url", host.server.syncUrl() + "missing/");
		shadowOf(setup).clickMenuItem(R.id.synchAttendance);
		host.waitFor(() -> host.server.requests.stream().filter(r -> r.equals("/missing/Sync/Attendance 404")).count() == 2);
		// A wait cannot prove that nothing happens, so the pause gives any late flagging time to
		// show before the rows are counted.
		Thread.sleep(300);
		assertEquals(12, unsynched());
	}

	@Test
	public void startUploadsAttendanceAndMalpracticesWithTheirEvidence() throws Exception {
		// The rows and files are in place before the app starts, so the start-up upload finds
		// them.
		attendance(3);
		File evidence = new File(host.databases.getParentFile(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(evidence)) {
			out.write(new byte[] { 1, 2, 3, 4, 5 });
		}
		host.sql("insert into MalpracticeRecord (Id, ExamNo, OffenceCode, SynchStatus) values (7, '2510101001', '1', 0), (8, '2510101002', '2', 0)");
		// Filename ends with a comma, the same way saveMalpractice writes it.
		host.sql("insert into MalpracticeImages (Id, MalpracticeId, Filename, SynchStatus) values (70, 7, ?, 0)", evidence.getPath() + ",");
		host.startApp();
		host.waitFor(() -> unsynched() == 0 && query("select count(*) from MalpracticeRecord where SynchStatus = 0").equals("0")
				&& query("select SynchStatus from MalpracticeImages where Id = 70").equals("1"));
		assertEquals(3, host.server.attendances.size());
		assertEquals(2, host.server.malpractices.size());
		assertEquals(Base64.encodeToString(new byte[] { 1, 2, 3, 4, 5 }, Base64.NO_WRAP),
				host.server.malpracticeImages.get(0).get("Base64Images").getAsString());
	}

	@Test
	public void timerSendsAttendanceAtMiddayWhenLastSyncIsOld() {
		// The export service reads the hour off Java's clock: put this machine's noon in the window
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Works out how far this machine's clock is from noon, so that the default zone makes
		// local time midday. UTC hour 9 gives offset 3, so GMT+3; UTC hour 20 gives (12 - 20 + 24)
		// % 24 = 16, which is above 12, so GMT-8, and 20 - 8 = 12.
		int offset = (12 - hour + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(offset <= 12 ? "GMT+" + offset : "GMT-" + (24 - offset)));
		// The app starts offline, so nothing is sent at start; the rows go in afterwards and only
		// the timer can send them. Unlike openSetup, this leaves LastSynchDate as provisioned.
		host.offline();
		MainMenuActivity menu = host.startApp();
		attendance(4);
		host.online();
		menu.findViewById(R.id.btnVerification).performClick();
		host.pump();
		host.startNext();
		host.waitFor(() -> unsynched() == 0);
		assertEquals(4, host.server.attendances.size());
	}

	@Test
	public void menuSendsMalpracticesAndFlagsThemAndTheirImages() {
		LaunchActivity setup = openSetup();
		host.sql("insert into MalpracticeRecord (Id, ExamNo, OffenceCode, SynchStatus) values (9, '2510101003', '3', 0), (8, '2510101002', '2', 0)");
		// An image row with no file name still has to be flagged as sent.
		host.sql("insert into MalpracticeImages (Id, MalpracticeId, Filename, SynchStatus) values (90, 9, null, 0)");
		shadowOf(setup).clickMenuItem(R.id.syncMalpractice);
		host.waitFor(() -> query("select SynchStatus from MalpracticeImages where Id = 90").equals("1")
				&& query("select count(*) from MalpracticeRecord where SynchStatus = 0").equals("0"));
		assertEquals(2, host.server.malpractices.size());
		assertEquals("2510101003", host.server.malpractices.stream().filter(m -> m.get("Id").getAsInt() == 9)
				.findFirst().get().get("ExamNo").getAsString());
	}

	@Test
	public void splashPostsTheDeviceTrackerOncePhoneStateIsGranted() {
		// With phone state denied, the splash asks for it and waits for the answer before posting
		// the tracker.
		shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		host.offline();
		SplashScreenActivity splash = host.start(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
		host.grantAll();
		// Each entry is 0, which is PackageManager.PERMISSION_GRANTED, so every requested
		// permission reads as granted.
		splash.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, 0, 0 });
		host.waitFor(() -> host.server.deviceTrackers.size() == 1);
		JsonObject tracker = host.server.deviceTrackers.get(0);
		assertEquals("356938035643809", tracker.get("Deviceid").getAsString());
		assertEquals("001", tracker.get("Client").getAsString());
		assertEquals("2.0.2", tracker.get("Appversion").getAsString());
		assertEquals("0.0.0.2", tracker.get("Dbversion").getAsString());
		// The success log comes after the server has answered, so the test waits for it before
		// checking the stored versions.
		host.waitFor(() -> ShadowLog.getLogsForTag("SplashScreenActivity").stream()
				.anyMatch(log -> log.msg.equals("Devce tracker synch successfull.")));
		SharedPreferences versions = host.app.getSharedPreferences("Versions", Context.MODE_PRIVATE);
		assertEquals("2.0.2", versions.getString("app", null));
		assertEquals("0.0.0.2", versions.getString("db", null));
	}

	@Test
	public void exportServicePostsTheStoredDeviceTracker() {
		// Opening the setup screen starts the export service, and the service posts a tracker with
		// the device serial on its own.
		openSetup();
		host.waitFor(() -> host.server.deviceTrackers.size() == 1);
		assertEquals("FP0001", host.server.deviceTrackers.get(0).get("DeviceSerialNo").getAsString());
	}

	@Test
	public void exportServiceStopsItsTimersWhenDestroyed() throws Exception {
		// Comparing thread sets before and after create isolates the threads the service started;
		// java.util.Timer names its threads Timer-N.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<AttendanceExportService> service = Robolectric.buildService(AttendanceExportService.class).create();
		Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		assertEquals(2, timers.size());
		service.destroy();
		for (Thread timer : timers) {
			// Destroy must cancel both timers; each thread gets up to five seconds to end.
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}

	@Test
	public void trackerAnswerIsReadAndAnErrorAnswerGivesNone() {
		DeviceTracker tracker = new DeviceTracker();
		tracker.setDeviceid("1");
		// On success the answer is the parsed JSON, whose Message is 1; on a 404 the call answers
		// null.
		assertEquals(1, WebServiceUtil.postDeviceTrackerToWebService(host.app, host.server.deviceTrackerUrl(), tracker).optInt("Message"));
		assertNull(WebServiceUtil.postDeviceTrackerToWebService(host.app, host.server.syncUrl() + "missing", tracker));
	}

	@Test
	public void splitCutsSlicesOfAtMostTheTargetSize() {
		// Twenty-five items cut by ten give 10, 10 and 5, and the third slice starts at 21; an
		// empty list gives no slices.
		List<List<Integer>> slices = AttendanceExportService.split(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25), 10);
		assertEquals(Arrays.asList(10, 10, 5), Arrays.asList(slices.get(0).size(), slices.get(1).size(), slices.get(2).size()));
		assertEquals(Integer.valueOf(21), slices.get(2).get(0));
		assertTrue(AttendanceExportService.split(Arrays.asList(), 10).isEmpty());
	}
}
