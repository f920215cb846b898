/*
 * Shared constants: the Logcat tag, fallback coordinates for when no location is saved, and the
 * SharedPreferences key names for the install flag, location and CCTV data.
 */
package calrorel.spt.tvisbeta;

public class TVISConfig {
	static public String debug = "TVISDEBUG"; // TAG ของ Logcat
	static public String tvis_default = "setting";
	/**
	 * Read through the pref_latitude and pref_longitude defaults when those keys are absent.
	 */
	static public double tvis_default_latitude = 13.764971;
	static public double tvis_default_longitude = 100.538245;
	
	static public String pref_firstinstalled = "pref_firstinstalled";
	static public String pref_latitude = "pref_latitude";
	static public String pref_longitude = "pref_longitude";

	//CCTV Preference
	static public String pref_cctv_length = "CCTV_length";	
	static public String pref_cctv_data = "pref_cctv_data";
	static public String pref_cctv_camid = "pref_cctv_camid";
	static public String pref_cctv_revokekey = "pref_cctv_revokekey";
	static public String pref_cctv_cache_time = "pref_cctv_cache_time";
}
