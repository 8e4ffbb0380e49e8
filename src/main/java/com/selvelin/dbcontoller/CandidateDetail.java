/*
 * Holds one candidate's identity fields, two fingerprint byte arrays and nine subject-code slots
 * behind plain getters and setters. getRegisteredSubjectDetails is the only method with logic: it
 * turns the filled slots into Subject objects for display.
 */
package com.selvelin.dbcontoller;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of Candidates. Subject1 to Subject9 hold the codes of the subjects the candidate
 * registered for; an empty slot is null, "" or "N/A".
 */
public class CandidateDetail {
	String Id, Candid, Name, ExamNum, Gender, Dob, Passport, CentreID;
	String Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7, Subject8, Subject9;
	/**
	 * The finger getters and setters pass the array reference itself, not a copy, so a caller that
	 * changes the bytes changes this object.
	 */
	byte[] LeftFinger, RightFinger;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getCandid() {
		return Candid;
	}

	public void setCandid(String candid) {
		Candid = candid;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getExamNum() {
		return ExamNum;
	}

	public void setExamNum(String examNum) {
		ExamNum = examNum;
	}

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getDob() {
		return Dob;
	}

	public void setDob(String dob) {
		Dob = dob;
	}

	public void setPassport(String passport) {
		Passport = passport;
	}

	public String getCentreID() {
		return CentreID;
	}

	public void setCentreID(String centreID) {
		CentreID = centreID;
	}

	public byte[] getLeftFinger() {
		return LeftFinger;
	}

	public void setLeftFinger(byte[] leftFinger) {
		LeftFinger = leftFinger;
	}

	public byte[] getRightFinger() {
		return RightFinger;
	}

	public void setRightFinger(byte[] rightFinger) {
		RightFinger = rightFinger;
	}

	public void setSubject1(String subject1) {
		Subject1 = subject1;
	}

	public void setSubject2(String subject2) {
		Subject2 = subject2;
	}

	public void setSubject3(String subject3) {
		Subject3 = subject3;
	}

	public void setSubject4(String subject4) {
		Subject4 = subject4;
	}

	public void setSubject5(String subject5) {
		Subject5 = subject5;
	}

	public void setSubject6(String subject6) {
		Subject6 = subject6;
	}

	public void setSubject7(String subject7) {
		Subject7 = subject7;
	}

	public void setSubject8(String subject8) {
		Subject8 = subject8;
	}

	public void setSubject9(String subject9) {
		Subject9 = subject9;
	}

	/**
	 * The registered subjects in slot order, each shown by its code.
	 */
	public List<Subject> getRegisteredSubjectDetails() {
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		// Worked example: Subject1 "ENG", Subject2 null, Subject3 "N/A" and Subject4 "  " give a
		// one-element list. Every slot is checked, so a gap does not stop the scan and later
		// filled slots are still kept.
		for (String code : new String[] { Subject1, Subject2, Subject3, Subject4, Subject5, Subject6, Subject7,
				Subject8, Subject9 }) {
			// The "N/A" test compares the raw value. The Subject keeps the raw code and uses the
			// trimmed code as its name, so a slot of " MTH " gives code " MTH " and name "MTH".
			if (code != null && !code.trim().isEmpty() && !"N/A".equals(code)) {
				subjects.add(new Subject(code, code.trim()));
			}
		}
		// A new list is built on every call; it is empty, never null, when no slot is filled.
		return subjects;
	}
}
