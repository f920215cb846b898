/*
 * Visits every tab of a freshly launched TVISTabMain, then settles on tab 1 and reads its drawer.
 * The results are only printed; nothing is asserted.
 */
package calrorel.spt.tvisbeta;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/** Starts TVISTabMain as the launcher would and prints what its screen shows (README: start). */
public class AppLauncher extends AppTestBase {

	@Test
	public void launch() {
		TVISTabMain a = Robolectric.buildActivity(TVISTabMain.class).setup().get();
		// idle runs the work the launch posted to the main looper before anything is read.
		idle();
		TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
		for (int i = 0; i < TVISTabMain.mTabsAdapter.getCount(); i++) {
			tabs.setCurrentTab(i);
			idle();
			System.out.println("tab " + i + ": " + a.getSupportActionBar().getTitle());
		}
		tabs.setCurrentTab(1);
		idle();
		System.out.println("title: " + a.getSupportActionBar().getTitle());
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			// A row counts as checked when its imgv_checked icon is visible.
			boolean on = row.findViewById(R.id.imgv_checked).getVisibility() == View.VISIBLE;
			System.out.println("drawer: [" + (on ? "x" : " ") + "] " + ((TextView) row.findViewById(R.id.lb_title)).getText());
		}
	}
}
