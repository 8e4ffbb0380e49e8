/*
 * Presents the app's start menu, whose buttons open malpractice capture, candidate verification or
 * exam-number search, and which shows the app and database versions in a label. Each navigation
 * button posts its screen switch to a Handler made on the UI thread, then starts the target
 * activity and finishes this one, so Back from the target does not land here. The version label is
 * filled once, during setup, from the "Versions" preferences. A helper here can refresh the
 * device-tracker row in the local database from the current device identity and app version.
 */
package com.example.selvelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.main.LaunchActivity;
import com.selvelin.main.SplashScreenActivity;
import com.selvelin.main.VerificationActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainMenuActivity extends Activity {
	private static final String TAG = MainMenuActivity.class.getSimpleName();
	Button btnmalpractice, btnverification, btnexamsearch, btnexit;
	/**
	 * Each Handler is created in initializeControls on the UI thread, so posted runnables run
	 * there after the click callback returns.
	 */
	Handler malpracticeHandler, verificationHandler, searchByExmnoHandler;
	TextView lblversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		initializeControls();
	}

	private void initializeControls() {
		lblversion = (TextView) findViewById(R.id.lblVersion);

		btnverification = (Button) findViewById(R.id.btnVerification);
		btnmalpractice = (Button) findViewById(R.id.btnMalpractice);

		btnexamsearch = (Button) findViewById(R.id.btnExamSearch);
		btnexit = (Button) findViewById(R.id.btnmenuexit);

		malpracticeHandler = new Handler();
		verificationHandler = new Handler();
		searchByExmnoHandler = new Handler();
		
		// Must follow the findViewById of lblversion, since showVersion writes into that label.
		showVersion();

		btnmalpractice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				malpracticeHandler.post(new Runnable() {

					@Override
					public void run() {
						Intent malpractice = new Intent(
								MainMenuActivity.this,
								CaptureMalpracticeActivity.class);
						startActivity(malpractice);
						// Finishing here removes the menu from the back stack; the capture
						// screen's Back handler starts a fresh menu instead.
						MainMenuActivity.this.finish();
					}
				});

			}
		});

		btnverification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verificationHandler.post(new Runnable() {

					@Override
					public void run() {
						Intent verification = new Intent(
								MainMenuActivity.this,LaunchActivity.class);
						startActivity(verification);
						MainMenuActivity.this.finish();

					}
				});

			}
		});

		btnexamsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchByExmnoHandler.post(new Runnable() {

					@Override
					public void run() {
						Intent searchbyexamno = new Intent(
								MainMenuActivity.this,
								VerificationActivity.class);
						// The "search" extra set to true is the only difference from a plain start
						// of VerificationActivity.
						searchbyexamno.putExtra("search", true);
						startActivity(searchbyexamno);
						MainMenuActivity.this.finish();
					}
				});
			}
		});

		btnexit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only closes the menu.
				MainMenuActivity.this.finish();
			}
		});

	}

	/**
	 * Loads the stored tracker row and the current device's identity. When a stored row exists and
	 * any compared field differs, it copies the current device id, serial number and
	 * string-resource app version onto that row, sets installed to 1 and stamps the current time,
	 * then writes it back. If no row is stored, nothing is inserted.
	 */
	private void initializeDeviceTracker() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss:SSS");
		String datenow = dateFormat.format(cal.getTime());

		DeviceTracker dbdevtrac = new DradeTixOpenHelper(
				DbFileManager.dynamicDbfile().getAbsolutePath())
				.getDeviceTracker();

		DeviceTracker devtrac = DbFileManager
				.getDeviceId(getApplicationContext());

		String appversion = getResources().getString(R.string.app_version);

		if (dbdevtrac != null) {
			if (dbdevtrac.getDeviceid() != devtrac.getDeviceid()
					|| dbdevtrac.getDeviceSerialNo() != devtrac
							.getDeviceSerialNo() || appversion != devtrac.getAppversion()) {
				dbdevtrac.setDeviceid(devtrac.getDeviceid());
				dbdevtrac.setDeviceSerialNo(devtrac.getDeviceSerialNo());
				dbdevtrac.setAppversion(appversion);
				dbdevtrac.setIsAppInstalled(1L);
				dbdevtrac.setAppInstalledDate(datenow);
				new DradeTixOpenHelper(DbFileManager.dynamicDbfile()
						.getAbsolutePath()).updateDeviceTracker(dbdevtrac);

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Shows two lines in the form "App_Version:-x" and "Db_Version:-y", from the versions the
	 * splash stored, else the installed app's version and "0.0.0.1". If reading preferences
	 * throws, the app version comes from SplashScreenActivity and the database version shows
	 * "0.0.0".
	 */
	private void showVersion() {
		String vers="";
		try {
			SharedPreferences prefs = getSharedPreferences("Versions", Context.MODE_PRIVATE);
			// The default version is computed on every call, even when "app" is stored, because
			// Java evaluates arguments before the call.
			String app=prefs.getString("app", SplashScreenActivity.getAppVersion(MainMenuActivity.this));
			String db=prefs.getString("db", "0.0.0.1");
			vers="App_Version:-"+app+"\nDb_Version:-" + db;
			lblversion.setText(vers);
		} catch (Exception e) {
			String app= SplashScreenActivity.getAppVersion(MainMenuActivity.this);
			String db="0.0.0";
			
			vers="App_Version:-"+app+"\nDb_Version:-" +db;

			lblversion.setText(vers);
		}

	}

}
