/*
 * Robolectric tests for the disaster feature, run end to end against the app's activities. A
 * pull-to-refresh list loads disasters, a tapped row opens a viewer that pages to neighbouring
 * disasters when swiped sideways, and a place menu item opens a map. A GCM push becomes a
 * notification whose tap goes through a relay activity to the same viewer. The tests also check
 * that a failed refresh ends, that a late image download does not draw onto a disaster swiped to
 * meanwhile, and how DisasterResponse parses a server answer. The private helpers fake pushes,
 * finger drags and text lookups.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import calrorel.spt.tvisbeta.client.ApiClientImpl;
import calrorel.spt.tvisbeta.model.Disaster;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.service.GoogleCloudMessageService;

public class DisasterTest extends AppTestBase {

	@Test
	public void listRefreshViewerPagingAndPlace() {
		// The listscheme extra is set as the home menu sets it for the disaster button, so the
		// controller starts in its list mode.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DisasterController.class).putExtra("listscheme", true);
		DisasterController a = Robolectric.buildActivity(DisasterController.class, start).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// The adapter appears only once the first download has finished, so every assertion below
		// waits on it.
		waitFor("disasters", () -> list.getAdapter() != null);
		ListAdapter first = list.getAdapter();
		assertEquals(8 + 2, first.getCount()); // every disaster, nearest first, between header and footer rows
		// Position 1 is the first disaster, because position 0 is the header row.
		View row = first.getView(1, null, list);
		assertEquals("น้ำท่วมขังเล็กน้อย รถเล็กผ่านได้", text(row, R.id.event_name));
		assertEquals("07:40, 20 September 2013", text(row, R.id.event_time));
		assertEquals("กรุงเทพมหานคร @somchai", text(row, R.id.event_credit));
		assertEquals("4.053 " + a.getString(R.string.tvis_kilometer), text(row, R.id.event_dis));
		assertEquals(View.GONE, row.findViewById(R.id.imgv_haveimage).getVisibility());
		// Row 3 is a disaster that has images, while row 1 has none, so the icon shows for one and
		// is hidden for the other.
		assertEquals(View.VISIBLE, first.getView(3, null, list).findViewById(R.id.imgv_haveimage).getVisibility());

		drag(pull, 0, 600); // pull the list down
		// Both conditions are needed: a new adapter proves the data was reloaded, and isRefreshing
		// turning false proves the pull indicator was closed.
		waitFor("refresh", () -> list.getAdapter() != first && !pull.isRefreshing());
		assertEquals(8 + 2, list.getAdapter().getCount());

		// Clicking position 3 should start the viewer on that disaster. The started intent is then
		// built by hand, because Robolectric records started activities without launching them.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		DisasterViewerActivity v = Robolectric.buildActivity(DisasterViewerActivity.class, open).setup().get();
		assertEquals("น้ำท่วมขังผิวจราจร สูงประมาณ 20 ซม.", text(v, R.id.tv_description));
		assertEquals(Color.parseColor("#f7d63a"), ((ColorDrawable) v.findViewById(R.id.imgv_icon).getBackground()).getColor());
		// The images load asynchronously, so the test waits for the second one before checking the
		// first and third slots.
		waitFor("two images", () -> v.findViewById(R.id.imgv_news_2).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, v.findViewById(R.id.imgv_news).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.imgv_news_3).getVisibility());

		swipe(v, 300); // finger to the right: the previous, nearer disaster
		assertEquals("เพลิงไหม้อาคารพาณิชย์", text(v, R.id.tv_description));
		assertEquals("กรุงเทพมหานคร @tvis", text(v, R.id.tv_credit));
		assertEquals(Color.parseColor("#f89831"), ((ColorDrawable) v.findViewById(R.id.imgv_icon).getBackground()).getColor());
		waitFor("one image", () -> v.findViewById(R.id.imgv_news).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, v.findViewById(R.id.imgv_news_2).getVisibility());

		// An ActionMenuItem is built with the baritem_place id so the viewer's menu handler runs
		// without a real action bar.
		v.onOptionsItemSelected(new ActionMenuItem(v, 0, R.id.baritem_place, 0, 0, "place"));
		PlaceController place = Robolectric.buildActivity(PlaceController.class, shadowOf(v).getNextStartedActivity()).setup().get();
		SupportMapFragment map = (SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map);
		// The marker must sit on the coordinates of the disaster now shown, which is the one
		// reached by the swipe and not the one first tapped.
		assertEquals(new LatLng(13.7260, 100.5280), markers(map.getMap()).get(0).getPosition());
	}

	@Test
	public void aFailedRefreshEndsSoTheUserCanPullAgain() {
		// No listscheme extra is passed here. The test only needs the list to have loaded once
		// before the network goes away.
		DisasterController a = Robolectric.buildActivity(DisasterController.class).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list);
		waitFor("disasters", () -> pull.getRefreshableView().getAdapter() != null);
		serverDown(); // the network is down
		try {
			drag(pull, 0, 600);
			waitFor("failure", () -> a.getString(R.string.cant_connect_timeout).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// serverUp runs in finally so a timed-out wait cannot leave later tests without a
			// server.
			serverUp();
		}
		// This is checked after the failure toast, so the pull widget must be back to idle and
		// ready for another pull.
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void swipingOnBeforeTheImagesArriveShowsNoneOfThem() throws Exception {
		// The viewer gets the whole response, with index 2 as the starting disaster and next
		// enabled so it can page.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DisasterViewerActivity.class).putExtra("next", true).putExtra("index", 2)
				.putExtra("data", new ApiClientImpl().getDisasters(TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude, 0, 0));
		// The latch holds background tasks back, so the image downloads for disaster 2 cannot
		// finish before the swipe.
		CountDownLatch hold = holdTasks();
		try {
			DisasterViewerActivity v = Robolectric.buildActivity(DisasterViewerActivity.class, open).setup().get();
			swipe(v, -300); // on to the next one, which has no images, while the two images of this one download
			assertEquals("พายุฝนฟ้าคะนอง ต้นไม้ล้มขวางถนน", text(v, R.id.tv_description));
			// After the swipe, the held downloads are released and run to the end. Their images
			// for the earlier disaster must then not appear on the one now shown.
			hold.countDown();
			drainTasks();
			idle();
			assertEquals(View.GONE, v.findViewById(R.id.imgv_news).getVisibility());
		} finally {
			// Counting down a second time does nothing on a latch already at zero. The call here
			// only matters when an assertion fails before the first release.
			hold.countDown();
		}
	}

	@Test
	public void pushNotificationOpensTheOneDisaster() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starting the main activity sets up the app state that push handling needs. The started
		// services are cleared afterwards so that push finds only the one its broadcast starts.
		Robolectric.buildActivity(TVISTabMain.class).setup();
		shadowOf(app).clearStartedServices();
		String json = null;
		// The loop keeps the JSON of the disaster with id 7. If no such id were returned, json
		// would stay null and the push would carry no disaster.
		for (Disaster d : new ApiClientImpl().getDisasters(TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude, 0, 0).getDisasters())
			if (d.getDisasterId() == 7) json = d.getDisasterAsString();

		Notification n = push(app, json);
		assertEquals(app.getString(R.string.tracking_disaster_notification), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ระดับน้ำในแม่น้ำเจ้าพระยาสูงขึ้น อพยพชาวบ้านริมน้ำ", n.extras.getString(Notification.EXTRA_TEXT));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DisasterNotificationController.class.getName(), tap.getComponent().getClassName());
		Activity relay = Robolectric.buildActivity(DisasterNotificationController.class, tap).setup().get();
		// The relay activity only forwards the tap. It must finish itself and start the viewer.
		assertTrue(relay.isFinishing());
		DisasterViewerActivity v = Robolectric.buildActivity(DisasterViewerActivity.class, shadowOf(relay).getNextStartedActivity()).setup().get();
		assertEquals("ระดับน้ำในแม่น้ำเจ้าพระยาสูงขึ้น อพยพชาวบ้านริมน้ำ", text(v, R.id.tv_description));
		// The distance comes from the disaster's stored data and is shown to three decimals, as in
		// the list rows.
		assertEquals("65.492 " + v.getString(R.string.tvis_kilometer), text(v, R.id.tv_distance));
		assertEquals("06:00, 17 September 2013", text(v, R.id.tv_time));
		waitFor("images", () -> v.findViewById(R.id.imgv_news_2).getVisibility() == View.VISIBLE);
		// A viewer opened from a push holds a single disaster, so a swipe to the next one must
		// leave the description unchanged.
		swipe(v, -300); // nothing to page to
		assertEquals("ระดับน้ำในแม่น้ำเจ้าพระยาสูงขึ้น อพยพชาวบ้านริมน้ำ", text(v, R.id.tv_description));
	}

	@Test
	public void badPushOpensNothingAndBadDisasterDataIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The controller class is registered by hand, because this test does not start the main
		// activity.
		com.jalvoto.disastertracking.manager.DisasterPreference.getInstance()
				.registerDisasterIntentControllerClass(app, DisasterNotificationController.class.getName());
		// The message is not JSON, so the relay must still finish but start no viewer.
		Notification n = push(app, "not json");
		Activity relay = Robolectric.buildActivity(DisasterNotificationController.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertTrue(relay.isFinishing());
		assertNull(shadowOf(relay).getNextStartedActivity());

		// isOK is false for status "error" even when the disaster array is well formed.
		assertFalse(new DisasterResponse("{\"status\":\"error\",\"disasters\":[]}").isOK());
		String item = "{\"id\":1,\"description\":\"d\",\"type\":\"flood\",\"violence\":9,\"icon_url\":\"u\",\"location\":{\"name\":\"n\","
				+ "\"type\":\"point\",\"distance\":1,\"coordinates\":[]},\"user\":\"u\",\"user_edit\":\"u\",\"province\":\"p\",\"datetime\":\"%s\"}";
		// The datetime "2013-09-20 23:05:00" is reformatted to "23:05, 20 September 2013".
		// Violence 9 maps to the colour checked next, and an item with no image fields yields an
		// empty URL list.
		Disaster d = new DisasterResponse("{\"status\":\"ok\",\"disasters\":[" + String.format(item, "2013-09-20 23:05:00") + "]}").getDisasters().get(0);
		assertEquals("23:05, 20 September 2013", d.getDisasterDate());
		assertEquals(Color.parseColor("#9fcc4e"), d.getDisasterViolenceColor().getColor());
		assertTrue(d.getDisasterImageUrls().isEmpty());
		try {
			// The status here is an upper-case "OK". The constructor must still throw
			// ParseException on the slash-style datetime rather than skip that one item.
			new DisasterResponse("{\"status\":\"OK\",\"disasters\":[" + String.format(item, "20/09/2013 08:15") + "]}");
			fail("a bad datetime must fail the whole answer");
		} catch (java.text.ParseException expected) {
		}
	}

	/** Delivers a push as GCM would and runs the service the receiver starts; returns the one notification. */
	private static Notification push(Application app, String message) {
		// The intent carries the GCM receive action and the app's package as its category, so the
		// app's receiver gets the message extra as it would from a real push.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message));
		idle();
		// Robolectric records started services without running them, so the service is created and
		// its start command is called by hand with start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GoogleCloudMessageService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GoogleCloudMessageService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The helper then expects exactly one notification, and returns it.
		waitFor("notification", () -> shadowOf(nm).size() == 1);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static void swipe(Activity a, float dx) {
		// The drag is sent to the decor view, so whichever view in the activity handles horizontal
		// flings receives it. A positive dx moves the finger right.
		drag(a.getWindow().getDecorView(), dx, 0);
	}

	private static void drag(View v, float dx, float dy) {
		// The gesture is 14 events, 20 ms apart: a down at i 0, moves at i 1 to 12, and an up at i
		// 13. Each coordinate moves by a twelfth of the offset per step, starting from (100, 50).
		// With dy 600, y runs from 50 to 650 in 50-pixel steps, and the up lands where the last
		// move ended.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 13; i++) // small steps, as a finger moves
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 13 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, 100 + dx * Math.min(i, 12) / 12, 50 + dy * Math.min(i, 12) / 12, 0));
	}

	/**
	 * The cast fails if the id names a view that is not a TextView. The lookup runs within the
	 * given view only, such as a list row.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * This version looks the id up in the whole activity layout.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
