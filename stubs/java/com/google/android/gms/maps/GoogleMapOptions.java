// Stand-in for Google Play services maps GoogleMapOptions.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
	boolean rotateGestures = true;
	boolean scrollGestures = true;

	public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
		return this;
	}

	public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		return this;
	}
}
