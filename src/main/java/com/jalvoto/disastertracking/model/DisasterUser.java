/*
 * Holds the session user's name and token id, which LocationService copies into each location
 * report it sends.
 */
package com.jalvoto.disastertracking.model;

public class DisasterUser {

	private String username;
	private String tokenId;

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
}
