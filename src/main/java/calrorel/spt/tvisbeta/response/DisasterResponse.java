/*
 * Parses a JSON reply whose status is "OK", in any case, into a list of Disaster objects, one per
 * entry of its "disasters" array, and marks the reply OK.
 */
package calrorel.spt.tvisbeta.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import calrorel.spt.tvisbeta.model.Disaster;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets Jackson skip unknown properties when it binds to this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisasterResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
	private List<Disaster> disasters = new ArrayList<Disaster>();

	public DisasterResponse() {
	}

	public DisasterResponse(String jsonAsString) throws Exception {
		JSONObject jsonObj = new JSONObject(jsonAsString);
		// A missing status or invalid JSON throws to the caller; any other status leaves the list
		// empty and isOK unchanged.
		if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
			JSONArray disasterAsArray = jsonObj.getJSONArray("disasters");
			for (int i = 0; i < disasterAsArray.length(); i++) {
				Disaster disaster = new Disaster(disasterAsArray.getJSONObject(i));
				disasters.add(disaster);
			}
			isOK = true;
		}
	}
	
	public List<Disaster> getDisasters() {
		return disasters;
	}
}
