/*
 * Turns fingerprint data into Fmd templates through the UareU SDK and picks a matching candidate
 * from a list. Each method fetches the SDK engine or importer from UareUGlobal on every call, so
 * the class keeps no state beyond its log tag. An SDK exception is logged and becomes a null
 * result rather than propagating.
 */
package com.dradetix.crossmatch;

import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Importer;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.telsano.neurotecfleet.CandidateFingerScore;
import com.telsano.neurotecfleet.NueroFleetUtil;

import java.util.List;

public class UareUBiomericWrapper {
	
	private static final String TAG = UareUBiomericWrapper.class.getSimpleName();
	public Fmd extractFmdTemplate(byte[] rawimage,int width,int height){
		Fmd fmd = null;
		try {
		    Engine m_engine = UareUGlobal.GetEngine();
		    // The template is always produced in ANSI 378-2004 format, whatever format the image
		    // came from.
		    fmd = m_engine.CreateFmd(rawimage, width,height, 500, 5, 18, Fmd.Format.ANSI_378_2004);
		}catch (UareUException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		return fmd;		
	
	}
	public Fmd importFmdTemplate(byte[] rawimage,Fmd.Format format,Fmd.Format formatout){
		Fmd fmd = null;
		try {
			Importer m_importer = UareUGlobal.GetImporter();
		    fmd = m_importer.ImportFmd(rawimage, format,formatout);
		}catch (UareUException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		return fmd;		
	
	}
	public CandidateFingerScore fingerMatcher(List<CandidateFingerScore> candidates, Fmd fmd){
		
		Engine m_engine = UareUGlobal.GetEngine();
		CandidateFingerScore chosencandidate=null;
		// The loop picks a candidate at the same position as its template, so this array must line
		// up with candidates index for index.
		Fmd[] fmdarray = NueroFleetUtil.candidateTemplate(candidates);
		try {
			Log.i(TAG, "fingerMatcher - candidates " +  fmdarray.length + " candidate size " + candidates.size());
			// fmd must not be null: it is dereferenced here, and only UareUException is caught.
			Log.i(TAG, "fmd xteristics :" + fmd.getResolution());
			// scores below this dissimilarity threshold count as a match
			int thisThreshHold = Integer.MAX_VALUE/100000;
			int counting=0;
			int thisScore = 0;
			for (Fmd thisFmd : fmdarray) {
				thisScore = m_engine.Compare(thisFmd, 0, fmd, 0);
				// The first template under the threshold wins and returns at once, so list order,
				// not the lowest score, decides among several matches; null comes back when none
				// match or Compare throws.
				if (thisScore <  thisThreshHold) {
					chosencandidate = candidates.get(counting);
					return chosencandidate;
				}
				counting++;
			}
		} catch (UareUException e) {
			Log.e(TAG, e.getMessage(),e);
		}
		return chosencandidate;		

	}
}
