/*
 * Bean for one location report. LocationService fills every field from the session user, the GSM
 * cell id (empty when there is none) and the Location's coordinates, then passes the form to the
 * api client's syncLocation.
 */
package com.jalvoto.disastertracking.form;

public class SyncForm {

	private String username;
	private String tokenId;
	private String cellId;
	private double latitude;
	private double longitude;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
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
