package calrorel.spt.tvisbeta.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Implementation of {@link SharedPreferenceSaver} that saves using commit().
 */
public class LegacySharedPreferenceSaver extends SharedPreferenceSaver {

    public LegacySharedPreferenceSaver(Context context) {
        super(context);
    }

    /**
     * commit() blocks until the write is done; the backup flag is not used.
     */
    @Override
    public void savePreferences(SharedPreferences.Editor editor, boolean backup) {

        // Use commit().
        editor.commit();
    }
}
