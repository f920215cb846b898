/*
 * Shows a single help text screen: onCreate sets up the action bar with an up arrow and fills the
 * help text view in the regular font loaded from assets. onStart and onStop report the screen to
 * the analytics tracker, and the up arrow finishes the activity to return to the caller.
 */
package calrorel.spt.tvisbeta;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Help screen opened from the settings tab.
 */
public class HelpCenterActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_center);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_help);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tv_help_text = (TextView) findViewById(R.id.tv_help_text);
		// The asset path of the font file is read from a string resource rather than written here.
		tv_help_text.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.tvis_font_regular)));
		tv_help_text.setText(R.string.tvis_help_text);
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
		// The home button was enabled in onCreate, so its press arrives here as android.R.id.home;
		// finishing returns to whatever screen opened this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
