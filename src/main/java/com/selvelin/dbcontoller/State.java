/*
 * Pairs a state id with its name as a serializable value.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class State implements Serializable {

	/**
	 * A fixed value keeps stored instances readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = -419875463541581129L;
	/**
	 * The field State shares the class name, and toString returns it alone.
	 */
	String ID, State ;
	
	@Override
	public String toString(){
		return State;
	}
	
	public State(String _id, String _name) {
		ID = _id;State = _name;
	}
	
	public String getStateID() {
		return ID;
	}
	public void setStateID(String StateID) {
		this.ID = StateID;
	}
	public String getStateName() {
		return State;
	}
	public void setStateName(String StateName) {
		this.State = StateName;
	}
	
}
