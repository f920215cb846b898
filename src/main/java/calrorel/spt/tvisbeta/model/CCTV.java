/*
 * Camera record filled from one JSON object: each key is copied only when present, otherwise the
 * field keeps its default. Numeric values arrive as strings and are parsed. The source object is
 * kept in jsonObject. The argument must be non-null, because has() is called on it first.
 */
package calrorel.spt.tvisbeta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CCTV {
	public String Id = "";
	public String camid = "";
	public String name = "";
	public String thumbnail = "";
	public String image = "";
	public String time = "";
	public String source = "";
	public long sectime = 0;
	public boolean isStream = false;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public float distance = 0.0f;
	public JSONObject jsonObject;

	public CCTV(JSONObject js) {
		try {
			if (js.has("id")) {
				this.Id = js.getString("id").toString();
			}

			if (js.has("camid")) {
				this.camid = js.getString("camid").toString();
			}

			if (js.has("name")) {
				this.name = js.getString("name").toString();
			}

			if (js.has("lastupdate")) {
				this.time = js.getString("lastupdate").toString();
			}

			if (js.has("image")) {
				this.image = js.getString("image").toString();
			}

			if (js.has("thumbnail")) {
				this.thumbnail = js.getString("thumbnail").toString();
			}

			if (js.has("source")) {
				this.source = js.getString("source").toString();
			}

			// A non-numeric value throws NumberFormatException, which the JSONException handler
			// below does not catch.
			if (js.has("distance")) {
				this.distance = Float.parseFloat(js.getString("distance")
						.toString());
			}

			if (js.has("sectime")) {
				this.sectime = Long.parseLong(js.getString("sectime"));
			}

			if (js.has("lat")) {
				this.latitude = Double.parseDouble(js.getString("lat"));
			}

			if (js.has("long")) {
				this.longitude = Double.parseDouble(js.getString("long"));
			}
			
			// Read after "lat" and "long", so when both spellings are present these win.
			if (js.has("latitude")) {
				this.latitude = Double.parseDouble(js.getString("latitude"));
			}

			if (js.has("longitude")) {
				this.longitude = Double.parseDouble(js.getString("longitude"));
			}

			if (js.has("type")) {
				String type = js.get("type").toString();
				// Case-insensitive, so "Stream" also sets isStream; any other type value clears
				// it.
				if (type.toLowerCase().equals("stream")) {
					isStream = true;
				} else {
					isStream = false;
				}
			}

			if (js != null) {
				jsonObject = js;
			}

		} catch (JSONException e) {
			// Parsing stops at the failing key, so later fields keep their defaults and jsonObject
			// stays null.
			e.printStackTrace();
		}

	}
}
