/*
 * Background service that uploads locally stored attendance records and sends a device tracker
 * record to a remote server, using two java.util.Timer schedules started in onCreate. The
 * attendance timer is scheduled only when onCreate runs between 11:00 and 14:59 and the stored
 * last-sync time is at least 13 whole hours old; its task then fires every two hours, while the
 * device tracker task fires at once and then daily. Each timer task checks connectivity and
 * launches an AsyncTask that reads the database through DradeTixOpenHelper on a worker thread.
 * Attendance batches, and malpractice records when doAttendanceMalpracticeTask is called, go out
 * through asynchronous Retrofit calls whose success callbacks mark rows synced, and synchHander
 * shows the counts as toasts on the main thread.
 */
package com.selvelin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.dbcontoller.AttendanceList;
import com.selvelin.dbcontoller.AttendanceRecord;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.dbcontoller.ExamRecordForSyn;
import com.selvelin.dbcontoller.MalpracticeImageModel;
import com.google.gson.Gson;
import com.renladex.MalpracticeApiRequest;
import com.renladex.RetrofitClient;
import com.renladex.RetrofitProxyService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AttendanceExportService extends Service {
	private static final String TAG = AttendanceExportService.class
			.getSimpleName();

	final Handler handler = new Handler();
	Timer timer;
	TimerTask timerTask;
	Timer deviceTrackerTimer;
	TimerTask deviceTrackerTimerTask;
	Handler attendanceSynchHander;
	/**
	 * Number of attendance records read by the latest AttendanceTask; written on the worker thread
	 * and copied into the toast message.
	 */
	int counter;

	private final IBinder mBinder = new LocalAttSrvBinder();
	private ServciceCallback serviceCallbacks;

	RetrofitProxyService retrofitProxyService;

	/**
	 * Returned from onBind, so a client bound in the same process can cast the IBinder and call
	 * getService to reach this instance directly.
	 */
	public class LocalAttSrvBinder extends Binder {
		public AttendanceExportService getService() {
			return AttendanceExportService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// Both timers start when the service is created, so the attendance time window is checked
		// once per service creation, not on each start command.
		startTimer();
		startDeviceTrackerTimer();
		attendanceSynchHander = new Handler();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_REDELIVER_INTENT asks the system to recreate the service after it is killed and
		// deliver the last intent again; onCreate then checks the timers anew.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		// Cancelling stops future runs only; an AsyncTask already launched by a timer task keeps
		// running.
		timer.cancel();
		deviceTrackerTimer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void startTimer() {
		// set a new Timer
		timer = new Timer();

		Log.i(TAG, "startTimer");

		// initialize the TimerTask's job
		initializeTimerTask();

		Log.i(TAG, "schedule the time to run once, if time is between 10am or 2pm");
		File dbstring = DbFileManager.dynamicDbfile();
		DradeTixOpenHelper helper = new DradeTixOpenHelper(dbstring.getAbsolutePath());   
		
		Calendar cal = Calendar.getInstance();
		
		// Gets latest date stored in database to check when last migration
		// occurs
		String SyncDate = helper.GetLastSynchedDate();
		Log.d(TAG, "last sync date - " + SyncDate);

		// Must match the pattern passed to SaveCurrentSyncDate in AttendanceTask; a stored string
		// that this format cannot parse makes parse throw, the catch below logs it, and the
		// attendance timer is then not scheduled.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		try {
			Date sDate = format.parse(SyncDate);
			long different = cal.getTime().getTime() - sDate.getTime();
			
			long secondsInMilli = 1000;
			long minutesInMilli = secondsInMilli * 60;
			long hoursInMilli = minutesInMilli * 60;

			// Integer division truncates: a gap of 12 h 59 min gives 12 and fails the >12 test
			// below, while 13 h 5 min gives 13 and passes.
			long elapsedHours = different / hoursInMilli;
			int curHour = cal.get(Calendar.HOUR_OF_DAY);
			Log.d(TAG, "CurHour : " + curHour + " sync date difference in hours :" + elapsedHours + "hours");
			
			// run every 2hrs
			if(curHour>10 && curHour <=14 && elapsedHours>12){
				// First run 5000 ms after scheduling, then every 7,200,000 ms (2 h). Example:
				// created at 11:30 with the last sync 20 hours earlier, curHour 11 and
				// elapsedHours 20 pass, so runs start near 11:30:05 and repeat at 13:30, 15:30 and
				// onward, past 14:00, because the window is only tested here.
				timer.schedule(timerTask, 5000, 7200000); 
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void startDeviceTrackerTimer() {
		// Initailize the TimerTask's Job

		initializeDeviceTrackerTimerTask();

		// The task is built first so deviceTrackerTimerTask is non-null when schedule is called
		// below.
		deviceTrackerTimer = new Timer();
		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMili = hoursInMilli * 24;

		// Run For every 1 day
		try {
			// Delay 0 runs the tracker upload immediately, then again every 86,400,000 ms (24 h)
			// counted from the previous run's actual start.
			deviceTrackerTimer.schedule(deviceTrackerTimerTask, 0, daysInMili);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	public void initializeTimerTask() {

		timerTask = new TimerTask() {

			@Override
			public void run() {
				// An offline run is skipped, not retried; the next attempt comes one period later.
				if (isOnline()) {
					Log.i(TAG, "initializeTimerTask");
					doAttendanceMigrationTask();
				}
			}
		};
	}

	public void initializeDeviceTrackerTimerTask() {
		deviceTrackerTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (isOnline()) {

					Log.i(TAG, "initializeDeviceTrackerTimerTask");
					doDeviceTrackerTask();
				}
			}
		};

	}

	// Get attendances and setAttendances and send to remote server
	public void doAttendanceMigrationTask() {

		// A new AsyncTask per call, since an AsyncTask instance can be executed only once.
		AttendanceTask attendanceTask = new AttendanceTask();
		attendanceTask.execute();
	}

	// Get Malpractices records
	public void doAttendanceMalpracticeTask() {

		MalpracticeTask malpracticTask = new MalpracticeTask();
		malpracticTask.execute();
	}

	// Send device tracker data to Server
	public void doDeviceTrackerTask() {
		DeviceTrackerTask devtracktask = new DeviceTrackerTask();
		devtracktask.execute();

	}

	// To checks whether network service is available
	protected boolean isOnline() {
		// isConnectedOrConnecting also returns true while a connection is still being set up, so a
		// task may start before the network is usable.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			Log.i(TAG, "has network access");
			return true;
		}
		Log.i(TAG, "no network access");
		return false;
	}

	/**
	 * Built during field initialisation with no Looper argument, so it binds to the main thread
	 * that constructs the service; the background tasks post here so Toast is shown from that
	 * thread. what 1 carries an attendance count and what 2 a malpractice count, both in arg1.
	 */
	Handler synchHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Handle Attendance sync
				int count = msg.arg1;
				Toast.makeText(getApplicationContext(),
						count + " Attendance record(s) has been sent to remote server",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// Handle Malpractice sync
				int pcount = msg.arg1;
				Toast.makeText(getApplicationContext(), pcount + " Malpractice record(s) has been sent to remote server",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cuts list into consecutive subList views of targetSize items, the last one shorter: 25 items
	 * with size 10 give ranges 0-10, 10-20 and 20-25, and an empty list gives no chunks. The
	 * chunks share storage with list, so list must not be structurally changed while they are in
	 * use.
	 */
	public static <T> List<List<T>> split(List<T> list, int targetSize) {
		List<List<T>> lists = new ArrayList<List<T>>();
		for (int i = 0; i < list.size(); i += targetSize) {
			lists.add(list.subList(i, Math.min(i + targetSize, list.size())));
		}
		return lists;
	}

	class AttendanceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {
			try {

				Log.i(TAG, "doAttendanceMigrationTask");

				File dbstring = DbFileManager.dynamicDbfile();
				DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
				
				// Get Attendance records not synched yet
				List<AttendanceRecord> attendees = dradeTixOpenHelper.getAttendanceRecordList();
				
				if (attendees != null) {
					
					// Batches of at most 10 records, one POST per batch.
					List<List<AttendanceRecord>> SplitList = AttendanceExportService.split(attendees, 10);
					Log.d(TAG, "Split list size : " + SplitList.size());
					
					// Counts records read, not records the server accepts; when no list comes back
					// it keeps its earlier value.
					counter = attendees.size();
					for (final List<AttendanceRecord> sl : SplitList) {
						Log.d(TAG, "Splitlist count - " + counter);

						// Setting up request objects
						final AttendanceList attenList = new AttendanceList();
						attenList.setAttendances(sl);
						
						String itemsString = new Gson().toJson(attenList);
						Log.e(AttendanceExportService.class.getName()  , itemsString);
						
						// enqueue returns at once, so all batches are in flight together and their
						// replies arrive later in any order, each handled on its own.
						RetrofitClient
								.getClient()
								.create(RetrofitProxyService.class)
								.postAttendance(attenList)
								.enqueue(
										new retrofit2.Callback<ResponseBody>() {
											@Override
											public void onResponse(
													Call<ResponseBody> call,
													Response<ResponseBody> response) {
												Log.e(AttendanceExportService.class.getName()  ,response.message());
												// Only a 2xx reply flags the batch; a failed or
												// rejected batch stays unflagged in the database.
												if (response.isSuccessful()) {
													
												try{
													for (AttendanceRecord att : sl) {
														new DradeTixOpenHelper(dbstring.getAbsolutePath())
																.flagSynchItem(att.getId());
													}
														
													Date d = Calendar.getInstance().getTime();
														
													// Same pattern startTimer parses, so this stored
													// time decides the next 13-hour check.
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
													String currentData = sdf.format(d);
														
													new DradeTixOpenHelper(dbstring.getAbsolutePath())
										   			.SaveCurrentSyncDate(currentData);

													} catch (Exception e) {
														Log.e(TAG, e.getMessage(), e);
													}
}
											}

											@Override
											public void onFailure(
													Call<ResponseBody> call,
													Throwable t) {
												Log.d("response",
														"response", t);
											}
										});

					}
				}

				// Sent right after the batches are queued and before any reply, so the toast
				// reports records read rather than records acknowledged.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = counter;
				synchHander.sendMessage(msg);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);

			}

			return null;
		}

		protected void onPostExecute() {

		}
	}

	class MalpracticeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {

			try {

				Log.i(TAG, "doMalpracticeTask");
				File dbstring = DbFileManager.dynamicDbfile();
				
				DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
				List<MalpracticeApiRequest> record = dradeTixOpenHelper.getMalpracticeRecord(0);

				int count = 0;
				if (record != null) {
					count = record.size();
					for (int i = 0; i < record.size(); i++) {
					// Copied into a local so the callback below still has this record's id after
					// the loop moves on.
					int id = record.get(i).getId();
	            	List<MalpracticeImageModel> malpracticeImages = dradeTixOpenHelper
	            			.malpracticeImageListFunction(id);
	            
	            	final ExamRecordForSyn examRec = new ExamRecordForSyn();
	            	
	            
	            	// Every request carries one malpractice record and the images of its id. One post
	            	// is made per record.
	            	examRec.setMalpractices(record.subList(i, i + 1));
	            	
	            	// An empty image list is sent as null instead.
	            	if ( malpracticeImages.size() != 0 ) {
	          	    		examRec.setMalpracticeImages(malpracticeImages);
	            	} else {
	            		examRec.setMalpracticeImages(null);
	            	}
	            		
					String itemsString = new Gson().toJson(examRec);
					Log.e(AttendanceExportService.class.getName(), itemsString);
					
							RetrofitClient
									.getClient()
									.create(RetrofitProxyService.class)
									.postMalpractice(examRec)
									.enqueue(
											new retrofit2.Callback<ResponseBody>() {
												@Override
												public void onResponse(
														Call<ResponseBody> call,
														Response<ResponseBody> response) {

													// On a 2xx reply both the record and its images are
													// marked synced by id; otherwise nothing changes,
													// and onFailure only logs.
													if (response.isSuccessful()) {
														new DradeTixOpenHelper(dbstring.getAbsolutePath())
														.updateMalpracticeRecordSync(id);
														new DradeTixOpenHelper(dbstring.getAbsolutePath())
														.updateMalpracticeRecordImageSync(id);
													}
												}

												@Override
												public void onFailure(
														Call<ResponseBody> call,
														Throwable t) {
													Log.d("response",
															"malpractice", t);
												}
											});
						}
					}

					// Posted before any reply comes back; count stays 0 when no list is returned.
					Message msg = new Message();
					msg.what = 2;
					msg.arg1 = count;
					synchHander.sendMessage(msg);
					

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);

			}

			return null;
		}

		protected void onPostExecute() {

		}
	}

	class DeviceTrackerTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {

			Log.i(TAG, "doAttendanceDeviceTrackerTask");
			JSONObject res;
			int response;
			try {
				
				File dbstring = DbFileManager.dynamicDbfile();
				DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
				DeviceTracker devtrak = dradeTixOpenHelper.getDeviceTracker();

				// Without a stored tracker row nothing is posted; the returned JSON reply is read
				// here on the worker thread.
				if (devtrak != null) {
					res = WebServiceUtil.postDeviceTrackerToWebService(
							AttendanceExportService.this,
							DbFileManager.GetDeviceTrackerServiceURL(), devtrak);

					if (res != null) {
						// getInt throws JSONException when Message is missing or not numeric,
						// which the catch below logs; a positive value counts as success.
						response = res.getInt("Message");

						if (response > 0)
							Log.i(TAG, "Devce tracker synch successfull.");
						else
							Log.i(TAG, "Devce tracker synch unsuccessfull.");
					}
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);

			}

			return null;
		}

		protected void onPostExecute() {

		}
	}

}
