/*
 * Tests the traffic road list and the result screen. It covers ordering by distance from the
 * stored location, sound that plays by itself for each road through ShadowMediaPlayer, paging by
 * swipe and the ends that stop it, and the loading indicator. It also checks that slow buffering
 * stays off the UI thread and that a load cut short by a pause starts again on resume. Each road's
 * sound URL is built by mp3 and registered in advance, and the player is read from
 * TrafficResultActivity's static "mp". rows unwraps the header adapter, so positions count roads
 * only.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import calrorel.spt.tvisbeta.settings.Setting;

public class TrafficTest extends AppTestBase {

	/**
	 * Builds one URL per road id: for "1107" it gives ".../road-1107.mp3". Tests register the same
	 * string with ShadowMediaPlayer, so the data source the player gets must match it exactly.
	 */
	static String mp3(String roadId) {
		return "http://tvis.example/media/sound/road-" + roadId + ".mp3";
	}

	@Test
	public void nearestRoadsOpenResultThatPlaysAndPages() {
		Context app = RuntimeEnvironment.getApplication();
		// Auto-play is on, so opening a road should start its sound without a tap.
		Setting.setAutoPlay(app, true);
		// stored location next to ถนนลาดพร้าว (1107); ถนนวิภาวดีรังสิต (1102) is the next nearest
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putFloat(TVISConfig.pref_latitude, 13.8150f).putFloat(TVISConfig.pref_longitude, 100.6000f).commit();
		for (String id : new String[] {"1107", "1102"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3(id)), new ShadowMediaPlayer.MediaInfo(2000, 0));

		// as the home menu starts it
		Intent start = new Intent(app, TrafficActivity.class).putExtra("listscheme", true);
		TrafficActivity list = Robolectric.buildActivity(TrafficActivity.class, start).setup().get();
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor("road list", () -> lv.getAdapter() != null && rows(lv).getCount() > 0);
		// Counts only the wrapped roads, with no header rows.
		assertEquals(12, rows(lv).getCount());
		assertEquals("ถนนลาดพร้าว", rowText(lv, 0));
		assertEquals("ถนนวิภาวดีรังสิต", rowText(lv, 1));
		// The click handler sits on the row view itself, so the row is clicked instead of calling
		// performItemClick.
		rows(lv).getView(0, null, lv).performClick();

		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(TrafficResultActivity.class.getName(), opened.getComponent().getClassName());
		ActivityController<TrafficResultActivity> screen = Robolectric.buildActivity(TrafficResultActivity.class, opened).setup();
		TrafficResultActivity result = screen.get();
		// The road image becomes visible only once the road has loaded.
		waitFor("road image", () -> result.findViewById(R.id.imgv_road).getVisibility() == View.VISIBLE);
		assertNotNull(((android.widget.ImageView) result.findViewById(R.id.imgv_road)).getDrawable());
		assertPlaying(mp3("1107"));
		assertEquals(View.GONE, result.findViewById(R.id.loading_pgb).getVisibility());

		// A drag from 600 to 100 goes left and pages forward to the next nearest road,
		// ถนนวิภาวดีรังสิต.
		swipe(result, 600, 100);
		waitFor("next road", () -> player() != null && player().isPlaying());
		assertPlaying(mp3("1102"));
		screen.pause();
		// Pausing the screen clears the static player.
		assertNull(player());
	}

	@Test
	public void withoutAutoPlayNothingPlaysAndPagingStopsAtTheEnds() {
		Context app = RuntimeEnvironment.getApplication();
		Setting.setAutoPlay(app, false);
		// Index 1 is the last of two roads, so paging forward is closed.
		Intent opened = new Intent(app, TrafficResultActivity.class).putExtra("index", 1).putExtra("next", true)
				.putExtra("json", "[{\"id\":\"1101\",\"name\":\"a\"},{\"id\":\"1103\",\"name\":\"b\"}]");
		TrafficResultActivity result = Robolectric.buildActivity(TrafficResultActivity.class, opened).setup().get();
		View road = result.findViewById(R.id.imgv_road);
		waitFor("road image", () -> road.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, result.findViewById(R.id.loading_pgb).getVisibility());
		assertNull(player());
		View right = result.findViewById(R.id.toggle_panright), left = result.findViewById(R.id.toggle_panleft);
		// At the last road the right toggle cannot be clicked and the left one can.
		assertFalse(right.isClickable());
		assertTrue(left.isClickable());

		swipe(result, 600, 100); // past the last road: ignored
		assertEquals(View.VISIBLE, road.getVisibility());
		swipe(result, 100, 600); // back to the first road: loads it
		// The image is hidden while the first road loads.
		assertEquals(View.GONE, road.getVisibility());
		waitFor("previous road", () -> road.getVisibility() == View.VISIBLE);
		assertTrue(right.isClickable());
		assertFalse(left.isClickable());
		assertNull(player());
	}

	@Test
	public void slowSoundBuffersOffTheUiThread() {
		Context app = RuntimeEnvironment.getApplication();
		Setting.setAutoPlay(app, true);
		// MediaInfo(2000, 8000) holds preparation for 8000 ms, so buffering is slow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3("1101")), new ShadowMediaPlayer.MediaInfo(2000, 8000));
		Intent opened = new Intent(app, TrafficResultActivity.class).putExtra("json", "[{\"id\":\"1101\",\"name\":\"a\"}]");
		TrafficResultActivity result = Robolectric.buildActivity(TrafficResultActivity.class, opened).setup().get();
		long start = SystemClock.uptimeMillis();
		waitFor("road image", () -> result.findViewById(R.id.imgv_road).getVisibility() == View.VISIBLE);
		assertTrue(SystemClock.uptimeMillis() - start < 8000); // the UI thread did not wait for the buffering
		// The progress bar stays visible while the sound is still preparing.
		assertEquals(View.VISIBLE, result.findViewById(R.id.loading_pgb).getVisibility());
		// Idling eight seconds ends the preparation delay, so playback starts and the bar hides.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertPlaying(mp3("1101"));
		assertEquals(View.GONE, result.findViewById(R.id.loading_pgb).getVisibility());
	}

	@Test
	public void roadLeftWhileLoadingLoadsOnReturn() {
		Context app = RuntimeEnvironment.getApplication();
		Setting.setAutoPlay(app, false);
		List<Runnable> held = new ArrayList<>(); // the road is still loading when the screen is left
		// Every task the screen starts goes into the list and never runs, so the first load cannot
		// finish before the pause.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Intent opened = new Intent(app, TrafficResultActivity.class).putExtra("json", "[{\"id\":\"1101\",\"name\":\"a\"}]");
		ActivityController<TrafficResultActivity> screen = Robolectric.buildActivity(TrafficResultActivity.class, opened).setup();
		screen.pause();
		// The real executor is restored before resume. The load that resume starts can then
		// complete, while the held tasks stay unrun.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		screen.resume();
		waitFor("road image", () -> screen.get().findViewById(R.id.imgv_road).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.get().findViewById(R.id.loading_pgb).getVisibility());
	}

	static MediaPlayer player() {
		// Read through reflection. It is null when no player is held, such as after a pause.
		return ReflectionHelpers.getStaticField(TrafficResultActivity.class, "mp");
	}

	static void assertPlaying(String url) {
		assertTrue(player().isPlaying());
		// The source is compared with the same string that was registered, so the road's id is
		// checked as well as playback.
		assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
	}

	static BaseAdapter rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// ListView wraps its adapter in a HeaderViewListAdapter when headers are present.
		// Unwrapping it keeps positions on the roads themselves.
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static String rowText(ListView lv, int i) {
		return ((TextView) rows(lv).getView(i, null, lv).findViewById(R.id.tv_name)).getText().toString();
	}

	static void swipe(Activity a, float fromX, float toX) {
		// Down at fromX, then moves to the midpoint and to toX at y=300, then up. Unlike
		// SocialStateTest.swipe it does not idle, so callers wait themselves.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
