/*
 * Holds a named location of point, line or polygon type, with a distance and a list of
 * latitude/longitude pairs. It is built either from one coordinate pair or from a JSON object. The
 * JSON constructor reads name, type, distance and a coordinates array, turning the type text into
 * a LocationType and each array entry into a Coordinate. An empty array yields one Coordinate at
 * the default position from TVISConfig. Coordinate is a non-static inner class, so each one
 * belongs to an enclosing LocationObject.
 */
package calrorel.spt.tvisbeta.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import calrorel.spt.tvisbeta.TVISConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationObject implements Serializable {

	private static final long serialVersionUID = 1L;
	private String locationName;
	private LocationType locationType;
	private double locationDistance;
	private List<Coordinate> locationCoordinates;

	/**
	 * Starts with exactly one coordinate (the given pair), the point type, a zero distance and a
	 * placeholder name.
	 */
	public LocationObject(double latitude, double longitude) {
		locationName = "Unknown Name";
		locationType = LocationType.kLocationTypePoint;
		locationDistance = 0;
		locationCoordinates = new ArrayList<Coordinate>();
		Coordinate coord = new Coordinate(latitude, longitude);
		locationCoordinates.add(coord);
	}

	/**
	 * With a null argument every field stays null or zero. A JSONException, such as one from a
	 * missing key, is printed and stops parsing there, so later fields keep null or zero; a
	 * missing "type" also leaves the coordinate list null.
	 */
	public LocationObject(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				locationName = jsonObject.getString("name");
				locationType = getLocationType(jsonObject.getString("type"));
				locationDistance = jsonObject.getDouble("distance");
				locationCoordinates = new ArrayList<Coordinate>();
				JSONArray jsonArray = jsonObject.getJSONArray("coordinates");
				if (jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Coordinate coord = new Coordinate(jsonArray.getJSONObject(i));
						locationCoordinates.add(coord);
					}
				} else {
					// No coordinates given: fall back to the default location
					Coordinate coord = new Coordinate();
					locationCoordinates.add(coord);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches case-insensitively: "LINE" gives the line type and "Polygon" the polygon type; any
	 * other text, including "point", gives the point type.
	 */
	private LocationType getLocationType(String typeAsString) {
		LocationType type = LocationType.kLocationTypePoint;
		if (typeAsString.equalsIgnoreCase("line")) {
			type = LocationType.kLocationTypeLine;
		} else if (typeAsString.equalsIgnoreCase("polygon")) {
			type = LocationType.kLocationTypePolygon;
		}
		return type;
	}

	public static enum LocationType {
		kLocationTypePoint, kLocationTypeLine, kLocationTypePolygon,
	}

	public class Coordinate implements Serializable {

		private static final long serialVersionUID = 1L;
		private double latitude;
		private double longitude;

		public Coordinate() {
			latitude = TVISConfig.tvis_default_latitude;
			longitude = TVISConfig.tvis_default_longitude;
		}
		public Coordinate(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/**
		 * Latitude and longitude arrive as text parsed with Double.parseDouble, and text that does
		 * not parse throws NumberFormatException, which the catch below does not handle. A missing
		 * key leaves that field and any after it at 0.
		 */
		public Coordinate(JSONObject jsonObj) {
			if (jsonObj != null) {
				try {
					latitude = Double.parseDouble(jsonObj.getString("latitude"));
					longitude = Double.parseDouble(jsonObj.getString("longitude"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(LocationType locationType) {
		this.locationType = locationType;
	}

	public List<Coordinate> getLocationCoordinates() {
		return locationCoordinates;
	}

	public void setLocationCoordinates(List<Coordinate> locationCoordinates) {
		this.locationCoordinates = locationCoordinates;
	}

	public double getLocationDistance() {
		return locationDistance;
	}

	public void setLocationDistance(double locationDistance) {
		this.locationDistance = locationDistance;
	}

}
