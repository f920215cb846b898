// Stand-in for Google Play services maps UiSettings.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true;
	boolean zoomControlsEnabled = true;
	boolean compassEnabled = true;

	/**
	 * Just stored; the library toggles the button.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}
}
