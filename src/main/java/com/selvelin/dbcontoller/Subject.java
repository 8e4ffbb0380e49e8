package com.selvelin.dbcontoller;

/**
 * A subject by code and name; it displays as its name.
 */
public class Subject {
	String subjectCode;
	String subjectName;

	/**
	 * CandidateDetail passes the raw slot as the code and its trimmed form as the name.
	 */
	public Subject(String subjectCode, String subjectName) {
		this.subjectCode = subjectCode;
		this.subjectName = subjectName;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	public String getSubjectName() {
		return subjectName;
	}

	@Override
	public String toString() {
		return subjectName;
	}
}
