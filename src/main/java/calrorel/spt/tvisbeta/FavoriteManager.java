/*
 * Persists a list of favorites as one JSON array string in the default SharedPreferences, each
 * slot holding what FavoriteModel's getFavoriteModelString returns. loadFavorite must run before
 * getFavoriteIndex, setFavoriteIndex or commit, because only it creates favorite_array; when
 * nothing is stored it starts with four blank slots.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import calrorel.spt.tvisbeta.model.FavoriteModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager {

	private Context mContext;
	private SharedPreferences pref;
	private String pref_favorite = "pref_favorite_array";
	private JSONArray favorite_array;

	public FavoriteManager(Context ctx) {
		mContext = ctx;
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public boolean loadFavorite() {
		String dataString = pref.getString(pref_favorite, null);
		try {
			if (dataString == null) { // First load
				favorite_array = new JSONArray();
				// Create blank favorite
				for (int i = 0; i < 4; i++) {
					favorite_array.put(new FavoriteModel().getFavoriteModelString());
				}

			} else {
				favorite_array = new JSONArray(dataString);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Parses the slot back into a FavoriteModel; an out-of-range index or an unparsable slot
	 * yields a fresh FavoriteModel instead of an exception.
	 */
	public FavoriteModel getFavoriteIndex(int index) {
		FavoriteModel model;
		try {
			model = new FavoriteModel(new JSONObject(favorite_array.getString(index)));
		} catch (JSONException e) {
			e.printStackTrace();
			model = new FavoriteModel();
		}
		return model;
	}

	public boolean setFavoriteIndex(FavoriteModel fav, int index) {
		try {
			// The slot is saved, then loadFavorite rebuilds favorite_array from the saved string.
			favorite_array.put(index, fav.getFavoriteModelString());
			commit();
			loadFavorite();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean clear() {
		SharedPreferences.Editor editer = pref.edit();
		// Storing null removes the key, so the next loadFavorite treats it as a first load and
		// creates the four blank slots again; the array already in memory is not touched.
		editer.putString(pref_favorite, null);
		editer.commit();
		return true;
	}

	public boolean commit() {
		SharedPreferences.Editor editer = pref.edit();
		editer.putString(pref_favorite, favorite_array.toString());
		editer.commit();
		return true;
	}

}
