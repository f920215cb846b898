/*
 * Builds a named item with an id and numeric cost from a JSON object, keeping empty or zero
 * defaults for absent keys.
 */
package calrorel.spt.tvisbeta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Traffic {

		public String Id;
		public String name;
		public double cost;
		public JSONObject jsonObject;
		
		public Traffic(JSONObject js) {
			Id = "";
			name = "";
			cost = 0.0;
			
			try {
				if(js.has("id"))
					Id = js.getString("id").toString();
				if(js.has("name"))
					 name = js.getString("name").toString();		 
				// Cost arrives as text, and unparsable text throws NumberFormatException past the
				// catch.
				if(js.has("cost"))
					 cost = Double.parseDouble(js.getString("cost"));
				if(js != null)
					jsonObject = js;
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
