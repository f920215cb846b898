/*
 * Robolectric tests for the home tab's eight buttons. Each button must start its screen with the
 * expected extras when online, and must only show a connect toast when offline. BUTTONS and the
 * screens array are parallel: entry i of one matches entry i of the other.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;

public class HomeMenuTest extends AppTestBase {

	/**
	 * The order matters: the tests index this array by position to pick the expected screen and
	 * the listscheme flag.
	 */
	static final int[] BUTTONS = {R.id.btn_rain, R.id.btn_social, R.id.btn_cctv, R.id.btn_traffic, R.id.btn_state,
			R.id.btn_disaster, R.id.btn_shortcut, R.id.btn_emergency};

	@Test
	public void eightButtonsOpenTheirScreens() {
		TVISTabMain a = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		idle();
		View menu = homeMenu(a);
		// The social and state buttons both open SocialStateActivity. They are told apart only by
		// the extras checked below.
		Class<?>[] screens = {RainActivity.class, SocialStateActivity.class, CCTVActivity.class, TrafficActivity.class,
				SocialStateActivity.class, DisasterController.class, ShortcutActivity.class, YellowPagesActivity.class};
		for (int i = 0; i < BUTTONS.length; i++) {
			menu.findViewById(BUTTONS[i]).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), in.getComponent().getClassName());
			// Buttons 1, 3, 4, 5 and 6 (social, traffic, state, disaster, shortcut) must set
			// listscheme to true. The others must leave it absent or false.
			boolean scheme = i == 1 || i == 3 || i == 4 || i == 5 || i == 6;
			assertEquals(scheme, in.hasExtra("listscheme") && in.getBooleanExtra("listscheme", false));
		}
		// Each click must start exactly one activity, so none is left after the loop.
		assertNull(shadowOf(a).getNextStartedActivity());
		menu.findViewById(R.id.btn_social).performClick();
		assertList(a, shadowOf(a).getNextStartedActivity(), R.string.tvis_social_title, R.string.social_list_url);
		menu.findViewById(R.id.btn_state).performClick();
		assertList(a, shadowOf(a).getNextStartedActivity(), R.string.tvis_state_title, R.string.state_url);
	}

	@Test
	public void offlineEachButtonOnlyAsksToConnect() {
		TVISTabMain a = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		idle();
		View menu = homeMenu(a);
		// A null active network is how the app sees being offline.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertOnlyToasts(a, menu, BUTTONS);
	}

	static void assertList(Context c, Intent in, int title, int url) {
		assertEquals(c.getString(title), in.getStringExtra("text"));
		assertEquals(c.getString(url), in.getStringExtra("listurl"));
	}

	/**
	 * The toast count is taken before each click, so every button must add exactly one toast, with
	 * the connect text, and start nothing.
	 */
	static void assertOnlyToasts(android.app.Activity a, View root, int[] buttons) {
		for (int id : buttons) {
			int shown = ShadowToast.shownToastCount();
			root.findViewById(id).performClick();
			idle();
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals(a.getString(R.string.please_connect), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	/**
	 * The home tab is found as the first ListActivity fragment. The test fails if none is
	 * attached.
	 */
	static View homeMenu(TVISTabMain a) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof ListActivity) return f.getView();
		throw new AssertionError("no home tab");
	}
}
