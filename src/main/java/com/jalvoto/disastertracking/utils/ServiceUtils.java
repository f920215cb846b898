/*
 * Reports whether LocationService is among the services the system lists as running, by comparing
 * class names.
 */
package com.jalvoto.disastertracking.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.jalvoto.disastertracking.service.LocationService;

public class ServiceUtils {
    public static boolean isServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE requests every running service, so the list is not cut short.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (LocationService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
