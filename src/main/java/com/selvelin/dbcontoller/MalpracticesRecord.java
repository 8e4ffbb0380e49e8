/*
 * Holds one malpractice entry as a mutable, serializable bean. It records the exam and candidate,
 * the subject and paper codes, and the offence code and details, plus a sync status and date. The
 * fields are private and are reached only through their getter and setter pairs, and nothing is
 * validated or derived.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class MalpracticesRecord implements Serializable {
	/**
	 * As an int this defaults to 0 on a new object until setId is called; every String field below
	 * starts as null.
	 */
	private int Id;
    private String ExamNo;
    private String CandidateName;
    private String SubjectCode;
    private String PaperCode;
    /**
     * ExamYear and CountryId are held as text here, while SettingsDetail holds them as ints, so
     * moving values between the two needs a conversion.
     */
    private String ExamYear;
    private String OffenceCode;
    private String OffenceDetails;
    /**
     * Kept as a plain string with no format check, so whatever text the caller supplies is stored
     * unchanged.
     */
    private String DateTime;
    private String CountryId;
    private String ExamType;
    
    /**
     * Starts at 0 and SynchDate starts at null; this class never changes either one on its own.
     */
    private int SynchStatus;
	private String SynchDate;

	public int getSynchStatus() {
		return SynchStatus;
	}

	public void setSynchStatus(int synchStatus) {
		SynchStatus = synchStatus;
	}

	public String getSynchDate() {
		return SynchDate;
	}

	public void setSynchDate(String synchDate) {
		SynchDate = synchDate;
	}

	public String getPaperCode() {
		return PaperCode;
	}

	public void setPaperCode(String paperCode) {
		this.PaperCode = paperCode;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		this.Id = id;
	}

	public String getExamNo() {
		return ExamNo;
	}

	public void setExamNo(String examNo) {
		this.ExamNo = examNo;
	}

	public String getCandidateName() {
		return CandidateName;
	}

	public void setCandidateName(String candidateName) {
		this.CandidateName = candidateName;
	}

	public String getSubjectCode() {
		return SubjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		this.SubjectCode = subjectCode;
	}

	public String getExamYear() {
		return ExamYear;
	}

	public void setExamYear(String examYear) {
		this.ExamYear = examYear;
	}

	public String getOffenceCode() {
		return OffenceCode;
	}

	public void setOffenceCode(String offenceCode) {
		this.OffenceCode = offenceCode;
	}

	public String getOffenceDetails() {
		return OffenceDetails;
	}

	public void setOffenceDetails(String offenceDetails) {
		this.OffenceDetails = offenceDetails;
	}

	public String getDateTime() {
		return DateTime;
	}

	public void setDateTime(String dateTime) {
		this.DateTime = dateTime;
	}

	public String getCountryId() {
		return CountryId;
	}

	public void setCountryId(String countryId) {
		this.CountryId = countryId;
	}

	public String getExamType() {
		return ExamType;
	}

	public void setExamType(String examType) {
		this.ExamType = examType;
	}    
}
