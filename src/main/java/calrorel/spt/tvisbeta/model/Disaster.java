/*
 * Disaster report built from a JSON string or object, with getters and setters for each parsed
 * field. parserObject reads the keys in a fixed order, maps the type text to the DisasterType enum
 * and reformats the timestamp into display text. A JSONException is printed and ends parsing
 * early, leaving the remaining fields unset, while a malformed datetime raises ParseException to
 * the caller. The violence level also yields a display colour, computed on demand.
 */
package calrorel.spt.tvisbeta.model;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ignoreUnknown lets a Jackson mapping skip JSON keys that have no matching property; the
 * constructors here parse with org.json instead.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Disaster implements Serializable {
	/**
	 * Eight named kinds, plus kDisasterTypeOther for any type text that matches none of them.
	 */
	public enum DisasterType {
		kDisasterTypeWindstorm, kDisasterTypeEarthquake, kDisasterTypeFlood, kDisasterTypeFire, kDisasterTypeDrought, kDisasterTypeHaze, kDisasterTypeWildFire, kDisasterTypeWinter, kDisasterTypeOther
	};

	private static final long serialVersionUID = 1L;
	private String disasterAsString;
	private int disasterId;
	private String disasterDescription;
	private DisasterType disasterType;
	/**
	 * Levels 1 to 4 get distinct colours and marker icons; other values fall back to defaults.
	 */
	private int disasterViolence;
	private String disasterIconUrl;
	private LocationObject disasterLocation;
	private ArrayList<String> disasterImageUrls;
	private String disasterUser;
	private String disasterUserEdited;
	private String disasterProvince;
	/**
	 * Holds the reformatted display text, not the raw datetime value.
	 */
	private String disasterDate;

	/**
	 * A null string leaves every field unset, including a null image list; text that is not valid
	 * JSON throws JSONException to the caller.
	 */
	public Disaster(String jsonAsString) throws JSONException, ParseException {
		if (jsonAsString != null) {
			JSONObject jsonObject = new JSONObject(jsonAsString);
			parserObject(jsonObject);
		}
	}

	public Disaster(JSONObject jsonObject) throws ParseException {
		parserObject(jsonObject);
	}

	/**
	 * Every key except "images" is required. A missing key throws JSONException, which is caught
	 * here, so fields before it keep their values and later ones stay null or 0. A null object
	 * skips parsing entirely.
	 */
	private void parserObject(JSONObject jsonObject) throws ParseException {
		if (jsonObject != null) {
			// Created before any key is read, so the list is non-null even when "images" is absent
			// or parsing stops early.
			disasterImageUrls = new ArrayList<String>();
			try {
				this.disasterAsString = jsonObject.toString();
				this.disasterId = jsonObject.getInt("id");
				this.disasterDescription = jsonObject.getString("description");
				// Matching is case-insensitive, and any unrecognised text becomes
				// kDisasterTypeOther.
				this.disasterType = this.getDisasterType(jsonObject.getString("type"));
				this.disasterViolence = jsonObject.getInt("violence");
				this.disasterIconUrl = jsonObject.getString("icon_url");
				this.disasterLocation = new LocationObject(
						jsonObject.getJSONObject("location"));
				if (jsonObject.has("images") == true) {
					JSONArray array_images = jsonObject.getJSONArray("images");
					// Each element is stored through toString(), so non-string entries such as
					// numbers become their text form.
					for (int i = 0; i < array_images.length(); i++) {
						this.disasterImageUrls.add(array_images.get(i)
								.toString());
					}
				}
				this.disasterUser = jsonObject.getString("user");
				this.disasterUserEdited = jsonObject.getString("user_edit");
				this.disasterProvince = jsonObject.getString("province");
				SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				// A datetime not matching yyyy-MM-dd HH:mm:ss throws ParseException, which is not
				// caught here and leaves the constructor.
				Date dateObj = curFormater.parse(jsonObject.getString("datetime"));
				// Produces hour:minute, then day, full month name and year; Locale.US keeps the
				// month name in English on any device.
				SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm, dd MMMM yyyy", Locale.US);
				this.disasterDate = postFormater.format(dateObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private DisasterType getDisasterType(String typeAsString) {
		DisasterType type = DisasterType.kDisasterTypeOther;

		if (typeAsString.equalsIgnoreCase("flood")) {
			type = DisasterType.kDisasterTypeFlood;
		} else if (typeAsString.equalsIgnoreCase("earthquake")) {
			type = DisasterType.kDisasterTypeEarthquake;
		} else if (typeAsString.equalsIgnoreCase("windstorm")) {
			type = DisasterType.kDisasterTypeWindstorm;
		} else if (typeAsString.equalsIgnoreCase("fire")) {
			type = DisasterType.kDisasterTypeFire;
		} else if (typeAsString.equalsIgnoreCase("drought")) {
			type = DisasterType.kDisasterTypeDrought;
		} else if (typeAsString.equalsIgnoreCase("haze")) {
			type = DisasterType.kDisasterTypeHaze;
		} else if (typeAsString.equalsIgnoreCase("wildfire")) {
			type = DisasterType.kDisasterTypeWildFire;
		} else if (typeAsString.equalsIgnoreCase("winter")) {
			type = DisasterType.kDisasterTypeWinter;
		}
		return type;
	}

	/**
	 * The level-1 colour is also the starting value, so a level outside 1 to 4, e.g. 0 or 5, is
	 * shown like level 1.
	 */
	private ColorDrawable getDisasterViolenceColor(int disasterViolence) {
		ColorDrawable color = new ColorDrawable(Color.parseColor("#9fcc4e"));
		if (disasterViolence == 1) {
			color = new ColorDrawable(Color.parseColor("#9fcc4e"));
		} else if (disasterViolence == 2) {
			color = new ColorDrawable(Color.parseColor("#f7d63a"));
		} else if (disasterViolence == 3) {
			color = new ColorDrawable(Color.parseColor("#f89831"));
		} else if (disasterViolence == 4) {
			color = new ColorDrawable(Color.parseColor("#ef4e41"));
		}
		return color;
	}

	public String getDisasterAsString() {
		return disasterAsString;
	}

	public void setDisasterAsString(String disasterAsString) {
		this.disasterAsString = disasterAsString;
	}

	public int getDisasterId() {
		return disasterId;
	}

	public void setDisasterId(int disasterId) {
		this.disasterId = disasterId;
	}

	public String getDisasterDescription() {
		return disasterDescription;
	}

	public void setDisasterDescription(String disasterDescription) {
		this.disasterDescription = disasterDescription;
	}

	public DisasterType getDisasterType() {
		return disasterType;
	}

	public void setDisasterType(DisasterType disasterType) {
		this.disasterType = disasterType;
	}

	public int getDisasterViolence() {
		return disasterViolence;
	}

	/**
	 * Computed on each call from the current level, so it follows any later setDisasterViolence.
	 */
	public ColorDrawable getDisasterViolenceColor() {
		return this.getDisasterViolenceColor(this.disasterViolence);
	}

	public void setDisasterViolence(int disasterViolence) {
		this.disasterViolence = disasterViolence;
	}

	public LocationObject getDisasterLocation() {
		return disasterLocation;
	}

	public void setDisasterLocation(LocationObject disasterLocation) {
		this.disasterLocation = disasterLocation;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller appear in this object.
	 */
	public ArrayList<String> getDisasterImageUrls() {
		return disasterImageUrls;
	}

	public void setDisasterImageUrls(ArrayList<String> disasterImageUrls) {
		this.disasterImageUrls = disasterImageUrls;
	}

	public String getDisasterIconUrl() {
		return disasterIconUrl;
	}

	public void setDisasterIconUrl(String disasterIconUrl) {
		this.disasterIconUrl = disasterIconUrl;
	}

	public String getDisasterUser() {
		return disasterUser;
	}

	public void setDisasterUser(String disasterUser) {
		this.disasterUser = disasterUser;
	}

	public String getDisasterUserEdited() {
		return disasterUserEdited;
	}

	public void setDisasterUserEdited(String disasterUserEdited) {
		this.disasterUserEdited = disasterUserEdited;
	}

	public String getDisasterProvince() {
		return disasterProvince;
	}

	public void setDisasterProvince(String disasterProvince) {
		this.disasterProvince = disasterProvince;
	}

	public String getDisasterDate() {
		return disasterDate;
	}

	public void setDisasterDate(String disasterDate) {
		this.disasterDate = disasterDate;
	}
}
