/*
 * Shows a map with two markers and, once it arrives, a driving route drawn between them. The start
 * point comes from coordinates saved in default shared preferences, and the destination is parsed
 * from the "json" intent extra. onCreate sets up the map, places both markers, animates the camera
 * to the destination and starts GetRouteTask. That task fills the shared rectLine field off the UI
 * thread. Its onPostExecute then calls updateMapView to redraw everything and hides the loading
 * overlay. A full wake lock is held from onResume to onPause.
 */
package calrorel.spt.tvisbeta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import calrorel.spt.tvisbeta.utils.GMapV2Direction;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ShortcutBangkokRouteActivity extends SherlockFragmentActivity {

	/**
	 * Made visible in onCreate and hidden only in GetRouteTask.onPostExecute, so it covers the map
	 * until the route has been drawn.
	 */
	LinearLayout loading_container;

	private Context mContext;
	private GoogleMap map;
	/**
	 * Created and acquired in each onResume and released in onPause, so it is held only while the
	 * activity is in the foreground.
	 */
	PowerManager.WakeLock wl;

	// ROUTE PARAM
	GetRouteTask getRouteTask;
	GMapV2Direction md;
	private LatLng currentLocation,destinationLocation;
	/**
	 * Written by GetRouteTask on its worker thread and read by updateMapView on the UI thread
	 * after the task ends; it stays null until then.
	 */
	PolylineOptions rectLine;

	// JSONObject -> SHORTCUT DATA
	private JSONObject jsModel;

	BitmapDescriptor myMarker, destMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut_route);

		/* ACTION BAR */
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(
				getString(R.string.tvis_shortcut_title));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		/* LOAD MAP ROUTE */
		mContext = this;

		loading_container = (LinearLayout) findViewById(R.id.loading_container);
		loading_container.setVisibility(View.VISIBLE);

		
		Bundle extras = getIntent().getExtras();
		try {
			// Expects the "json" extra to be an object with name_main, name_minor, latitude and
			// longitude, where the coordinates are strings. If a JSONException is thrown, the
			// trace is printed and destinationLocation stays null.
			jsModel = new JSONObject(extras.getString("json"));
			String title = jsModel.getString("name_main") + " - "
					+ jsModel.getString("name_minor");
			getSupportActionBar().setTitle(title);
			
			// The coordinates are stored as strings, so they are parsed here; for example, "13.5"
			// becomes 13.5.
			double lat = Double.parseDouble(jsModel.getString("latitude"));
			double lng = Double.parseDouble(jsModel.getString("longitude"));
			destinationLocation = new LatLng(lat, lng);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		//GET CURRENT USER LOCATION
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// SharedPreferences holds these values as floats, so they are widened to double here. The
		// TVISConfig defaults apply when no position has been saved.
		double latitude = pref.getFloat(TVISConfig.pref_latitude,
				(float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude,
				(float) TVISConfig.tvis_default_longitude);
		// -------------------------------------------------
		currentLocation= new LatLng(latitude, longitude);
		md=new GMapV2Direction();
		
		// The field is assigned only in this block, so it is null on every fresh onCreate and the
		// map is looked up from the layout fragment.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// check if Google Maps is installed
			if (TVISUtils.isGoogleMapsInstalled(mContext)) {

				map.setTrafficEnabled(false);
				map.setMyLocationEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				// SETTINGS BUTTON
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setCompassEnabled(false);
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				GoogleMapOptions opt = new GoogleMapOptions();
				opt.rotateGesturesEnabled(false);
				opt.scrollGesturesEnabled(false);

			} else {
				// The dialog cannot be cancelled, and its only button opens the store page for the
				// Google Maps app and then finishes this activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.cant_access_maps));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.install),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.android.apps.maps"));
								startActivity(intent);
								finish();
							}
						});
				builder.create().show();
			}
		}
		myMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_maps_indicator_current_position);
		destMarker=BitmapDescriptorFactory
				.fromResource(R.drawable.ic_maps_indicator_destination_position);

		// CLEAR MAP
		map.clear();
		map.addMarker(new MarkerOptions()
				.position(currentLocation)
				.icon(myMarker).draggable(false));
		
		map.addMarker(new MarkerOptions()
		.position(destinationLocation)
		.icon(destMarker).draggable(false));
		
        //animates camera to destination
        CameraPosition camera = new CameraPosition(destinationLocation, 13.0f, 0f, 0f);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
		// Must run after currentLocation and destinationLocation are set, because the task reads
		// both fields.
		getRoute();
	}

	@Override
	public void onStart() {

		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);

		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume; the lifecycle always runs onResume before onPause,
		// so wl is set here.
		wl.release();
	}
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
		wl.acquire(); 
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home/up button enabled in onCreate, acts as back.
		onBackPressed();
		return true;
	}
	
	/* GET DIRECTION AND APPLY TO MAPS */
	void getRoute() {
		// An AsyncTask instance can be executed only once, so each call creates a new one.
		getRouteTask = new GetRouteTask();
		getRouteTask.execute();
	}
	
	void updateMapView(){
		// Clearing first removes the markers added in onCreate, so redrawing does not duplicate
		// them. The polyline is added only if the task has built one.
		map.clear();
		if(rectLine!=null)
			map.addPolyline(rectLine);
		
		map.addMarker(new MarkerOptions()
		.position(currentLocation)
		.icon(myMarker).draggable(false));
		
		map.addMarker(new MarkerOptions()
		.position(destinationLocation)
		.icon(destMarker).draggable(false));
	}
	
	class GetRouteTask extends AsyncTask<Void, Void, Void> {
		Document doc;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread and passes both endpoints with the "driving" mode.
			doc = md.getDocument(currentLocation, destinationLocation,
					"driving");
			
			 ArrayList<LatLng> directionPoint = md.getDirection(doc);
			 // Builds a 5-pixel blue line and appends the points in the order returned, so the
			 // line follows the route from point to point.
			 rectLine = new PolylineOptions().width(5).color(Color.BLUE);
			 
			 for(int i = 0 ; i < directionPoint.size() ; i++) 
					 {
					 rectLine.add(directionPoint.get(i));
					 }
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, which is why the map is touched here and not in
			// doInBackground.
			updateMapView();
			loading_container.setVisibility(View.GONE);
		}
	}

}
