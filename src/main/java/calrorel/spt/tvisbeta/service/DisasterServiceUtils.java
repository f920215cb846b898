/*
 * Reports whether LocationService is running by scanning the system's list of running services,
 * uncapped, and comparing each class name; the first match returns true.
 */
package calrorel.spt.tvisbeta.service;

import android.app.ActivityManager;
import android.content.Context;

import com.jalvoto.disastertracking.service.LocationService;

public class DisasterServiceUtils {
	 public static boolean isServiceRunning(Context context) {
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
    		if (LocationService.class.getName().equals(service.service.getClassName())) {
            	return true;
            }
    	}
    	return false;
     }
}
