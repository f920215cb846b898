// Stand-in for Google Cloud Messaging: hands out a local device token kept per install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static GoogleCloudMessaging instance;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * The sender ids are ignored and no server is called, so the stored token never changes.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		SharedPreferences pref = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String token = pref.getString("token", null);
		if (token == null) {
			token = "stand-in-" + UUID.randomUUID();
			pref.edit().putString("token", token).commit();
		}
		return token;
	}

	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
