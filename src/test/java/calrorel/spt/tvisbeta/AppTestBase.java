package calrorel.spt.tvisbeta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import calrorel.spt.tvisbeta.settings.Setting;
import com.sun.net.httpserver.HttpServer;
import replacement.ReplacementServer;

/** Starts the replacement server and lets the main looper run while the app's background work completes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		ReplacementServer.start();
	}

	/** Each test is a fresh app process: clears the statics the app keeps for the life of its process. */
	@Before
	public void freshProcess() {
		for (String f : new String[] {"view", "mMaps", "myMarker", "currentLocation", "socialList", "disasters"})
			ReflectionHelpers.setStaticField(MapActivity.class, f, null);
		ReflectionHelpers.setStaticField(MapActivity.class, "isNotifyUser", false);
		ReflectionHelpers.setStaticField(FavoriteAddPlaceActivity.class, "mMaps", null);
		ReflectionHelpers.setStaticField(FavoriteAddPlaceActivity.class, "myMarker", null);
		ReflectionHelpers.setStaticField(TrafficResultActivity.class, "mp", null);
		ReflectionHelpers.setStaticField(Setting.class, "prefs", null);
	}

	// what the map stand-in keeps, read as a person sees it on the map
	protected static List<Marker> markers(GoogleMap map) {
		return ReflectionHelpers.getField(map, "markers");
	}

	protected static List<PolylineOptions> lines(GoogleMap map) {
		return ReflectionHelpers.getField(map, "polylines");
	}

	protected static List<LatLng> points(PolylineOptions line) {
		return ReflectionHelpers.getField(line, "points");
	}

	protected static int mapType(GoogleMap map) {
		return ReflectionHelpers.getField(map, "mapType");
	}

	protected static boolean trafficOn(GoogleMap map) {
		return ReflectionHelpers.getField(map, "trafficEnabled");
	}

	/** Stops the replacement server: the network is down until serverUp(). */
	protected static void serverDown() {
		((HttpServer) ReflectionHelpers.getStaticField(ReplacementServer.class, "server")).stop(0);
	}

	protected static void serverUp() {
		ReflectionHelpers.setStaticField(ReplacementServer.class, "server", null);
		ReplacementServer.start();
	}

	/** Keeps AsyncTask's serial queue busy: the tasks queued next wait until the latch counts down. */
	protected static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	/** Returns once the tasks queued on AsyncTask's serial queue so far have run. */
	protected static void drainTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
