/*
 * Reads and writes the app's user settings in the default SharedPreferences through static
 * methods: an audio auto-play flag, a radius and two counts, with the radius and counts stored as
 * strings. Every method first calls preparePreference, which caches the preferences object in a
 * static field. Every setter commits synchronously before returning.
 */
package calrorel.spt.tvisbeta.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting {

    private static String pref_setting_audio = "pref_setting_audio";
    private static String pref_setting_radius = "pref_setting_radius";
    private static String pref_setting_nimg = "pref_setting_nimg";
    private static String pref_setting_ntext = "pref_setting_ntext";

    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;

    /**
     * Only the context of the first call is used; later calls reuse the cached preferences
     * whatever context they pass.
     */
    private static void preparePreference(Context mContext){
        if(prefs == null){
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
    }

    public static void setAutoPlay(Context mContext, boolean auto){
        preparePreference(mContext);

        editor = prefs.edit();
        editor.putBoolean(pref_setting_audio, auto);
        editor.commit();
    }

    public static boolean getAutoPlay(Context mContext){
        preparePreference(mContext);

        // Auto-play stays on until a false value has been saved.
        return prefs.getBoolean(pref_setting_audio, true);
    }

    public static void setRadius(Context mContext, String radius){
        preparePreference(mContext);

        editor = prefs.edit();
        editor.putString(pref_setting_radius, radius);
        editor.commit();
    }

    /**
     * Returns the stored text unchanged, defaulting to the same literal that getRadius turns into
     * "0".
     */
    public static String getRadiusString(Context mContext){
        preparePreference(mContext);

        return prefs.getString(pref_setting_radius, "\u0e44\u0e21\u0e48\u0e08\u0e33\u0e01\u0e31\u0e14");
    }

    /**
     * The default literal, compared ignoring case, maps to "0", so a radius that was never set
     * comes back as "0"; any other stored value is returned as is.
     */
    public static String getRadius(Context mContext){
        preparePreference(mContext);

        String radius = prefs.getString(pref_setting_radius, "\u0e44\u0e21\u0e48\u0e08\u0e33\u0e01\u0e31\u0e14");
        if(radius.equalsIgnoreCase("\u0e44\u0e21\u0e48\u0e08\u0e33\u0e01\u0e31\u0e14")) radius = "0";
        return radius;
    }

    public static void setNumberOfCCTV(Context mContext, String nimg){
        preparePreference(mContext);

        editor = prefs.edit();
        editor.putString(pref_setting_nimg, nimg);
        editor.commit();
    }

    public static String getNumberOfCCTV(Context mContext){
        preparePreference(mContext);

        // Both counts default to "20" until something is saved, and whatever string was saved
        // comes back without any numeric check.
        return prefs.getString(pref_setting_nimg, "20");
    }

    public static void setNumberOfText(Context mContext, String ntext){
        preparePreference(mContext);

        editor = prefs.edit();
        editor.putString(pref_setting_ntext, ntext);
        editor.commit();
    }

    public static String getNumberOfText(Context mContext){
        preparePreference(mContext);

        return prefs.getString(pref_setting_ntext, "20");
    }

}
