/*
 * Reads a login reply once, in the constructor.
 */
package com.jalvoto.disastertracking.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking server answer to method=login: {"status":"ok"} or {"status":"error","message":"..."}
 */
public class LoginResponse {

	private boolean isOK = false;

	public LoginResponse(String content) {
		try {
			// isOK stays false for null content, invalid JSON or a missing status, which throws.
			// The status matches ok in any letter case.
			isOK = content != null && new JSONObject(content).getString("status").equalsIgnoreCase("ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isOK() {
		return isOK;
	}
}
