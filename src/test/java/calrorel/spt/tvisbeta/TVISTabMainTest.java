/*
 * Checks the tabbed main screen: what the first run leaves behind, the order of the pages, how
 * pager and tabs follow each other, the title and search item for each tab, the drawer's satellite
 * toggle and the push service's token. It also checks the unknown cell values from OneLib. The
 * tests read TVISTabMain's statics (mTabsAdapter, mViewPager, mTabHost) directly, and the static
 * searchItem through reflection. mapOf finds the map inside the map tab's child fragment manager.
 * SocialStateTest uses it too.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalvoto.disastertracking.manager.DisasterPreference;

import calrorel.spt.tvisbeta.service.GoogleCloudMessageService;
import calrorel.spt.tvisbeta.usersession.UserSession;
import calrorel.spt.tvisbeta.utils.OneLib;

public class TVISTabMainTest extends AppTestBase {

	@Test
	public void mainScreenTabsDrawerFirstRunAndPush() {
		Application app = RuntimeEnvironment.getApplication();
		// The line number is set before the activity is built, so setup already sees it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("0812345678");
		TVISTabMain a = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		idle();

		// first run: contact steps, flag stored, disaster controller registered
		assertFalse(shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
		// The default of true means this passes only if the flag was stored as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TVISConfig.pref_firstinstalled, true));
		assertEquals(DisasterNotificationController.class.getName(),
				DisasterPreference.getInstance().getDisasterIntentControllerClass(app));

		// five pages in order; pager and tabs follow each other; title follows the tab; search only on the map
		Class<?>[] pages = {ListActivity.class, MapActivity.class, FavoriteActivity.class, NowActivity.class, SettingActivity.class};
		assertEquals(pages.length, TVISTabMain.mTabsAdapter.getCount());
		// Each page is checked by its exact class, so the order of the tabs matters.
		for (int i = 0; i < pages.length; i++) assertEquals(pages[i], TVISTabMain.mTabsAdapter.getItem(i).getClass());
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		// Runs the main looper's work for one second before searchItem is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		com.actionbarsherlock.view.MenuItem search = ReflectionHelpers.getStaticField(TVISTabMain.class, "searchItem");
		// Moving the pager must move the tab host and retitle the bar. Search is hidden off the
		// map tab.
		TVISTabMain.mViewPager.setCurrentItem(2);
		idle();
		assertEquals(2, tabs.getCurrentTab());
		assertEquals(a.getString(R.string.tvis_favorite_title), a.getSupportActionBar().getTitle());
		assertFalse(search.isVisible());
		// The reverse direction: selecting a tab moves the pager.
		tabs.setCurrentTab(1);
		idle();
		assertEquals(1, TVISTabMain.mViewPager.getCurrentItem());
		assertEquals(a.getString(R.string.tvis_map_menu_title), a.getSupportActionBar().getTitle());
		assertTrue(search.isVisible());

		// drawer: satellite toggled and stored; closing the drawer reloads the map layers
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer_list);
		assertEquals(5, drawer.getAdapter().getCount());
		DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		// the host reports the user's drag open and closed to the drawer's listener
		DrawerLayout.DrawerListener host = ReflectionHelpers.getField(layout, "mListener");
		host.onDrawerOpened(drawer);
		// Position 4 is the satellite entry. It stores the preference at once.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isSattellite", false));
		GoogleMap map = mapOf(a);
		waitFor("map layers", () -> markers(map).size() > 1);
		// Before the drawer closes, the map keeps the normal type even though the preference is
		// already set.
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapType(map));
		host.onDrawerClosed(drawer);
		// The close callback applies the stored satellite choice as the hybrid type.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapType(map));

		// push service started on resume stores the device token
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GoogleCloudMessageService.class.getName(), started.getComponent().getClassName());
		// Runs one start command (flags 0, start id 1) on a service built from the recorded
		// intent.
		Robolectric.buildService(GoogleCloudMessageService.class, started).create().startCommand(0, 1);
		// The token is written later, so the test waits until it is no longer empty.
		waitFor("device token", () -> !UserSession.getInstance(app).getUser().getTokenId().isEmpty());
	}

	@Test
	public void theListTabStartsWithoutSearchOrDrawer() {
		TVISTabMain a = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		// One second of looper time passes before searchItem is read, as in the first test.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		com.actionbarsherlock.view.MenuItem search = ReflectionHelpers.getStaticField(TVISTabMain.class, "searchItem");
		assertEquals(0, TVISTabMain.mTabHost.getCurrentTab());
		assertFalse(search.isVisible());
		// On the first tab the drawer is locked closed, so it cannot be dragged open.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void noCellLocationGivesAnUnknownCell() {
		// The activity is only created and not set up. With no cell location available, both
		// values come back as -1.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		assertEquals(-1, OneLib.getCellid(a));
		assertEquals(-1, OneLib.getLac(a));
	}

	static GoogleMap mapOf(TVISTabMain a) {
		// The map fragment is nested in MapActivity's child fragment manager, not in the
		// activity's own.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof MapActivity)
				return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		throw new AssertionError("no map tab");
	}
}
