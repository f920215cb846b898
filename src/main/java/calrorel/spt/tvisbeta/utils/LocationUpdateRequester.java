/*
 * Base for requesting passive location updates through the LocationManager passed to the
 * constructor, which subclasses read from the protected field.
 */
package calrorel.spt.tvisbeta.utils;

import android.app.PendingIntent;
import android.location.LocationManager;

public abstract class LocationUpdateRequester {

	protected LocationManager locationManager;

	protected LocationUpdateRequester(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public abstract void requestPassiveLocationUpdates(long minTime, long minDistance, PendingIntent pendingIntent);
}
