/*
 * Marks a registration reply OK when its status is "ok", in any case, and otherwise keeps its
 * message as an Error.
 */
package calrorel.spt.tvisbeta.response;

import org.json.JSONObject;

public class RegisterResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
	private Error error;

	public RegisterResponse() {
		setOK(false);
	}

	public RegisterResponse(String jsonAsString) throws Exception {
		JSONObject jsonObject = new JSONObject(jsonAsString);
		if (jsonObject.get("status").toString().equalsIgnoreCase("ok")) {
			setOK(true);
		} else {
			// A failed reply without "message" throws to the caller.
			error = new Error(jsonObject.getString("message"));
		}
	}

	public Error getError() {
		return error;
	}
}
