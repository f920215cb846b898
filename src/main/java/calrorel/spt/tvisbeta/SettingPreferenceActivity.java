/*
 * Shows a single-choice list built from the string array whose id arrives in the `resource` extra.
 * It pre-checks the entry whose text matches the `index` string extra, ignoring case. A tapped
 * position is kept in `selectedIndex`. Any action-bar item closes the screen and returns that
 * position as an int `index` extra with `RESULT_OK`, or `RESULT_CANCELED` if nothing was tapped.
 */
package calrorel.spt.tvisbeta;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class SettingPreferenceActivity extends SherlockListActivity{
	private int adapterResourceId = 0;
	/**
	 * Position of the entry that matches the stored value; stays -1 when no entry matches.
	 */
	private int settingIndex = -1;
	/**
	 * Set only by a tap, so an entry shown checked at start does not count as a choice.
	 */
	private int selectedIndex = -1;

	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview);

		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_setting);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.adapterResourceId = getIntent().getIntExtra("resource", -1);
		String currentSetting = getIntent().getStringExtra("index");

		getListView().setSelector(R.drawable.cell_background_style);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setDivider(getResources().getDrawable(R.drawable.divider));

		// try to find the selected item index position to select later on
		String[] fromColumns = getResources().getStringArray(adapterResourceId);
		// There is no break, so if two entries match, the last one wins; a null extra becomes the
		// text "null" through `String.valueOf`.
		for(int i = 0; i < fromColumns.length; i++) {
			Log.d("DEBUG", "find selected ("+ fromColumns[i] +" = " +  currentSetting + ")");
			if(fromColumns[i].equalsIgnoreCase(String.valueOf(currentSetting))){
				this.settingIndex = i;
			}
		}

		// set selected item checked
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, fromColumns);
		setListAdapter(mAdapter);
		getListView().setItemChecked(settingIndex, true);
	}

	@Override	
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		selectedIndex = position;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {		
		// Every menu item, including home/up, is handled the same way and consumed.
		Intent returnIntent = new Intent();
		if(selectedIndex == -1) {
			Log.d("DEBUG", "Cancel index " + selectedIndex);
			setResult(RESULT_CANCELED, returnIntent);
		} else {	
			returnIntent.putExtra("index", selectedIndex);
			Log.d("DEBUG", "Return index " + selectedIndex);
			setResult(RESULT_OK, returnIntent);
		}
		// The result is set before closing, so the caller's `onActivityResult` receives it.
		onBackPressed();
		return true;
	}
}
