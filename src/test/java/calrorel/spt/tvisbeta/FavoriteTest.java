/*
 * Robolectric tests for the favorites tab of the main activity. That tab lists four numbered place
 * slots and then the saved roads. A place slot is set on a map screen that follows GPS fixes, long
 * clicks and searches, and a road is picked from a bundled list. The tests check these edits, how
 * rows open, remove or dial their entries, and that the location fix is released when the map
 * screen is left early. Favorites live in default shared preferences, and each test reopens the
 * tab with pause and resume to see what was stored. The list field is filled by openFavorites, and
 * row builds every row anew from it.
 */
package calrorel.spt.tvisbeta;

import static org.junit.Assert.*;
import static calrorel.spt.tvisbeta.MapTabTest.assertCamera;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import calrorel.spt.tvisbeta.model.FavoriteModel;

public class FavoriteTest extends AppTestBase {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openFavorites. The tests pause and resume it so the tab reloads favorites from
	 * preferences.
	 */
	ActivityController<TVISTabMain> main;
	/**
	 * This is the favorites fragment's list. It stays null until openFavorites has run.
	 */
	ListView list;

	@Test
	public void emptySlotAsksThenPlaceIsPickedNamedSavedAndShownOnTheMap() {
		openFavorites();
		// An empty slot shows the position label plus its number. Row 1 is slot 0, as the index
		// extra below shows.
		assertEquals(app.getString(R.string.tvis_favorite_position) + " 1", title(row(1)));
		row(1).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent add = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(FavoriteAddPlaceActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("index", -1));

		FavoriteAddPlaceActivity place = Robolectric.buildActivity(FavoriteAddPlaceActivity.class, add).setup().get();
		idle();
		GoogleMap map = ((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Before any location fix, the camera is on the configured default position.
		assertCamera(map, TVISConfig.tvis_default_latitude, TVISConfig.tvis_default_longitude); // no fix yet
		MapTabTest.locate((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), 13.70, 100.60);
		assertCamera(map, 13.70, 100.60);
		map.performLongClick(new LatLng(13.80, 100.55));
		assertCamera(map, 13.80, 100.55);
		// The GPS button returns the camera to the last fix at 13.70, 100.60, undoing the
		// long-click move.
		place.findViewById(R.id.btn_map_gps).performClick();
		assertCamera(map, 13.70, 100.60);

		MenuBuilder menu = new MenuBuilder(place);
		// The options menu is built by hand, so the SearchView comes from the activity's own menu
		// inflation.
		place.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.baritem_search).getActionView();
		shadowOf(place).setCurrentFocus(search); // the user is typing in the search box
		search.setQuery("Silom", true);
		// The search result arrives asynchronously, so the test waits until the camera latitude is
		// within 1e-6 of the expected result.
		waitFor("search result", () -> Math.abs(map.getCameraPosition().target.latitude - 13.7286) < 1e-6);
		assertCamera(map, 13.7286, 100.5343);

		EditText name = (EditText) place.findViewById(R.id.edt_title);
		View save = place.findViewById(R.id.btn_save);
		save.performClick(); // no name: ignored
		assertFalse(place.isFinishing());
		// Saving with an empty name leaves the screen open and writes nothing, so the preference
		// is still absent.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_favorite_array", null));
		name.setText("สีลม");
		save.performClick();
		assertTrue(place.isFinishing());

		// Pausing and resuming the main activity makes the tab read the new favorite back.
		main.pause().resume();
		idle();
		assertEquals("สีลม", title(row(1)));
		row(1).performClick();
		// Clicking a set place switches to tab 1 and centres that tab's map on the saved position.
		assertEquals(1, TVISTabMain.mTabHost.getCurrentTab());
		assertCamera(TVISTabMainTest.mapOf(main.get()), 13.7286, 100.5343);
	}

	@Test
	public void roadsAreAddedFromTheBundledListRemovedWithConfirmationOpenedAndDialled() throws Exception {
		openFavorites();
		// Row 6, after the four place slots, opens the road picker.
		row(6).performClick();
		Intent add = shadowOf(main.get()).getNextStartedActivity();
		FavoriteAddRoadActivity roads = Robolectric.buildActivity(FavoriteAddRoadActivity.class, add).setup().get();
		ListView rl = roads.getListView();
		// The picker shows all 12 bundled roads, with none starred on a fresh install.
		assertEquals(12, rl.getAdapter().getCount());
		View first = rl.getAdapter().getView(0, null, rl);
		assertEquals("ถนนพหลโยธิน", title(first));
		assertFalse(starred(first));
		first.performClick();
		assertEquals("เพิ่ม ถนนพหลโยธิน ในถนนโปรดแล้ว", ShadowToast.getTextOfLatestToast());
		// The row view is fetched again, because the star is drawn when the adapter builds the
		// view.
		first = rl.getAdapter().getView(0, null, rl);
		assertTrue(starred(first));
		first.performClick(); // asks before removing
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(starred(rl.getAdapter().getView(0, null, rl)));
		// When the last road is removed, an empty JSON array is stored rather than the key being
		// deleted.
		assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_favorite_road_array", null));
		rl.getAdapter().getView(0, null, rl).performClick();
		// Roads 0 and 2 of the bundled list are added again, giving two saved roads.
		rl.getAdapter().getView(2, null, rl).performClick();

		main.pause().resume();
		idle();
		// With two saved roads the tab has 9 rows, and the roads sit at rows 7 and 8 in the order
		// they were added.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("ถนนพหลโยธิน", title(row(7)));
		assertEquals("ถนนสุขุมวิท", title(row(8)));

		row(7).performClick();
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(TrafficResultActivity.class.getName(), opened.getComponent().getClassName());
		// A road row passes its position among the saved roads, 0 here, and all saved roads as
		// JSON, so the result screen can page between them.
		assertEquals(0, opened.getIntExtra("index", -1));
		assertTrue(opened.getBooleanExtra("next", false));
		assertEquals(2, new JSONArray(opened.getStringExtra("json")).length());

		// The call toggle opens a dialog for that road. Its own call button then starts an
		// ACTION_CALL intent.
		row(8).findViewById(R.id.toggle_call).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		assertEquals("ถนนสุขุมวิท", ((TextView) call.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("มุ่งหน้าเพลินจิต", ((TextView) call.findViewById(R.id.tv_subtitle_in)).getText().toString());
		call.findViewById(R.id.toggle_call).performClick();
		Intent dial = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:1103", dial.getDataString());

		row(7).findViewById(R.id.toggle_fav).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Removing from the tab also asks first. Afterwards the remaining road moves up to row 7.
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("ถนนสุขุมวิท", title(row(7)));
	}

	@Test
	public void setPlaceOpensItsOwnSlotAndDeclinedEmptySlotOpensNothing() {
		// The place is stored before the tab opens, so the tab must load it from preferences.
		FavoriteManager stored = new FavoriteManager(app);
		stored.loadFavorite();
		FavoriteModel office = new FavoriteModel();
		office.name = "ที่ทำงาน";
		office.latitude = 13.7370;
		office.longitude = 100.5603;
		// Slot 2 is shown on row 3, since the rows are one more than the slot.
		stored.setFavoriteIndex(office, 2);

		openFavorites();
		assertEquals(app.getString(R.string.tvis_favorite_position) + " 1", title(row(1)));
		assertEquals("ที่ทำงาน", title(row(3)));
		row(2).performClick();
		// Declining the question on an empty slot must start no activity.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main.get()).getNextStartedActivity());

		row(3).findViewById(R.id.toggle_edit).performClick();
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		// The edit toggle passes the row's own slot, 2, so the place screen edits that slot rather
		// than a new one.
		assertEquals(2, edit.getIntExtra("index", -1));
		FavoriteAddPlaceActivity place = Robolectric.buildActivity(FavoriteAddPlaceActivity.class, edit).setup().get();
		idle();
		EditText name = (EditText) place.findViewById(R.id.edt_title);
		assertEquals("ที่ทำงาน", name.getText().toString());
		assertCamera(((SupportMapFragment) place.getSupportFragmentManager().findFragmentById(R.id.map)).getMap(), 13.7370, 100.5603);
		name.setText("ออฟฟิศ");
		place.findViewById(R.id.btn_save).performClick();

		main.pause().resume();
		idle();
		assertEquals("ออฟฟิศ", title(row(3)));
		// Renaming slot 2 must leave slots 0, 1 and 3 (rows 1, 2 and 4) empty.
		for (int slot : new int[] {1, 2, 4})
			assertEquals(app.getString(R.string.tvis_favorite_position) + " " + slot, title(row(slot)));
	}

	@Test
	public void recycledRoadRowShowsAndOpensItsOwnRoad() {
		// Two roads are written straight to preferences, in the stored format, before the tab
		// opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_favorite_road_array",
				"[{\"id\":\"1101\",\"name\":\"ถนนพหลโยธิน\"},{\"id\":\"1103\",\"name\":\"ถนนสุขุมวิท\"}]").commit();
		openFavorites();
		// The row built for position 7 is passed back as the convertView for position 8, as
		// happens while scrolling.
		View recycled = list.getAdapter().getView(8, row(7), list); // scrolling hands row 7's view to row 8
		assertEquals("ถนนสุขุมวิท", title(recycled));
		recycled.performClick();
		// Road index 1 is the second saved road, on row 8.
		assertEquals(1, shadowOf(main.get()).getNextStartedActivity().getIntExtra("index", -1));
	}

	@Test
	public void leavingBeforeAFixLetsGoOfTheLocation() {
		ActivityController<FavoriteAddPlaceActivity> place = Robolectric.buildActivity(FavoriteAddPlaceActivity.class).setup();
		// The existing comment says the screen is connected and waiting for a fix. It is then torn
		// down before any location arrives.
		idle(); // connected, waiting for a fix
		place.pause().stop().destroy();
		MapTabTest.locate((LocationManager) app.getSystemService(Context.LOCATION_SERVICE), 13.70, 100.60);
		// A fix sent after destroy must not reach the screen. The stored latitude, read with 0 as
		// fallback, must equal the default latitude exactly.
		assertEquals((float) TVISConfig.tvis_default_latitude,
				PreferenceManager.getDefaultSharedPreferences(app).getFloat(TVISConfig.pref_latitude, 0), 0);
	}

	void openFavorites() {
		main = Robolectric.buildActivity(TVISTabMain.class).setup();
		// Tab 2 is the favorites tab. The idle call lets its fragment be created before the
		// search.
		TVISTabMain.mTabHost.setCurrentTab(2);
		idle();
		// The last FavoriteActivity among the fragments supplies the list. If there is none, list
		// stays as it was.
		for (Fragment f : main.get().getSupportFragmentManager().getFragments())
			if (f instanceof FavoriteActivity) list = ((FavoriteActivity) f).getListView();
	}

	View row(int i) {
		// No convertView is passed, so each call builds a fresh row that reflects the adapter's
		// current data.
		return list.getAdapter().getView(i, null, list);
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
	}

	static boolean starred(View row) {
		ImageView star = (ImageView) row.findViewById(R.id.imgv_fav);
		// A row counts as starred only when its star drawable was created from the
		// enabled-favorite resource.
		return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ico_fav_enable;
	}

	static void answer(int button) {
		// The button is clicked on the most recent alert dialog. The idle call then runs what the
		// click posted.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		idle();
	}
}
