/*
 * Lets FleetBioService return a match result; an id of "0" means no candidate was identified.
 */
package com.selvelin.services;

import com.selvelin.dbcontoller.CandidateDetail;

public interface ServciceCallback 
{
	public void LoadCandidata(CandidateDetail candidate);

}
