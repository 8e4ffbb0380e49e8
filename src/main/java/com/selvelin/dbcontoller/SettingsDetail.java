/*
 * Holds country, exam type and exam year as ints that stay 0 until their setters are called.
 */
package com.selvelin.dbcontoller;

public class SettingsDetail {
	private int CountryID;
	private int ExamType;
	private int ExamYear;

	public int getCountryID() {
		return CountryID;
	}

	public void setCountryID(int countryID) {
		this.CountryID = countryID;
	}

	public int getExamType() {
		return ExamType;
	}

	public void setExamType(int examType) {
		this.ExamType = examType;
	}

	public int getExamYear() {
		return ExamYear;
	}

	public void setExamYear(int examYear) {
		this.ExamYear = examYear;
	}
}
