/*
 * A bound Android service that identifies a person from a fingerprint and records their
 * attendance. Clients bind through LocalBinder, register a ServciceCallback, then call LoadFingers
 * so a background thread fills the shared candidateFingerScore list with a centre's templates.
 * Verify turns a captured bitmap into a grayscale ANSI 378 Fmd, or VerifyWithCM takes a ready Fmd,
 * and verifyCandidateCrossMatch matches it against that list. When a callback is registered, a
 * match is read from the database, handed to the callback and marked as attendance; no match or an
 * error hands back a candidate with id "0". publishAttendance writes the stored attendance rows to
 * a CSV file on a worker thread.
 */
package com.selvelin.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.dradetix.crossmatch.UareUBiomericWrapper;
import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.CandidateDetail;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.Global;
import com.selvelin.dbcontoller.Subject;
import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.opencsv.CSVWriter;
import com.telsano.neurotecfleet.CandidateFingerScore;
import com.telsano.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FleetBioService extends Service {
	private final static String TAG = FleetBioService.class.getSimpleName();

	public static final String APPLICATION_DATABASE_FOLDER = "DradeTixApp";
	public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
	public static final String FINGERS_FOLDER = "FingerTempale";
	public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";

	/**
	 * Static, so the last value passed to Verify or VerifyWithCM is shared by every instance of
	 * the service.
	 */
	private static boolean isallowed = false;

	public static final String BROADCAST_ACTION = "com.selvelin.services.displaycadidatedata";

	ExecutorService _executorService;

	private static String centerid;
	/**
	 * The list verifyCandidateCrossMatch matches against. LoadFingers replaces it from a worker
	 * thread, and Verify replaces it with the caller's list.
	 */
	List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();
	List<CandidateDetail> candidates = new ArrayList<CandidateDetail>();

	private final IBinder mBinder = new LocalBinder();

	private Bitmap bmp;
	private Attendance curAttendance;
	Engine m_engine = null;
	UareUBiomericWrapper m_crossmatch;

	private final Handler handler = new Handler();
	/**
	 * Set to true after every load that finishes without an exception, including a load that finds
	 * no templates.
	 */
	boolean isFingerTemplatesLoaded;
	private ServciceCallback serviceCallbacks;

	public boolean isFingerTemplatesLoaded() {
		return isFingerTemplatesLoaded;
	}

	public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
		this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
	}

	@Override
	public void onCreate() {

		m_crossmatch = new UareUBiomericWrapper();

		Log.i(TAG, "onCreate started");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "onStartCommand started");

		// If the system kills the service after this returns, it restarts the service and
		// redelivers the last intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy started");
		super.onDestroy();

	}

	/**
	 * Matching uses candidateFingers until LoadFingers or another Verify replaces the list. Only
	 * the crossmatch type matches and reaches the callback; the Neurotechnology branch only logs,
	 * and other types do nothing.
	 */
	public void Verify(List<CandidateFingerScore> candidateFingers,
			Bitmap bmpin, Attendance attn, boolean allow) {

		candidateFingerScore = candidateFingers;
		isallowed = allow;

		// The engine is fetched again on every call rather than being kept from onCreate.
		m_engine = UareUGlobal.GetEngine();

		// Get Fmd by using UareU sdk
		Fmd fmd = null;

		Log.i(TAG, "Candidate Size Space - " + candidates.size());

		Log.i(TAG, "Selecting Matching Type - " + attn.getMatchingType());
		switch (attn.getMatchingType()) {
		case DbFileManager.MATCHING_TYPE_CROSSMATCH:
			// Crossmatch

			m_crossmatch = new UareUBiomericWrapper();
			Log.i(TAG,
					"Identifying with Crossmatch - getting bitmap size "
							+ bmpin.getByteCount());

			ByteBuffer buffer = null;
			Bitmap new_bm = null;

			try {
				// The buffer holds one byte per pixel, so a 320x480 bitmap gives 153600 bytes. The
				// same array is then handed to CreateFmd as the raw image.
				buffer = ByteBuffer
						.allocate(bmpin.getWidth() * bmpin.getHeight());
				// Get grayscale bitmap

				new_bm = NueroFleetUtil.toGrayscale(bmpin, buffer);

			} catch (Exception e) {
				Log.e(TAG, "An error occurred");
			}

			// Capture finger fmd using gray bm
			try {
				long start = SystemClock.elapsedRealtime();

				// If grayscale conversion failed above, buffer or new_bm may be null here; the
				// NullPointerException is caught below like a failed extraction. The arguments
				// pass 500 as the resolution, with 5 and 18 as the finger position and impression
				// values.
				fmd = m_engine.CreateFmd(buffer.array(), new_bm.getWidth(),
						new_bm.getHeight(), 500, 5, 18, Fmd.Format.ANSI_378_2004);

				// The integer division drops milliseconds, so an 850 ms extraction is logged as
				// "0s".
				long duration = SystemClock.elapsedRealtime() - start;
				Log.i(TAG, "Fmd created from grayscale bitmap in "
						+ (duration / 1000) + "s");

			} catch (UareUException | RuntimeException e1) {
				Log.e("UareUBiometricWrapper",
						"Error occured creating Fmd : " + e1.getMessage());
			}

			Log.i(TAG,
					"CM:::  centercode:" + attn.getCentercode() + " examnum:"
							+ attn.getExamnumber() + " stateid:"
							+ attn.getStateid() + " subjectcode:"
							+ attn.getSubjectCode());

			// fmd is passed on even when extraction failed. Any exception from matching is caught
			// in verifyCandidateCrossMatch and reported as id "0".
			verifyCandidateCrossMatch(fmd, attn);
			break;
		case DbFileManager.MATCHING_TYPE_NEUROTECHNOLOGY:
			// Neurotec

			Log.i(TAG,
					"NT:::  centercode:" + attn.getCentercode() + " examnum:"
							+ attn.getExamnumber() + " stateid:"
							+ attn.getStateid() + " subjectcode:"
							+ attn.getSubjectCode());

			break;
		default:
			break;
		}

	}

	/**
	 * Skips the bitmap conversion and matches against whatever list LoadFingers or an earlier
	 * Verify left in candidateFingerScore.
	 */
	public void VerifyWithCM(Fmd fmd, Attendance attn, boolean allow) {
		isallowed = allow;

		Log.i(TAG, "CM ::: centercode:" + attn.getCentercode() + " examnum:"
				+ attn.getExamnumber() + " stateid:" + attn.getStateid()
				+ " subjectcode:" + attn.getSubjectCode());

		verifyCandidateCrossMatch(fmd, attn);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setCallbacks(ServciceCallback callbacks) {
		serviceCallbacks = callbacks;
	}

	private void verifyCandidateCrossMatch(Fmd fmd, Attendance attn) {

		// With an empty list, only a toast is shown; the callback is not called, so the caller
		// gets no result.
		if (candidateFingerScore.size() > 0) {

			try {

				Log.i(TAG, "matching started");

				long start = SystemClock.elapsedRealtime();

				CandidateFingerScore selectedcandidate = m_crossmatch
						.fingerMatcher(candidateFingerScore, fmd);
				long duration = SystemClock.elapsedRealtime() - start;

				Log.i(TAG, "matching duration:" + (duration / 1000) + "s");
				Log.i(TAG,
						"number of finger templates: 1 to "
								+ candidateFingerScore.size());

				Log.d(TAG, "Callback status :" + serviceCallbacks);
				// The matcher returns null when no template scores as a match.
				if (selectedcandidate == null) {

					Log.i(TAG, "no match found");

					CandidateDetail candidate = new CandidateDetail();
					// Id "0" is the value callers receive when no candidate was identified.
					candidate.setId("0");
					if (serviceCallbacks != null) {
						Log.i(TAG, "do callback");
						serviceCallbacks.LoadCandidata(candidate);

					}
				} else {
					Log.i(TAG, "match found " + selectedcandidate.get_id());
					File dbstring = DbFileManager.dynamicDbfile();

					// A new helper is opened on the current database file for each match.
					CandidateDetail candidate = new DradeTixOpenHelper(
							dbstring.getAbsolutePath())
							.getCandidateDetail(selectedcandidate.get_id());

					if (serviceCallbacks != null) {

						Log.i(TAG, "do callback");

						long start1 = SystemClock.elapsedRealtime();
						// The callback gets the candidate first. attn is then filled with the exam
						// number and name so that markAttendance stores them. Attendance is
						// written only when a callback is registered.
						serviceCallbacks.LoadCandidata(candidate);
						attn.setExamnumber(candidate.getExamNum());
						attn.setCandidateName(candidate.getName());
						Global.getInstance().setCandidateName(
								candidate.getName());

						markAttendance(attn, candidate);

						long duration1 = SystemClock.elapsedRealtime() - start1;
						Log.i(TAG, "Query candidate data duration -"
								+ (duration1 / 1000) + "s");

					} else {
						Log.d(TAG, "callback null");
					}

				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// The caller is told that no candidate was taken, so it asks for another try.
				CandidateDetail candidate = new CandidateDetail();
				candidate.setId("0");
				if (serviceCallbacks != null) {
					serviceCallbacks.LoadCandidata(candidate);
				}
			}

		} else {

			Toast.makeText(getApplicationContext(),
					"No finger data found in this center", Toast.LENGTH_SHORT)
					.show();
			Log.i(TAG, "No finger data found in this center");

		}

	}

	/**
	 * Writes one attendance record for attn's subject code, using the candidate's registered
	 * subjects. It then asks toastHandlers, with code 3, to show "Attendance taken".
	 */
	public void markAttendance(Attendance attn, CandidateDetail can) {
		ArrayList<Subject> subs = (ArrayList<Subject>) can
				.getRegisteredSubjectDetails();
		File dbstring = DbFileManager.dynamicDbfile();
		// mark attendance
		new DradeTixOpenHelper(dbstring.getAbsolutePath())
				.markAttendanceAttendanceRecord(attn, subs, attn.getSubjectCode());
		Log.e(TAG, "attendance taken");
		// The toast goes through toastHandlers, so it is shown on that handler's thread even when
		// markAttendance runs on another thread.
		Message msg = new Message();
		msg.what = 3;
		toastHandlers.sendMessage(msg);

	}

	/**
	 * Created along with the service on the main thread, so worker threads can show toasts through
	 * it. It handles codes 0 to 3; any other code does nothing.
	 */
	private Handler toastHandlers = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(FleetBioService.this, "Loading finger data",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(FleetBioService.this, "Finger data loaded",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(FleetBioService.this, "No Finger data found",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(FleetBioService.this, "Attendance taken",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Gives clients in the same process direct access to this service instance, so they can call
	 * Verify, LoadFingers and setCallbacks.
	 */
	public class LocalBinder extends Binder {
		public FleetBioService getService() {
			return FleetBioService.this;
		}
	}

	/*
	 * Loads the finger templates of the given centre code.
	 */

	public void LoadFingers(String id, int MatchingType, String centreCode) {

		// Loading runs on its own thread, so a caller on the UI thread is not blocked; its toasts
		// go through handlers on the main thread. The id parameter is unused by
		// loadFingerTemplates.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message m3 = new Message();

					// Clears the current list object, which may be the one a caller passed into
					// Verify, before the field is pointed at the newly loaded list.
					candidateFingerScore.clear();
					Log.i(TAG, "Start loading finger template");

					long start_time = SystemClock.elapsedRealtime();

					candidateFingerScore = loadFingerTemplates(id,
							MatchingType, centreCode);
					int size = candidateFingerScore.size();
					long duration = SystemClock.elapsedRealtime() - start_time;
					Log.i(TAG, " fingerdata loading Duration: " + duration
							+ "ms");
					Log.i(TAG, "no of fingertemplate: " + size);

					// Both branches mark the templates as loaded; only the toast differs, with
					// code 1 for some templates and code 2 for none.
					if (candidateFingerScore.size() != 0) {
						setFingerTemplatesLoaded(true);
						m3.what = 1;
						toastHandlers.sendMessage(m3);
					} else {
						setFingerTemplatesLoaded(true);
						m3.what = 2;
						toastHandlers.sendMessage(m3);
					}
				} catch (Exception e) {
					// The error toast is posted to the main-thread handler because this code runs
					// on the worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									"An error occurred", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * A Thread subclass that repeats the loading work with its own fields. Inside run, calls to
	 * loadFingerTemplates resolve to this class's overloads, not the service's.
	 */
	class LoadingFingerTemp extends Thread {
		String centerid, centreCode;
		int MatchingType;

		/**
		 * With this constructor, MatchingType stays 0 and centreCode stays null.
		 */
		public LoadingFingerTemp(String centerid) {
			this.centerid = centerid;
		}

		public LoadingFingerTemp(String CenterID, int MatchingType,
				String centreCode) {
			this.centerid = CenterID;
			this.MatchingType = MatchingType;
			this.centreCode = centreCode;
		}

		@Override
		public void run() {

			try {

				Message m3 = new Message();

				candidateFingerScore.clear();
				Log.i(TAG, "Start loading finger template");

				Toast.makeText(getApplicationContext(), "template thread",
						Toast.LENGTH_SHORT).show();

				long start_time = SystemClock.elapsedRealtime();
				candidateFingerScore = loadFingerTemplates(centerid,
						MatchingType, centreCode);
				int size = candidateFingerScore.size();
				long duration = SystemClock.elapsedRealtime() - start_time;
				Log.i(TAG, " fingerdata loading Duration: " + duration + "ms");
				Log.i(TAG, "no of fingertemplate: " + size);

				if (candidateFingerScore.size() != 0) {
					setFingerTemplatesLoaded(true);
					m3.what = 1;
					toastHandlers.sendMessage(m3);
				} else {
					setFingerTemplatesLoaded(true);
					m3.what = 2;
					toastHandlers.sendMessage(m3);
				}
			} catch (Exception e) {

				Log.e(TAG, e.getMessage(), e);

			}
		}

		@Deprecated
		private List<CandidateFingerScore> loadFingerTemplates(String ceterid) {

			File path = new File(DbFileManager.getFingerTemplateFolder(),
					File.separator + ceterid);

			List<CandidateFingerScore> candList = NueroFleetUtil
					.getFingerTemplates(path);
			return candList;
		}

		/**
		 * MatchingType appears only in the log line; the list always comes from centreCode. The
		 * count of templates is then broadcast.
		 */
		private List<CandidateFingerScore> loadFingerTemplates(
				String CenterID, int MatchingType, String centreCode) {

			Log.i(TAG, "template path: "
					+ DbFileManager.getFingerTemplateFolder(MatchingType)
					+ " - Matching Type :" + MatchingType);
			List<CandidateFingerScore> candList = null;

			Log.i(TAG, "getFingerTemplates() - Crossmatch");
			candList = NueroFleetUtil.getFingerTemplates(centreCode);

			int count = candList.size();

			// Broadcast count
			Intent intent = new Intent();
			// Sent with LocalBroadcastManager, so only receivers in this app's process that
			// registered for this action get the count.
			intent.setAction("com.telsano.dradetix.FINGERPRINT_TEMPLATES_LOADED");
			intent.putExtra("count", count);
			LocalBroadcastManager.getInstance(getApplicationContext())
					.sendBroadcast(intent);

			return candList;
		}

	}

	Intent intent;

	/**
	 * Returns at once; the CSV export runs on its own thread.
	 */
	public void publishAttendance() {
		attendanceToCsv attendance = new attendanceToCsv();
		attendance.start();
	}

	/**
	 * The overload LoadFingers uses. It does the same as the inner class's version and also posts
	 * a toast to the main thread.
	 */
	private List<CandidateFingerScore> loadFingerTemplates(String CenterID,
			int MatchingType, String centreCode) {

		Log.i(TAG, "template path: "
				+ DbFileManager.getFingerTemplateFolder(MatchingType)
				+ " - Matching Type :" + MatchingType);

		Log.i(TAG, "getFingerTemplates() - Crossmatch");
		List<CandidateFingerScore> candList = NueroFleetUtil
				.getFingerTemplates(centreCode);

		int count = candList.size();

		// Broadcast count
		Intent intent = new Intent();
		intent.setAction("com.telsano.dradetix.FINGERPRINT_TEMPLATES_LOADED");
		intent.putExtra("count", count);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "it got here",
						Toast.LENGTH_SHORT).show();
			}
		});
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(intent);

		return candList;
	}

	class attendanceToCsv extends Thread {

		@Override
		public void run() {
			super.run();

			File dbstring = DbFileManager.dynamicDbfile();

			List<Attendance> attendancelist = new DradeTixOpenHelper(
					dbstring.getAbsolutePath()).getAttendanceList();

			// When there is no attendance, no file is written, and any earlier CSV is left in
			// place.
			if (attendancelist.size() > 0) {
				File file = new File(DbFileManager.getDatabaseFolder(),
						File.separator + "AttendanceList.csv");
				try {
					// Deleting and recreating the file means each export starts from an empty
					// file, holding only the current rows.
					if (file.exists()) {
						file.delete();
						file.createNewFile();
					} else {
						file.createNewFile();
					}

					// The header order matches the order of the fields in each data row written
					// below.
					String[] colums = new String[] { "Id", "Stateid",
							"SubjectCode", "ExamNumber", "CentreCode",
							"Logdate" };

					CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
					csvWrite.writeNext(colums);

					Log.i(TAG, "Attendance List Creation started");

					for (Attendance item : attendancelist) {

						String[] data = { item.getId().toString(),
								item.getStateid(), item.getSubjectCode(),
								item.getExamnumber(), item.getCentercode(),
								item.getLogdate() };

						csvWrite.writeNext(data);
					}

					// Closing the writer flushes the buffered rows to the file.
					csvWrite.close();

					Log.i(TAG, "Attendance List Creation ended");

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

}
