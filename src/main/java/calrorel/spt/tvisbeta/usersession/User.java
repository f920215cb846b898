/*
 * Serializable holder for a user's profile, verification flag and token id, with plain getters and
 * setters and no checks; string fields are null until set.
 */
package calrorel.spt.tvisbeta.usersession;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Fixed at 1, so a serialized instance can still be read after fields are added; new fields
	 * then take their default values.
	 */
	private static final long serialVersionUID = 1L;
	private String username;
	private String firstname;
	private String lastname;
	private String phone;
	private String email;
	/**
	 * False until setVerify(true) is called.
	 */
	private boolean verify;
	private String tokenId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
}
