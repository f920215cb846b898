/*
 * Tests the shortcut screens: the Bangkok list with and without "listscheme", the route list of a
 * shortcut, the image viewer for server pictures and bundled diagrams, and the route map with its
 * direction line. GMapV2Direction is also checked on its own for how it turns step start, polyline
 * and end into points. Failure and lifecycle cases cover a row with no distance, a server that is
 * down, and leaving while routes load. The static list helpers at the end are shared with NowTest.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import calrorel.spt.tvisbeta.utils.GMapV2Direction;

public class ShortcutTest extends AppTestBase {

	/**
	 * The coordinates pass through float first, so they match values stored as floats; comparisons
	 * use assertNear.
	 */
	static final LatLng HOME = new LatLng((float) TVISConfig.tvis_default_latitude, (float) TVISConfig.tvis_default_longitude);

	@Test
	public void bangkokShortcutOpensRoutesImageAndRoute() {
		// extras as the home menu's shortcut button passes them
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ShortcutActivity.class).putExtra("listscheme", true);
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class, start).setup().get();
		ListView list = refreshable(a.getSupportFragmentManager().findFragmentByTag("bangkok").getView());
		waitFor("shortcuts", () -> list.getAdapter() != null);
		// With listscheme true the list has 4 rows; the next test opens it without the extra and
		// gets 3.
		assertEquals(4, rows(list));
		assertEquals("ทางลัดอนุสาวรีย์ชัยสมรภูมิ", text(list, 1, R.id.tv_name));

		click(list, 1);
		ShortcutBangkokDetailActivity d = Robolectric.buildActivity(ShortcutBangkokDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("ทางลัดอนุสาวรีย์ชัยสมรภูมิ", d.getSupportActionBar().getTitle());
		ListView routes = refreshable(d.getWindow().getDecorView());
		waitFor("routes", () -> routes.getAdapter() != null);
		assertEquals(3, rows(routes));
		assertEquals("ถนนพญาไท - ออกแยกพญาไท", text(routes, 2, R.id.tv_title));

		click(routes, 1);
		Intent zoom = shadowOf(d).getNextStartedActivity();
		assertEquals("http://tvis.example/media/pic/shortcut-sc1.png", zoom.getStringExtra("url"));
		ImageView image = (ImageView) Robolectric.buildActivity(ShortcutImageViewerActivity.class, zoom).setup().get().findViewById(R.id.imgv_zoomable);
		waitFor("shortcut image", () -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap(); // the server's 4:3 picture
		// Checks a 4:3 ratio without fixing the size: e.g. 400 × 3 = 300 × 4 = 1200.
		assertEquals(shown.getWidth() * 3, shown.getHeight() * 4);

		click(routes, 2);
		ShortcutBangkokRouteActivity r = Robolectric.buildActivity(ShortcutBangkokRouteActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		assertEquals("ถนนพญาไท - ออกแยกพญาไท", r.getSupportActionBar().getTitle());
		GoogleMap map = ((SupportMapFragment) r.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The route is drawn later, so the test waits for exactly one polyline, then checks the
		// destination marker and both line ends.
		waitFor("route line", () -> lines(map).size() == 1);
		LatLng to = new LatLng(13.7565, 100.5337);
		assertEquals(2, markers(map).size());
		assertEquals(to, markers(map).get(1).getPosition());
		List<LatLng> line = points(lines(map).get(0));
		assertNear(HOME, line.get(0));
		assertNear(to, line.get(line.size() - 1));
	}

	@Test
	public void regionRowsOpenTheirImagesAndNearbySchemeFilters() {
		ShortcutActivity a = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		ListView near = refreshable(a.getSupportFragmentManager().findFragmentByTag("bangkok").getView());
		waitFor("nearby shortcuts", () -> near.getAdapter() != null);
		assertEquals(3, rows(near));

		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		// The region list is a plain ListView with no header, so its adapter count is used
		// directly.
		ListView regions = (ListView) a.getSupportFragmentManager().findFragmentByTag("region").getView().findViewById(android.R.id.list);
		assertEquals(9, regions.getAdapter().getCount());
		assertEquals("ทางลัดภาคอีสาน", text(regions, 5, R.id.tv_title));
		click(regions, 3);
		// Row 3 starts nothing; row 5 passes a bundled drawable id as "res".
		assertNull(shadowOf(a).getNextStartedActivity());
		click(regions, 5);
		Intent zoom = shadowOf(a).getNextStartedActivity();
		assertEquals(R.drawable.diagram_esan, zoom.getIntExtra("res", 0));
		ImageView image = (ImageView) Robolectric.buildActivity(ShortcutImageViewerActivity.class, zoom).setup().get().findViewById(R.id.imgv_zoomable);
		// The viewer must show a drawable created from that same resource id.
		assertEquals(R.drawable.diagram_esan, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void directionPointsFollowTheStepsInOrder() throws Exception {
		GMapV2Direction md = new GMapV2Direction();
		LatLng to = new LatLng(13.8150, 100.6000);
		List<LatLng> p = md.getDirection(md.getDocument(HOME, to, "driving"));
		// each step's start, decoded line and end; the stand-in route goes north along the origin's longitude, then east
		LatLng corner = new LatLng(to.latitude, HOME.longitude);
		// 8 points = 2 steps × (start, two decoded points, end): HOME to corner, then corner to
		// the destination.
		LatLng[] expected = {HOME, HOME, corner, corner, corner, corner, to, to};
		assertEquals(expected.length, p.size());
		for (int i = 0; i < expected.length; i++) assertNear(expected[i], p.get(i));

		// Google's documented sample polyline, with negative coordinates
		String xml = "<DirectionsResponse><route><leg><step><start_location><lat>38.5</lat><lng>-120.2</lng></start_location>"
				+ "<polyline><points>_p~iF~ps|U_ulLnnqC_mqNvxq`@</points></polyline>"
				+ "<end_location><lat>43.252</lat><lng>-126.453</lng></end_location></step></leg></route></DirectionsResponse>";
		p = md.getDirection(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		// 5 points = start, three decoded points and end; indexes 1 to 3 are the decoded ones.
		assertEquals(5, p.size());
		assertNear(new LatLng(38.5, -120.2), p.get(1));
		assertNear(new LatLng(40.7, -120.95), p.get(2));
		assertNear(new LatLng(43.252, -126.453), p.get(3));
		// A null document gives an empty list rather than throwing.
		assertTrue(md.getDirection(null).isEmpty());
	}

	@Test
	public void zoomedImageKeepsItsSize() {
		Intent zoom = new Intent(RuntimeEnvironment.getApplication(), ShortcutImageViewerActivity.class)
				.putExtra("url", "http://tvis.example/media/pic/shortcut-sc1.png").putExtra("res", 0);
		ImageView image = (ImageView) Robolectric.buildActivity(ShortcutImageViewerActivity.class, zoom).setup().get().findViewById(R.id.imgv_zoomable);
		waitFor("shortcut image", () -> image.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap(); // no GL context here
		// The 400×300 picture is shown at its own size, not scaled.
		assertEquals(400, shown.getWidth());
		assertEquals(300, shown.getHeight());
	}

	@Test
	public void routeWithNoDistanceClosesTheScreen() throws Exception {
		ShortcutBangkokDetailActivity d = Robolectric.buildActivity(ShortcutBangkokDetailActivity.class, detail()).setup().get();
		ListView routes = refreshable(d.getWindow().getDecorView());
		waitFor("routes", () -> routes.getAdapter() != null);
		// A route row whose "distants" is empty makes the activity toast cant_setup_model and
		// finish once its view is built.
		JSONArray row = new JSONArray("[{\"numsort\":\"1\",\"name_main\":\"ถนนพญาไท\",\"name_minor\":\"ออกแยกพญาไท\",\"distants\":\"\"}]");
		d.new ShortcutBangkokAdapter(d, row).getView(0, null, routes);
		idle();
		assertEquals(d.getString(R.string.cant_setup_model), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
	}

	@Test
	public void failedShortcutListHidesItsProgress() throws Exception {
		// The server is restored in finally so later tests are unaffected even if setup throws.
		serverDown(); // the network is down
		ShortcutActivity a;
		try {
			a = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
			drainTasks();
			idle();
		} finally {
			serverUp();
		}
		View list = a.getSupportFragmentManager().findFragmentByTag("bangkok").getView();
		assertEquals(a.getString(R.string.cant_connect_to_server), ShadowToast.getTextOfLatestToast());
		// The progress bar must be hidden even though the load failed.
		assertEquals(View.GONE, list.findViewById(R.id.loading_pgb).getVisibility());
	}

	@Test
	public void routesLoadAfterLeavingWhileTheyLoad() throws Exception {
		CountDownLatch busy = holdTasks();
		ActivityController<ShortcutBangkokDetailActivity> c = Robolectric.buildActivity(ShortcutBangkokDetailActivity.class, detail()).setup();
		// The activity is stopped before the latch is released, so the routes arrive while it is
		// in the background.
		c.pause().stop(); // the user leaves before the routes arrive
		busy.countDown();
		c.restart().resume();
		ListView routes = refreshable(c.get().getWindow().getDecorView());
		waitFor("routes", () -> routes.getAdapter() != null);
		assertEquals(3, rows(routes));
		assertEquals(View.GONE, c.get().findViewById(R.id.loading_pgb).getVisibility());
	}

	static Intent detail() {
		return new Intent(RuntimeEnvironment.getApplication(), ShortcutBangkokDetailActivity.class).putExtra("json", "{\"images_id\":\"sc1\"}");
	}

	/**
	 * Returns the inner ListView of the pull-to-refresh list.
	 */
	static ListView refreshable(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/**
	 * Counts data rows only, leaving out headers; the adapter must already be set and wrapped,
	 * which is why the tests wait for it first.
	 */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Positions count header rows; a fresh row view is built for each call.
	 */
	static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/**
	 * 1e-5 degrees is about a metre of latitude.
	 */
	static void assertNear(LatLng expected, LatLng actual) {
		assertEquals(expected.latitude, actual.latitude, 1e-5);
		assertEquals(expected.longitude, actual.longitude, 1e-5);
	}
}
