/*
 * Drives the social-event screens through Robolectric: the home button, the list, pull-to-refresh,
 * the paging viewer, the place map and a social marker on the map tab. It also covers the list's
 * load failure, a refresh that keeps its old rows until the new list is set, and a refresh that
 * times out. Robolectric starts no activity on its own, so each screen is built from the intent
 * the previous one recorded, read back with shadowOf(...).getNextStartedActivity(). The static
 * helpers synthesize the pull and swipe gestures as touch-event sequences, and they find
 * fragments, maps and texts.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import calrorel.spt.tvisbeta.response.SocialResponse;
import calrorel.spt.tvisbeta.service.ServiceLocator;
import calrorel.spt.tvisbeta.settings.Setting;

public class SocialStateTest extends AppTestBase {
	ActivityController<TVISTabMain> mainC;

	@After
	public void closeMain() { // the map tab's statics outlive the test unless it ends
		// JUnit creates a new instance for each test, so this is null in every test that never
		// builds the main screen.
		if (mainC != null) mainC.pause().stop().destroy();
	}

	@Test
	public void socialListViewerPlaceAndMapMarker() {
		mainC = Robolectric.buildActivity(TVISTabMain.class).setup();
		TVISTabMain main = mainC.get();
		idle();
		// The intent comes back unlaunched, so the test checks its target and builds that activity
		// itself.
		Intent open = clickHome(main, R.id.btn_social);
		assertEquals(SocialStateActivity.class.getName(), open.getComponent().getClassName());
		SocialStateActivity list = Robolectric.buildActivity(SocialStateActivity.class, open).setup().get();
		assertEquals(list.getString(R.string.tvis_social_title), list.getSupportActionBar().getTitle());
		PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.pull_refresh_list);
		ListView lv = ptr.getRefreshableView();
		// The list's adapter is set only after the events load, so a non-null adapter marks the
		// end of loading.
		waitFor("social list", () -> lv.getAdapter() != null);
		int head = lv.getHeaderViewsCount();
		// Header and footer rows that the pull-to-refresh list adds are subtracted, leaving the
		// five events.
		assertEquals(5, lv.getAdapter().getCount() - head - lv.getFooterViewsCount());
		// nearest first: s1 (with a picture), then s2 (without)
		View r0 = lv.getAdapter().getView(head, null, lv), r1 = lv.getAdapter().getView(head + 1, null, lv);
		assertEquals("รถติดหนาแน่นรอบอนุสาวรีย์ชัยสมรภูมิ", text(r0, R.id.event_name));
		assertEquals("08:05, 20 September 2013", text(r0, R.id.event_time));
		assertEquals("0.03 " + list.getString(R.string.tvis_kilometer), text(r0, R.id.event_dis));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.imgv_haveimage).getVisibility());
		assertEquals("ฝนตกหนักบริเวณสยาม", text(r1, R.id.event_name));
		assertEquals(View.GONE, r1.findViewById(R.id.imgv_haveimage).getVisibility());
		// The type icon is filled in after the row is built, so the test waits for it instead of
		// asserting at once.
		waitFor("type icon", () -> ((ImageView) r0.findViewById(R.id.imageView1)).getDrawable() != null);

		// pull to refresh loads the list again
		Object before = lv.getAdapter();
		pull(ptr);
		// The comparison is by identity: the refresh counts as done once a different adapter
		// object is set and the pull indicator has stopped.
		waitFor("refreshed list", () -> lv.getAdapter() != before && !ptr.isRefreshing());

		// a row opens the viewer, which pages with swipes and loads the picture
		lv.performItemClick(r0, head, 0);
		// performItemClick only records the started intent, so the viewer is built from it.
		SocialViewerActivity viewer = Robolectric.buildActivity(SocialViewerActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("รถติดหนาแน่นรอบอนุสาวรีย์ชัยสมรภูมิ", text(viewer, R.id.tv_description));
		ImageView news = (ImageView) viewer.findViewById(R.id.imgv_news);
		// A drawable with no intrinsic width does not count as a loaded picture.
		waitFor("event picture", () -> news.getDrawable() != null && news.getDrawable().getIntrinsicWidth() > 0);
		// A drag of +300 goes to the right, which pages back; on the first event it leaves the
		// viewer where it is.
		swipe(viewer, 300);
		assertEquals("รถติดหนาแน่นรอบอนุสาวรีย์ชัยสมรภูมิ", text(viewer, R.id.tv_description));
		// A drag of -300 goes left, which pages forward to the second event. That event has no
		// picture, so the image view is hidden.
		swipe(viewer, -300);
		assertEquals("ฝนตกหนักบริเวณสยาม", text(viewer, R.id.tv_description));
		assertEquals(View.GONE, news.getVisibility());
		swipe(viewer, 300);
		assertEquals("รถติดหนาแน่นรอบอนุสาวรีย์ชัยสมรภูมิ", text(viewer, R.id.tv_description));

		// the place item opens a map with the event's marker
		viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, R.id.baritem_place, 0, 0, ""));
		PlaceController place = Robolectric.buildActivity(PlaceController.class,
				shadowOf(viewer).getNextStartedActivity()).setup().get();
		GoogleMap placeMap = mapOf(place);
		assertEquals(1, markers(placeMap).size());
		// The marker sits at the event's coordinates, which were passed along through the viewer's
		// place intent.
		assertEquals(new LatLng(13.7650, 100.5380), markers(placeMap).get(0).getPosition());

		// a social marker on the map tab opens the viewer, which fetches that event by id
		TVISTabMain.mTabHost.setCurrentTab(1);
		// The map tab's fragment is looked up only after its tab is selected.
		MapActivity mapTab = fragment(main, MapActivity.class);
		waitFor("social markers", () -> mapTab.social_marker != null && mapTab.social_marker.length > 0);
		int s5 = MapActivity.socialList.size() - 1; // the map's copy has no distance
		// The marker is clicked on the main screen's map, which is reached through the map tab's
		// child fragments, so the started intent is recorded on main.
		TVISTabMainTest.mapOf(main).performMarkerClick(mapTab.social_marker[s5]);
		Intent byId = shadowOf(main).getNextStartedActivity();
		// The default of true makes this pass only when the extra is present and set to false.
		assertFalse(byId.getBooleanExtra("next", true));
		SocialViewerActivity one = Robolectric.buildActivity(SocialViewerActivity.class, byId).setup().get();
		// This viewer fetches its event by id after setup, so the description is polled instead of
		// read right away.
		waitFor("event by id", () -> "รถติดขาออกถนนบางนา-ตราด".equals(text(one, R.id.tv_description)));
		assertEquals("15.4 " + one.getString(R.string.tvis_kilometer), text(one, R.id.tv_distance));
	}

	@Test
	public void listFailureToastsAndCloses() {
		// The list URL points to a path that yields no list, so the screen should show the
		// connection toast and finish.
		Intent bad = new Intent().putExtra("text", "x").putExtra("listurl", "http://tvis.example/social/missing.php");
		SocialStateActivity list = Robolectric.buildActivity(SocialStateActivity.class, bad).setup().get();
		waitFor("refusal", () -> list.isFinishing());
		assertEquals(list.getString(R.string.cant_connect_to_server), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void socialNewsAreReadFromTheResponse() throws Exception {
		// The service is called directly, with no activity involved, to check that the response
		// parses into five events.
		SocialResponse news = ServiceLocator.getInstance().getService().getSocialNews(13.7649, 100.5383, 0, 0);
		assertTrue(news.isOK());
		assertEquals(5, news.getSocials().size());
	}

	@Test
	public void refreshKeepsTheShownRowsUntilItsListIsSet() throws Exception {
		SocialStateActivity list = Robolectric.buildActivity(SocialStateActivity.class, listIntent(false)).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.pull_refresh_list);
		ListView lv = ptr.getRefreshableView();
		waitFor("social list", () -> lv.getAdapter() != null);
		ListAdapter shown = lv.getAdapter();
		int around = lv.getHeaderViewsCount() + lv.getFooterViewsCount();
		assertEquals(5, shown.getCount() - around);
		Setting.setNumberOfText(list, "2"); // the next refresh brings fewer events
		pull(ptr);
		assertEquals(View.VISIBLE, list.findViewById(R.id.loading_pgb).getVisibility()); // refreshing
		drainTasks(); // downloaded, not yet shown
		// After the downloaded tasks have run, the adapter that was shown still reports five rows.
		assertEquals(5, shown.getCount() - around);
		waitFor("refreshed list", () -> lv.getAdapter() != shown);
		// The replacement adapter holds only the two events that the changed setting asked for.
		assertEquals(2, lv.getAdapter().getCount() - around);
	}

	@Test
	public void refreshThatTimesOutEndsThePull() {
		SocialStateActivity list = Robolectric.buildActivity(SocialStateActivity.class, listIntent(true)).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.pull_refresh_list);
		waitFor("social list", () -> ptr.getRefreshableView().getAdapter() != null);
		// The latch is counted down in finally, so the hold ends even when an assertion fails
		// first.
		CountDownLatch busy = holdTasks(); // the server does not answer
		try {
			pull(ptr);
			assertTrue(ptr.isRefreshing());
			waitFor("timeout", () -> {
				// Each poll moves the main looper's clock on by one second, so a timer posted
				// there can fire.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return !ptr.isRefreshing();
			});
		} finally {
			busy.countDown();
		}
		assertEquals(list.getString(R.string.cant_connect_timeout), ShadowToast.getTextOfLatestToast());
		// The timeout also hides the progress bar, not just the pull indicator.
		assertEquals(View.GONE, list.findViewById(R.id.loading_pgb).getVisibility());
	}

	/**
	 * The scheme flag goes into "listscheme", and the URL is read from the app's string resources.
	 */
	static Intent listIntent(boolean scheme) {
		return new Intent().putExtra("text", "x").putExtra("listscheme", scheme)
				.putExtra("listurl", RuntimeEnvironment.getApplication().getString(R.string.social_list_url));
	}

	static Intent clickHome(TVISTabMain main, int button) {
		// The home buttons live in the view of the ListActivity fragment. idle lets the click's
		// work run before the started intent is read.
		fragment(main, ListActivity.class).getView().findViewById(button).performClick();
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T> T fragment(FragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return (T) f;
		throw new AssertionError("no " + c.getSimpleName());
	}

	static GoogleMap mapOf(FragmentActivity a) {
		// Looks up the map fragment by R.id.map in the activity's own fragment manager, as on
		// PlaceController. The map tab's map is nested elsewhere and is found with
		// TVISTabMainTest.mapOf.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static String text(Object in, int id) {
		// Accepts an Activity or a View. Any other type throws ClassCastException.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The user's pull down on a pull-to-refresh list. */
	static void pull(View ptr) {
		long t = SystemClock.uptimeMillis();
		// Five events at x=100, spaced 50 ms apart: down at y=10, moves to 40, 50 and 900, then up
		// at 900. The long drag passes the refresh threshold.
		int[] y = {10, 40, 50, 900, 900};
		for (int i = 0; i < y.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN
					: i == y.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y[i], 0));
	}

	/** A horizontal drag by dx pixels and lift; a drag to the left pages forward. */
	static void swipe(Activity a, float dx) {
		long t = SystemClock.uptimeMillis();
		// Down at (400,300), then a move halfway and a move the full distance. For dx=-300 the
		// moves reach 250 and 100 before the lift.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 400 + dx, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
		// Lets the paging and loading posted by the gesture run before the caller asserts.
		idle();
	}
}
