/*
 * Handles each intent on the IntentService worker thread. A RECEIVE intent that carries a plain
 * message with a message extra becomes a notification. Any other intent, a null one included,
 * registers with GoogleCloudMessaging and saves the returned token in DisasterUserSession. Tapping
 * the notification opens the activity class that DisasterPreference names, with the raw disaster
 * JSON under DISASTER_JSON_KEY.
 */
package com.jalvoto.disastertracking.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvoto.disastertracking.R;
import com.jalvoto.disastertracking.manager.DisasterPreference;
import com.jalvoto.disastertracking.manager.DisasterUserSession;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started without the RECEIVE action it registers for push and stores the token;
 * a received disaster push shows a notification opening the class registered in DisasterPreference.
 */
public class GoogleCloudMessageService extends IntentService {

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final String DISASTER_JSON_KEY = "DISASTER_JSON_KEY";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String CHANNEL_ID = "disaster";

	public GoogleCloudMessageService() {
		super("GoogleCloudMessageService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			// Pushes of other types, or without the message extra, are dropped.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent))
					&& intent.getStringExtra("message") != null) {
				showNotification(intent.getStringExtra("message"));
			}
		} else {
			try {
				// register blocks on the network; on IOException no token is stored.
				onRegistered(gcm.register(SENDER_ID));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stores the push token of this device
	 */
	protected void onRegistered(String tokenId) {
		DisasterUserSession.getInstance(getApplicationContext()).setTokenId(tokenId);
	}

	private void showNotification(String disasterJson) {
		String className = DisasterPreference.getInstance().getDisasterIntentControllerClass(this);
		// With no class to open there is nothing to tap into, so no notification is shown.
		if (className.length() == 0) {
			Log.e(GoogleCloudMessageService.class.getName(), "no disaster intent controller registered");
			return;
		}
		int id = 0;
		String description = "";
		// Unparsable JSON leaves id 0 and an empty text, yet the notification is still shown; a
		// missing id also becomes 0.
		try {
			JSONObject disaster = new JSONObject(disasterJson);
			id = disaster.optInt("id");
			description = disaster.optString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent().setClassName(this, className);
		intent.putExtra(DISASTER_JSON_KEY, disasterJson);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The disaster id is the request code, so each id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts the newest JSON into an existing PendingIntent with the same
		// id.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		String title = getString(R.string.tracking_disaster_notification);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel, and this channel is named after the
		// title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setContentTitle(title).setContentText(description)
				.setSmallIcon(R.drawable.home_luncher)
				.setContentIntent(contentIntent).setAutoCancel(true);
		// Notifying with the same id replaces the notification already shown, so two pushes for
		// one disaster show only once.
		manager.notify(id, builder.build());
	}
}
