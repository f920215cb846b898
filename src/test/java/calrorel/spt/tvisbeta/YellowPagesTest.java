/*
 * Covers the phone directory. The emergency tab leads to a category list, then a number's call
 * dialog, then an ACTION_CALL intent. The road tab has a call dialog with in and out directions, a
 * favourite star that adds a road and asks before removing it, and rows that open the traffic
 * result screen. Tab lists are found by fragment tag ("emergency", "road").
 */
package calrorel.spt.tvisbeta;

import static calrorel.spt.tvisbeta.ShortcutTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class YellowPagesTest extends AppTestBase {

	@Test
	public void emergencyCategoryNumberDialogCalls() {
		// the home menu's button starts it without extras
		YellowPagesActivity a = Robolectric.buildActivity(YellowPagesActivity.class).setup().get();
		ListView list = list(a, "emergency");
		// Seven emergency categories. Position 1 is the traffic category used below.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("การจราจร", text(list, 1, R.id.tv_title));

		// A null view is enough, since the handler uses only the position.
		list.performItemClick(null, 1, 1);
		YellowPagesEmergencyDetailActivity d = Robolectric.buildActivity(YellowPagesEmergencyDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("การจราจร", d.getSupportActionBar().getTitle());
		ListView numbers = d.getListView();
		assertEquals(4, numbers.getAdapter().getCount());
		assertEquals("ตำรวจทางหลวง", text(numbers, 0, R.id.tv_title));
		assertEquals("1193", text(numbers, 0, R.id.tv_subtitle));

		numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.toggle_call).performClick();
		// The call toggle on a row opens a dialog, not a call, and the latest dialog is read back.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("ตำรวจทางหลวง", label(dialog, R.id.tv_title));
		assertEquals("Highway police", label(dialog, R.id.tv_title_in));
		assertEquals("1193", label(dialog, R.id.tv_subtitle_in));
		dialog.findViewById(R.id.toggle_call).performClick();
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dialog's call toggle starts ACTION_CALL with a tel: URI built from the number.
		assertEquals("tel:1193", call.getDataString());
	}

	@Test
	public void roadNumbersCallFavouriteAndTraffic() throws Exception {
		YellowPagesActivity a = Robolectric.buildActivity(YellowPagesActivity.class).setup().get();
		// Selecting navigation item 1 shows the road tab. idle lets its fragment attach before the
		// lookup.
		a.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		ListView list = list(a, "road");
		assertEquals(12, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("ถนนพหลโยธิน", text(list, 0, R.id.tv_title));

		// call dialog with the in/out directions; calling dials the road's number
		row.findViewById(R.id.toggle_call).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("ถนนพหลโยธิน", label(dialog, R.id.tv_title));
		assertEquals("มุ่งหน้าอนุสาวรีย์ชัยสมรภูมิ", label(dialog, R.id.tv_subtitle_in));
		assertEquals("มุ่งหน้ารังสิต", label(dialog, R.id.tv_subtitle_out));
		dialog.findViewById(R.id.toggle_call).performClick();
		// Dials 1101, the same value that is later stored as this road's favourite id.
		assertEquals("tel:1101", shadowOf(a).getNextStartedActivity().getDataString());
		list.getAdapter().getView(5, null, list).findViewById(R.id.toggle_call).performClick();
		// In row 5's dialog the in-direction block is hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.layout_in).getVisibility());

		// the star adds the road; again, it asks and removes it
		FavoriteRoadManager favourites = new FavoriteRoadManager(a);
		// The first tap adds the road without asking and confirms with a toast.
		row.findViewById(R.id.toggle_fav).performClick();
		assertEquals(a.getString(R.string.tvis_favorite_addroad_success, "ถนนพหลโยธิน"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {"1101"}, favourites.getFavoriteRoadId());
		// The row is built again because the earlier view still shows the old icon.
		row = list.getAdapter().getView(0, null, list);
		assertEquals(R.drawable.ico_fav_enable, shadowOf(((ImageView) row.findViewById(R.id.imgv_fav)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.toggle_fav).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.tvis_favorite_removeroad, "ถนนพหลโยธิน"), shadowOf(ask).getMessage());
		// Confirming the dialog removes the road. idle lets that work run before the check.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, favourites.getFavoriteRoadId().length);

		list.performItemClick(null, 2, 2);
		Intent traffic = shadowOf(a).getNextStartedActivity();
		assertEquals(TrafficResultActivity.class.getName(), traffic.getComponent().getClassName());
		// Position 2 opens the roads as JSON plus an index. The -1 default would make
		// getJSONObject throw if the index were missing. For position 2 the indexed road is 1103.
		assertEquals("1103", new JSONArray(traffic.getStringExtra("json")).getJSONObject(traffic.getIntExtra("index", -1)).getString("id"));
	}

	static ListView list(YellowPagesActivity a, String tab) {
		// The tab's fragment is found by tag, and its list by the standard list id.
		return (ListView) a.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(android.R.id.list);
	}

	static String label(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
