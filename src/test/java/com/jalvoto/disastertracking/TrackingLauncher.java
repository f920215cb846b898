/*
 * Runs the main screen under Robolectric and logs in only if that screen opened the login screen.
 * It then takes the location service from the queue of started services, runs it by hand and feeds
 * it two GPS positions a simulated minute apart. After each position it waits for the on-screen
 * log to grow, and at the end it prints that log.
 */
package com.jalvoto.disastertracking;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvoto.disastertracking.service.LocationService;

import calrorel.spt.tvisbeta.AppTestBase;

/**
 * Starts the library's MainController and prints its log screen (README: start). The host's part: it runs the
 * services the screens start and hands the device two location fixes. The user's part, the login, takes the
 * credentials given as -Dtracking.user and -Dtracking.password.
 */
public class TrackingLauncher extends AppTestBase {

	@Test
	public void launch() {
		ActivityController<MainController> main = Robolectric.buildActivity(MainController.class).setup();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// The intent is null when the main screen started nothing, and only a LoginController
		// intent leads to a login.
		if (next != null && LoginController.class.getName().equals(next.getComponent().getClassName())) {
			System.out.println("not registered: " + next.getComponent().getShortClassName());
			LoginController login = Robolectric.buildActivity(LoginController.class, next).setup().get();
			((EditText) login.findViewById(R.id.edt_username)).setText(System.getProperty("tracking.user", ""));
			((EditText) login.findViewById(R.id.edt_password)).setText(System.getProperty("tracking.password", ""));
			login.findViewById(R.id.btn_login).performClick();
			// Waits until the login screen is finishing, which is taken as a successful login that
			// the steps below rely on.
			waitFor("login", login::isFinishing);
			// Pausing and resuming lets the main screen act on the new session before the started
			// services are read below.
			main.pause().resume();
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Each call takes one queued intent, so services other than LocationService, such as the
		// push service, are dropped; null ends the loop, and then no positions are sent.
		while (service != null && !LocationService.class.getName().equals(service.getComponent().getClassName()))
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null) {
			// Robolectric only queues started services, so the service is created and started here
			// with the same intent.
			Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			double[][] fixes = {{13.764971, 100.538245}, {13.7466, 100.5393}};
			for (double[] f : fixes) {
				// Moves the main looper's clock 61 seconds ahead before each position, so
				// consecutive positions are more than a minute apart.
				ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(f[0]);
				l.setLongitude(f[1]);
				l.setTime(System.currentTimeMillis());
				l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(lm).simulateLocation(l);
				TextView log = (TextView) main.get().findViewById(R.id.tv_log);
				int before = log.getText().length();
				// Waits until the log is longer than before, that is, until a line for this
				// position has been appended.
				waitFor("log line", () -> log.getText().length() > before);
			}
		}
		System.out.print("log:\n" + ((TextView) main.get().findViewById(R.id.tv_log)).getText());
	}
}
