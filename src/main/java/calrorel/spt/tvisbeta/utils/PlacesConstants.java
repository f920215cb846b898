package calrorel.spt.tvisbeta.utils;

import android.app.AlarmManager;

public class PlacesConstants {
	// Passive location updates: at most one every 15 minutes, and only after 100 m of movement.
	public static final long MAX_TIME = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
	public static final float MAX_DISTANCE = 100f;
}
