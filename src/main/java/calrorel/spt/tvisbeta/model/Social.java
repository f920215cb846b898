/*
 * Turns one JSON item of a social feed into public fields: text values, a numeric distance, rank
 * and position, a direction label and value, and an image flag. Every field starts at a default
 * and is replaced only when its key is present.
 */
package calrorel.spt.tvisbeta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Social {

		public String Id;
		public String name;
		public String description;
		public String time;
		public String image;
		public String type;
		public String typeIcon;
		public String source;
		public String sourceIcon;
		public float distance;
		public int rank;
		public double latitude;
		public double longitude;
		public String direction;
		public double directionValue;
		public boolean isHaveImageNews;
		public JSONObject jsonObject;

		
		public Social(JSONObject js) {
			Id = "";
			name = "";
			description = "";
			time = "";
			image = "";
			type = "";
			typeIcon = "";
			source = "";
			sourceIcon = "";	
			distance = 0.0f;
			rank = 1;
			latitude = 0.0;
			longitude = 0.0;
			direction = "";
			directionValue = 0.0;
			isHaveImageNews = false;
			
			try {
				if(js.has("id"))
					Id = js.getString("id").toString();

				if(js.has("name"))
					name = js.getString("name").toString();
				
				if(js.has("tweettext"))
					description = js.getString("tweettext").toString();				

				if(js.has("time"))
					time = js.getString("time").toString();		
				
				if(js.has("type"))
					type = js.getString("type").toString();		
				
				// When both keys are present, "urlimage" is read second and wins.
				if(js.has("imageurl"))
					typeIcon = js.getString("imageurl").toString();		
				
				if(js.has("urlimage"))
					typeIcon = js.getString("urlimage").toString();		
				
				if(js.has("source"))
					source = js.getString("source").toString();		
				
				if(js.has("fullurl"))
					sourceIcon = js.getString("fullurl").toString();		
				
				// Numbers arrive as text, and a value that does not parse throws
				// NumberFormatException, which the catch below does not handle.
				if(js.has("distance"))
					distance = Float.parseFloat(js.getString("distance").toString());	
				
				if(js.has("rank"))
					rank = Integer.parseInt(js.getString("rank").toString());
				
				if(js.has("latitude"))
					latitude = Double.parseDouble(js.getString("latitude"));	
				
				if(js.has("longitude"))
					longitude = Double.parseDouble(js.getString("longitude"));	
				
				// The "direction" value is itself JSON text holding "text" and "value", so it is
				// parsed once for each field.
				if(js.has("direction"))
					direction = new JSONObject(js.getString("direction")).getString("text");	
				
				if(js.has("direction"))
					directionValue = Double.parseDouble(new JSONObject(js.getString("direction")).getString("value"));
				
				// The flag is true only when "imgnews" is present and non-empty; an empty string
				// is still stored in image.
				if(js.has("imgnews"))
				{
					image = js.getString("imgnews").toString();	
					if(image.length()==0)
						isHaveImageNews = false;	
					else
						isHaveImageNews = true;
				}
				else
					isHaveImageNews = false;
				
				// Reached only when no read above threw, so a JSONException leaves jsonObject null
				// along with every field not yet read.
				if(js != null)
					jsonObject = js;
				
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
						
		}
}
