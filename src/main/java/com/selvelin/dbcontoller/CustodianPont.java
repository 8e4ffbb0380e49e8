package com.selvelin.dbcontoller;

/**
 * A custodian point, which holds exam centres; it displays as its name.
 */
public class CustodianPont {
	String _id, _name;

	public CustodianPont(String _id, String _name) {
		this._id = _id;
		this._name = _name;
	}

	public String get_id() {
		return _id;
	}

	/**
	 * toString gives _name, so a list of these shows names; read the id with get_id.
	 */
	@Override
	public String toString() {
		return _name;
	}
}
