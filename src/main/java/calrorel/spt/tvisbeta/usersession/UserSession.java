/*
 * Persists the registered user's profile and token id in the default SharedPreferences behind one
 * shared UserSession. getInstance replaces the stored context on every call, so the latest
 * caller's context is used by all later reads and writes. setUser marks the user registered and
 * writes each field, and isRegistered and getUser read them back with defaults. clearUserSession
 * resets the flag and the profile fields. The token id is written only by setUser or setTokenId,
 * and only when it is non-empty.
 */
package calrorel.spt.tvisbeta.usersession;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * UserSession has responsibility to manage contract and persistent of User 
 *
 */
public class UserSession
{
	private static UserSession instance = null;
	
	private static String REGISTERED_KEY="usersession_key_isregistered";
	private static String USERNAME_KEY="usersession_key_username";
	private static String FIRSTNAME_KEY="usersession_key_firstname";
	private static String LASTNAME_KEY="usersession_key_lastname";
	private static String PHONE_KEY="usersession_key_phone";
	private static String EMAIL_KEY="usersession_key_email";
	private static String VERIFY_KEY="usersession_key_verify";
	private static String TOKENID_KEY="usersession_key_tokenid";

	private Context mContext;

	
	public static UserSession getInstance(Context context){
		if( instance == null) 
			instance = new UserSession();
		
		instance.mContext = context;
		return instance;
	}
	
	
	public boolean isRegistered(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		return preferences.getBoolean(REGISTERED_KEY, false);
	}
	
	/**
	 * Builds a new User on each call; with nothing stored the username is "unknown", the other
	 * strings are empty and verify is false.
	 */
	public User getUser(){
	
		User user = new User();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		user.setUsername( pref.getString(USERNAME_KEY,"unknown") );
		user.setFirstname( pref.getString(FIRSTNAME_KEY, "") );
		user.setLastname( pref.getString(LASTNAME_KEY, "") );
		user.setPhone( pref.getString(PHONE_KEY, "") );
		user.setEmail( pref.getString(EMAIL_KEY, "") );
		user.setVerify( pref.getBoolean(VERIFY_KEY, false) );
		user.setTokenId( pref.getString(TOKENID_KEY, "") );
		return user;
	}
	
	public void setUser(User user){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(REGISTERED_KEY, true);
		editor.putString(USERNAME_KEY, user.getUsername());
		editor.putString(FIRSTNAME_KEY, user.getFirstname());
		editor.putString(LASTNAME_KEY, user.getLastname());
		editor.putString(PHONE_KEY, user.getPhone());
		editor.putBoolean(VERIFY_KEY, user.isVerify());
		editor.putString(EMAIL_KEY, user.getEmail());
		
		// A null or empty token keeps the previously stored token instead of overwriting it.
		if( user.getTokenId()!=null && !user.getTokenId().equals("")){
			Log.i( getClass().toString(),"updated TokenId");
			editor.putString(TOKENID_KEY, user.getTokenId());
		}
		
		editor.commit();
	}
	
	/**
	 * The token id key is left untouched here, so after clearing, isRegistered returns false while
	 * getUser still returns the last stored token.
	 */
	public void clearUserSession(){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putBoolean(REGISTERED_KEY, false);
		editor.putString(USERNAME_KEY, "");
		editor.putString(FIRSTNAME_KEY, "");
		editor.putString(LASTNAME_KEY, "");
		editor.putString(PHONE_KEY, "");
		editor.putString(EMAIL_KEY, "");
		editor.putBoolean(VERIFY_KEY,false);
		editor.commit();
	}
	

	public void setTokenId(String tokenId) {

		if( tokenId!=null && !tokenId.equals("")){
			Log.i( getClass().toString(),"updated TokenId");
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(TOKENID_KEY, tokenId);
			editor.commit();
		}
		
	}
}
