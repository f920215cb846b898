/*
 * Checks the now tab: a location is written to shared preferences as the map tab would store it,
 * the list is read from the NowActivity fragment, and once filled its rows and the intent a row
 * starts are checked. The list helpers come from ShortcutTest.
 */
package calrorel.spt.tvisbeta;

import static calrorel.spt.tvisbeta.ShortcutTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

public class NowTest extends AppTestBase {

	ActivityController<TVISTabMain> main;

	@After
	public void closeMain() {
		main.pause().stop().destroy(); // MapActivity keeps its map and location in statics until destroyed
	}

	@Test
	public void nowTabListsRoadsNearTheStoredLocation() throws Exception {
		main = Robolectric.buildActivity(TVISTabMain.class).setup();
		TVISTabMain a = main.get();
		idle();
		// the location as the map tab stores it (own marker at Bang Na)
		PreferenceManager.getDefaultSharedPreferences(a).edit().putFloat(TVISConfig.pref_latitude, 13.668f)
				.putFloat(TVISConfig.pref_longitude, 100.605f).commit();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// Tab 2 holds the now list, and it is still empty right after being shown.
		tabs.setCurrentTab(2);
		idle();
		ListView list = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof NowActivity) list = refreshable(f.getView());
		assertEquals(0, rows(list));

		// The rows appear only after tab 3 is selected, so the wait follows the switch.
		tabs.setCurrentTab(3);
		// The lambda needs an effectively final variable, and list is reassigned in the loop
		// above.
		ListView roads = list;
		waitFor("roads", () -> rows(roads) > 0);
		assertEquals(10, rows(list));
		assertEquals("ถนนบางนา-ตราด", text(list, 1, R.id.tv_name));

		// Adapter positions include the header row, so position 2 is passed on as index 1 of the
		// JSON list.
		list.getAdapter().getView(2, null, list).performClick();
		Intent traffic = shadowOf(a).getNextStartedActivity();
		assertEquals(TrafficResultActivity.class.getName(), traffic.getComponent().getClassName());
		assertEquals(1, traffic.getIntExtra("index", -1));
		assertEquals("1103", new JSONArray(traffic.getStringExtra("json")).getJSONObject(1).getString("id"));
	}
}
