/*
 * Checks the map menu screen under Robolectric: its title, which screen each of the six buttons
 * starts, which of them pass the "listscheme" extra, and that with no active network the same
 * buttons are handed to HomeMenuTest.assertOnlyToasts.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

public class MapMenuTest extends AppTestBase {

	/**
	 * Order matters: BUTTONS[i] is paired with screens[i] in the test, so social (1) and state (4)
	 * both map to SocialStateActivity.
	 */
	static final int[] BUTTONS = {R.id.btn_rain, R.id.btn_social, R.id.btn_cctv, R.id.btn_traffic, R.id.btn_state,
			R.id.btn_shortcut};

	@Test
	public void sixButtonsOpenTheirScreensWithoutListScheme() {
		MapMenuActivity a = Robolectric.buildActivity(MapMenuActivity.class).setup().get();
		assertEquals(a.getString(R.string.tvis_map_menu_title), a.getSupportActionBar().getTitle());
		Class<?>[] screens = {RainActivity.class, SocialStateActivity.class, CCTVActivity.class, TrafficActivity.class,
				SocialStateActivity.class, ShortcutActivity.class};
		for (int i = 0; i < BUTTONS.length; i++) {
			a.findViewById(BUTTONS[i]).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), in.getComponent().getClassName());
			// Only social, traffic, state and shortcut (indexes 1, 3, 4, 5) must carry
			// "listscheme", and it must be false; rain (0) and cameras (2) must not carry it at
			// all.
			boolean passed = i == 1 || i == 3 || i == 4 || i == 5;
			assertEquals(passed, in.hasExtra("listscheme"));
			if (passed) assertFalse(in.getBooleanExtra("listscheme", true));
		}
		// Social and state are clicked again because the loop already consumed their intents
		// through getNextStartedActivity.
		a.findViewById(R.id.btn_social).performClick();
		HomeMenuTest.assertList(a, shadowOf(a).getNextStartedActivity(), R.string.tvis_social_title, R.string.social_list_url);
		a.findViewById(R.id.btn_state).performClick();
		HomeMenuTest.assertList(a, shadowOf(a).getNextStartedActivity(), R.string.tvis_state_title, R.string.state_url);

		// A null active network is how the app is made to see no connection.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeMenuTest.assertOnlyToasts(a, a.getWindow().getDecorView(), BUTTONS);
	}
}
