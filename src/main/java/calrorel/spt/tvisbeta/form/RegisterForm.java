/*
 * Holds the values of a sign-up form as independent mutable strings. Nothing is checked, combined
 * or derived here, and each getter returns null until its setter runs, so any validation, trimming
 * or hashing is up to the code that fills or reads the form.
 */
package calrorel.spt.tvisbeta.form;

public class RegisterForm {
	private String registerUsername;
	/**
	 * Stored exactly as set; this class applies no hashing or encoding to it.
	 */
	private String registerPassword;
	private String registerFirstname;
	private String registerLastname;
	private String registerPhone;
	private String registerEmail;
	/**
	 * Set and read like the other fields, independently of them.
	 */
	private String registerDeviceToken;

	public String getRegisterUsername() {
		return registerUsername;
	}

	public void setRegisterUsername(String registerUsername) {
		this.registerUsername = registerUsername;
	}

	public String getRegisterPassword() {
		return registerPassword;
	}

	public void setRegisterPassword(String registerPassword) {
		this.registerPassword = registerPassword;
	}

	public String getRegisterFirstname() {
		return registerFirstname;
	}

	public void setRegisterFirstname(String registerFirstname) {
		this.registerFirstname = registerFirstname;
	}

	public String getRegisterLastname() {
		return registerLastname;
	}

	public void setRegisterLastname(String registerLastname) {
		this.registerLastname = registerLastname;
	}

	public String getRegisterPhone() {
		return registerPhone;
	}

	public void setRegisterPhone(String registerPhone) {
		this.registerPhone = registerPhone;
	}

	public String getRegisterEmail() {
		return registerEmail;
	}

	public void setRegisterEmail(String registerEmail) {
		this.registerEmail = registerEmail;
	}

	public String getRegisterDeviceToken() {
		return registerDeviceToken;
	}

	public void setRegisterDeviceToken(String registerDeviceToken) {
		this.registerDeviceToken = registerDeviceToken;
	}
}
