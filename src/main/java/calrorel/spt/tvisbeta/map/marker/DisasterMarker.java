/*
 * Picks the map-marker image for a disaster from its type and its violence level. Each named type
 * has four numbered icons for levels 1 to 4, and any type without its own branch uses the numbered
 * "other" set. The chosen drawable id is turned into a BitmapDescriptor for use as a marker icon.
 */
package calrorel.spt.tvisbeta.map.marker;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import calrorel.spt.tvisbeta.R;
import calrorel.spt.tvisbeta.model.Disaster;

public class DisasterMarker {

	/**
	 * The disaster must be non-null; a null type is not an error, since it equals no constant and
	 * falls to the final branch.
	 */
	public static BitmapDescriptor getDisasterMarker(Disaster disasterObject) {
		// Kept whenever violence is outside 1 to 4, e.g. a flood with violence 0 or 5 gets this
		// plain icon rather than a flood one.
		int iconId = R.drawable.marker_other;
		// Every type branch has the same shape: violence n from 1 to 4 picks icon n, e.g. fire
		// with violence 3 gives marker_fire3.
		if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeEarthquake) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_earthquake1;
				break;
			case 2:
				iconId = R.drawable.marker_earthquake2;
				break;
			case 3:
				iconId = R.drawable.marker_earthquake3;
				break;
			case 4:
				iconId = R.drawable.marker_earthquake4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeFire) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_fire1;
				break;
			case 2:
				iconId = R.drawable.marker_fire2;
				break;
			case 3:
				iconId = R.drawable.marker_fire3;
				break;
			case 4:
				iconId = R.drawable.marker_fire4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeFlood) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_flood1;
				break;
			case 2:
				iconId = R.drawable.marker_flood2;
				break;
			case 3:
				iconId = R.drawable.marker_flood3;
				break;
			case 4:
				iconId = R.drawable.marker_flood4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeWindstorm) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_windstorm1;
				break;
			case 2:
				iconId = R.drawable.marker_windstorm2;
				break;
			case 3:
				iconId = R.drawable.marker_windstorm3;
				break;
			case 4:
				iconId = R.drawable.marker_windstorm4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeDrought) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_drought1;
				break;
			case 2:
				iconId = R.drawable.marker_drought2;
				break;
			case 3:
				iconId = R.drawable.marker_drought3;
				break;
			case 4:
				iconId = R.drawable.marker_drought4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeHaze) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_haze1;
				break;
			case 2:
				iconId = R.drawable.marker_haze2;
				break;
			case 3:
				iconId = R.drawable.marker_haze3;
				break;
			case 4:
				iconId = R.drawable.marker_haze4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeWildFire) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_wildfire1;
				break;
			case 2:
				iconId = R.drawable.marker_wildfire2;
				break;
			case 3:
				iconId = R.drawable.marker_wildfire3;
				break;
			case 4:
				iconId = R.drawable.marker_wildfire4;
				break;
			}
		} else if (disasterObject.getDisasterType() == Disaster.DisasterType.kDisasterTypeWinter) {
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_winter1;
				break;
			case 2:
				iconId = R.drawable.marker_winter2;
				break;
			case 3:
				iconId = R.drawable.marker_winter3;
				break;
			case 4:
				iconId = R.drawable.marker_winter4;
				break;
			}
		} else {
			// Reached by kDisasterTypeOther, by a null type, and by any enum constant added later
			// without its own branch; these numbered icons differ from the unnumbered fallback.
			switch (disasterObject.getDisasterViolence()) {
			case 1:
				iconId = R.drawable.marker_other1;
				break;
			case 2:
				iconId = R.drawable.marker_other2;
				break;
			case 3:
				iconId = R.drawable.marker_other3;
				break;
			case 4:
				iconId = R.drawable.marker_other4;
				break;
			}

		}

		BitmapDescriptor disasterIconImage = BitmapDescriptorFactory
				.fromResource(iconId);

		return disasterIconImage;
	}
}
