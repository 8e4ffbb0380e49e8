package com.selvelin.dbcontoller;

/**
 * A malpractice offence by code and type; it displays as its type.
 */
public class Offence {
	String code;
	String offenceType;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setOffenceType(String offenceType) {
		this.offenceType = offenceType;
	}

	/**
	 * Shows offenceType, which stays null until setOffenceType is called.
	 */
	@Override
	public String toString() {
		return offenceType;
	}
}
