/*
 * Shows one location, passed in the launching Intent under "data", as a single non-draggable
 * marker on a Google map and points the camera at it. onCreate and onResume both call
 * initilizeMap, which works only while mMaps is still null, so the marker is added once the map
 * fragment yields a map and is not added again on later resumes. initilizeMap takes the location's
 * first coordinate and hands it to addMyMarker, which places the marker and then animates the
 * camera, jumps it or leaves it.
 */
package calrorel.spt.tvisbeta;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import calrorel.spt.tvisbeta.model.LocationObject;

public class PlaceController extends SherlockFragmentActivity {

	/**
	 * Read from the Intent only after a map exists; stays null when the "data" extra is absent,
	 * and then no marker is drawn.
	 */
	private LocationObject mLocation;
	private GoogleMap mMaps;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_location);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
	}

	/**
	 * If getMap returns null, mMaps stays null, so the next onResume runs the whole setup again
	 * instead of skipping it.
	 */
	private void initilizeMap() {
		if (mMaps == null) {
			Fragment fragment = getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mMaps = ((SupportMapFragment) fragment).getMap();

			// check if map is created successfully or not
			if (mMaps != null) {
				mLocation = (LocationObject) getIntent().getSerializableExtra(
						"data");
				if (mLocation != null) {
					// Only the first coordinate of the location is shown, even when the location
					// holds several.
					LocationObject.Coordinate coord = mLocation.getLocationCoordinates()
							.get(0);
					LatLng position = new LatLng(coord.getLatitude(), coord.getLongitude());
					// Called with moveToLocation=true, animate=false and animateWithZoom=true, so
					// the camera jumps without animation to the marker at zoom 13.
					addMyMarker(position,true, false, true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// Every action-bar item, including home/up, acts as Back.
		onBackPressed();
		return true;
	}
	
	void addMyMarker(LatLng position, boolean moveToLocation, boolean animate, boolean animateWithZoom) {
		// Zoom is 13 unless animateWithZoom is false; then the current zoom is kept, e.g. a map
		// already at zoom 8 stays at 8 while recentring.
		float zoom = 13f;
		if (!animateWithZoom) {
			zoom = mMaps.getCameraPosition().zoom;
		}

		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_maps_indicator_data_position);

		MarkerOptions myMarkerOption = new MarkerOptions()
				.position(position)
				.icon(bitmapDescriptor).draggable(false);
		
		Marker mMarker = mMaps.addMarker(myMarkerOption);

		// Tilt 0 and bearing 0 make the camera look straight down with north up, centred on the
		// marker just added.
		CameraPosition camera = new CameraPosition(
				mMarker.getPosition(), zoom, 0.0f, 0.0f);

		if (moveToLocation) {
			if (animate) {
				mMaps.animateCamera(CameraUpdateFactory
						.newCameraPosition(camera));
			} else {
				mMaps.moveCamera(CameraUpdateFactory
						.newCameraPosition(camera));
			}
		}
	}

}
