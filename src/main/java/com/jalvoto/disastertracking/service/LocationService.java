/*
 * Runs as a started service, not a bound one. It listens to the GPS and network providers on the
 * main looper. For each fix it builds a SyncForm from the session user, the cell id and the
 * coordinates, and sends it off the main thread through ServiceLocator's api client.
 * onReceivedResult then broadcasts the outcome. Updates stop in onDestroy.
 */
package com.jalvoto.disastertracking.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.jalvoto.disastertracking.asynctask.AsyncTaskImpl;
import com.jalvoto.disastertracking.form.SyncForm;
import com.jalvoto.disastertracking.manager.DisasterUserSession;
import com.jalvoto.disastertracking.model.DisasterUser;
import com.jalvoto.disastertracking.model.TrackingLocation;
import com.jalvoto.disastertracking.response.SyncResponse;

/**
 * Sends each device location of the DisasterUserSession user to the tracking server and
 * broadcasts BROADCAST_ACTION with "data" (TrackingLocation) when accepted, "msg" otherwise.
 */
public class LocationService extends Service implements LocationListener {

	public static String BROADCAST_ACTION = "com.jalvoto.disastertracking.LOCATION_UPDATE";

	/**
	 * This is the minimum time between fixes, in milliseconds (one minute), and the distance limit
	 * passed with it is 0.
	 */
	private static final long MIN_TIME = 60000;

	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The two providers report separately, so each fix from either one is sent on its own.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				try {
					// Without location permission this throws SecurityException, and that provider
					// is skipped.
					locationManager.requestLocationUpdates(provider, MIN_TIME, 0, this,
							Looper.getMainLooper());
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The location is captured here, so the broadcast carries the location that was sent.
		final TrackingLocation trackingLocation = new TrackingLocation(location);
		DisasterUser user = DisasterUserSession.getInstance(getApplicationContext()).getUser();
		final SyncForm form = new SyncForm();
		form.setUsername(user.getUsername());
		form.setTokenId(user.getTokenId());
		form.setCellId(getCellId());
		form.setLatitude(location.getLatitude());
		form.setLongitude(location.getLongitude());

		new AsyncTaskImpl<Void, Void, SyncResponse>() {
			@Override
			public SyncResponse doInBackgroundImpl(Void... params) {
				SyncResponse response = null;
				try {
					// Any failure, whether network or parsing, becomes a null response.
					response = ServiceLocator.getInstance().getService().syncLocation(form);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onReceivedResult(SyncResponse result) {
				Intent intent = new Intent(BROADCAST_ACTION);
				if (result != null && result.isOK()) {
					intent.putExtra("data", trackingLocation);
				} else {
					// This uses the server's message when there is one, else "sync failed", which
					// is also what a null response gives.
					intent.putExtra("msg", result != null && result.getMessage() != null
							? result.getMessage() : "sync failed");
				}
				sendBroadcast(intent);
			}
		}.execute();
	}

	/**
	 * @return the GSM cell id of the phone, "" when there is none
	 */
	private String getCellId() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cell = tm != null ? tm.getCellLocation() : null;
			// A cid of −1 counts as no cell, as do a non-GSM cell and a missing TelephonyManager;
			// all of these return an empty string.
			if (cell instanceof GsmCellLocation && ((GsmCellLocation) cell).getCid() != -1) {
				return String.valueOf(((GsmCellLocation) cell).getCid());
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return "";
	}
}
