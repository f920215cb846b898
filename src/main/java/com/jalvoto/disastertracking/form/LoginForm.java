/*
 * Bean holding a login attempt's username and password together with a token id. The setters store
 * the values as given, with no checks.
 */
package com.jalvoto.disastertracking.form;

public class LoginForm {

	private String username;
	private String password;
	private String tokenId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
}
