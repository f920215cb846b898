/*
 * Writes the extras bundle of each received intent to the debug log under the class name; an
 * intent without extras logs the text null.
 */
package com.jalvoto.disastertracking.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base receiver of LocationService.BROADCAST_ACTION; logs each broadcast
 */
public class TrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TrackingReceiver.class.getName(), String.valueOf(intent.getExtras()));
	}
}
