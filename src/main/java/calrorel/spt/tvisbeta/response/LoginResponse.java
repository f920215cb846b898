/*
 * Turns a login reply into a User with profile fields and a verify flag, or into an Error holding
 * the server message or, when none is given, a fixed fallback text.
 */
package calrorel.spt.tvisbeta.response;

import calrorel.spt.tvisbeta.usersession.User;

import org.json.JSONObject;

public class LoginResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
	private User user;
	private Error error;

	public LoginResponse() {
		setOK(false);
	}

	public LoginResponse(String jsonAsString) throws Exception {
		// The user is created before parsing, so after a failed login getUser still returns a User
		// without any fields from the reply.
		user = new User();
		JSONObject jsonObject = new JSONObject(jsonAsString);
		if (jsonObject.get("status").toString().equalsIgnoreCase("ok")) {
			JSONObject userObject = jsonObject.getJSONObject("user");
			user.setUsername(userObject.getString("username"));
			user.setFirstname(userObject.getString("name"));
			user.setLastname(userObject.getString("lastname"));
			user.setPhone(userObject.getString("phone"));
			user.setEmail(userObject.getString("email"));
			// Verified only when "verify" is exactly "1"; "0" or "true" give false.
			user.setVerify(userObject.getString("verify").equals("1") ? true : false);
			setOK(true);
		} else if (jsonObject.has("message")) {
			error = new Error(jsonObject.getString("message"));
		} else 
			error = new Error("โปรดตรวจสอบชื่อผู้ใช้งานหรือรหัสผ่าน");
	}

	public Error getError() {
		return error;
	}
	
	public User getUser() {
		return user;
	}
}
