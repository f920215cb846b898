/*
 * Saved place with a name and coordinates, read from JSON and written back to JSON text; a
 * non-empty name marks the place as set.
 */
package calrorel.spt.tvisbeta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteModel {
	public String name = "";
	public double latitude = 0.0;
	public double longitude = 0.0;
	public boolean isHaveFavorite = false;
	private JSONObject js;


	public FavoriteModel() {

	}

	/**
	 * All three keys are required; if one is missing, parsing stops and isHaveFavorite stays
	 * false.
	 */
	public FavoriteModel(JSONObject js) {
		try {
			this.js = js;
			this.name = js.getString("name");
			this.latitude = js.getDouble("latitude");
			this.longitude = js.getDouble("longitude");

			if (this.name.length() != 0) {
				this.isHaveFavorite = true;
			} else {
				this.isHaveFavorite = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFavoriteModelString() {

		JSONObject js = new JSONObject();
		try {
			js.put("name", this.name);
			js.put("latitude", this.latitude);
			js.put("longitude", this.longitude);
			// The JSON constructor never reads this key; it recomputes the flag from the name.
			js.put("ishavefavorite", isHaveFavorite);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
}
