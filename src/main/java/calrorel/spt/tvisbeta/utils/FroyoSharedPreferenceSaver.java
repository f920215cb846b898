package calrorel.spt.tvisbeta.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves with commit() and asks for a backup (API level 8 and above).
 */
public class FroyoSharedPreferenceSaver extends SharedPreferenceSaver {

	protected BackupManager backupManager;

	public FroyoSharedPreferenceSaver(Context context) {
		super(context);
		backupManager = new BackupManager(context);
	}

	@Override
	public void savePreferences(SharedPreferences.Editor editor, boolean backup) {
		editor.commit();
		if (backup)
			backupManager.dataChanged();
	}
}
