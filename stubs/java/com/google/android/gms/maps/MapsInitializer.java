// Stand-in for Google Play services MapsInitializer: the plain map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
