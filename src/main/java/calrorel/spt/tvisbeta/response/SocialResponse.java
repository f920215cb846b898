/*
 * Parses a reply whose status is "OK", in any case, into a list of Social items and marks it OK.
 */
package calrorel.spt.tvisbeta.response;

import java.util.ArrayList;
import java.util.List;

import calrorel.spt.tvisbeta.model.Social;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
	private List<Social> socials = new ArrayList<Social>();

	public SocialResponse() {
	}

	public SocialResponse(String jsonAsString) throws Exception {
		JSONObject jsonObj = new JSONObject(jsonAsString);
		if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
			// The items are read from the "disasters" array, the same key DisasterResponse uses;
			// any other status leaves the list empty.
			JSONArray socialAsArray = jsonObj.getJSONArray("disasters");
			for (int i = 0; i < socialAsArray.length(); i++) {
				Social social = new Social(socialAsArray.getJSONObject(i));
				socials.add(social);
			}
			isOK = true;
		}
	}

	public List<Social> getSocials() {
		return socials;
	}
}
