package calrorel.spt.tvisbeta.utils;

import android.location.Location;
import android.location.LocationListener;

/**
 * Interface for using a LastLocationFinder to determine the device's current location.
 *
 */
public interface ILastLocationFinder {

    /* ----------------------------------- Instance Methods ---------------------------------- */

    /**
     * Get the best most recent location currently available.
     *
     * @param maxDistance - Maximum distance before a more recent location is requested.
     * @param minTime - Minimum time required between location updates.
     * @return Best most recent location currently available.
     */
    Location getLastBestLocation(int maxDistance, long minTime);

    /**
     * Set a listener to messages about location changes.
     *
     * @param changedLocationListener - LocationListener for relaying location update info.
     */
    void setChangedLocationListener(LocationListener changedLocationListener);

    /**
     * Cancel the current location request.
     */
    void cancel();
}
