/*
 * Shows a splash layout at launch, records device identifiers, loads settings into a shared holder
 * and starts background services before opening the main menu. onCreate first reads the app
 * version and fills the static devTrack, asking for phone-state and storage permissions on Android
 * M and later. The permission callback then runs DeviceTrackerTask, which posts a device record to
 * a web service. If the initialization folders are ready and the device-date check passes,
 * FleetBioService starts and the menu opens after a delay; otherwise a cancelable warning dialog
 * is shown. In both cases settings are loaded from the database, and AutoSyncService starts when a
 * network is active.
 */
package com.selvelin.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.DeviceTracker;
import com.selvelin.dbcontoller.Global;
import com.selvelin.dbcontoller.SettingsDetail;
import com.selvelin.services.AttendanceExportService;
import com.selvelin.services.AutoSyncService;
import com.selvelin.services.FleetBioService;
import com.selvelin.services.WebServiceUtil;
import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

    private static int SPLASH_TIME_OUT = 5000;
    /**
     * Filled in onCreate; DeviceTrackerTask sends it with the device record and stores it in the
     * "Versions" preferences.
     */
    String appver = "";
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Replaced with a new instance on every pgetDeviceId call, so its IDs are empty until
     * permissions are found granted or the grant callback fills them.
     */
    public static DeviceTracker devTrack;
    Handler malpracticeSyncHandler;
    private AttendanceExportService attService;
    FleetBioService mService;
    boolean mBound = false;
    public static Context contxt;
    /**
     * One request code covers all three permissions asked for together, and it is matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appver = getAppVersion(this);
        // The application context, so the static field does not keep this activity after finish().
        contxt = getApplicationContext();
        // The permission request does not block, so onCreate goes on and the splash timer starts
        // whatever the user answers.
        pgetDeviceId();
        setContentView(R.layout.activity_splashscreen);

        malpracticeSyncHandler = new Handler();
        // The date check runs only if the folders were created, because && short-circuits; either
        // check failing leads to the warning dialog and the menu is never opened.
        if (DbFileManager.createInitializationFolders() && DbFileManager.CheckIfDeviceDateSet()) {
             Intent serviceIntent = new Intent(this, FleetBioService.class);
            startService(serviceIntent);

                // After SPLASH_TIME_OUT (5000 ms) the menu opens and this activity finishes, so
                // the splash cannot be returned to with Back; leaving by Back before then opens
                // nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        Intent intent = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, SPLASH_TIME_OUT);


        }else {
            // The dialog has no buttons, so it is closed only by cancelling it, for example with
            // Back, which finishes the activity.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Device date is not set");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Warning!");
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        // Runs after either branch, so settings are loaded into Global even when the date check
        // failed.
        DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(DbFileManager.dynamicDbfile().getAbsolutePath());
        SettingsDetail settingsDetail = dradeTixOpenHelper.getSetting();
        Global.getInstance().setSetting(settingsDetail);

        // Only tests that an active network exists, not that it can reach the server.
        if (isNetworkConnected()) {
            Intent serviceIntentNew = new Intent(this, AutoSyncService.class);
            startService(serviceIntentNew);
        }
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup throws; the result is logged
     * in both cases.
     */
    public static String getAppVersion(Context context) {

        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);


        }
        Log.i("Application.Version", version);
        return version;

    }

    /**
     * Below Android M permissions are granted at install, so the ID is read straight from
     * TelephonyManager; on M and later it is read only once all three permissions are held.
     */
    public void pgetDeviceId() {
        devTrack = new DeviceTracker();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPhoneStatePermission = PackageManager.PERMISSION_DENIED;
            int writeExternalStoragePermission = PackageManager.PERMISSION_DENIED;
            int readExternalStoragePermission = PackageManager.PERMISSION_DENIED;

            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                readPhoneStatePermission = PackageManager.PERMISSION_GRANTED;
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                writeExternalStoragePermission = PackageManager.PERMISSION_GRANTED;
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                readExternalStoragePermission = PackageManager.PERMISSION_GRANTED;
            }
            // The sum is PERMISSION_GRANTED (0) only when all three are granted
            if ((readPhoneStatePermission + writeExternalStoragePermission + readExternalStoragePermission) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which fills devTrack and
                // starts the tracker upload.
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_PHONE_STATE);

            } else {
                // The ID is taken from DbFileManager rather than TelephonyManager on this path.
                devTrack.setDeviceid(DbFileManager.getDeviceId(this).getDeviceid());
                devTrack.setDeviceSerialNo(Build.SERIAL);

            }
        } else {
            TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            devTrack.setDeviceid(tManager.getDeviceId());
            devTrack.setDeviceSerialNo(Build.SERIAL);

        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // Only the first result, READ_PHONE_STATE, is checked; the storage results do not
                // change the branch. An empty array, as when the request is interrupted, shows the
                // denial toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DeviceTrackerTask devtrak = new DeviceTrackerTask();
                    // The task reads the IDs itself from DbFileManager, so starting it before
                    // devTrack is filled does not matter; it is started only from this callback.
                    devtrak.execute();
                    devTrack.setDeviceid(DbFileManager.getDeviceId(this).getDeviceid());
                    devTrack.setDeviceSerialNo(Build.SERIAL);

                } else {
                    Toast.makeText(SplashScreenActivity.this, "READ_PHONE_STATE permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * getSystemService is cast without a null check, so this assumes the connectivity service is
     * present.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Builds a DeviceTracker on a background thread from the app version, current time, device
     * IDs, client code and database version, then posts it to the tracker URL and logs the
     * outcome.
     */
    class DeviceTrackerTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... urls) {

            SharedPreferences.Editor edit = getSharedPreferences("Versions", MODE_PRIVATE).edit();

            Log.i(TAG, "doAttendanceDeviceTrackerTask");

            Calendar cal = Calendar.getInstance();
            // Milliseconds follow the seconds after a colon, giving a value like HH:mm:ss:SSS at
            // the end.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            String datenow = dateFormat.format(cal.getTime());

            DeviceTracker devtr = new DeviceTracker();
            devtr.setAppversion(appver);
            // The recorded install date is the moment this task runs, that is, right after
            // permissions are granted.
            devtr.setAppInstalledDate(datenow);
            devtr.setDeviceid(DbFileManager.getDeviceId(getApplicationContext()).getDeviceid());
            devtr.setDeviceSerialNo(DbFileManager.getDeviceId(getApplicationContext()).getDeviceSerialNo());
            devtr.setClient(getResources().getString(R.string.client_code));
            try {
                try {
                    File dbevent = DbFileManager.dynamicDbfile();
                    DradeTixOpenHelper dradeTixOpenHelper = new DradeTixOpenHelper(dbevent.getAbsolutePath());
                    // A null tracker row leaves dbversion unset and the preferences unwritten, but
                    // the record is still posted.
                    DeviceTracker devtrak = dradeTixOpenHelper.getDeviceTracker();

                    if (devtrak != null) {
                        devtr.setDbversion(devtrak.getDbversion());

                        // The app's and the database's own versions, which the menu shows.
                        edit.putString("app", appver);
                        edit.putString("db", devtrak.getDbversion());
                        // apply() writes the preferences asynchronously, so the task does not wait
                        // on disk.
                        edit.apply();
                    }
                } catch (Exception ex) {

                    Log.e(TAG, ex.getMessage(), ex);
                    // On any database failure the record is still sent, marked with a database
                    // version of "0.0.0".
                    devtr.setDbversion("0.0.0");
                }
                if (devtr != null) {
                    JSONObject res = WebServiceUtil.postDeviceTrackerToWebService(SplashScreenActivity.this, DbFileManager.GetDeviceTrackerServiceURL(), devtr);
                    if (res != null) {
                        // A positive "Message" counts as success; a missing or non-numeric value
                        // makes getInt throw JSONException, which is caught and logged below. A
                        // null response skips this logging.
                        int response = res.getInt("Message");

                        if (response > 0) {
                            Log.i(TAG, "Devce tracker synch successfull.");

                        } else {
                            Log.i(TAG, "Devce tracker synch unsuccessfull.");
                        }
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
