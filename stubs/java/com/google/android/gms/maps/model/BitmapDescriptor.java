// Stand-in for Google Play services maps BitmapDescriptor: it keeps the drawable id only.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
