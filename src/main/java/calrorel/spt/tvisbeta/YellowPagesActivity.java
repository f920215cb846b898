/*
 * Shows two action bar tabs, emergency numbers and road numbers, reusing
 * ShortcutActivity.TabListener to create each list fragment on first selection and to attach or
 * detach it afterwards. The up arrow finishes the activity, and onStart and onStop report the
 * screen to the analytics tracker.
 */
package calrorel.spt.tvisbeta;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Hosts the emergency numbers and road numbers lists as action bar tabs.
 */
public class YellowPagesActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar bar = getSupportActionBar();
		bar.setIcon(R.drawable.home_luncher);
		bar.setTitle(R.string.tvis_emergency_title);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tags emergency and road must stay distinct within this activity, since TabListener
		// finds restored fragments by tag.
		bar.addTab(bar.newTab().setText(R.string.tvis_emergency_number)
				.setTabListener(new ShortcutActivity.TabListener(this, "emergency", YellowPagesEmergencyFragment.class)));
		bar.addTab(bar.newTab().setText(R.string.tvis_road_number)
				.setTabListener(new ShortcutActivity.TabListener(this, "road", YellowPagesRoadFragment.class)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
