/*
 * Represents a state as an id and a name, and offers three ways to build one. It can read them
 * from lines of the config file, return a fixed default, or pull them from Id and State elements
 * of an XML stream.
 */
package com.selvelin.dbcontoller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StateDetail {
	final static String TAG = StateDetail.class.getSimpleName();
	XmlPullParserFactory pullParserFactory ;
	String _id ;
	String _name ;
	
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
	
	public StateDetail(String _id, String _name) {
		this._id= _id;
		this._name=_name;
	}
	
	@Override
	public String toString(){
		return _name;
	}
	@Deprecated
	public static StateDetail getStateDetail(String path) {
		File fullpath = DbFileManager.getConfigFile();
		
		StateDetail state = null ;
		
		 String output ="";
		 try {
			 // Created before the file is opened, so an IOException returns this object with null
			 // id and name instead of null.
			 state = new StateDetail(null, null);
			FileInputStream fIn = new FileInputStream(fullpath);
			BufferedReader myReader = new BufferedReader(
			   new InputStreamReader(fIn));
			String aDataRow = "";
			String aBuffer = "";
			while ((aDataRow = myReader.readLine()) != null) {
				// Each line gets its "\n" back, so the split below still sees the line breaks.
				aBuffer += aDataRow + "\n";
			}
			myReader.close();
		  output = aBuffer;
			// id is on the second line and name on the third, each after a ':'
			String[] outputS = output.split("\n", 3);
			// The id is not trimmed, so "id: 25" yields " 25"; the split limit of 2 keeps any
			// later colons inside the value.
			state.set_id(outputS[1].split(":", 2)[1]);
			// The third piece holds the rest of the file, so its newlines become spaces and the
			// result is trimmed.
			state.set_name(outputS[2].split(":", 2)[1].replace('\n', ' ').trim());
			return state;
			}catch (IOException e) {
				Log.i(TAG, e.getMessage());
			 }
		return state;
	}
	/**
	 * Returns fixed values without reading any file.
	 */
	public static StateDetail getStateDetail() {
		StateDetail state = new StateDetail("25", "Lagos");
		return state;
	}
	/**
	 * Expects the parser on the first child element. nextText leaves it on that element's end tag,
	 * and next() moves on, so the loop ends at the parent's end tag. An unknown tag, including the
	 * parent's own start tag, stops the loop early, and any element that is missing leaves its
	 * field null.
	 */
	public static StateDetail parseXML(XmlPullParser parser) throws XmlPullParserException,IOException{
		int eventType = parser.getEventType();
		
		StateDetail state = new StateDetail(null, null);
		
		while (eventType != XmlPullParser.END_TAG ){
			
			if (parser.getEventType() == XmlPullParser.START_TAG){
				String xmlTag = parser.getName();
				
				if(xmlTag.equals("Id")){
					state.set_id(parser.nextText());
				}else if(xmlTag.equals("State")){
					state.set_name(parser.nextText());
				}else{ break;}
			}
			eventType = parser.next();
		}
		return state;
	}
}
