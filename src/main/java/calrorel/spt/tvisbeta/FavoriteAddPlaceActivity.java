package calrorel.spt.tvisbeta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import calrorel.spt.tvisbeta.model.FavoriteModel;
import calrorel.spt.tvisbeta.utils.InternetStatus;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAddPlaceActivity extends SherlockFragmentActivity implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private Activity mContext;
	private static SharedPreferences pref;
	private static SharedPreferences.Editor edt;

	// Button
	private Button btn_gps;

	private static GoogleMap mMaps;
	private static Marker myMarker;
	private LocationRequest mLocationRequest;
	private LocationClient mLocationClient;
	// Variable for storing current location
	private LatLng currentLocation;

	// UI
	private static TextView tv_loading;
	private static LinearLayout loading;

	// [Begin] POI
	// Save current favorite to this
	private FavoriteModel fav;
	private FavoriteManager favMng;
	// index
	private int position = 0;

	// FONT
	private Typeface tf;

	// for gps
	private LocationManager lm_gps;

	boolean isOK = false;

	// [Begin] Overrides Methods
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_addplace);
		// Activate an Action Bar
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_favorite_addplace);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Declare variable and initialize here
		mContext = this;
		// get favorite index
		Intent i = getIntent();
		// The index chooses which favorite slot is edited. A missing extra edits slot 0, and
		// saving writes back to the same index.
		position = i.getIntExtra("index", 0);

		checkGooglePlayServicesAvailability();

		// Typeface
		tf = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.tvis_font_regular));

		// get SharedPreferences default
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		edt = pref.edit();

		loading = (LinearLayout) findViewById(R.id.loading_container);

		tv_loading = (TextView) findViewById(R.id.tv_loading);
		tv_loading.setTypeface(tf);

		// Edittext title for place
		final EditText edt_title = (EditText) findViewById(R.id.edt_title);
		edt_title.setTypeface(tf);

		// Favorite
		// initialize fav manager
		favMng = new FavoriteManager(mContext);
		favMng.loadFavorite();
		fav = favMng.getFavoriteIndex(position);

		if (fav.isHaveFavorite) {
			edt_title.setText(fav.name);
		}

		// Save Button (Save information from EditText)
		Button btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setTypeface(tf);
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty title is ignored with no message. A title of only spaces is still
				// accepted.
				if (!edt_title.getText().toString().equalsIgnoreCase("")) {
					// Check for latitude, longitude
					fav.latitude = currentLocation.latitude;
					fav.longitude = currentLocation.longitude;
					
					// Edit content
					fav.name = edt_title.getText().toString();
					
					// The activity closes only when the manager reports a successful save.
					// Otherwise it stays open and shows a toast.
					if (favMng.setFavoriteIndex(fav, position)) {
						onBackPressed();
					} else {
						TVISUtils.showToastFromBackground(mContext, getString(R.string.cant_setup_error));
					}
				}
			}
		});

		// Zoom In Button
		Button zoomin = (Button) findViewById(R.id.btn_zoomin);
		zoomin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onZoomInPressed();
			}
		});

		// Zoom Out Button
		Button zoomout = (Button) findViewById(R.id.btn_zoomout);
		zoomout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onZoomOutPressed();
			}
		});

		btn_gps = (Button) findViewById(R.id.btn_map_gps);
		btn_gps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPeriodicUpdates();
				getLocation();
			}
		});

		// Create a new global location parameters object
		mLocationRequest = LocationRequest.create();
		// Set the update interval
		mLocationRequest.setInterval(5000L);
		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the fastest update interval
		mLocationRequest.setFastestInterval(1000L);
		// LocationClient (context, connectionCallBack, onConnectionFailedListener)
		// connectionCallBack and onConnectionFailedListener are the applicable listeners here
		mLocationClient = new LocationClient(mContext, this, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The client must connect before onConnected can place the favorite or request a location.
		mLocationClient.connect();
		EasyTracker.getInstance(mContext).activityStart(mContext);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("onResume", "onResume");

		// This runs on every resume, but initMap runs only while mMaps is still null, so an
		// existing map is not cleared again.
		setUpMapIfNeeded();

		// When no provider is enabled, the loading overlay stays up and the settings dialog is
		// shown instead. Being offline only produces a toast.
		if (isGPSOn()) {
			if (!InternetStatus.isOnline(mContext))
				TVISUtils.showToastFromBackground(this, getResources().getString(R.string.please_connect));

			// Set loading screen to visible GONE
			loading.setVisibility(View.GONE);
		}
	}

	// release the map reference and the location client
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mMaps is static. Clearing it here makes the next instance fetch and initialise the map
		// from its own fragment in setUpMapIfNeeded.
		mMaps = null;
		// removeLocationUpdates needs a connected client, hence the check.
		if (mLocationClient.isConnected()) {
			stopPeriodicUpdates();
		}
		mLocationClient.disconnect();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.baritem_search:
			// Nothing
			break;
		default:
			// Every item other than search, including the home/up icon, acts as back.
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.baritem_search);
		final SearchView mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				// Start thread
				new getThreadfindplace(query).start();

				// hide keyboard
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// hide keyboard on current focus
				inputManager.hideSoftInputFromWindow(FavoriteAddPlaceActivity.this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// clear focus on searchView
				mSearchView.clearFocus();

				// Returning false leaves the SearchView free to run its own default submit
				// handling after the geocoding thread has started.
				return false;
			}
		});
		return true;
	}

	// [Begin] Initialization
	/**
	 * A convenience method to finds references during the Activity's onCreate bundled resources
	 */
	private void setUpMapIfNeeded() {
		// Attempt to get a reference to the MapFragment in the layout hierarchy
		// If you try to access the MapFragment (or its GoogleMap object via getMap())
		// and the fragment is null or its GoogleMap is null, then
		// GoogleMap is not installed or does not have the correct permissions
		if (mMaps == null) {
			// Try to obtain the map from the SupportMapFragment
			mMaps = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map
			if (mMaps != null) {
				// The map exists and is ready to be used
				initMap();
			}
		}
	}

	/**
	 * Initialize UI for Google Maps API v2
	 * Create a pointer "My Location"
	 * MapMarkers are marks on the map. To add a marker you can use the map API's
	 * Google Maps Android API v2, MarkerOptions
	 */
	public void initMap() {
		// Disable Rotate Gesture
		GoogleMapOptions options = new GoogleMapOptions();
		options.rotateGesturesEnabled(false); // Disable rotate gesture
		options.scrollGesturesEnabled(false); // Disable scroll gesture

		// Set UI On The GoogleMaps
		mMaps.setMyLocationEnabled(false);
		mMaps.getUiSettings().setMyLocationButtonEnabled(false);
		mMaps.getUiSettings().setZoomControlsEnabled(false);
		mMaps.getUiSettings().setCompassEnabled(false);

		// Clear Map if it already has
		mMaps.clear();

		// Create default Location of the map and add myMaker
		LatLng DEFAULT_LOCATION = new LatLng(TVISConfig.tvis_default_latitude,
				TVISConfig.tvis_default_longitude);
		// The default location is shown first, with no animation, at zoom 13. onConnected moves
		// the marker once a stored or device location is known.
		addMyMarker(DEFAULT_LOCATION, true, false, true);

		// Create longClickListener
		mMaps.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				// Long press is how the user picks a place by hand. The new marker animates there
				// and keeps the current zoom.
				addMyMarker(point, true, true, false);
			}
		});

		// Set loading screen to visible GONE
		loading.setVisibility(View.GONE);
	}

	/**
	 * Add user's marker
	 * 
	 * @param latlng
	 *            location
	 * @param moveToLocation
	 *            true like move to location
	 * @param animate
	 *            true like animate together moving
	 * @param animateWithZoom
	 *            true like zoom when animating
	 */
	void addMyMarker(LatLng latlng, boolean moveToLocation, boolean animate, boolean animateWithZoom) {
		// Default Zoom Level
		float zoom = 13.0f;
		// Check for other marker
		// if other marker is already have remove it first
		if (myMarker != null) {
			myMarker.remove();
		}

		// Check for zooming level
		if (!animateWithZoom) {
			// Unless a zoom is requested, the current camera zoom is kept. A long press therefore
			// moves the marker without changing the zoom, while the other callers snap to 13.
			zoom = mMaps.getCameraPosition().zoom;
		}

		// Create your own icon
		BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_current_position);
		// Create your marker options
		MarkerOptions myMarkerOption = new MarkerOptions().position(latlng)
				.icon(icon)
				.draggable(false);

		// Add an object to Google Maps API v2
		myMarker = mMaps.addMarker(myMarkerOption);
		// Bearing and tilt are both 0, so every move also resets any tilt to a flat, north-up
		// view.
		CameraPosition camera = new CameraPosition(myMarker.getPosition(), zoom, 0, 0);

		// Update current Position
		currentLocation = latlng;

		// Check for isAnimate
		if (moveToLocation) {
			if (animate) {
				mMaps.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
			} else {
				// Move to your own location
				mMaps.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
			}
		}

		// Save current location to preferences
		edt = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// Coordinates are stored as float, so only about seven significant digits survive. A
		// latitude like 13.7563309 reads back near 13.75633.
		edt.putFloat(TVISConfig.pref_latitude, (float) latlng.latitude);
		edt.putFloat(TVISConfig.pref_longitude, (float) latlng.longitude);
		edt.commit();
	}

	/**
	 * Called when the Zoom In (+) button is pressed generates an animation to zoom in on the map when the button
	 * is clicked
	 */
	public void onZoomInPressed() {
		// Zoom In Camera
		mMaps.animateCamera(CameraUpdateFactory.zoomTo(mMaps.getCameraPosition().zoom + 1.0f));
	}

	/**
	 * Called when the Zoom Out (-) button is pressed generates an animation to zoom out on the map when the button
	 * is clicked
	 */
	public void onZoomOutPressed() {
		// Zoom out Camera
		mMaps.animateCamera(CameraUpdateFactory.zoomTo(mMaps.getCameraPosition().zoom - 1.0f));
	}

	/**
	 * indicate whether user have google map
	 * 
	 * @return (boolean) true : install google maps
	 * false : not install google maps
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			// The package name is looked up directly, and NameNotFoundException means it is not
			// installed.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Show an error dialog if Google Play Services is not available
	 */
	public void checkGooglePlayServicesAvailability() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (status != ConnectionResult.SUCCESS) {
			int requestCode = 69;
			// The dialog cannot be dismissed, so the user has to act on the Play services problem
			// it reports.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, mContext, requestCode);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Check Status of Google Play Services
	 * 
	 * @return (boolean) true : Service Available
	 * false : Service unavailable
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			// In debug mode, log the status
			Log.d("isGooglePlayServicesAvailable",
					"Google Play services is available.");
			// Continue
			return true;
			// Google Play services was not available for some reason
		} else {
			Log.d("isGooglePlayServicesAvailable",
					"Google Play services is not available.");
			return false;
		}
	}

	// [Begin] Overrides GooglePlayServiceClient
	/**
	 * Failed to connect, check ConnectionResult
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Only errors that Play services can resolve get a resolution activity. Any other failure
		// is silently ignored, and the map stays on whatever location it already shows.
		if (connectionResult.hasResolution()) {
			try {
				// start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(mContext, 9000);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Connected, get user locations
	 */
	@Override
	public void onConnected(Bundle arg0) {
		Log.d("onConnected", "onConnected");
		// Get Location Here
		
		// if State has favorite
		if (fav.isHaveFavorite) {
			// Put latlng in State
			currentLocation = new LatLng(fav.latitude, fav.longitude);
			// put on map
			addMyMarker(currentLocation, true, true, true);
		} else {
			// Start new Location update
			startPeriodicUpdates();
			// Set location
			getLocation();	
		}
	}

	/**
	 * AutoMatically Disconnected from Google Play Services*/
	@Override
	public void onDisconnected() {

	}

	// LocationListener is onLocationChanged()
	/**
	 * Report location updates to the UI.
	 * 
	 * @param location
	 *            The updated location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.d("DEBUG", "Location is changed " + location.getLatitude() + ", " + location.getLongitude());
		LatLng newLatlng = new LatLng(location.getLatitude(), location.getLongitude());
		addMyMarker(newLatlng, true, true, true);

		// Stop updates once a location is received
		stopPeriodicUpdates();
	}

	// [Begin] Location Update Methods
	private void startPeriodicUpdates() {
		Log.d("startPeriodicUpdates", "startPeriodicUpdates");
		try {
			// Any exception is only logged. One example is pressing the GPS button before the
			// client has connected, in which case no update request is made.
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turn off periodic Location updates from Google Play Services
	 */
	private void stopPeriodicUpdates() {
		mLocationClient.removeLocationUpdates(this);
	}

	/**
	 * Set receive location update from Google Play Services
	 */
	public boolean getLocation() {
		// servicesConnected only checks that Google Play services is usable on the device, so
		// mLocationClient's own connection is checked as well. onConnected places the marker
		// once it connects.
		Log.d("getLocation", "getLocation");
		// If Google Play Services is available
		if (servicesConnected() && mLocationClient.isConnected()) {
			// Get current location from Google Play Services as last location
			Location mCurrentLocation = mLocationClient.getLastLocation();
			// not null : current location
			// null : no location available
			if (mCurrentLocation != null) {
				// Save last location
				edt.putFloat("last_lat", (float) mCurrentLocation.getLatitude());
				edt.putFloat("last_lon", (float) mCurrentLocation.getLongitude());
				edt.commit();
				Log.d("DEBUG",
						"Location is updated (on favorite) " + mCurrentLocation.getLatitude() + ", "
								+ mCurrentLocation.getLongitude());
				LatLng newLatlng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
				addMyMarker(newLatlng, true, true, true);
				stopPeriodicUpdates();
				return true;
			} else {
				Log.d("DEBUG", "Location is null");
				TVISUtils.showToastFromBackground(mContext, getString(R.string.cant_access_location_title));
				// NONE : Set my marker to default location
				addMyMarker(new LatLng(TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude), true, false, false);
			}
		}
		return false;
	}

	/**
	 * Check gps with location manager
	 */
	boolean isGPSOn() {
		lm_gps = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm_gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network_enabled = lm_gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Either provider counts as on. Otherwise a non-cancelable dialog offers the location
		// settings, and the method returns false.
		if (gps_enabled || network_enabled) {
			return true;
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.mContext);

			alertDialogBuilder.setTitle(this.getString(R.string.cant_access_location_title))
					.setMessage(this.getString(R.string.cant_access_location))
					.setCancelable(false)
					.setPositiveButton("เปิดใช้งาน",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent callGPSSettingIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									FavoriteAddPlaceActivity.this.startActivity(callGPSSettingIntent);
								}
							});
			alertDialogBuilder.setNegativeButton("ยกเลิก",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
			return false;
		}

	}

	// [Begin] Thread
	/**
	 * Get place from keyword
	 */
	private class getThreadfindplace extends Thread {
		// Variable for Handler
		boolean isGetOK = false;
		String query;
		JSONArray json;
		LatLng searchResult;

		// Default constructor
		public getThreadfindplace(String query) {
			this.query = query;
			// The constructor runs on the calling thread, which is the UI thread here, so it can
			// show the loading overlay before run starts.
			loading.setVisibility(View.VISIBLE);
			tv_loading.setText(getString(R.string.tvis_location_loading));
		}

		public void run() {
			String place = query;
			HttpClient httpcliclient = new DefaultHttpClient();
			try {
				// Encode the keyword so spaces and special characters form a valid URL
				String url = "http://maps.googleapis.com/maps/api/geocode/json?address="
						+ URLEncoder.encode(place, "UTF-8") + "&sensor=true";
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpcliclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String result = TVISUtils.convertStreamtoString(instream);

				// The geocoder answers with a single JSON object. Wrapping it in brackets makes a
				// one-element array, so getJSONObject(0) returns that object.
				json = new JSONArray("[" + result + "]");
				instream.close();

				if (json != null) {
					JSONObject jObj = json.getJSONObject(0);
					String status = jObj.getString("status");
					if (!status.equals("OK")) {
						isGetOK = false;
						handler.sendEmptyMessage(0);
						return;
					}
					Log.d("status", status);
					if (jObj.has("results")) {
						JSONArray jResult = jObj.getJSONArray("results");
						if (jResult != null) {
							// An empty results array makes getJSONObject(0) throw a JSONException.
							// The catch below handles it, leaving isGetOK false, so the user sees
							// the failure toast.
							JSONObject resultObj = jResult.getJSONObject(0);
							if (resultObj.has("geometry")) {
								JSONObject geometryObj = resultObj.getJSONObject("geometry");
								if (geometryObj.has("location")) {
									JSONObject locationObj = geometryObj.getJSONObject("location");
									if (locationObj != null) {
										double tmp_lat = locationObj.getDouble("lat");
										double tmp_lon = locationObj.getDouble("lng");
										searchResult = new LatLng(tmp_lat, tmp_lon);
										// Already get data (true)
										isGetOK = true;
									}
								}
							}
						}
					}
				}
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// We're sure that the query is done
			handler.sendEmptyMessage(0);
		}

		// Handler
		@SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			// Recieve messages
			@Override
			public void handleMessage(Message msg) {
				if (isGetOK) {
					Log.d("DEBUG", "Search Result " + searchResult.latitude + ", " + searchResult.longitude);
					addMyMarker(searchResult, true, true, true);
				} else {
					// Show message toast
					TVISUtils.showToastFromBackground(mContext, "ไม่สามารถหาพิกัดของสถานที่ดังกล่าวได้");
				}
				// Set loading screen to visible GONE
				loading.setVisibility(View.GONE);
			}
		};
	}
}
