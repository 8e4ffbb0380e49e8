/*
 * Describes one exam paper by code, name, type and subject code, all set by the constructor and
 * changeable later.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class Paper implements Serializable {
	private String PaperCode;
	private String PaperName;
	private String PaperType;
	private String SubjectCode;

	public Paper(String paperCode, String paperName, String paperType,String subjectCode) {
		this.PaperCode = paperCode;
		this.PaperName = paperName;
		this.PaperType = paperType;
		this.SubjectCode = subjectCode;
	}

	public String getPaperCode() {
		return PaperCode;
	}

	public void setPaperCode(String paperCode) {
		PaperCode = paperCode;
	}

	public String getPaperName() {
		return PaperName;
	}

	public void setPaperName(String paperName) {
		PaperName = paperName;
	}

	public String getPaperType() {
		return PaperType;
	}

	public void setPaperType(String paperType) {
		PaperType = paperType;
	}

	public String getSubjectCode() {
		return SubjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		this.SubjectCode = subjectCode;
	}

	/**
	 * Anywhere a Paper is turned into text, only its name shows; if the name was given as null,
	 * this returns null.
	 */
	@Override
	public String toString() {
		return getPaperName();
	}
}
