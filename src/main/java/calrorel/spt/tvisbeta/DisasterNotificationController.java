/*
 * Turns a disaster passed as a JSON string in the launching intent's extras into a Disaster, opens
 * DisasterViewerActivity on it, then closes itself. The viewer gets "next" false, so it shows only
 * that one item; a missing string or a JSON or parse error opens nothing, and the activity
 * finishes either way.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;

import calrorel.spt.tvisbeta.model.Disaster;

import org.json.JSONException;

public class DisasterNotificationController extends Activity {
	
	private String disasterAsString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		disasterAsString = getIntent().getExtras().getString("DISASTER_JSON_KEY");
		Log.d(DisasterNotificationController.class.getName(), String.valueOf(disasterAsString));
		
		if ( disasterAsString != null ) {
			Disaster disaster;
			try {
				disaster = new Disaster(disasterAsString);
				Intent intent = new Intent(this, DisasterViewerActivity.class);
				intent.putExtra("data", disaster);
				intent.putExtra("next", false);
				this.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		finish();
	}

}
