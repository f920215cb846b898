/*
 * Opens the settings tab (4) of TVISTabMain before each test and destroys the activity afterwards.
 * Tests cover the auto-play switch, the radius and count pickers, the help screen, registration
 * checks and server refusal, login, and unsubscribing, which stops LocationService. Picker results
 * go through SettingPreferenceActivity and are fed back to the main activity with receiveResult,
 * and registration and login wait for server replies. The helpers look up views in the settings
 * fragment found in the before step.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.service.LocationService;

import calrorel.spt.tvisbeta.settings.Setting;
import calrorel.spt.tvisbeta.usersession.UserSession;

public class SettingTest extends AppTestBase {

	/**
	 * Radius subtitle text expected when the stored radius is "0".
	 */
	static final String NO_LIMIT = "ไม่จำกัด";
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<TVISTabMain> main;
	Fragment setting;

	@Before
	public void openSettingsTab() {
		main = Robolectric.buildActivity(TVISTabMain.class).setup();
		idle();
		((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTab(4);
		idle();
		for (Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof SettingActivity) setting = f;
	}

	@After
	public void close() {
		main.pause().stop().destroy(); // MapActivity keeps its map and location in statics until destroyed
	}

	@Test
	public void autoPlayListChoicesAndHelp() {
		CheckBox audio = (CheckBox) setting.getView().findViewById(R.id.checkbox_autoaudio);
		// Auto-play starts on, and the toggle row switches the stored value off.
		assertTrue(audio.isChecked());
		click(R.id.toggle_audio);
		assertFalse(Setting.getAutoPlay(app));

		// Each call returns the row checked before picking: radius starts on row 0 and row 2
		// stores "10", CCTV count starts on row 1 and row 3 stores "50", text count starts on row
		// 1 and row 0 stores "10".
		assertEquals(0, choose(R.id.toggle_radius, 2));
		assertEquals("10", Setting.getRadius(app));
		assertEquals("10", text(R.id.tv_radius_subtitle));
		assertEquals(1, choose(R.id.toggle_nimg, 3));
		assertEquals("50", Setting.getNumberOfCCTV(app));
		assertEquals("50", text(R.id.tv_nimg_subtitle));
		assertEquals(1, choose(R.id.toggle_ntext, 0));
		assertEquals("10", Setting.getNumberOfText(app));
		assertEquals("10", text(R.id.tv_ntext_subtitle));

		click(R.id.toggle_help);
		HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class, next()).setup().get();
		assertEquals(help.getString(R.string.tvis_help_text), ((TextView) help.findViewById(R.id.tv_help_text)).getText().toString());
	}

	@Test
	public void noRadiusLimitIsStoredAsZero() {
		// Row 3 stores "20"; picking row 0 afterwards stores "0", and the subtitle shows NO_LIMIT
		// rather than the number.
		choose(R.id.toggle_radius, 3);
		assertEquals("20", Setting.getRadius(app));
		assertEquals(3, choose(R.id.toggle_radius, 0));
		assertEquals("0", Setting.getRadius(app));
		assertEquals(NO_LIMIT, text(R.id.tv_radius_subtitle));
	}

	@Test
	public void subscribeRegisterLoginAndUnsubscribe() {
		UserSession session = UserSession.getInstance(app);
		session.setTokenId("device-token-1"); // as the push service stores it
		// The nanoTime suffix gives a name not yet on the server, so the first registration
		// succeeds and the later one with the same name is refused.
		String user = "screens" + System.nanoTime();
		assertEquals(app.getString(R.string.tvis_subscribe), text(R.id.tv_register));

		click(R.id.toggle_register);
		RegisterController r = Robolectric.buildActivity(RegisterController.class, next()).setup().get();
		// An empty form gets not_fill; then a 5-digit phone gets phone_invalid; then a repeat
		// password that differs gets password_not_match.
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals(app.getString(R.string.tvis_not_fill), ShadowToast.getTextOfLatestToast());
		register(r, user, "secret", "08123");
		assertEquals(app.getString(R.string.tvis_phone_invalid), ShadowToast.getTextOfLatestToast());
		register(r, user, "secret2", "0812345678");
		assertEquals(app.getString(R.string.tvis_password_not_match), ShadowToast.getTextOfLatestToast());
		register(r, user, "secret", "0812345678");
		waitFor("registered", r::isFinishing);
		assertEquals(user, session.getUser().getUsername());
		assertTrackingStarted(user);
		// Pausing and resuming makes the settings tab redraw the label as unsubscribe.
		main.pause().resume();
		assertEquals(app.getString(R.string.tvis_unsubscribe), text(R.id.tv_register));

		// unsubscribe asks, clears the user and stops the running tracking service
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		// A fake running-service entry lets the unsubscribe step find LocationService among the
		// running services.
		running.service = new ComponentName(app, LocationService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		click(R.id.toggle_register);
		// Confirms the unsubscribe dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(session.isRegistered());
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.tvis_subscribe), text(R.id.tv_register));

		// the same name again: the server's refusal is shown; the login button leads to login
		click(R.id.toggle_register);
		r = Robolectric.buildActivity(RegisterController.class, next()).setup().get();
		register(r, user, "secret", "0812345678");
		// The refusal text comes from the server reply, so the test waits for the toast.
		waitFor("refusal", () -> ("Username " + user + " is already taken").equals(ShadowToast.getTextOfLatestToast()));
		r.findViewById(R.id.btn_login).performClick();
		LoginController l = Robolectric.buildActivity(LoginController.class, shadowOf(r).getNextStartedActivity()).setup().get();
		type(l, R.id.edt_username, user);
		type(l, R.id.edt_password, "secret");
		l.findViewById(R.id.btn_login).performClick();
		waitFor("logged in", l::isFinishing);
		assertTrue(session.isRegistered());
		// The first name comes back from the server's record of the registered user.
		assertEquals("Somchai", session.getUser().getFirstname());
		assertTrackingStarted(user);
	}

	@Test
	public void loginWithNoServerTellsTheUser() throws Exception {
		UserSession.getInstance(app).setTokenId("device-token-1");
		LoginController l = Robolectric.buildActivity(LoginController.class).setup().get();
		type(l, R.id.edt_username, "somchai");
		type(l, R.id.edt_password, "tvis1234");
		drainTasks(); // the tabs' own requests
		idle();
		// Clearing toasts keeps an earlier cant_connect toast from satisfying the wait below.
		ShadowToast.reset();
		serverDown(); // the network is down
		try {
			l.findViewById(R.id.btn_login).performClick();
			waitFor("failure", () -> app.getString(R.string.cant_connect_to_server).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restoring the server in finally keeps later tests working even if the wait fails.
			serverUp();
		}
		// On failure the login screen stays open.
		assertFalse(l.isFinishing());
	}

	/** Picks a row in the list the toggle opens; returns the row the list showed as the current value. */
	int choose(int toggle, int position) {
		// Builds the picker from the intent the toggle started and reads its checked row before
		// the click changes it; the click passes position as the row id.
		click(toggle);
		Intent pick = next();
		SettingPreferenceActivity p = Robolectric.buildActivity(SettingPreferenceActivity.class, pick).setup().get();
		ListView list = p.getListView();
		int current = list.getCheckedItemPosition();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The home item closes the picker and sets its result, which is then delivered to the
		// paused main activity; resuming it updates the subtitles.
		p.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		main.pause();
		shadowOf(main.get()).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		main.resume();
		return current;
	}

	/**
	 * The password is always "secret"; again goes into the repeat field, so any other value makes
	 * the two differ.
	 */
	static void register(Activity r, String user, String again, String phone) {
		type(r, R.id.edt_username, user);
		type(r, R.id.edt_password, "secret");
		type(r, R.id.edt_repassword, again);
		type(r, R.id.edt_firstname, "Somchai");
		type(r, R.id.edt_lastname, "Jaidee");
		type(r, R.id.edt_phone, phone);
		type(r, R.id.edt_email, user + "@mail.example");
		r.findViewById(R.id.btn_submit).performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Skips started services until LocationService; the loop ends on null if none was started,
	 * which fails the next assertion.
	 */
	void assertTrackingStarted(String user) {
		Intent started;
		do started = shadowOf(app).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(LocationService.class.getName()));
		assertNotNull("LocationService started", started);
		assertEquals(user, DisasterUserSession.getInstance(app).getUser().getUsername());
	}

	void click(int id) {
		setting.getView().findViewById(id).performClick();
	}

	/**
	 * Each call consumes the next activity started from the main activity.
	 */
	Intent next() {
		return shadowOf(main.get()).getNextStartedActivity();
	}

	String text(int id) {
		return ((TextView) setting.getView().findViewById(id)).getText().toString();
	}
}
