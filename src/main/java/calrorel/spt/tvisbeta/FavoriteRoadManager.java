/*
 * Keeps the user's favorite roads as a JSON array of road objects in the default
 * SharedPreferences, plus a matching array of their ids. prepare loads both and also gets the
 * preferences object. It runs on each getFavoriteRoad or getFavoriteRoadId call, so one of those
 * must come before putRoadIfNotExists, popRoadIfExists or commit. Add and remove match roads by id
 * ignoring case, change the array in memory, then commit writes it back; callers read the outcome
 * as a FavoriteRoadStatus code.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteRoadManager {
	private SharedPreferences pref;
	private Context mContext;
	private String pref_road_favorite = "pref_favorite_road_array";
	private JSONArray favorite_road_array;
	/**
	 * Ids in the same order as favorite_road_array; only prepare rebuilds this array, so it lags
	 * behind put or pop until the next getter call.
	 */
	private String[] favIdRoadArray;

	public FavoriteRoadManager(Context ctx) {
		mContext = ctx;

	}

	public void prepare() {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String dataString = pref.getString(pref_road_favorite, null);

		try {
			if (dataString == null) { // First load
				favorite_road_array = new JSONArray();
				favIdRoadArray = new String[] {};
			} else {
				favorite_road_array = new JSONArray(dataString);
				favIdRoadArray = new String[favorite_road_array.length()];

				for (int i = 0; i < favorite_road_array.length(); i++) {
					JSONObject getOne = favorite_road_array.getJSONObject(i);
					favIdRoadArray[i] = getOne.getString("id");
				}
			}
		} catch (JSONException e) {
			favorite_road_array = new JSONArray();
			favIdRoadArray = new String[] {};
		}

	}

	public JSONArray getFavoriteRoad() {
		prepare();
		return favorite_road_array;
	}

	public String[] getFavoriteRoadId() {
		prepare();
		return favIdRoadArray;
	}

	public int putRoadIfNotExists(JSONObject js) {
		try {
			// Check for duplicates
			for (int i = 0; i < favorite_road_array.length(); i++) {
				JSONObject readone = favorite_road_array.getJSONObject(i);
				if (js.getString("id").equalsIgnoreCase(readone.getString("id"))) {
					// Road is already a favorite
					return FavoriteRoadStatus.STATUS_EXITS;
				}
			}

			pushFavoriteRoad(js);
		} catch (JSONException e) {
			return FavoriteRoadStatus.STATUS_ERROR;
		}
		commit();
		return FavoriteRoadStatus.STATUS_ADDED;
	}

	public int popRoadIfExists(JSONObject js) {
		try {
			for (int i = 0; i < favorite_road_array.length(); i++) {
				JSONObject readone = favorite_road_array.getJSONObject(i);
				if (js.getString("id").equalsIgnoreCase(readone.getString("id"))) {
					// Remove the matching road
					favorite_road_array = remove(i, favorite_road_array);
					commit();
					return FavoriteRoadStatus.STATUS_REMOVED;
				}
			}
		} catch (JSONException e) {
			return FavoriteRoadStatus.STATUS_ERROR;
		}
		return FavoriteRoadStatus.STATUS_ERROR;
	}

	private void pushFavoriteRoad(JSONObject js) {
		favorite_road_array.put(js);
	}

	// Static status
	public static class FavoriteRoadStatus {
		public static int STATUS_ERROR = 0;
		public static int STATUS_ADDED = 1;
		public static int STATUS_EXITS = 2;
		public static int STATUS_REMOVED = 3;
	}

	public boolean commit() {
		SharedPreferences.Editor editer = pref.edit();
		editer.putString(pref_road_favorite, favorite_road_array.toString());
		editer.commit();
		return true;
	}

	public static JSONArray remove(final int idx, final JSONArray from) {
		// asList skips entries that are not objects, and idx is then removed from that filtered
		// list; an idx past its end throws IndexOutOfBoundsException.
		final List<JSONObject> objs = asList(from);
		objs.remove(idx);

		final JSONArray ja = new JSONArray();
		for (final JSONObject obj : objs) {
			ja.put(obj);
		}
		return ja;
	}

	public static List<JSONObject> asList(final JSONArray ja) {
		final int len = ja.length();
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject obj = ja.optJSONObject(i);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

}
