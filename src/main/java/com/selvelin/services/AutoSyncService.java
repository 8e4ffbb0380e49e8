/*
 * Started service that, each time it is created, runs one attendance upload and one malpractice
 * upload as AsyncTasks, with no timer and no connectivity check. The attendance task splits
 * unsynced records into batches of ten with AttendanceExportService.split and posts each batch
 * through Retrofit, flagging its rows and storing the current time as the last sync date on a 2xx
 * reply. The malpractice task posts one record with its images per request and marks both synced
 * on success. Each task then posts a count to synchHander, which shows it as a toast on the main
 * thread.
 */
package com.selvelin.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.dbcontoller.AttendanceList;
import com.selvelin.dbcontoller.AttendanceRecord;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.ExamRecordForSyn;
import com.selvelin.dbcontoller.MalpracticeImageModel;
import com.google.gson.Gson;
import com.renladex.MalpracticeApiRequest;
import com.renladex.RetrofitClient;
import com.renladex.RetrofitProxyService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AutoSyncService  extends Service {
	
	public Context context = this;
	int counter;
	public static Runnable runnable = null;
	public java.util.logging.Handler handler = null;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so binding yields no interface; the work runs from onCreate.
		return null;
	}
	@Override
	public void onCreate() {
		// Work starts only in onCreate, so another start request while the service is alive runs
		// nothing, as onStart is empty.
		startAttenSyn();
		startMalSyn();
		
	
	}
	
	@Override
	public void onDestroy() {

	}
	@Override
	public void onStart(Intent intent, int startid) {
		
		
	}
	
	/**
	 * Created on the main thread during construction; background tasks post counts here so Toast
	 * runs on that thread, what 1 for attendance and 2 for malpractice.
	 */
	Handler synchHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Handle Attendance sync
				int count = msg.arg1;
				Toast.makeText(getApplicationContext(), count + " Attendance record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
				
				
				
				break;
			case 2:
				// Handle Malpractice sync
				int pcount = msg.arg1;
				Toast.makeText(getApplicationContext(), pcount + " Malpractice record(s) has been sent to remote server", Toast.LENGTH_SHORT).show();
				
				break;
			default:
				break;
			}
		}
	};
	
	
	public void startAttenSyn() {
			// A fresh AsyncTask each time, since one instance can be executed only once.
			AttendanceTask attendanceTask = new AttendanceTask();
			attendanceTask.execute();
	}
	
	public void startMalSyn() {
			MalpracticeTask malpracticTask = new MalpracticeTask();
			malpracticTask.execute();
	}
	
	class AttendanceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... urls) {
			try {
				Log.i("log", "doAttendanceMigrationTask");

				File dbstring = DbFileManager.dynamicDbfile();
				DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());

				// Get Attendance records not synched yet
				List<AttendanceRecord> attendees = dradeTixOpenHelper.getAttendanceRecordList();
				
				if (attendees != null) {
					
					// Reuses the static helper from the other service: batches of at most 10, one
					// POST each.
					List<List<AttendanceRecord>> SplitList = AttendanceExportService.split(attendees, 10);
					Log.d("log", "Split list size : " + SplitList.size());
					
					// Counts records read, not records accepted; when no list comes back it keeps
					// its earlier value, 0 at first.
					counter = attendees.size();
					for (final List<AttendanceRecord> sl : SplitList) {
						Log.d("log", "Splitlist count - " + counter);

						// Setting up request objects
						final AttendanceList attenList = new AttendanceList();
						attenList.setAttendances(sl);
						
						String itemsString = new Gson().toJson(attenList);
						Log.e(AttendanceExportService.class.getName()  , itemsString);
						
						// enqueue returns at once, so every batch is in flight together and each
						// reply is handled separately.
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
												// Only a 2xx reply flags the batch; a failed batch
												// stays unflagged.
												if (response.isSuccessful()) {
													
												try{
													for (AttendanceRecord att : sl) {
														new DradeTixOpenHelper(dbstring.getAbsolutePath())
																.flagSynchItem(att.getId());
													}
														
													Date d = Calendar.getInstance().getTime();
														
													// Same pattern AttendanceExportService.startTimer
													// parses to decide whether to schedule its
													// attendance timer.
													SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
													String currentData = sdf.format(d);
														
													new DradeTixOpenHelper(dbstring.getAbsolutePath())
										   			.SaveCurrentSyncDate(currentData);

													} catch (Exception e) {
														Log.e("log", e.getMessage(), e);
													}
}
											}

											@Override
											public void onFailure(
													Call<ResponseBody> call,
													Throwable t) {
												Log.d("response", "response", t);
											}
										});

					}
				}

				// Sent right after queueing and before any reply, so the toast shows records read,
				// not records acknowledged.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = counter;
				synchHander.sendMessage(msg);

			} catch (Exception e) {
				Log.e("error", e.getMessage(), e);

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
				Log.i("log", "doMalpracticeTask");
				File dbstring = DbFileManager.dynamicDbfile();

				DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbstring.getAbsolutePath());
				List<MalpracticeApiRequest> record = dradeTixOpenHelper.getMalpracticeRecord(0);
				
				
					int count = 0;
					if (record != null) {
						count = record.size();
						for (int i = 0; i < record.size(); i++) {
						// Copied into a local so the callback still has this record's id after the
						// loop moves on.
						int id = record.get(i).getId();
		            	List<MalpracticeImageModel> malpracticeImages = dradeTixOpenHelper
		            			.malpracticeImageListFunction(id);
		            
		            	final ExamRecordForSyn examRec = new ExamRecordForSyn();
		            	
		            
		            	// Each request holds one pending record together with its images. N pending
		            	// records make N requests.
		            	examRec.setMalpractices(record.subList(i, i + 1));
		            	
		            	// An empty image list is sent as null instead.
		            	if ( malpracticeImages.size() != 0 ) {
		          	    		examRec.setMalpracticeImages(malpracticeImages);
		            	} else {
		            		examRec.setMalpracticeImages(null);
		            	}
		            		
						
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
														// marked synced by id; on failure nothing changes
														// and only a log is written.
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

						// count is posted before any reply arrives and stays 0 when no list is
						// returned.
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = count;
						synchHander.sendMessage(msg);
						

				
			} catch (Exception e) {
				Log.e("log", e.getMessage(), e);

			}

			return null;
		}

		protected void onPostExecute() {

		}
	}
}
