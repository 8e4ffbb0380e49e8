/*
 * Writes a DeviceTracker with Gson as the body of one HttpURLConnection POST, then reads the whole
 * reply and parses it as a JSON object. Every failure, from opening the connection to parsing, is
 * logged under TAG.
 */
package com.selvelin.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.selvelin.dbcontoller.DeviceTracker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class WebServiceUtil {
	private static final String TAG = WebServiceUtil.class.getSimpleName();

	/**
	 * Posts the tracker record as JSON and returns the service's JSON answer, or null when the
	 * post fails or the service answers an error.
	 */
	public static JSONObject postDeviceTrackerToWebService(Context context, String url, DeviceTracker devTrack) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(new Gson().toJson(devTrack).getBytes(StandardCharsets.UTF_8));
			out.close();
			// Only status 200 counts as success; any other code, including other 2xx codes, gives
			// null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Device tracker service answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			// The "\\A" delimiter makes Scanner return the whole stream as one token. An empty
			// body makes next() throw, which the catch below turns into null.
			String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// A reply that is valid JSON but not an object, such as an array, makes JSONObject
			// throw and also ends in null.
			return new JSONObject(answer);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}
}
