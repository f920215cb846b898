/*
 * Reads a location sync reply once, in the constructor, into a success flag and an optional
 * message.
 */
package com.jalvoto.disastertracking.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking server answer to method=updatelocation: {"status":"ok"} or {"status":"error","message":"..."}
 */
public class SyncResponse {

	private boolean isOK = false;
	private String message = null;

	public SyncResponse(String content) {
		if (content == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(content);
			// A missing status throws before the message is read, which leaves isOK false and
			// message null, the same as null content does.
			isOK = json.getString("status").equalsIgnoreCase("ok");
			message = json.optString("message", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isOK() {
		return isOK;
	}

	public String getMessage() {
		return message;
	}
}
