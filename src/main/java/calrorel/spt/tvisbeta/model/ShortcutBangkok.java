/*
 * Builds a shortcut image entry from a JSON object, copying the id, name and full and thumbnail
 * image URLs where present and keeping the source object.
 */
package calrorel.spt.tvisbeta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutBangkok {

		public String Id;
		public String name;
		public String thumbnail;
		public String image;
		public JSONObject jsonObject;
		
		public ShortcutBangkok(JSONObject js) {
			Id = "";
			name = "";
			thumbnail = "";
			image = "";
			
			// An absent key keeps its empty-string default; jsonObject is set last, so it stays
			// null if any read throws first.
			try {
				if(js.has("images_id"))
					Id = js.getString("images_id").toString();

				if(js.has("images_name"))
					 name = js.getString("images_name").toString();
				
				if(js.has("fullimage"))
					 image = js.getString("fullimage").toString();
				
				if(js.has("thumbimage"))
					 thumbnail = js.getString("thumbimage").toString();		
				
				if(js != null)
					 jsonObject = js;	

			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
						
		}
		
	}
