/*
 * Main screen: it starts GoogleCloudMessageService when created. On each resume it either sends an
 * unregistered user to LoginController or, for a registered one, listens for LocationService
 * broadcasts and starts that service when ServiceUtils reports it is not running. Each broadcast
 * that carries a TrackingLocation or a message is appended to a log TextView with a timestamp,
 * locations in black and messages in red. The receiver is registered at most once and is
 * unregistered in onDestroy.
 */
package com.jalvoto.disastertracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.widget.TextView;

import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.model.TrackingLocation;
import com.jalvoto.disastertracking.receiver.TrackingReceiver;
import com.jalvoto.disastertracking.service.GoogleCloudMessageService;
import com.jalvoto.disastertracking.service.LocationService;
import com.jalvoto.disastertracking.utils.ServiceUtils;

public class MainController extends Activity {

	/**
	 * Null until the first resume with a registered user; it also keeps registerBroadcastTracking
	 * from registering a second time.
	 */
	private UITrackingReceiver receiver;
	private TextView tv_log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_main);
		tv_log = (TextView) this.findViewById(R.id.tv_log);

		Intent gcmService = new Intent(this, GoogleCloudMessageService.class);
		startService(gcmService);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so coming back from a successful login takes the registered
		// branch.
		if (DisasterUserSession.getInstance(getApplicationContext())
				.isRegistered()) {
			registerBroadcastTracking();
			// Avoids a second start request when ServiceUtils reports the location service as
			// already running.
			if (ServiceUtils.isServiceRunning(getApplicationContext()) == false) {
				Intent service = new Intent(this, LocationService.class);
				startService(service);
			} else {
				tv_log.append("Service is already started()\n");
			}
		} else {
			Intent intent = new Intent(this, LoginController.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private void registerBroadcastTracking() {
		// the receiver stays registered until onDestroy
		if (receiver != null) {
			return;
		}
		receiver = new UITrackingReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationService.BROADCAST_ACTION);
		this.registerReceiver(receiver, filter);
	}

	private class UITrackingReceiver extends TrackingReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The base TrackingReceiver handling runs before the log line is built.
			super.onReceive(context, intent);
			Time now = new Time(Time.getCurrentTimezone());
			now.setToNow();
			// %k is the hour padded with a space, so 9:05:07 in the morning prints as " 9:05:07".
			String times = now.format("%k:%M:%S");
			TrackingLocation location = (TrackingLocation) intent
					.getSerializableExtra("data");
			String msg = intent.getStringExtra("msg");

			// A location wins when both extras are present; an intent with neither adds nothing to
			// the log.
			if (location != null) {
				appendColoredText(times + " "
						+ location.getLocationLatitude() + ", "
						+ location.getLocationLongitude() + ", "
						+ location.getLocationProvider() + "\n", Color.BLACK);
			} else if (msg != null) {
				appendColoredText(times + " " + msg + "\n", Color.RED);
			}
		}
	}

	public void appendColoredText(String text, int color) {
		// The span covers only the appended text: if the log holds 20 characters and the text has
		// 12, the color goes on 20 to 32 and earlier lines keep their colors.
		int start = tv_log.getText().length();
		tv_log.append(text);
		int end = tv_log.getText().length();
		// The cast requires the TextView to hold its text as a Spannable; the span is set on that
		// buffer directly, so no setText is needed.
		Spannable spannableText = (Spannable) tv_log.getText();
		spannableText.setSpan(new ForegroundColorSpan(color), start, end, 0);
	}

}
