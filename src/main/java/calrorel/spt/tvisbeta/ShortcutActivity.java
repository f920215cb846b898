/*
 * Shows two switchable action bar tabs, each backed by a fragment that TabListener creates on
 * first selection and afterwards attaches and detaches. The launching intent's listscheme extra is
 * copied into isListScheme before the tabs are added, so fragments can read it from their host
 * activity. The up arrow finishes the activity, and onStart and onStop report it to the analytics
 * tracker.
 */
package calrorel.spt.tvisbeta;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Hosts the Bangkok and region shortcut lists as action bar tabs.
 */
public class ShortcutActivity extends SherlockFragmentActivity {

	// Read by ShortcutBangkokFragment: true lists all shortcuts, false the nearby ones.
	public boolean isListScheme = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any tab is added, so the flag is already set when the tab fragments are
		// created and read it.
		isListScheme = getIntent().getBooleanExtra("listscheme", false);

		ActionBar bar = getSupportActionBar();
		bar.setIcon(R.drawable.home_luncher);
		bar.setTitle(R.string.tvis_shortcut_title);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The tags bangkok and region name the fragments in the fragment manager, letting
		// TabListener find them again after the activity is recreated.
		bar.addTab(bar.newTab().setText(R.string.tvis_shortcut_bangkok)
				.setTabListener(new TabListener(this, "bangkok", ShortcutBangkokFragment.class)));
		bar.addTab(bar.newTab().setText(R.string.tvis_shortcut_region)
				.setTabListener(new TabListener(this, "region", ShortcutRegionFragment.class)));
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

	/**
	 * Attaches the tab's fragment into android.R.id.content when selected and detaches it when
	 * unselected. Also used by YellowPagesActivity.
	 */
	public static class TabListener implements ActionBar.TabListener {
		/**
		 * Host whose fragment manager holds the tab's fragment; also the Context used to
		 * instantiate it.
		 */
		private final SherlockFragmentActivity mActivity;
		private final String mTag;
		private final Class<?> mClass;
		/**
		 * Null until the tab is first selected, unless a fragment with this tag was restored.
		 */
		private Fragment mFragment;

		public TabListener(SherlockFragmentActivity activity, String tag, Class<?> clss) {
			mActivity = activity;
			mTag = tag;
			mClass = clss;
			// A fragment restored with the activity is detached until its tab is selected
			mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
			// Detaching here keeps a restored fragment hidden until its own tab is selected, where
			// onTabSelected attaches it again.
			if (mFragment != null && !mFragment.isDetached())
				activity.getSupportFragmentManager().beginTransaction().detach(mFragment).commit();
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// First selection creates the fragment by class name and adds it to the content area
			// under its tag; later selections reattach the same instance, keeping its state.
			if (mFragment == null) {
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				ft.attach(mFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The action bar supplies and commits this transaction, so no commit is made here.
			if (mFragment != null)
				ft.detach(mFragment);
		}

		/**
		 * Reselecting the current tab does nothing.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
