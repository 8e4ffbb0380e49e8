/*
 * Holds one candidate attendance entry as plain serializable data, filled through one of six
 * constructors or through setters. The 13-argument constructor sets every field. The 7- and
 * 8-argument ones set the identity, date, sync and centre fields. The two 5-argument ones delegate
 * to the 7-argument one with defaults. isSubjectRegistered reads no field of the object and only
 * searches the subject list it is given.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;
import java.util.ArrayList;

public class Attendance implements Serializable {

	/**
	 * Fixed so that a serialized Attendance still reads back after fields are added; changing it
	 * makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 5819684389574738939L;
	private String stateid;
	private Long id;
	private String subjectCode;
	private int MatchingType;
	private String logdate;
	private String examnumber;
	private String centercode;
	private int isServerSynched;
	private String PaperCode;
	private String CandidateName;
	private String ExamYear;
	private String CountryId;
	private String ExamType;






	public Attendance()
	{

	}
	/**
	 * The MatchingStatus argument is stored in isServerSynched and CollectedMatchingType in
	 * MatchingType, so callers must pass the two ints in that order.
	 */
	public Attendance(String regNo,String CenterCode,int MatchingStatus,int CollectedMatchingType,String SubjectCD,String ExamNo,String loggedate,Long id, String PaperCode,String CandidateName,String Year,String CountryId,String ExamType) {
		this.stateid = regNo;
		this.centercode=CenterCode;
		this.isServerSynched=MatchingStatus;
		this.MatchingType=CollectedMatchingType;
		this.subjectCode=SubjectCD;
		this.examnumber=ExamNo;
		this.logdate=loggedate;
		this.id=id;
		this.PaperCode=PaperCode;
		this.CandidateName=CandidateName;
		this.ExamYear=Year;
		this.CountryId=CountryId;
		this.ExamType=ExamType;
	}

	public Attendance(long id, String stateid, String subjectcode, String examno, String date) {
		// Delegates to the 7-argument constructor with isServerSynched 0 and a null centre code;
		// passing id 5 yields an entry with id 5, isServerSynched 0 and centercode null.
		this(id, stateid, subjectcode, examno, date, 0, null);
	}
	public Attendance(long id, String stateid, String subjectcode, String examno, int IsServerSynched) {
		// Delegates with a null log date and a null centre code, keeping only the given sync
		// value.
		this(id, stateid, subjectcode, examno, null, IsServerSynched, null);
	}
	public String getCentercode() {
		return centercode;
	}
	public void setCentercode(String centercode) {
		this.centercode = centercode;
	}
	public String getPaperCode() {
		return PaperCode;
	}
	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStateid() {
		return stateid;
	}

	public void setStateid(String stateid) {
		this.stateid = stateid;
	}

	public String getSubjectCode() {
		return subjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		this.subjectCode = subjectCode;
	}

	public String getExamnumber() {
		return examnumber;
	}

	/**
	 * MatchingType, PaperCode, CandidateName, ExamYear, CountryId and ExamType stay unset.
	 */
	public Attendance(long id, String stateid, String subjectcode,
			String examno, String logdate, int IsServerSynched, String CenterCode) {
		this.stateid = stateid;
		this.isServerSynched = IsServerSynched;

		this.subjectCode = subjectcode;
		this.examnumber = examno;
		this.logdate=logdate;
		this.id = id;
		this.centercode=CenterCode;

	}
	/**
	 * Same as the constructor above but also sets PaperCode.
	 */
	public Attendance(long id, String stateid,String PaperCode, String subjectcode,
			String examno, String logdate, int IsServerSynched, String CenterCode) {
		this.stateid = stateid;
		this.isServerSynched = IsServerSynched;
		this.PaperCode=PaperCode;

		this.subjectCode = subjectcode;
		this.examnumber = examno;
		this.logdate=logdate;
		this.id = id;
		this.centercode=CenterCode;

	}
	public void setExamnumber(String examnumber) {
		this.examnumber = examnumber;
	}

	public String getLogdate() {
		return logdate;
	}

	public void setLogdate(String logdate) {
		this.logdate = logdate;
	}


	public int getMatchingType() {
		return MatchingType;
	}
	public void setMatchingType(int matchingtype) {
		MatchingType = matchingtype;
	}

	/**
	 * Compares each subject's trimmed code with subjectcode exactly as given, so a stored " ENG "
	 * matches "ENG" but a stored "ENG" does not match "ENG ". Subjects with a null code are
	 * skipped and the loop stops at the first match. An empty list returns false, and a null list
	 * throws NullPointerException at size().
	 */
	public boolean isSubjectRegistered(ArrayList<Subject>subjects,String subjectcode)
	{
		boolean found=false;
		if(subjects.size()==0)
			found=false;
		for (Subject sub:subjects) {
			if(sub.subjectCode!=null && sub.subjectCode.trim().equals(subjectcode))
			{
				found=true;
				break;
			}
		}
		return found;
	}
	public int getIsServerSynched() {
		return isServerSynched;
	}
	public void setIsServerSynched(int isServerSynched) {
		this.isServerSynched = isServerSynched;
	}
	public String getCandidateName() {
		return CandidateName;
	}
	public void setCandidateName(String candidateName) {
		CandidateName = candidateName;
	}
	public String getExamYear() {
		return ExamYear;
	}
	public void setExamYear(String examYear) {
		ExamYear = examYear;
	}
	public String getCountryId() {
		return CountryId;
	}
	public void setCountryId(String countryId) {
		CountryId = countryId;
	}
	public String getExamType() {
		return ExamType;
	}
	public void setExamType(String examType) {
		ExamType = examType;
	}
}
