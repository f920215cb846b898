/*
 * Base for savers that write preferences into an editor the caller passes in, along with a flag
 * saying whether it is a backup.
 */
package calrorel.spt.tvisbeta.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPreferenceSaver {

	protected SharedPreferenceSaver(Context context) {
	}

	public abstract void savePreferences(SharedPreferences.Editor editor, boolean backup);
}
