package com.telsano.neurotecfleet;

import com.digitalpersona.uareu.Fmd;

/**
 * One enrolled finger template and the candidate it belongs to.
 */
public class CandidateFingerScore {
	private String _id;
	private String _name;
	/**
	 * The template is kept as given; _id ties it to its candidate.
	 */
	private Fmd fmd;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public Fmd getFmd() {
		return fmd;
	}

	public void setFmd(Fmd fmd) {
		this.fmd = fmd;
	}
}
