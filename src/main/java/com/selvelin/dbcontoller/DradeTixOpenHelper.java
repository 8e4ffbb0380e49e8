/*
 * Reads and writes an Android SQLite database for exam-day work. It covers lookup lists used for
 * selection screens, candidate records and photos, attendance records, and malpractice reports
 * with their image files, plus sync bookkeeping and a device-tracker row. Each instance holds one
 * SQLiteDatabase handle, opened read-write by a constructor. Most query methods close that handle
 * before they return, so an instance usually serves one call; a few write and image methods reopen
 * it from the stored path if it is closed. Sync works in two steps: read rows whose status flag is
 * 0, then set the flag to 1 with a timestamp.
 */
package com.selvelin.dbcontoller;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.example.selvelin.util.Common;
import com.telsano.neurotecfleet.NueroFleetUtil;
import com.renladex.MalpracticeApiRequest;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Every method here works on the single shared handle in db. A caller that needs a second query
 * after a method that closes the handle must create a new instance, unless the next method reopens
 * the handle itself.
 */
public class DradeTixOpenHelper {
	static final String TAG = DradeTixOpenHelper.class.getSimpleName();

	/**
	 * The open database handle. It stays null if the constructor fails to open the file. Most read
	 * methods call close() on it, which leaves the field set to a closed handle.
	 */
	SQLiteDatabase db;

	SQLiteDatabase dbfinger;

	public void setdbLoaction(String dbLoaction) {
		this.dbLoaction = dbLoaction;
	}

	public String getdbLoaction() {
		return dbLoaction;
	}

	/**
	 * pathUpdate is assigned only by the single-path constructor. Methods that reopen a closed
	 * handle read it, so those methods rely on the instance having been built with that
	 * constructor. dbLoaction is only stored and returned by its accessors; the open handle does
	 * not depend on it.
	 */
	String dbLoaction, pathUpdate;

	/**
	 * Opens the file at dbpath with flags 0, which means read-write, and records the path so later
	 * methods can reopen it. An open failure is logged at info level and leaves db null, so the
	 * first query would then throw a NullPointerException.
	 */
	public DradeTixOpenHelper(String dbpath) {
		try {
			if (db != null) {

				db.close();
				db = null;

			}
			pathUpdate = dbpath;
			db = SQLiteDatabase.openDatabase(dbpath, null, 0);
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
		}
	}


	/**
	 * Gets the file location from DbFileManager for the given name and opens it read-write.
	 * stateId is not read. This constructor does not set pathUpdate, so methods that reopen a
	 * closed handle have no path to use.
	 */
	public DradeTixOpenHelper(String name, int stateId) {
		try {
			if (db != null) {

				db.close();
				db = null;

			}
			db = SQLiteDatabase.openDatabase(DbFileManager.fetchDynamicPixDbfile(name), null, 0);
		} catch (Exception e) {
			Log.i(TAG, e.getMessage(), e);
		}
	}


	// get states
	public List<HashMap<String, String>> getStates() {
		// Returns one two-entry map for each row of the state table, built from the Id and State
		// columns. The handle is closed afterwards.
		ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery("select * from state", null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("StateID", cursor.getString(cursor.getColumnIndex("Id")));
				map.put("Id", cursor.getString(cursor.getColumnIndex("State")));
				aList.add(map);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}

	/**
	 * Builds the custodian-point list sorted by name, with a "-1" "-select item-" entry first so a
	 * spinner can show an unselected state. The statid argument is not used in the query. The
	 * handle is closed afterwards.
	 */
	public List<CustodianPont> getCenterCustodians(String statid) {
		List<CustodianPont> aList = new ArrayList<CustodianPont>();
		String query = "select * from CustodianPoint order by name asc";
		CustodianPont custpoint0 = new CustodianPont("-1", "-select item-");
		aList.add(custpoint0);
		Cursor cursor = db.rawQuery(query, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CustodianPont custpoint = new CustodianPont(cursor.getString(cursor.getColumnIndex("ID")), cursor.getString(cursor.getColumnIndex("Name")));
				aList.add(custpoint);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}


	/**
	 * Returns the centres of one custodian point, sorted by centre name, with the "-1" placeholder
	 * first. If custodianid is "-1" (nothing chosen), no query runs and the list holds only the
	 * placeholder. A null custodianid throws before any query runs.
	 */
	public List<ExamCenter> getCenter(String custodianid) {
		List<ExamCenter> aList = new ArrayList<ExamCenter>();
		// On the "-1" path, the handle is left open, unlike the query path.
		if ((custodianid.equals("-1"))) {

			aList = InitializeCenter(aList);
		} else {
			String query = "select * from Centre where CustodianPointId = ? order by Center asc";
			ExamCenter center0 = new ExamCenter("-1", "-select item-", "0");
			aList.add(center0);
			Cursor cursor = db.rawQuery(query, new String[]{custodianid});
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					ExamCenter center = new ExamCenter(cursor.getString(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Center")), cursor.getString(cursor.getColumnIndex("CentreCode")));
					aList.add(center);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return aList;
	}


	/**
	 * Works like getCenter for papers. A subject code of "-1" returns only the placeholder without
	 * touching the database. Any other code returns the placeholder followed by that subject's
	 * papers, sorted by PaperCode, and closes the handle.
	 */
	public List<Paper> getPapersBySubject(String subjectcode) {
		List<Paper> paperList = new ArrayList<Paper>();
		if ((subjectcode.equals("-1"))) {

			paperList = InitializePaper(paperList);
		} else {
			String query = "select * from Paper where SubjectCode = ? order by PaperCode asc";
			Paper paper0 = new Paper("-1", "-select item-", "0", "-1");
			paperList.add(paper0);
			Cursor cursor = db.rawQuery(query, new String[]{subjectcode});
			// looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					Paper paper = new Paper(cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("PaperName")), cursor.getString(cursor.getColumnIndex("PaperType")), cursor.getString(cursor.getColumnIndex("SubjectCode")));
					paperList.add(paper);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		}
		return paperList;
	}


	/**
	 * Looks up a centre by its CentreCode and also sets the custodian point it belongs to. If
	 * several rows match, each one overwrites the last, so the final row wins. Returns null when
	 * no row matches. The handle is closed in both cases.
	 */
	public ExamCenter getCustid(String centernum) {
		ExamCenter center = null;
		String query = "select * from Centre where CentreCode = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(centernum)});
		if (cursor.moveToFirst()) {
			do {
				center = new ExamCenter(cursor.getString(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("Center")), cursor.getString(cursor.getColumnIndex("CentreCode")));
				center.setCustid(cursor.getString(cursor.getColumnIndex("CustodianPointId")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return center;
	}

	/**
	 * Appends the "-1" "-select item-" centre to the given list and returns that same list. The
	 * list must not be null.
	 */
	public List<ExamCenter> InitializeCenter(List<ExamCenter> aList) {
		ExamCenter center0 = new ExamCenter("-1", "-select item-", "0");
		aList.add(center0);
		return aList;
	}

	public List<Paper> InitializePaper(List<Paper> aList) {
		Paper paper0 = new Paper("-1", "-select item-", "0", "-1");
		aList.add(paper0);
		return aList;
	}

	public List<State> InitializeState(List<State> stateList) {
		State state0 = new State("-1", "-select item-");
		stateList.add(state0);
		return stateList;
	}


	/**
	 * Loads the candidate with the given Id. Each null Subject1 to Subject9 becomes "N/A"; other
	 * columns are copied as stored. Returns null if no row matches, and the last row if several
	 * do. Closes the handle.
	 */
	public CandidateDetail getCandidateDetail(String id) {
		CandidateDetail candidate = null;

		String query = "select * from Candidates where Id = ?";

		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
		if (cursor.moveToFirst()) {
			do {
				candidate = new CandidateDetail();
				candidate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				candidate.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
				candidate.setName(cursor.getString(cursor.getColumnIndex("Name")));
				candidate.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
				candidate.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
				candidate.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
				candidate.setSubject1(cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1")));
				candidate.setSubject2(cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2")));
				candidate.setSubject3(cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3")));
				candidate.setSubject4(cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4")));
				candidate.setSubject5(cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5")));
				candidate.setSubject6(cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6")));
				candidate.setSubject7(cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7")));
				candidate.setSubject8(cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8")));
				candidate.setSubject9(cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9")));
				candidate.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return candidate;
	}


	/**
	 * Looks up a candidate by exam number after trimming surrounding spaces from the argument.
	 * Unlike getCandidateDetail, it also copies CentreID and applies a default to every text
	 * column, not only the subjects.
	 */
	public CandidateDetail getCandidateDetailByExamnumber(String examnumber) {
		CandidateDetail candidate = null;
		String query = "select * from Candidates where ExamNum = ?";
		Cursor cursor = db.rawQuery(query, new String[]{examnumber.trim()});
		if (cursor.moveToFirst()) {
			do {
                candidate = new CandidateDetail();
                candidate.setId(cursor.getString(cursor.getColumnIndex("Id")));
                candidate.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
                candidate.setName(cursor.getString(cursor.getColumnIndex("Name")));
                candidate.setCentreID(cursor.getString(cursor.getColumnIndex("CentreID")));
                // The condition groups as (isEmpty(v) && v == null) ? default : v, because &&
                // binds tighter than ?:. isEmpty is true for null, so only a null value gets the
                // default. An empty string is kept as it is. ExamNum defaults to "NA", and the
                // other columns to "N/A".
                candidate.setExamNum(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("ExamNum"))))
                                     && (cursor.getString(cursor.getColumnIndex("ExamNum"))) == null ? "NA" : cursor.getString(cursor.getColumnIndex("ExamNum")));
                candidate.setGender(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Gender")))) &&
                                    (cursor.getString(cursor.getColumnIndex("Gender"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Gender")));
                candidate.setDob(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Dob")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Dob"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Dob")));
                candidate.setSubject1(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject1")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject1"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1")));
                candidate.setSubject2(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject2")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject2"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2")));
                candidate.setSubject3(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject3")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject3"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3")));
                candidate.setSubject4(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject4")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject4"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4")));
                candidate.setSubject5(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject5")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject5"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5")));
                candidate.setSubject6(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject6")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject6"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6")));
                candidate.setSubject7(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject7")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject7"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7")));
                candidate.setSubject8(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject8")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject8"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8")));
                candidate.setSubject9(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Subject9")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Subject9"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9")));
                candidate.setPassport(TextUtils.isEmpty((cursor.getString(cursor.getColumnIndex("Passport")))) &&
                                 (cursor.getString(cursor.getColumnIndex("Passport"))) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Passport")));
		} while (cursor.moveToNext());
	}
		cursor.close();
		db.close();

		return candidate;
	}

	/**
	 * Returns every candidate whose ExamNum starts with centercode, including both fingerprint
	 * blobs. The list is empty if none match, and the handle is closed.
	 */
	public List<CandidateDetail> getCandidates(String centercode) {

		List<CandidateDetail> aList = new ArrayList<CandidateDetail>();
		String query = "select * from Candidates  where ExamNum like ?";

		// A "%" is appended so LIKE does a prefix match. For example, "0123" becomes "0123%",
		// which matches "0123045" but not "10123". Any "%" or "_" inside centercode also acts as a
		// wildcard.
		Cursor cursor = db.rawQuery(query, new String[]{centercode + "%"});
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CandidateDetail candidate = new CandidateDetail();
				candidate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				candidate.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
				candidate.setName(cursor.getString(cursor.getColumnIndex("Name")));
				candidate.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
				candidate.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
				candidate.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
				candidate.setSubject1(cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1")));
				candidate.setSubject2(cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2")));
				candidate.setSubject3(cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3")));
				candidate.setSubject4(cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4")));
				candidate.setSubject5(cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5")));
				candidate.setSubject6(cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6")));
				candidate.setSubject7(cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7")));
				candidate.setSubject8(cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8")));
				candidate.setSubject9(cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9")));
				candidate.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));
				candidate.setLeftFinger(cursor.getBlob(cursor.getColumnIndex("LeftfingerPrint")));
				candidate.setRightFinger(cursor.getBlob(cursor.getColumnIndex("RightfingerPrint")));
				aList.add(candidate);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}

	/**
	 * Works like getCandidates, but filters on the numeric CentreID column instead of an
	 * exam-number prefix.
	 */
	public List<CandidateDetail> getCandidatesByCentreID(String centerID) {
		List<CandidateDetail> aList = new ArrayList<CandidateDetail>();
		// Integer.parseInt runs before the query, so a non-numeric or null centerID throws
		// NumberFormatException. A value such as "007" becomes 7 in the SQL text.
		String query = "select * from Candidates where CentreID =" + Integer.parseInt(centerID);
		Cursor cursor = db.rawQuery(query, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				CandidateDetail candidate = new CandidateDetail();
				candidate.setId(cursor.getString(cursor.getColumnIndex("Id")));
				candidate.setCandid(cursor.getString(cursor.getColumnIndex("Candid")));
				candidate.setName(cursor.getString(cursor.getColumnIndex("Name")));
				candidate.setExamNum(cursor.getString(cursor.getColumnIndex("ExamNum")));
				candidate.setGender(cursor.getString(cursor.getColumnIndex("Gender")));
				candidate.setDob(cursor.getString(cursor.getColumnIndex("Dob")));
				candidate.setSubject1(cursor.getString(cursor.getColumnIndex("Subject1")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject1")));
				candidate.setSubject2(cursor.getString(cursor.getColumnIndex("Subject2")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject2")));
				candidate.setSubject3(cursor.getString(cursor.getColumnIndex("Subject3")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject3")));
				candidate.setSubject4(cursor.getString(cursor.getColumnIndex("Subject4")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject4")));
				candidate.setSubject5(cursor.getString(cursor.getColumnIndex("Subject5")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject5")));
				candidate.setSubject6(cursor.getString(cursor.getColumnIndex("Subject6")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject6")));
				candidate.setSubject7(cursor.getString(cursor.getColumnIndex("Subject7")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject7")));
				candidate.setSubject8(cursor.getString(cursor.getColumnIndex("Subject8")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject8")));
				candidate.setSubject9(cursor.getString(cursor.getColumnIndex("Subject9")) == null ? "N/A" : cursor.getString(cursor.getColumnIndex("Subject9")));
				candidate.setPassport(cursor.getString(cursor.getColumnIndex("Passport")));
				candidate.setLeftFinger(cursor.getBlob(cursor.getColumnIndex("LeftfingerPrint")));
				candidate.setRightFinger(cursor.getBlob(cursor.getColumnIndex("RightfingerPrint")));
				aList.add(candidate);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return aList;
	}

	/**
	 * Returns the subjects table as Subject entries from SubjectCode and Subject, with the "-1"
	 * placeholder first. The handle is closed afterwards.
	 */
	public List<Subject> getSubjects() {
		List<Subject> subjects = new ArrayList<Subject>();

		String query = "select * from  subjects";

		Cursor cursor = db.rawQuery(query, null);

		Subject subject = new Subject("-1", "-select item-");
		subjects.add(subject);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {

				Subject subject2 = new Subject(cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("Subject")));
				subjects.add(subject2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return subjects;
	}

	/**
	 * Returns all states behind the "-1" placeholder and closes the handle.
	 */
	public List<State> getAllStates() {
		List<State> states = new ArrayList<State>();
		String query = "select * from state";

		// Reopens only when the field is null, which happens when the constructor failed. A handle
		// that was closed earlier is still non-null, so this check does not reopen it.
		if (db == null)
		db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);

		Cursor cursor = db.rawQuery(query, null);

		State state = new State("-1", "-select item-");
		states.add(state);
		if (cursor.moveToFirst()) {
			do {
				// Reads columns by position, not by name, so the first two columns of the state
				// table must be the id and the name, in that order.
				State state2 = new State(cursor.getString(0), cursor.getString(1));
				states.add(state2);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();


		return states;
	}

	/**
	 * Returns every AttendanceRecord row, synced or not, in the order the query gives them.
	 * SynchStatus is read as a string here, while the two filtered lists below read it as an int.
	 * Closes the handle.
	 */
	public List<Attendance> getAttendanceList() {
		List<Attendance> attendances = new ArrayList<Attendance>();
		String query = "select Id, PaperCode, SubjectCode,ExamNo,SynchStatus from AttendanceRecord";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("ExamNo")), cursor.getString(cursor.getColumnIndex("SynchStatus")));
				attendances.add(attendance);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// returning records
		return attendances;
	}

	/**
	 * Returns only the AttendanceRecord rows that are not yet synced (SynchStatus 0), with the
	 * status read as an int. Closes the handle.
	 */
	public List<Attendance> getAttendanceNonSynchList() {
		List<Attendance> attendances = new ArrayList<Attendance>();
		String query = "select Id,PaperCode,SubjectCode,ExamNo, SynchStatus from AttendanceRecord where SynchStatus =0";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("ExamNo")), cursor.getInt(cursor.getColumnIndex("SynchStatus")));
				attendances.add(attendance);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// returning records
		return attendances;
	}

	/**
	 * The complement of getAttendanceNonSynchList: any non-zero SynchStatus counts as synced.
	 * Closes the handle.
	 */
	public List<Attendance> getAttendanceSynchList() {
		List<Attendance> attendances = new ArrayList<Attendance>();
		String query = "select Id,PaperCode,SubjectCode,ExamNo,SynchStatus from AttendanceRecord where SynchStatus <> 0";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				Attendance attendance = new Attendance(cursor.getLong(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("ExamNo")), cursor.getInt(cursor.getColumnIndex("SynchStatus")));
				attendances.add(attendance);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// returning records
		return attendances;
	}


	/**
	 * Builds the full upload records for every unsynced attendance row. These include candidate
	 * name, exam year, country and exam type, with the stored DateTime string passed through.
	 * Closes the handle.
	 */
	public List<AttendanceRecord> getAttendanceRecordList() {
		List<AttendanceRecord> attendances = new ArrayList<AttendanceRecord>();
		String query = "Select * from AttendanceRecord where SynchStatus=0";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				String dateTime = cursor.getString(cursor.getColumnIndex("DateTime"));
				// The parsed date is only logged. The record below still carries
				// the raw DateTime string, and a parse failure only logs and does not skip the
				// row.
				SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				try {
					Date date = format.parse(dateTime);
					Log.e(DradeTixOpenHelper.class.getName(),date.toString());
				}
				catch (ParseException e)
				{
					Log.e(DradeTixOpenHelper.class.getName(),e.getMessage(),e);
				}

				// Id is read as an int here, while the Attendance lists above read it as a long.
				AttendanceRecord attendance = new AttendanceRecord(cursor.getInt(cursor.getColumnIndex("Id")), cursor.getString(cursor.getColumnIndex("ExamNo")), cursor.getString(cursor.getColumnIndex("CandidateName")), cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("PaperCode")), cursor.getString(cursor.getColumnIndex("ExamYear")), cursor.getString(cursor.getColumnIndex("DateTime")),cursor.getString(cursor.getColumnIndex("CountryId")),cursor.getString(cursor.getColumnIndex("ExamType")));
				attendances.add(attendance);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// returning records
		return attendances;
	}


	/**
	 * Marks one AttendanceRecord row as synced and stamps SynchDate with the current local time in
	 * yyyy-MM-dd HH:mm:ss. Returns true only if at least one row changed. The handle is closed on
	 * every path.
	 */
	public boolean flagSynchItem(long rowid) {
		boolean flag = false;
		ContentValues content = new ContentValues();
		content.put("SynchStatus", 1);
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		content.put("SynchDate",dateTime );
		try {

			// The row id is put into the WHERE text as a number. Because it is a long, no quoting
			// is involved, and an id with no matching row just returns false.
			if (db.update("AttendanceRecord", content, "Id =" + rowid, null) > 0) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
		}
		db.close();
		return flag;
	}


	// marks a Malpractice row as synced
	public boolean flagMalpracticeSynchItem(long rowid) {
		// Starts as true and is cleared when the update touches no row or throws. The match uses
		// SQLite's built-in rowid rather than a declared Id column. On success the handle is left
		// open.
		boolean flag = true;
		ContentValues content = new ContentValues();
		content.put("IsSync", 1);
		try {
			if (db.update("Malpractice", content, "rowid =" + rowid, null) <= 0) {
				flag = false;

			}
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
			db.close();
			flag = false;
		}
		return flag;

	}


	/**
	 * Marks a MalpracticeRecord row as synced with the current timestamp. If the handle was
	 * closed, it reopens it from pathUpdate first, so it can follow a read method on the same
	 * instance. Returns false when no row has that Id or the update throws.
	 */
	public boolean updateMalpracticeRecordSync(long id) {
		boolean flag = true;
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);
		}

		ContentValues content = new ContentValues();
		content.put("SynchStatus", 1);
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		content.put("SynchDate",dateTime );
		try {
			if (db.update("MalpracticeRecord", content, "Id =" + id, null) <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
			db.close();
			flag = false;
		}
		return flag;
	}

	/**
	 * Marks every MalpracticeImages row belonging to one malpractice record as synced. The match
	 * is on MalpracticeId, not on the image row's own Id, so one call can flag several rows. It
	 * returns true if any row changed.
	 */
	public boolean updateMalpracticeRecordImageSync(long id) {
		boolean flag = true;
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);
		}

		ContentValues content = new ContentValues();
		content.put("SynchStatus", 1);
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		content.put("SynchDate",dateTime );
		try {
			if (db.update("MalpracticeImages", content, "MalpracticeId=" + id, null) <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
			db.close();
			flag = false;
		}
		return flag;
	}


	/**
	 * Inserts an Attendance row only if none exists yet for the same subject code and exam number.
	 * Returns the new row id, or 0 when a row already existed or the insert threw.
	 */
	public long markAttendance(Attendance attendance) {
		long rowid = 0;
		// getAttendant leaves the handle open, so the insert below can still use it. The handle is
		// closed only on the insert path.
		Attendance atten = getAttendant(attendance.getSubjectCode(), attendance.getExamnumber());
		if (atten == null) {

			ContentValues content = new ContentValues();
			content.put("Stateid", attendance.getStateid());
			content.put("SubjectCode", attendance.getSubjectCode());
			content.put("ExamNumber", attendance.getExamnumber());
			content.put("Logdate", attendance.getLogdate());
			content.put("CentreCode", attendance.getCentercode());

			try {
				// insertOrThrow raises an exception on a constraint failure instead of returning
				// -1. That is why the failure is handled in the catch block, where rowid stays 0.
				rowid = db.insertOrThrow("Attendance", null, content);
			} catch (Exception e) {
				db.close();
				Log.e(TAG, e.getMessage(), e);
			}
			db.close();
		}
		return rowid;
	}

	/**
	 * Inserts an Attendance row for a subject and exam number that are not yet recorded. It stores
	 * whether the subject is among the candidate's registered subjects as the text "Registered" or
	 * "Not Registered". Nothing is returned. A SQL failure from execSQL is not caught and reaches
	 * the caller.
	 */
	public void markAttendanceWithRegistration(Attendance attendance,ArrayList<Subject> registeredSubjects,String subject) {


		boolean isRegistered =attendance.isSubjectRegistered(registeredSubjects,subject);
		String isreg = (isRegistered)? "Registered": "Not Registered";

		Attendance atten = getAttendant(attendance.getSubjectCode(), attendance.getExamnumber());
		if (atten == null) {
			// Logdate is filled by SQLite's datetime('NOW'), which gives UTC time, not the
			// device's local time.
			String query = "insert into Attendance (Stateid,SubjectCode,ExamNumber,IsSubjectRegistered,CentreCode,PaperCode,Logdate) values(?, ?, ?, ?, ?,?,datetime('NOW'))";
			db.execSQL(query, new String[]{attendance.getStateid(), attendance.getSubjectCode(), attendance.getExamnumber(), isreg, attendance.getCentercode(),attendance.getPaperCode()});
			db.close();
		}


	}

	/**
	 * Adds one unsynced AttendanceRecord row, with SynchStatus 0 and an empty SynchDate. It uses
	 * the current local time and the country and exam type from the global settings. Returns the
	 * new row id cast to int, or 0 if the insert fails. The handle is left open.
	 */
	public int markAttendanceAttendanceRecord(Attendance attendance,ArrayList<Subject> registeredSubjects,String subject) {
		int resp =0;

		attendance.isSubjectRegistered(registeredSubjects,subject);
            if (attendance != null) {
				ContentValues contentValues = new ContentValues();
				// The primary key comes from Common.randomVal() parsed as an int, so that value
				// must be numeric and fit in an int. Otherwise parseInt throws before any insert.
				contentValues.put("Id",Integer.parseInt(Common.randomVal()));
				contentValues.put("PaperCode",attendance.getPaperCode());
				contentValues.put("SubjectCode",attendance.getSubjectCode());
				contentValues.put("ExamNo",attendance.getExamnumber());
				contentValues.put("ExamYear",attendance.getExamYear());
				String dateVal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				contentValues.put("DateTime",dateVal);
				contentValues.put("CountryId",Global.getInstance().getSetting().getCountryID());
				contentValues.put("ExamType", Integer.toString(Global.getInstance().getSetting().getExamType()));
				contentValues.put("SynchStatus",0);
				contentValues.put("SynchDate","");
				if(!db.isOpen())
				{
					db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);
				}
				// insert() returns -1 on failure instead of throwing, so any result of 0 or below
				// maps to 0.
				long result  = db.insert("AttendanceRecord", null, contentValues);
				if(result > 0)
					resp =(int) result;
				else
					resp = 0;
				}



		return resp;
	}


	/**
	 * Finds the Attendance row for a subject code and exam number and returns the last match, or
	 * null if none. It does not close the handle, because the mark methods above insert right
	 * after calling it.
	 */
	private Attendance getAttendant(String subjectcode, String examNum) {
		Attendance atten = null;
		String query = "select rowid,Stateid,PaperCode,SubjectCode,ExamNumber,Logdate,IsServerSynched,CentreCode from Attendance where SubjectCode = ? and ExamNumber = ?";

		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(subjectcode), String.valueOf(examNum)});
		if (cursor.moveToFirst()) {
			do {
				atten = new Attendance(cursor.getLong(cursor.getColumnIndex("rowid")), cursor.getString(cursor.getColumnIndex("Stateid")), cursor.getString(cursor.getColumnIndex("PaperCode")),cursor.getString(cursor.getColumnIndex("SubjectCode")), cursor.getString(cursor.getColumnIndex("ExamNumber")), cursor.getString(cursor.getColumnIndex("Logdate")), cursor.getInt(cursor.getColumnIndex("IsServerSynched")), cursor.getString(cursor.getColumnIndex("CentreCode")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return atten;
	}

	/**
	 * Returns SyncDate from the last row of LastSynchDate, or "" if the table is empty. The handle
	 * stays open.
	 */
	public String GetLastSynchedDate() {
		String SyncDate = "";
		String query = "select SyncDate from LastSynchDate";

		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				SyncDate = cursor.getString(cursor.getColumnIndex("SyncDate"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return SyncDate;
	}

	/**
	 * Overwrites the stored sync date, then closes the handle.
	 */
	public void SaveCurrentSyncDate(String SyncDate) {
		Log.d(TAG, "Updating last synced value : " + SyncDate);
		// The statement has no WHERE clause, so every row in LastSynchDate gets the same value. If
		// the table is empty, nothing is stored.
		String query = "update LastSynchDate set SyncDate = ?";
		db.execSQL(query, new Object[]{String.valueOf(SyncDate)});
		db.close();
	}


	/**
	 * Returns the Pix blob for the given id, or null if no row matches. If several rows match, the
	 * last one wins. Closes the handle.
	 */
	public byte[] getCandidatePixFromDb(int id) {
		Log.d("custID is", "" + id);
		//query the id from database
		byte[] pix = null;
		String query = "select Pix from CandidatePix where id =" + id;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				pix = cursor.getBlob(cursor.getColumnIndex("Pix"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return pix;
	}

	/**
	 * Inserts a MalpracticeRecord with a caller-supplied Id and SynchStatus "0". It reopens a
	 * closed handle first. Returns 1 if the insert succeeds and 0 if insert() returns -1.
	 */
	public int saveMalpractice(Malpractice data,ArrayList<BitmapModel> path,int id) {
		int resp = 0;
			ContentValues contentValues = new ContentValues();
			contentValues.put("Id",id);
			contentValues.put("ExamNo",data.getExamnum());
			contentValues.put("CandidateName",data.getCandidateName());
			contentValues.put("SubjectCode",data.getSubjectCode());
			contentValues.put("PaperCode",data.getPaperCode());
			contentValues.put("ExamYear",data.getExamYear());
			contentValues.put("OffenceCode",data.getOffence());
			contentValues.put("OffenceDetails",data.getDetails());
			contentValues.put("DateTime",data.getExamDate());
			contentValues.put("CountryId",data.getCountryId());
			contentValues.put("ExamType",data.getExamType());
			contentValues.put("SynchStatus","0");
			contentValues.put("SynchDate","");
			if(!db.isOpen())
			{
				db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);
			}
			// The record row must be written before the image row, because SaveMalpracticeImages
			// is only reached when this insert succeeds. Its own result is ignored, so 1 is
			// returned even if the image insert fails.
			long result = db.insert("MalpracticeRecord", null, contentValues);
		if(result < 0) {
			resp  = 0;
		}
		else {
			resp = 1;
			SaveMalpracticeImages(data,path,id);
		}

		return  resp;
	}

	/**
	 * Writes one MalpracticeImages row that links the malpractice id to a comma-separated list of
	 * image paths, with a numeric random Id and SynchStatus 0. Any exception, including a
	 * non-numeric random value, is swallowed and gives 0. It uses the handle as it is, without
	 * reopening it.
	 */
	public int SaveMalpracticeImages(Malpractice data,ArrayList<BitmapModel> path,int idVal)
	{
		int resp = 0;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("Id",Integer.parseInt(Common.randomVal()));
			contentValues.put("MalpracticeId", idVal);
			// The stored Filename has a trailing comma. malpracticeImageListFunction relies on
			// String.split to drop that empty last piece.
			contentValues.put("Filename",getImageFilenames(path,idVal));
			contentValues.put("SynchStatus",0);
			contentValues.put("SynchDate","");
			long result = db.insert("MalpracticeImages", null, contentValues);
			if(result < 0)
			{
				resp = 0;
			}else
			{
				resp = 1;
			}
		}catch (Exception e)
		{

		}
		return resp;

	}

	// last three characters of the exam number followed by "0"
	public int getMalpracticeIDss(String examNo) {
		// Keeps the last three characters of the exam number and appends "0". For example,
		// "4011234567" gives "567" + "0" = "5670". Fewer than three characters throws
		// StringIndexOutOfBoundsException, and a non-digit throws NumberFormatException. The
		// result is the same as getMalpracticeID.
		String idVal =  String.valueOf(examNo.charAt(examNo.length() - 3))+String.valueOf(examNo.charAt(examNo.length() - 2))+String.valueOf(examNo.charAt(examNo.length() - 1))+"0";
		return Integer.parseInt(idVal);
	}


	/**
	 * Returns the offence table as code and name pairs, with a "-1" "-select-" entry first. Closes
	 * the handle.
	 */
	public List<Offence> getOffences() {

		List<Offence> offences = new ArrayList<Offence>();

		String query = "select * from offence";

		Cursor cursor = db.rawQuery(query, null);
		Offence offencex = new Offence();
		offencex.setCode("-1");
		offencex.setOffenceType("-select-");
		offences.add(offencex);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Offence offence = new Offence();
				offence.setOffenceType(cursor.getString(cursor.getColumnIndex("name")));
				offence.setCode(cursor.getString(cursor.getColumnIndex("code")));
				offences.add(offence);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return offences;
	}

	/**
	 * Returns the stored centre code whose trimmed value equals the trimmed argument, or null if
	 * there is none. The value is returned as stored, surrounding spaces included. The handle is
	 * left open.
	 */
	public String getHallCode(String code) {
		String hallcode =null;
		// Trimming both sides means " 0123 " and "0123" match the same row. A null code throws on
		// trim() before the query runs.
		String query = "select centreCode from centre where trim(centreCode) = ?";
		Cursor cursor = db.rawQuery(query, new String[]{code.trim()});
		if (cursor.moveToFirst()) {
			do {
				hallcode = cursor.getString(cursor.getColumnIndex("CentreCode"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return hallcode;
	}


	/**
	 * Returns every Malpractice row with IsSync 0, using the rowid as the id, with the evidence
	 * image inlined as Base64. The nos argument is not read. Closes the handle once all rows are
	 * read.
	 */
	public List<Malpractice> getMalpractice(int nos) throws IOException {

		List<Malpractice> malpractices = new ArrayList<Malpractice>();

		// strftime reformats Loggeddate as month/day/year with 24-hour time. If SQLite cannot
		// parse the stored value, strftime gives NULL and Logdate is null.
		String query = "select rowid,Examno, PaperCode, Invigilator,Detail,Offence,EvidencePixUrl,Centercode,IsSync, strftime('%m/%d/%Y %H:%M:%S',Loggeddate)  as Logdate from Malpractice where IsSync =0";
		Cursor cursor = db.rawQuery(query, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Malpractice malpractice = new Malpractice();
				malpractice.setId(cursor.getLong(cursor.getColumnIndex("rowid")));
				malpractice.setExamnum(cursor.getString(cursor.getColumnIndex("Examno")));
				malpractice.setPaperCode(cursor.getString(cursor.getColumnIndex("PaperCode")));
				malpractice.setDetails(cursor.getString(cursor.getColumnIndex("Detail")));
				malpractice.setInvigilator(cursor.getString(cursor.getColumnIndex("Invigilator")));
				malpractice.setOffence(cursor.getString(cursor.getColumnIndex("Offence")));
				malpractice.setCentercode(cursor.getString(cursor.getColumnIndex("Centercode")));
				malpractice.setEvidencePixUrl(cursor.getString(cursor.getColumnIndex("EvidencePixUrl")));
				malpractice.setLoggedate(cursor.getString(cursor.getColumnIndex("Logdate")));
				malpractice.setIsSync(cursor.getInt(cursor.getColumnIndex("IsSync")));

				// Only non-blank paths are read from disk. An IOException from reading the file
				// goes to the caller, with the cursor still open.
				if (malpractice.getEvidencePixUrl() != null && !malpractice.getEvidencePixUrl().trim().isEmpty()) {
					String base64 = getMalpracticeEvidenceAsString64(malpractice.getEvidencePixUrl());
					malpractice.setEvidenceString64(base64);
				}

				malpractices.add(malpractice);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return malpractices;
	}

	/**
	 * Builds API request objects for every MalpracticeRecord row with SynchStatus 0, field by
	 * field. The nos argument is not read. Closes the handle.
	 */
	public List<MalpracticeApiRequest> getMalpracticeRecord(int nos) throws IOException {

		List<MalpracticeApiRequest> malpracticesList = new ArrayList<MalpracticeApiRequest>();

		String query = "select* from MalpracticeRecord where SynchStatus=0";
		Cursor cursor = db.rawQuery(query, null);
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				MalpracticeApiRequest malpractice = new MalpracticeApiRequest();
				malpractice.setId(cursor.getInt(cursor.getColumnIndex("Id")));
				malpractice.setExamNo(cursor.getString(cursor.getColumnIndex("ExamNo")));
				malpractice.setSubjectCode(cursor.getString(cursor.getColumnIndex("SubjectCode")));
				malpractice.setCandidateName(cursor.getString(cursor.getColumnIndex("CandidateName")));
				malpractice.setPaperCode(cursor.getString(cursor.getColumnIndex("PaperCode")));
				malpractice.setExamYear(cursor.getString(cursor.getColumnIndex("ExamYear")));
				malpractice.setOffenceCode(cursor.getString(cursor.getColumnIndex("OffenceCode")));
				malpractice.setOffenceDetails(cursor.getString(cursor.getColumnIndex("OffenceDetails")));
				malpractice.setCountryId(cursor.getString(cursor.getColumnIndex("CountryId")));
				malpractice.setExamType(cursor.getString(cursor.getColumnIndex("ExamType")));
				// A null DateTime is replaced by a fixed timestamp literal, so the request always
				// has a date string.
				malpractice.setDateTime(cursor.getString(cursor.getColumnIndex("DateTime")) == null
								? "2019-03-22T17:59:07.698Z"
								: cursor.getString(cursor.getColumnIndex("DateTime")));
				    malpracticesList.add(malpractice);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return malpracticesList;
	}

	/**
	 * Expands the MalpracticeImages rows of one malpractice id into one model per image path, each
	 * holding the file as Base64. All models from the same row share that row's MalpracticeId and
	 * Id. The handle is reopened if needed and closed at the end.
	 */
	public List<MalpracticeImageModel> malpracticeImageListFunction(int idVal) {
		List<MalpracticeImageModel> malpracticeImages = new ArrayList<MalpracticeImageModel>();
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(pathUpdate, null, 0);
		}
		String query ="select * from MalpracticeImages where MalpracticeId=" + idVal;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				MalpracticeImageModel malpracticeImageRecord = new MalpracticeImageModel();
				int malpracticeIDValue = cursor.getInt(cursor.getColumnIndex("MalpracticeId"));
				String path = cursor.getString(cursor.getColumnIndex("Filename"));
				int idValue = cursor.getInt(cursor.getColumnIndex("Id"));

				if(path != null)
				{
					// Filename holds a comma-separated list of image paths
					String[] pathArray = path.split(",");

					// Example: Filename "/a/5670.jpg,/b/5670.jpg," splits into two paths, because
					// split drops trailing empty strings, so two models are added. An empty
					// Filename splits into one empty path.
					for(int count =0; count < pathArray.length; count++)
					{
						malpracticeImageRecord = new MalpracticeImageModel();
						String base64 = null;
							try {
								base64 = getMalpracticeEvidenceAsString64(pathArray[count]);
							} catch (IOException e) {
								e.printStackTrace();
							}
							malpracticeImageRecord.setBase64Images(base64);
							malpracticeImageRecord.setMalpracticeId(malpracticeIDValue);
							malpracticeImageRecord.setId(idValue);
							malpracticeImages.add(malpracticeImageRecord);

					}
				}else
				{
					// With a null Filename, a null element is appended to the list, not the model
					// filled here. Callers must be ready for null entries.
					malpracticeImageRecord.setBase64Images(null);
					malpracticeImageRecord.setMalpracticeId(malpracticeIDValue);
					malpracticeImageRecord.setId(idValue);
					malpracticeImages.add(null);

				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return malpracticeImages;
	}

	/**
	 * Builds the same last-three-digits-plus-"0" id as getMalpracticeIDss, with the same
	 * exceptions for short or non-numeric input.
	 */
	public int getMalpracticeID(String examNo) {
		String idVal =  String.valueOf(examNo.charAt(examNo.length() - 3))+String.valueOf(examNo.charAt(examNo.length() - 2))+String.valueOf(examNo.charAt(examNo.length() - 1))+"0";
		return Integer.parseInt(idVal);
	}



	/**
	 * Writes the bytes to a file with the given name inside the folder returned by
	 * DbFileManager.getMalpracticeFolder().
	 */
	private void SaveFileToMalpracticeFolder(String filename, byte[] file) {
		File filePath = DbFileManager.getMalpracticeFolder();
		String path = filePath.getAbsolutePath() + File.separator + filename;
		NueroFleetUtil.bytearraytoFile(path, file);
	}

	/**
	 * Reads the file at the given path and encodes it as Base64 with NO_WRAP, so the text has no
	 * line breaks. If the reader returns null, an empty string is returned.
	 */
	private String getMalpracticeEvidenceAsString64(String filename) throws IOException {
		byte[] bytearray = NueroFleetUtil.fileToByteArray(filename);
		String string64;
		if (bytearray != null) {
			string64 = Base64.encodeToString(bytearray, Base64.NO_WRAP);
		} else {
			string64 = "";
		}
		return string64;
	}


	/**
	 * Inserts one DeviceTracker row through a compiled statement. Returns true only when
	 * executeInsert gives a row id above 0. On an exception it logs, closes the handle and returns
	 * false; the statement is closed on both paths.
	 */
	public boolean saveDeviceTracker(DeviceTracker devTrac) {
		boolean flag = true;
		String sql = "insert into DeviceTracker (DeviceId,IsDbAvail,IsAppInstalled,AppInstalledDate,DbAvailDate,Client,Version,SerialNumber,DbVersion) values (?,?,?,?,?,?,?,?,?)";
		SQLiteStatement insertstmt = db.compileStatement(sql);
		insertstmt.clearBindings();
		// bindString throws IllegalArgumentException for a null value. These binds run before the
		// try block, so a null field reaches the caller and the statement is not closed.
		insertstmt.bindString(1, devTrac.getDeviceid());
		insertstmt.bindLong(2, devTrac.getIsDbAvail());
		insertstmt.bindLong(3, devTrac.getIsAppInstalled());
		insertstmt.bindString(4, devTrac.getAppInstalledDate());
		insertstmt.bindString(5, devTrac.getDbAvailDate());
		insertstmt.bindString(6, devTrac.getClient());
		insertstmt.bindString(7, devTrac.getAppversion());
		insertstmt.bindString(8, devTrac.getDeviceSerialNo());
		insertstmt.bindString(9, devTrac.getDbversion());
		try {
			long result = insertstmt.executeInsert();
			if (result <= 0) {
				flag = false;
			} else
				flag = true;
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
			db.close();
			flag = false;
		}
		insertstmt.close();

		return flag;
	}

	/**
	 * Reads only the row with rowid 1, treating the table as a single-row store. Returns null if
	 * that row does not exist. The handle stays open.
	 */
	public DeviceTracker getDeviceTracker() {
		DeviceTracker devtrack = null;
		String query = "select * from DeviceTracker where rowid =1 ";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				devtrack = new DeviceTracker();
				devtrack.setDeviceid(cursor.getString(cursor.getColumnIndex("DeviceId")));
				devtrack.setIsDbAvail(cursor.getLong(cursor.getColumnIndex("IsDbAvail")));
				devtrack.setIsAppInstalled(cursor.getLong(cursor.getColumnIndex("IsAppInstalled")));
				devtrack.setAppInstalledDate(cursor.getString(cursor.getColumnIndex("AppInstalledDate")));
				devtrack.setDbAvailDate(cursor.getString(cursor.getColumnIndex("DbAvailDate")));
				devtrack.setClient(cursor.getString(cursor.getColumnIndex("Client")));
				devtrack.setAppversion(cursor.getString(cursor.getColumnIndex("Version")));
				devtrack.setDeviceSerialNo(cursor.getString(cursor.getColumnIndex("SerialNumber")));
				devtrack.setDbversion(cursor.getString(cursor.getColumnIndex("DbVersion")));

			} while (cursor.moveToNext());
		}
		cursor.close();

		return devtrack;
	}


	/**
	 * Overwrites six columns of the rowid 1 tracker row; IsDbAvail, DbAvailDate and DbVersion are
	 * left unchanged. Returns false if row 1 does not exist or the update throws. The handle is
	 * closed only on the exception path.
	 */
	public boolean updateDeviceTracker(DeviceTracker devTrac) {
		boolean flag = false;
		ContentValues content = new ContentValues();
		content.put("DeviceId", devTrac.getDeviceid());
		content.put("IsAppInstalled", devTrac.getIsAppInstalled());
		content.put("AppInstalledDate", devTrac.getAppInstalledDate());
		content.put("Client", devTrac.getClient());
		content.put("Version", devTrac.getAppversion());
		content.put("SerialNumber", devTrac.getDeviceSerialNo());
		try {
			if (db.update("DeviceTracker", content, "rowid =1", null) > 0) {
				flag = true;
			}
		} catch (Exception e) {
			db.close();
			Log.e(TAG, e.getMessage(), e);
			db.close();
		}
		return flag;
	}

	/**
	 * Builds the comma-separated Filename value that SaveMalpracticeImages stores and
	 * malpracticeImageListFunction splits.
	 */
	public String getImageFilenames(ArrayList<BitmapModel> list, int idVal){
		String paths = "";
		for (int i=0; i< list.size(); i++){
			// Each entry is the model's folder path plus "/<id>.jpg," so every image gets the same
			// file name in its own folder. For example, paths "/a" and "/b" with id 5670 give
			// "/a/5670.jpg,/b/5670.jpg,". An empty list gives "".
			paths += list.get(i).getPath() + "/"+ idVal + ".jpg,";
		}
		return paths;
	}

	/**
	 * Reads country, exam type and exam year from the Settings table into a new SettingsDetail. If
	 * there are several rows, the last one wins; if there are none, the object keeps its defaults.
	 * The handle stays open.
	 */
	public SettingsDetail getSetting() {

		SettingsDetail settings = new SettingsDetail();

		String query = "select * from Settings";

		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {

				int countryID =	cursor.getInt(cursor.getColumnIndex("CountryID"));
				int examType =	cursor.getInt(cursor.getColumnIndex("ExamType"));
				int examYear =	cursor.getInt(cursor.getColumnIndex("ExamYear"));

				settings.setCountryID(countryID);
				settings.setExamType(examType);
				settings.setExamYear(examYear);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return settings;
	}

}
