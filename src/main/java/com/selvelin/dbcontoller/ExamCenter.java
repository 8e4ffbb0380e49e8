/*
 * Serializable description of one exam centre: id, name and centre code set by the constructor,
 * plus custid, which only its setter assigns and which is null until then.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class  ExamCenter implements Serializable{

	private static final long serialVersionUID = -4150506224351581129L;
	String _id, _name,centreCode,custid;


	public String getCustid() {
		return custid;
	}

	public void setCustid(String custid) {
		this.custid = custid;
	}

	public String get_id() {
		return _id;
	}
	public void set_id(String _id) {
		this._id = _id;
	}
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public String getCentreCode() {
		return centreCode;
	}
	public void setCentreCode(String centreCode) {
		this.centreCode = centreCode;
	}
	public ExamCenter(String _id, String _name,String centreCode)
	{
		this._id=_id;this._name=_name;this.centreCode=centreCode;
	}
	
	/**
	 * Returns only the name, which is null if the constructor got a null name.
	 */
	@Override
	public String toString() {
		return _name;
	}
}
