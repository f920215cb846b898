/*
 * Drives the map tab inside TVISTabMain: openMapTab selects tab 1, finds the MapActivity fragment
 * and its GoogleMap, and waitLoaded waits for the loading container to be hidden. The long test
 * then checks marker counts, marker taps opening viewers, long-press relocation stored in shared
 * preferences, GPS fixes, zoom buttons, refresh, drawer layer switches and place search. The other
 * tests cover offline opening, where no layer arrays are built, and an activity destroyed while
 * loading. The helpers read the main, tab and map fields, so openMapTab must run before any of
 * them.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import calrorel.spt.tvisbeta.model.Disaster;

public class MapTabTest extends AppTestBase {

	/**
	 * Toast text the search must show for a place it cannot locate, used with "Atlantis".
	 */
	static final String NOT_FOUND = "ไม่สามารถหาพิกัดของสถานที่ดังกล่าวได้";

	TVISTabMain main;
	MapActivity tab;
	GoogleMap map;

	/**
	 * idle lets the selected tab attach its fragment before the fragment list is scanned; if no
	 * MapActivity is found, tab stays null and the map lookup throws.
	 */
	void openMapTab() {
		main = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		TVISTabMain.mTabHost.setCurrentTab(1);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MapActivity) tab = (MapActivity) f;
		map = ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void markersViewersLongPressGpsRefreshZoomLayersAndSearch() {
		Application app = RuntimeEnvironment.getApplication();
		openMapTab();
		waitLoaded();
		// own marker at the default location, 5 social, 8 live cameras, 8 disasters
		assertEquals(22, markers(map).size());
		assertAt(markers(map).get(0).getPosition(), TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude);

		// Each opened call taps one marker and consumes the next started intent; social and camera
		// viewers get the item as JSON text.
		assertTrue(opened(tab.social_marker[0], SocialViewerActivity.class).getStringExtra("json").contains("\"id\":\"s1\""));
		assertTrue(opened(tab.cctv_marker[0], CCTVViewerActivity.class).getStringExtra("json").contains("\"camid\":\"101\""));
		Intent disaster = opened(tab.disaster_marker[0], DisasterViewerActivity.class);
		assertEquals(2, ((Disaster) disaster.getSerializableExtra("data")).getDisasterId()); // the nearest one

		// The count staying at 22 after the long press shows the own marker is moved, not added;
		// the stored floats are compared with delta 0 because both sides are the same float
		// conversion.
		map.performLongClick(new LatLng(13.80, 100.55));
		assertCamera(13.80, 100.55);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(13.80f, pref.getFloat(TVISConfig.pref_latitude, 0), 0);
		assertEquals(100.55f, pref.getFloat(TVISConfig.pref_longitude, 0), 0);
		assertEquals(22, markers(map).size());

		// the first fix after start centres once; the GPS button asks for the next one
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// First fix (13.70) centres the map; after a long press the second fix (13.71) is ignored
		// and the camera stays at 13.80; only after the GPS button does the third fix (13.72)
		// centre it again, at zoom 13.
		locate(lm, 13.70, 100.60);
		assertCamera(13.70, 100.60);
		map.performLongClick(new LatLng(13.80, 100.55));
		locate(lm, 13.71, 100.61);
		assertCamera(13.80, 100.55);
		click(R.id.btn_map_gps);
		locate(lm, 13.72, 100.62);
		assertCamera(13.72, 100.62);
		assertEquals(13, map.getCameraPosition().zoom, 0);

		// Each zoom button changes the level by one: 13 + 1 = 14, then 14 − 2 = 12.
		click(R.id.btn_zoomin);
		assertEquals(14, map.getCameraPosition().zoom, 0);
		click(R.id.btn_zoomout);
		click(R.id.btn_zoomout);
		assertEquals(12, map.getCameraPosition().zoom, 0);

		// Refresh clears every layer, leaving only the own marker (1), and reloading brings back
		// all 22.
		tab.getView().findViewById(R.id.btn_map_refresh).performClick();
		assertEquals(1, markers(map).size());
		waitLoaded();
		assertEquals(22, markers(map).size());

		// drawer: traffic and cameras off, satellite on
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list);
		// The drawer's listener is read from the private DrawerLayout field so the open and close
		// callbacks can be fired directly; the layer choices made in between take effect on close.
		DrawerLayout.DrawerListener host = ReflectionHelpers.getField(main.findViewById(R.id.drawer_layout), "mListener");
		host.onDrawerOpened(drawer);
		for (int i : new int[] {0, 1, 4}) drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, 0);
		host.onDrawerClosed(drawer);
		waitLoaded();
		assertFalse(trafficOn(map));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapType(map));
		// 22 − 8 camera markers = 14.
		assertEquals(14, markers(map).size());

		// Search runs through the static listener and finishes later, so the test waits until the
		// camera latitude is within 1e-6 of the result.
		TVISTabMain.mMapOptionListener.onMapSeachPressed("Siam");
		waitFor("search result", () -> Math.abs(map.getCameraPosition().target.latitude - 13.7456) < 1e-6);
		assertCamera(13.7456, 100.5340);
		assertEquals(13.7456f, pref.getFloat(TVISConfig.pref_latitude, 0), 0);
	}

	@Test
	public void offlineShowsNoLayersAndUnknownPlaceIsReported() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, opening the tab toasts please_connect and leaves all three marker
		// arrays null.
		shadowOf(cm).setActiveNetworkInfo(null);
		openMapTab();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_connect), ShadowToast.getTextOfLatestToast());
		assertNull(tab.social_marker);
		assertNull(tab.cctv_marker);
		assertNull(tab.disaster_marker);

		TVISTabMain.mMapOptionListener.onMapSeachPressed("Atlantis");
		// After the not-found toast the camera must still be at the default location.
		waitFor("not-found toast", () -> NOT_FOUND.equals(ShadowToast.getTextOfLatestToast()));
		waitLoaded();
		assertAt(map.getCameraPosition().target, TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude);
	}

	@Test
	public void tappingTheOwnMarkerBeforeAnyLayerLoadedOpensNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		openMapTab();
		// With no layers loaded, tapping the own marker after a long press must start no activity.
		map.performLongClick(new LatLng(13.80, 100.55));
		map.performMarkerClick(markers(map).get(0));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void leavingWhileTheDisastersLoadDrawsNothingAfterwards() throws Exception {
		// The latch is counted down in finally so it is released even if building or destroying
		// the activity throws.
		CountDownLatch hold = holdTasks();
		try {
			ActivityController<TVISTabMain> c = Robolectric.buildActivity(TVISTabMain.class).setup();
			c.pause().stop().destroy();
		} finally {
			hold.countDown();
		}
		drainTasks();
		idle();
		// The test passes if nothing throws while the held work finishes and the clock runs past
		// the load's timeout after the activity is gone.
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS); // past the load's timeout
	}

	/**
	 * The loading view is looked up once, so tab's view must already exist.
	 */
	void waitLoaded() {
		View loading = tab.getView().findViewById(R.id.loading_container);
		waitFor("map layers", () -> loading.getVisibility() == View.GONE);
	}

	/**
	 * Fails with a NullPointerException if the tap starts no activity.
	 */
	Intent opened(Marker m, Class<?> viewer) {
		map.performMarkerClick(m);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(viewer.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * idle runs the work the click posts before the caller asserts.
	 */
	void click(int id) {
		tab.getView().findViewById(id).performClick();
		idle();
	}

	void assertCamera(double lat, double lng) {
		assertCamera(map, lat, lng);
	}

	/**
	 * Besides the camera target, some marker must sit exactly (equals, no tolerance) on that
	 * target, i.e. the own marker follows the camera.
	 */
	static void assertCamera(GoogleMap map, double lat, double lng) {
		assertAt(map.getCameraPosition().target, lat, lng);
		assertTrue(markers(map).stream().anyMatch(m -> m.getPosition().equals(map.getCameraPosition().target)));
	}

	static void assertAt(LatLng p, double lat, double lng) {
		assertEquals(lat, p.latitude, 1e-6);
		assertEquals(lng, p.longitude, 1e-6);
	}

	/**
	 * A GPS fix with 5 m accuracy and the current time is delivered through the shadow
	 * LocationManager; idle then runs the resulting UI work.
	 */
	static void locate(LocationManager lm, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}
}
