package com.jalvoto.disastertracking.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * This is manager class to save and read the class name <br>
 * of the registered intent controller <br>
 */
public class DisasterPreference {

	/**
	 * preference key
	 */
	private static final String PREF_DISASTER_CLASS = "pref_disaster_class";

	/**
	 * singleton instance
	 */
	private static DisasterPreference instance = null;

	/**
	 * get instance of DisasterPreference <br>
	 * 
	 * @return DisasterPreference
	 */
	public static DisasterPreference getInstance() {
		if (instance == null) {
			instance = new DisasterPreference();
		}
		return instance;
	}

	/**
	 * register the class name of DisasterIntentController to preference <br>
	 * 
	 * @param context
	 * @param className
	 */
	public void registerDisasterIntentControllerClass(Context context,
			String className) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putString(PREF_DISASTER_CLASS, className);
		editor.commit();
	}

	/**
	 * get the class name of DisasterIntentController from preference <br>
	 * 
	 * @param context
	 * @return String of class name
	 */
	public String getDisasterIntentControllerClass(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DISASTER_CLASS, "");
	}

}
