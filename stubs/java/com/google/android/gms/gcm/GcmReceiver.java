// Stand-in for the Google Cloud Messaging receiver: hands a push on to the app's RECEIVE service.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent query = new Intent(GoogleCloudMessaging.ACTION_RECEIVE).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
		if (services.isEmpty()) return;
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
		context.startService(service);
	}
}
