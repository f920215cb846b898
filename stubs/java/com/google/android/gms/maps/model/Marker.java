// Stand-in for Google Play services maps Marker: a marker held in its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> owner;
	private final LatLng position;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		owner.remove(this);
	}
}
