/*
 * Tests the CCTV screens against ReplacementServer, along with two of the utils behind them. The
 * first test goes from the home button to the nearby list, from its footer to the live list with
 * search, and from a row to the viewer, which shows a GIF camera and then, after a swipe, an MJPEG
 * stream. Other tests check the stored cache time, the refusal without the map cache, a stream
 * that connects while paused, and search closed before any data. The last two drive
 * MjpegInputStream and ImageLoader directly.
 */
package calrorel.spt.tvisbeta;

import static calrorel.spt.tvisbeta.SocialStateTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import calrorel.spt.tvisbeta.utils.GifDecoderView;
import calrorel.spt.tvisbeta.utils.ImageLoader;
import calrorel.spt.tvisbeta.utils.MjpegInputStream;
import calrorel.spt.tvisbeta.utils.MjpegView;

public class CCTVTest extends AppTestBase {
	ActivityController<TVISTabMain> mainC;

	@After
	public void closeMain() { // the map tab's statics outlive the test unless it ends
		if (mainC != null) mainC.pause().stop().destroy();
	}

	@Test
	public void nearbyAllLiveSearchAndViewer() {
		mainC = Robolectric.buildActivity(TVISTabMain.class).setup();
		TVISTabMain main = mainC.get();
		MapActivity mapTab = SocialStateTest.fragment(main, MapActivity.class);
		// The map tab writes the camera cache that the live list reads later, so its CCTV layer
		// has to load first.
		waitFor("map CCTV layer", () -> mapTab.cctv_marker != null && mapTab.cctv_marker.length > 0);

		CCTVActivity near = Robolectric.buildActivity(CCTVActivity.class, SocialStateTest.clickHome(main, R.id.btn_cctv)).setup().get();
		ListView lv = listOf(near);
		waitFor("nearby cameras", () -> lv.getAdapter() != null);
		ListAdapter ad = lv.getAdapter();
		int head = lv.getHeaderViewsCount();
		// Header and footer rows are not cameras, which leaves 10 camera rows.
		assertEquals(10, ad.getCount() - head - lv.getFooterViewsCount());
		View r0 = ad.getView(head, null, lv), r2 = ad.getView(head + 2, null, lv);
		assertEquals("อนุสาวรีย์ชัยสมรภูมิ", text(r0, R.id.tv_name));
		assertEquals("0.01 " + near.getString(R.string.tvis_kilometer), text(r0, R.id.tv_distance));
		// The first camera has no stream icon and the third has one; the viewer later shows them
		// as a GIF and a stream.
		assertEquals(View.GONE, r0.findViewById(R.id.imgv_stream).getVisibility());
		assertEquals("แยกปทุมวัน", text(r2, R.id.tv_name));
		assertEquals(View.VISIBLE, r2.findViewById(R.id.imgv_stream).getVisibility());
		// Thumbnails arrive after the row is built, so the test polls for them.
		waitFor("thumbnail", () -> ((ImageView) r0.findViewById(R.id.imgv_thumbnail)).getDrawable() != null);

		// the footer opens all live cameras from the map's cache
		ad.getView(head + 10, null, lv).performClick();
		// Robolectric only records started activities, so each next screen is built from the
		// recorded intent.
		CCTVListActivity all = Robolectric.buildActivity(CCTVListActivity.class, shadowOf(near).getNextStartedActivity()).setup().get();
		ListView alv = listOf(all);
		waitFor("live cameras", () -> alv.getAdapter() != null);
		assertEquals(8, rows(alv));
		Object sherlock = ReflectionHelpers.callInstanceMethod(all, "getSherlock");
		// The search item sits in ActionBarSherlock's own menu, reached through getSherlock and
		// its mMenu field.
		Menu menu = ReflectionHelpers.getField(sherlock, "mMenu");
		MenuItem search = menu.findItem(R.id.baritem_search);
		assertTrue(search.expandActionView());
		// Robolectric's activity reports focus only as told: the expanded search field has it
		shadowOf(all).setCurrentFocus(search.getActionView().findFocus());
		((SearchView) search.getActionView()).setQuery("แยกพ", true);
		idle();
		// Submitting the query narrows the eight rows down to two.
		assertEquals(2, rows(alv));
		assertEquals("แยกพระราม 9", text(alv.getAdapter().getView(alv.getHeaderViewsCount(), null, alv), R.id.tv_name));
		search.collapseActionView();
		idle();
		assertEquals(8, rows(alv));

		// a row opens the viewer: a GIF snapshot, then a swipe to the next camera's MJPEG stream
		int h = alv.getHeaderViewsCount();
		// Position h is the first camera row, just past the headers.
		alv.performItemClick(alv.getAdapter().getView(h, null, alv), h, 0);
		ActivityController<CCTVViewerActivity> vc = Robolectric.buildActivity(CCTVViewerActivity.class,
				shadowOf(all).getNextStartedActivity()).setup();
		CCTVViewerActivity viewer = vc.get();
		FrameLayout frame = (FrameLayout) viewer.findViewById(R.id.frameshowcctv_fl);
		assertEquals("อนุสาวรีย์ชัยสมรภูมิ", text(viewer, R.id.tv_title));
		assertEquals(viewer.getString(R.string.tvis_cctv_type_gif), text(viewer, R.id.tv_type));
		// The GIF camera's frame holds a single GifDecoderView, polled until it has a picture.
		waitFor("GIF snapshot", () -> frame.getChildCount() == 1 && frame.getChildAt(0) instanceof GifDecoderView
				&& ((ImageView) frame.getChildAt(0)).getDrawable() != null);
		// A negative swipe moves on to the next camera, a stream, and its MjpegView replaces the
		// GIF view.
		SocialStateTest.swipe(viewer, -300);
		assertEquals("แยกปทุมวัน", text(viewer, R.id.tv_title));
		assertEquals(viewer.getString(R.string.tvis_cctv_type_stream), text(viewer, R.id.tv_type));
		MjpegView mv = (MjpegView) frame.getChildAt(0);
		// The reader thread's first decoded frame shows up in the private frame field.
		waitFor("stream frame", () -> ReflectionHelpers.getField(mv, "frame") != null);
		vc.pause();
	}

	@Test
	public void cacheTimeStoredAndMissingCacheRefused() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The stored time is in seconds, so it must fall between the start of the test and now,
		// both taken in seconds.
		long from = System.currentTimeMillis() / 1000;
		CCTVActivity near = Robolectric.buildActivity(CCTVActivity.class).setup().get();
		waitFor("nearby cameras", () -> listOf(near).getAdapter() != null);
		long stored = pref.getLong(TVISConfig.pref_cctv_cache_time, 0);
		assertTrue(stored >= from && stored <= System.currentTimeMillis() / 1000);

		// before the map tab has written its cache, the live list cannot be built
		CCTVListActivity all = Robolectric.buildActivity(CCTVListActivity.class).setup().get();
		// The activity finishes itself and shows the cannot-connect toast.
		waitFor("refusal", () -> all.isFinishing());
		assertEquals(all.getString(R.string.cant_connect_to_server), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void streamStillConnectingWhenLeftOpensOnReturn() {
		List<Runnable> held = new ArrayList<>(); // the stream connects only once the viewer is paused
		// AsyncTask work goes into held instead of running, so the connection cannot start before
		// the pause.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CCTVViewerActivity.class).putExtra("json",
				"[{\"name\":\"แยกปทุมวัน\",\"type\":\"stream\",\"image\":\"http://tvis.example/media/cam/cam-102.mjpg\"}]");
		ActivityController<CCTVViewerActivity> vc = Robolectric.buildActivity(CCTVViewerActivity.class, in).setup();
		vc.pause();
		// The real pool is restored before the held task runs, so any task that task starts runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The first held task runs only now, after the pause, and idle then delivers what it
		// posted to the paused viewer.
		held.get(0).run();
		idle();
		// Resuming has to show the stream that finished connecting while the viewer was paused.
		vc.resume();
		FrameLayout frame = (FrameLayout) vc.get().findViewById(R.id.frameshowcctv_fl);
		waitFor("stream frame", () -> frame.getChildCount() == 1 && ReflectionHelpers.getField(frame.getChildAt(0), "frame") != null);
		vc.pause();
	}

	@Test
	public void searchClosedBeforeTheLiveListLoads() {
		// Tasks are thrown away, so the live list never loads.
		ShadowPausedAsyncTask.overrideExecutor(r -> {}); // the live list has not arrived
		CCTVListActivity all = Robolectric.buildActivity(CCTVListActivity.class).setup().get();
		Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(all, "getSherlock"), "mMenu");
		MenuItem search = menu.findItem(R.id.baritem_search);
		assertTrue(search.expandActionView());
		search.collapseActionView();
		idle();
		// The list has an adapter but no rows, and closing the search added none.
		assertEquals(0, rows(listOf(all)));
	}

	@Test
	public void mjpegFramesWithAndWithoutContentLength() throws IOException {
		// the first JPEG carries FF D9 inside a comment: only its Content-Length frames it right
		byte[] a = jpeg(40, 30), b = jpeg(20, 10);
		ByteArrayOutputStream withComment = new ByteArrayOutputStream();
		// This writes a start-of-image marker, then a comment segment whose length 0x0004 covers
		// its own two length bytes and the FF D9 payload; a's own start marker is skipped below.
		withComment.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE, 0, 4, (byte) 0xFF, (byte) 0xD9});
		withComment.write(a, 2, a.length - 2);
		a = withComment.toByteArray();
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		// A lowercase header name must still be read as Content-Length.
		s.write(("--frame\r\nContent-Type: image/jpeg\r\ncontent-length: " + a.length + "\r\n\r\n").getBytes("US-ASCII"));
		s.write(a);
		// The CRLF after a's bytes is skipped as blank lines before the next headers. This part
		// has no length, so its JPEG is found by scanning from FF D8 to FF D9.
		s.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("US-ASCII"));
		s.write(b);
		s.write("\r\n".getBytes("US-ASCII"));
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(s.toByteArray()));
		Bitmap first = in.readMjpegFrame(), second = in.readMjpegFrame();
		assertEquals(40, first.getWidth());
		assertEquals(30, first.getHeight());
		assertEquals(20, second.getWidth());
		assertEquals(10, second.getHeight());
		try {
			// The trailing CRLF reads as a blank line, and the next read then hits the end of the
			// stream and throws EOFException.
			in.readMjpegFrame();
			fail("read past the end");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void imageLoaderCachesAndSkipsRecycledViews() {
		Context app = RuntimeEnvironment.getApplication();
		ImageLoader loader = new ImageLoader(app);
		String x = "http://tvis.example/media/thumb/cam-101.jpg", y = "http://tvis.example/media/thumb/cam-102.jpg";
		// Each call to cached misses at first and queues a download, so the polling ends with y in
		// the cache.
		waitFor("y cached", () -> cached(loader, y) != null);
		ImageView row = new ImageView(app);
		// x misses the cache, so this starts a download for row.
		loader.DisplayImage(x, row);
		loader.DisplayImage(y, row); // the row is recycled for y, shown at once from the cache, while x downloads
		assertSame(cached(loader, y), ((BitmapDrawable) row.getDrawable()).getBitmap());
		waitFor("x cached", () -> cached(loader, x) != null);
		// idle runs the callback that x's download posted. row now belongs to y, so it is left
		// unchanged.
		idle();
		assertSame(cached(loader, y), ((BitmapDrawable) row.getDrawable()).getBitmap());
		loader.clearCache();
		// evictAll empties the cache, so a fresh view gets nothing at once.
		assertNull(cached(loader, x));
	}

	/** The bitmap a fresh view gets at once, that is from the cache; null when it is not cached. */
	static Bitmap cached(ImageLoader loader, String url) {
		ImageView v = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(url, v);
		// This is read before the main looper runs, so only a synchronous cache hit can have set a
		// drawable.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes an all-black w×h image as JPEG, so its bytes begin with FF D8.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static ListView listOf(android.app.Activity a) {
		// The pull-to-refresh wrapper holds the ListView itself.
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}
}
