/*
 * Holds a username, password and token id as plain mutable fields with no validation; every getter
 * returns null until its setter has been called.
 */
package calrorel.spt.tvisbeta.form;

public class LoginForm {
	private String loginUsername;
	private String loginPassword;
	private String loginTokenId;

	public String getLoginUsername() {
		return loginUsername;
	}

	public void setLoginUsername(String loginUsername) {
		this.loginUsername = loginUsername;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getLoginTokenId() {
		return loginTokenId;
	}

	public void setLoginTokenId(String loginTokenId) {
		this.loginTokenId = loginTokenId;
	}
}
