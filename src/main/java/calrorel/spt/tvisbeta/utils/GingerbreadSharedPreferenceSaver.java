package calrorel.spt.tvisbeta.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Implementation of {@link SharedPreferenceSaver} supported in API level 9 and above.
 */
public class GingerbreadSharedPreferenceSaver extends FroyoSharedPreferenceSaver {

    /**
     * Inherits the backupManager used after each save.
     */
    public GingerbreadSharedPreferenceSaver(Context context) {
        super(context);
    }

    /**
     * Saves changed preferences using apply().
     */
    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean backup) {

        // Apply is supported in API level 9 and above.
        editor.apply();

        // Backup changed preferences.
        backupManager.dataChanged();
    }
}
