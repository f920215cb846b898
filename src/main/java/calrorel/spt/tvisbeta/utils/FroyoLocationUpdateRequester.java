package calrorel.spt.tvisbeta.utils;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Class for creating location update requests using API level 8 (FroYo).
 */
public class FroyoLocationUpdateRequester extends LocationUpdateRequester {

    /**
     * Constructor takes as argument the LocationManager (for requesting updates).
     *
     * @param locationManager - Location manager that requests will be made on.
     */
    public FroyoLocationUpdateRequester(LocationManager locationManager) {
        // The base class keeps the manager in locationManager, which requestPassiveLocationUpdates
        // registers on. The time and distance passed in are not used; PlacesConstants.MAX_TIME and
        // MAX_DISTANCE are used instead.
        super(locationManager);
    }


    /**
     * Request passive location updates. This functionality is supported in FroYo and above.
     *
     * @param minTime - Minimum time between updates (in ms).
     * @param minDistance - Minimum distance between updates (in m).
     * @param pendingIntent - Intent to call when a location update is received.
     */
    @Override
    public void requestPassiveLocationUpdates(long minTime, long minDistance,
            PendingIntent pendingIntent) {

        // Register for passive location updates.
        locationManager.requestLocationUpdates(
                             LocationManager.PASSIVE_PROVIDER,
                             PlacesConstants.MAX_TIME,
                             PlacesConstants.MAX_DISTANCE ,
                             pendingIntent);
    }
}
