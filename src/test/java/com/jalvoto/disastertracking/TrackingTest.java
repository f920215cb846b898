/*
 * Exercises the tracking flow under Robolectric. A fresh user is registered and the push service
 * runs until the session holds a device token. The login screen is then tried empty, with a wrong
 * password and with the right one. Three GPS positions then pass through the location service into
 * the on-screen log, whose lines and colours are checked. A second test checks how the login and
 * sync responses read their status.
 */
package com.jalvoto.disastertracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.response.LoginResponse;
import com.jalvoto.disastertracking.response.SyncResponse;
import com.jalvoto.disastertracking.service.GoogleCloudMessageService;
import com.jalvoto.disastertracking.service.LocationService;

import calrorel.spt.tvisbeta.AppTestBase;
import calrorel.spt.tvisbeta.form.RegisterForm;
import calrorel.spt.tvisbeta.secure.Secure;
import calrorel.spt.tvisbeta.service.ServiceLocator;

public class TrackingTest extends AppTestBase {

	@Test
	public void loginThenEachLocationIsSentAndLogged() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The nanoTime suffix gives a new username on each run, since registering a taken name
		// fails.
		String user = "tracker" + System.nanoTime();
		register(user, "secret1");

		ActivityController<MainController> main = Robolectric.buildActivity(MainController.class).setup();
		// Robolectric only records started services, so the push service is taken from the queue
		// and started by hand; LocationService is read from the same queue later.
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(GoogleCloudMessageService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildService(GoogleCloudMessageService.class, push).create().startCommand(0, 1);
		waitFor("device token", () -> !DisasterUserSession.getInstance(app).getUser().getTokenId().isEmpty());
		Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LoginController.class.getName(), toLogin.getComponent().getClassName());

		LoginController login = Robolectric.buildActivity(LoginController.class, toLogin).setup().get();
		login.findViewById(R.id.btn_login).performClick();
		// The warning is asserted right after the click, without waitFor, unlike the refusal
		// below.
		assertEquals(app.getString(R.string.tracking_login_warning_fill), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("refusal", () -> app.getString(R.string.tracking_login_error).equals(ShadowToast.getTextOfLatestToast()));
		// A refused login must leave the login screen open and no user registered in the session.
		assertFalse(login.isFinishing());
		assertFalse(DisasterUserSession.getInstance(app).isRegistered());
		((EditText) login.findViewById(R.id.edt_password)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		assertEquals(user, DisasterUserSession.getInstance(app).getUser().getUsername());

		// This pause and resume cycle is what puts LocationService in the started-service queue
		// read next.
		main.pause().resume();
		Intent tracking = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), tracking.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, tracking).create().startCommand(0, 1);
		TextView log = (TextView) main.get().findViewById(R.id.tv_log);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		shadowOf(lm).simulateLocation(location(13.7563, 100.5018));
		// Each log line holds latitude, longitude and provider; the expected text ends with a
		// newline, so a longer number does not match.
		waitFor("first line", () -> log.getText().toString().contains(" 13.7563, 100.5018, gps\n"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); // the service asks for a location at most once a minute
		shadowOf(lm).simulateLocation(location(13.7260, 100.5280));
		// Doubles print without trailing zeros, so 13.7260 and 100.5280 appear as 13.726 and
		// 100.528.
		waitFor("second line", () -> log.getText().toString().contains(" 13.726, 100.528, gps\n"));
		// split drops the empty string after the final newline, so two lines give length 2.
		assertEquals(2, log.getText().toString().split("\n").length);
		// length - 2 is the last character before the final newline, so this reads the colour of
		// the newest line.
		assertEquals(Color.BLACK, colorAt(log, log.getText().length() - 2));

		DisasterUserSession.getInstance(app).clearUserSession(); // the server refuses a location of no user
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		shadowOf(lm).simulateLocation(location(13.7300, 100.5800));
		// With no username the update is refused; the expected text is the message
		// ReplacementServer's tracking handler returns for an empty username.
		waitFor("message line", () -> log.getText().toString().endsWith(" Missing username\n"));
		assertEquals(Color.RED, colorAt(log, log.getText().length() - 2));
		// The earlier position line stays black, so colour is set per line rather than for the
		// whole log.
		assertEquals(Color.BLACK, colorAt(log, log.getText().toString().indexOf("13.726")));
	}

	@Test
	public void trackingAnswersAreReadByStatus() {
		// LoginResponse accepts OK and SyncResponse accepts ok; a null answer, an error status and
		// HTML are not OK.
		assertTrue(new LoginResponse("{\"status\":\"OK\"}").isOK());
		assertFalse(new LoginResponse("{\"status\":\"error\",\"message\":\"Wrong username or password\"}").isOK());
		assertFalse(new LoginResponse(null).isOK()); // no answer
		assertFalse(new LoginResponse("<html>busy</html>").isOK());
		SyncResponse refused = new SyncResponse("{\"status\":\"error\",\"message\":\"Bad location\"}");
		assertFalse(refused.isOK());
		assertEquals("Bad location", refused.getMessage());
		assertTrue(new SyncResponse("{\"status\":\"ok\"}").isOK());
		assertFalse(new SyncResponse(null).isOK());
	}

	private static void register(String user, String password) throws Exception {
		RegisterForm form = new RegisterForm();
		form.setRegisterUsername(user);
		// The password goes as a digest, and ReplacementServer's register refuses anything but 40
		// lowercase hex digits.
		form.setRegisterPassword(Secure.SHA1(password));
		form.setRegisterFirstname("Somchai");
		form.setRegisterLastname("Jaidee");
		form.setRegisterPhone("0812345678");
		form.setRegisterEmail(user + "@example.com");
		form.setRegisterDeviceToken("");
		assertTrue(ServiceLocator.getInstance().getService().registerMemeber(form).isOK());
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static int colorAt(TextView log, int index) {
		ForegroundColorSpan[] spans = ((Spanned) log.getText()).getSpans(index, index + 1, ForegroundColorSpan.class);
		// Takes the last span covering the character; with no span there, the index -1 throws.
		return spans[spans.length - 1].getForegroundColor();
	}
}
