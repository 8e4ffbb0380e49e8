/*
 * Mutable record of one reported malpractice case: candidate, exam and centre details, offence
 * text, evidence in raw and Base64 form, a sync flag and dates. Fields are package-private, so
 * code in the same package can read or write them without the accessors. Nothing ties related
 * fields together. The class is not Serializable and has no explicit constructor, so every field
 * starts as null or 0.
 */
package com.selvelin.dbcontoller;

public class Malpractice
{
    String CandidateName;
    String SubjectCode;
    String ExamYear;

    long id;




    /**
     * Examnum is separate from ExamNo below; setting one leaves the other unchanged.
     */
    String Examnum;
    String Offence;
    String Invigilator;
    String Details;
    /**
     * Evidence and EvidenceString64 are independent; no conversion between the two happens here,
     * so updating one leaves the other as it was.
     */
    byte[] Evidence;
    String EvidenceString64;
    String centercode;
    String evidencePixUrl;

    public String getExamDate() {
        return ExamDate;
    }

    public void setExamDate(String examDate) {
        ExamDate = examDate;
    }

    /**
     * loggedate and ExamDate are separate text fields with no format enforced.
     */
    String loggedate;
    String ExamDate;

    public String getExamNo() {
        return ExamNo;
    }

    public void setExamNo(String examNo) {
        ExamNo = examNo;
    }

    String ExamNo;

    public String getExamType() {
        return ExamType;
    }

    public void setExamType(String examType) {
        ExamType = examType;
    }

    String ExamType;

    public String getCountryId() {
        return CountryId;
    }

    public void setCountryId(String countryId) {
        CountryId = countryId;
    }

    String CountryId;


    public String getCandidateName() {
        return CandidateName;
    }

    public void setCandidateName(String candidateName) {
        CandidateName = candidateName;
    }

    public String getSubjectCode() {
        return SubjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        SubjectCode = subjectCode;
    }


    String PaperCode;
    /**
     * An int flag rather than a boolean; nothing here restricts its values.
     */
    int isSync;

    public String getExamYear() {
        return ExamYear;
    }

    public void setExamYear(String examYear) {
        ExamYear = examYear;
    }



    public String getPaperCode() {
        return PaperCode;
    }

    public void setPaperCode(String paperCode) {
        PaperCode = paperCode;
    }
    public int getIsSync() {
        return isSync;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }














    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getExamnum() {
        return Examnum;
    }

    public void setExamnum(String examnum) {
        Examnum = examnum;
    }

    public String getOffence() {
        return Offence;
    }

    public void setOffence(String offence) {
        Offence = offence;
    }

    public String getInvigilator() {
        return Invigilator;
    }

    public void setInvigilator(String invigilator) {
        Invigilator = invigilator;
    }

    public String getDetails() {
        return Details;
    }

    public void setDetails(String details) {
        Details = details;
    }

    /**
     * getEvidence returns, and setEvidence keeps, the same array object, so later changes a caller
     * makes to it alter this record's evidence.
     */
    public byte[] getEvidence() {
        return Evidence;
    }

    public void setEvidence(byte[] evidence) {
        Evidence = evidence;
    }

    public String getEvidenceString64() {
        return EvidenceString64;
    }

    public void setEvidenceString64(String evidenceString64) {
        EvidenceString64 = evidenceString64;
    }

    public String getCentercode() {
        return centercode;
    }

    public void setCentercode(String centercode) {
        this.centercode = centercode;
    }

    public String getEvidencePixUrl() {
        return evidencePixUrl;
    }

    public void setEvidencePixUrl(String evidencePixUrl) {
        this.evidencePixUrl = evidencePixUrl;
    }

    public String getLoggedate() {
        return loggedate;
    }

    public void setLoggedate(String loggedate) {
        this.loggedate = loggedate;
    }
}
