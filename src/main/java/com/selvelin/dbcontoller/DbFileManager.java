/*
 * Decides where the app keeps its data on external storage and which service addresses and device
 * identifiers it reports. createInitializationFolders must run first: it picks the storage root
 * and creates the app, database, passport, ANSI finger-template and malpractice folders. Every
 * folder helper except defaultDbfile resolves against the root it stored. The URL helpers return
 * fixed strings, two of them overridable through system properties. getDeviceId fills a
 * DeviceTracker from the telephony service and the build serial.
 */
package com.selvelin.dbcontoller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.selvelin.main.SplashScreenActivity;

import java.io.File;
import java.util.Calendar;

/**
 * Static helpers for the app's folders on external storage. Most paths are built from
 * externaldir2, which only createInitializationFolders sets.
 */
public final class DbFileManager {
	
	static final String TAG = DbFileManager.class.getSimpleName();

	public static final String APPLICATION_DATABASE_FOLDER = "DradeTixApp";
	public static final String DATABASE_FOLDER = "Databases";
	public static final String DATABASE_EXTENSION =".db3";
	public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";
	public static final String FINGERS_FOLDER = "FingerTempate";
	public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
	public static final String MALPRACTICE_FOLDER = "Malpractice";
	public static final String CONFIG_FILE = "config.txt";
	public static final int MATCHING_TYPE_CROSSMATCH=1;
	public static final int MATCHING_TYPE_NEUROTECHNOLOGY=2;
	
	static File externaldir = Environment.getExternalStorageDirectory();
	static String dbpath;
	static File externaldir2;
	static String dbname;
	static DbFileManager sInstance;
	static String seperator = File.separator;
	
	private DbFileManager() {
	}
	
	/**
	 * Lazily creates one instance under the class lock; the object carries no state, since every
	 * field of the class is static.
	 */
	public static synchronized DbFileManager getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new DbFileManager();
		}
		return sInstance;
	}
	
	public static String defaultDbfile(){
		// Lives under Android/DradeTixApp, not under the Databases folder that
		// getDatabaseFolder returns.
		File extfolder=new File(Environment.getExternalStorageDirectory(),File.separator+"Android"+File.separator+APPLICATION_DATABASE_FOLDER);
		// Built from the primary external storage directory on each call, independent of
		// externaldir2, so it ignores whether the removable card was chosen.
		String dbstring=extfolder.getAbsolutePath()+File.separator+"FleetBio2.db3";
		return dbstring;
	}
	
	public static File dynamicDbfile(){
		StateDetail.getStateDetail("");
		// Resolves to null/DradeTixApp/Databases/fulldb.db3-style paths if
		// createInitializationFolders has not run yet, because externaldir2 is still null.
		File dbfile=new File(getDatabaseFolder(),File.separator+"fulldb"+DATABASE_EXTENSION);
		return dbfile;
	}

	// Uses the removable card when present, otherwise the primary external storage.
	public static boolean createInitializationFolders() {
		
		File appfolder,dbfolder,ppfolder,fingertempfolder;

		File malpracticeFolder;
		
		String SlotCard1="/storage/sdcard1";
		File sdcard1 = new File(SlotCard1);
		// On the card branch, folders are created one level at a time with mkdir, parent before
		// child, so the app folder exists before its subfolders are attempted; mkdir results are
		// not checked.
		if (sdcard1.exists()){
			externaldir2 = new File(SlotCard1);
			appfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER);
			if(!appfolder.exists())
				appfolder.mkdir();
			dbfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+DATABASE_FOLDER);
			if(!dbfolder.exists())
				dbfolder.mkdir();
			ppfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+STUDENT_IMAGE_FOLDER);
			if(!ppfolder.exists())
				ppfolder.mkdir();
			// Only the ANSI template folder is created; the FINGERS_FOLDER path that
			// getFingerTemplateFolder returns is not created here.
			fingertempfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+FINGERS_ANSI_FOLDER);
			if(!fingertempfolder.exists())
				fingertempfolder.mkdir();
			malpracticeFolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+MALPRACTICE_FOLDER);
			if(!malpracticeFolder.isDirectory())
			{
				malpracticeFolder.mkdir();
			}
		}
		else {
			externaldir2 = Environment.getExternalStorageDirectory();
			appfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER);

			if(!appfolder.exists())
				appfolder.mkdirs();
			dbfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+DATABASE_FOLDER);

			if(!dbfolder.exists())
				dbfolder.mkdirs();
			ppfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+STUDENT_IMAGE_FOLDER);

			if(!ppfolder.exists())
				ppfolder.mkdirs();
			fingertempfolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+FINGERS_ANSI_FOLDER);

			if(!fingertempfolder.exists())
				fingertempfolder.mkdirs();
			malpracticeFolder=new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+MALPRACTICE_FOLDER);
			if(!malpracticeFolder.isDirectory())
			{
				malpracticeFolder.mkdirs();
				// Shown only when the malpractice folder did not yet exist; it needs
				// SplashScreenActivity.contxt set and, as with any Toast, must run on a thread
				// with a Looper.
				Toast.makeText(SplashScreenActivity.contxt, "Database is created in device internal Storage",Toast.LENGTH_LONG).show();
			}
		}

		// Success means only that the app folder exists; failures on the subfolders are not
		// reported.
		return appfolder.exists();
	}

	public static boolean CheckIfDeviceDateSet()
	{
		Calendar c = Calendar.getInstance();
		Log.d(TAG, "current device date : " + c.get(Calendar.YEAR));
		// Only the year is compared, so a clock showing year 2017 gives false and any date in 2018
		// or later gives true.
		if (c.get(Calendar.YEAR) < 2018){
			return false;
		}else{
			return true;
		}
	}

	
	public static File getDatabaseFolder(){
		// If externaldir2 is still null, java.io.File uses the child string alone, giving an
		// absolute path at the filesystem root; the trailing separator is dropped when the path is
		// normalised.
		return new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+DATABASE_FOLDER+seperator);
	}
	
	public static String fetchDynamicPixDbfile(String name){
		// /DradeTixApp/Databases/StudentPassport
		String dbpath =new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+DATABASE_FOLDER+seperator+STUDENT_IMAGE_FOLDER).getAbsolutePath();
		// For name "abc" this gives <root>/<app folder>/Databases/StudentPassport/abc.db3. That
		// folder sits under Databases, unlike getPassportFolder's, and createInitializationFolders
		// does not create it.
		String filename=dbpath+seperator+name+DATABASE_EXTENSION;
		return filename;
	}
	
	public static File getFingerTemplateFolder(){
		return new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+FINGERS_FOLDER+seperator);
	}
	public static File getMalpracticeFolder(){
		return new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+MALPRACTICE_FOLDER+seperator);
	}
	
	public static File getFingerTemplateFolder(int MatchingType){
		File file = null;
		// Type 1 selects the ANSI template folder and type 2 the FINGERS_FOLDER one; any other
		// value, such as 0 or 3, returns null, so callers must check the result.
		switch (MatchingType)
		{
			case MATCHING_TYPE_CROSSMATCH:
				file =new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+FINGERS_ANSI_FOLDER+seperator);
				Log.i(TAG, "Loading finger data for Crossmatch -" + file.getPath());
				break;
			case MATCHING_TYPE_NEUROTECHNOLOGY:
				file =new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+FINGERS_FOLDER+seperator);
				Log.i(TAG, "Loading finger data for NT -" + file.getPath());
				break;
			default:
				break;
		}
		return file;
	}
	
	public static File getPassportFolder(){
		return new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+STUDENT_IMAGE_FOLDER+seperator);
	}
	
	public static File getConfigFile(){
		return new File(externaldir2,seperator+APPLICATION_DATABASE_FOLDER+seperator+CONFIG_FILE);
	}
	/**
	 * The property is read on every call, so setting it later still takes effect on the next
	 * request.
	 */
	public static String GetAttendanceServiceURL()
	{
		// The system property of this name points the app at another server.
		return System.getProperty("attendance.service.url", "http://192.168.11.4/waecapi/");
	}

	public static String GetMalpracticeServiceURL()
	{
		// Unlike the other two URL helpers, no system property can override this one.
		return "http://exam-sync.example/AttendnceSynchService/SynchMalpracticeList";
	}


	public static String GetDeviceTrackerServiceURL()
	{
		return System.getProperty("devicetracker.service.url", "http://device-tracker.example/BiometricDeviceTracker/SynchDeviceDetail");
	}

		public static DeviceTracker getDeviceId(Context contxt)
	{
		// Only Deviceid and DeviceSerialNo are filled; every other DeviceTracker field keeps its
		// default of null or 0.
		DeviceTracker devtrack=new DeviceTracker();
		// From M onward the phone-state permission is checked at runtime. If it is denied, both
		// fields are left null and no error is raised; from Q on, the system refuses the device
		// id to ordinary apps, and it stays null too.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (contxt.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				try {
					// A SecurityException here is swallowed, so the serial below is still set
					// while the device id stays null.
					devtrack.setDeviceid(((TelephonyManager) contxt.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId());
				} catch (SecurityException e) {
				}
				devtrack.setDeviceSerialNo(android.os.Build.SERIAL);
			}
		}else
		{
			// Below M there is no try block, so a SecurityException from getDeviceId propagates to
			// the caller.
			devtrack.setDeviceid(((TelephonyManager) contxt.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId());
			devtrack.setDeviceSerialNo(android.os.Build.SERIAL);
		}
		return devtrack;

	}
}
