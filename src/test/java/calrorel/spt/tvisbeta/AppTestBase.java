package calrorel.spt.tvisbeta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.os.Looper;

import calrorel.spt.tvisbeta.settings.Setting;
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
