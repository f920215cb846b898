/*
 * Keeps the logged-in user in the default SharedPreferences under three keys: a registered flag,
 * the username and a token id. One shared instance exists, and each getInstance call rebinds it to
 * the given context before any read or write. Writes use commit, so they are saved before the
 * method returns.
 */
package com.jalvoto.disastertracking.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvoto.disastertracking.model.DisasterUser;

public class DisasterUserSession {

	private static DisasterUserSession instance = null;
	
	private Context mContext;
	
	private static String REGISTERED_KEY = "disaster_usersession_key_isregistered";
	
	private static String USERNAME_KEY = "disaster_usersession_key_username";
	
	private static String TOKENID_KEY = "disaster_usersession_key_tokenid";
	
	/**
	 * get instance of DisasterUserSession, always bound to the given context <br>
	 * @param context
	 * @return DisasterUserSession
	 */
	public static DisasterUserSession getInstance(Context context) {
		if (instance == null) {
			instance = new DisasterUserSession();
		}
		// Because it rebinds on every call, the instance uses the context of the latest caller.
		instance.mContext = context;
		return instance;
	}
	
	/**
	 * whether a user has been stored in the session
	 * @return isRegistered
	 */
	public boolean isRegistered() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(REGISTERED_KEY, false);
	}
	
	public DisasterUser getUser() {
		DisasterUser user = new DisasterUser();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// With nothing stored, the user is "unknown" with an empty token id.
		user.setUsername(pref.getString(USERNAME_KEY, "unknown"));
		user.setTokenId(pref.getString(TOKENID_KEY, ""));
		return user;
	}
	
	public void setUser(DisasterUser user) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// setUser marks the session registered whatever the user holds.
		edit.putBoolean(REGISTERED_KEY, true);
		edit.putString(USERNAME_KEY, user.getUsername());
		// A null or empty token leaves the stored one unchanged rather than clearing it.
		if (user.getTokenId() != null && user.getTokenId().equals("") == false) {
			edit.putString(TOKENID_KEY, user.getTokenId());
		}
		edit.commit();
	}
	
	public void clearUserSession() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// Resets all three keys, so isRegistered returns false and getUser gives an empty
		// username.
		edit.putBoolean(REGISTERED_KEY, false);
		edit.putString(USERNAME_KEY, "");
		edit.putString(TOKENID_KEY, "");
		edit.commit();
	}
	
	public void setTokenId(String tokenId) {
		// Null or empty ids are ignored and nothing is written.
		if (tokenId != null && tokenId.equals("") == false) {
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			edit.putString(TOKENID_KEY, tokenId);
			edit.commit();
		}
	}
	
}
