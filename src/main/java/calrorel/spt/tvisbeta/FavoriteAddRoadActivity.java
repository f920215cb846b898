/*
 * Shows every road from the bundled raw JSON road list and lets the user mark or unmark each one
 * as a favorite. onCreate reads the resource into one string, copies its objects into roadArray
 * and binds them through CallCategoryListAdapter. FavoriteRoadManager supplies the stored
 * favorites. favoriteRoadId is the cache the adapter checks for each row; after every successful
 * add or remove, the click handler reloads it from the manager and calls notifyDataSetChanged so
 * the rows redraw with the new icon. Page views go to EasyTracker between onStart and onStop.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteAddRoadActivity extends SherlockListActivity {

	private Context mContext;
	/**
	 * The adapter reads these same objects by position, so row i shows entry i of this array.
	 */
	private JSONArray roadArray; // All roads from the raw road list
	private FavoriteRoadManager favRoadMng;
	/**
	 * Ids of the stored favorite roads; the click handlers replace the whole array from the
	 * manager after each change rather than editing it in place.
	 */
	private String[] favoriteRoadId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview);

		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(
				getString(R.string.tvis_favorite_addroad));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		roadArray = new JSONArray();
		favRoadMng = new FavoriteRoadManager(mContext);
		// getFavoriteRoadId also runs the manager's prepare, which loads its preferences and road
		// array; the later put and pop calls in the row handlers depend on that load having
		// happened first.
		favoriteRoadId = favRoadMng.getFavoriteRoadId();

		InputStream is = getResources().openRawResource(R.raw.road_list);
		Writer writer = new StringWriter();
		// Reads the resource in 1024-char chunks into a StringWriter so the whole file is one
		// string before parsing; n is the count actually read, so a short last chunk adds no stray
		// characters.
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}

			String jsonString = writer.toString();

			// Any read or parse failure jumps to the catch before setListAdapter, so the screen
			// then shows no rows.
			JSONArray jsonData = new JSONArray(jsonString);

			for (int i = 0; i < jsonData.length(); i++) {
				roadArray.put(jsonData.getJSONObject(i));
			}

			CallCategoryListAdapter mMenuAdapter = new CallCategoryListAdapter(this, roadArray);

			setListAdapter(mMenuAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the resource stream on both success and failure.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Restores a saved scroll position stored under yellowpages_position, defaulting to the
		// top row (0) when none is stored.
		int last_position = prefManager.getInt("yellowpages_position", 0);
		getListView().setSelection(last_position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-as-up icon enabled above, acts as back and is
		// reported as handled.
		onBackPressed();
		return true;
	}

	// --------------------------------------------------------------------------------------------
	// Adapter
	// --------------------------------------------------------------------------------------------
	public class CallCategoryListAdapter extends BaseAdapter {
		Activity context;
		LayoutInflater layout;
		public JSONArray js;

		public CallCategoryListAdapter(Activity context, JSONArray postJson) {
			super();
			this.context = context;
			js = postJson;
			layout = context.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// One row per road; getView reads js by position directly instead of going through
			// getItem.
			return js.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, so findViewById and the font
			// load run only when a row is first inflated.
			if (convertView == null) {
				vi = layout.inflate(R.layout.cell_road, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) vi.findViewById(R.id.tv_title);
				holder.tv_fav = (TextView) vi.findViewById(R.id.tv_fav);
				holder.imgv_fav = (ImageView) vi.findViewById(R.id.imgv_fav);
				holder.toggle_fav = (RelativeLayout) vi.findViewById(R.id.toggle_fav);
				holder.toggle_call = (LinearLayout) vi.findViewById(R.id.toggle_call);
				holder.toggle_call.setVisibility(View.GONE); // Hide call button

				Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources()
						.getString(R.string.tvis_font_regular));
				holder.tv_title.setTypeface(tf);
				holder.tv_fav.setTypeface(tf);
				vi.setTag(holder);

			} else {
				holder = (ViewHolder) vi.getTag();
			}
			try {
				final JSONObject jObj = js.getJSONObject(position);
				final String rId = jObj.getString("id");
				final String rName = jObj.getString("name");

				holder.tv_title.setText(rName);
				// The road id is shown in tv_fav next to the name.
				holder.tv_fav.setText(rId);

				// An exact, case-sensitive match against the cached ids decides both the icon and
				// which click action the row gets.
				boolean isFavoriteType = Arrays.asList(favoriteRoadId).contains(rId);

				if (isFavoriteType) {
					holder.imgv_fav.setImageResource(R.drawable.ico_fav_enable);
					// The listener is reassigned on every bind because a recycled row may earlier
					// have shown a road in the other state.
					vi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(R.string.confirm);
							builder.setMessage(mContext
									.getString(R.string.tvis_favorite_removeroad, rName));
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
							builder.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Removal happens only after the user confirms; on
											// STATUS_REMOVED the cache is reloaded, while a road
											// that is not found also comes back as STATUS_ERROR
											// and shows the error toast.
											int status = favRoadMng.popRoadIfExists(jObj);
											if (status == FavoriteRoadManager.FavoriteRoadStatus.STATUS_REMOVED) {
												favoriteRoadId = favRoadMng.getFavoriteRoadId();
												notifyDataSetChanged();
											} else {
												TVISUtils.showToastFromBackground(context,
														getString(R.string.cant_setup_error));
											}
										}
									});

							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				} else {
					holder.imgv_fav.setImageResource(R.drawable.ico_fav_disable);
					vi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Adding needs no confirmation; STATUS_EXITS (already stored, ids
							// compared ignoring case) and STATUS_ERROR both lead to the error
							// toast.
							int status = favRoadMng.putRoadIfNotExists(jObj);
							if (status == FavoriteRoadManager.FavoriteRoadStatus.STATUS_ADDED) {
								TVISUtils.showToastFromBackground(context,
										getString(R.string.tvis_favorite_addroad_success, rName));
								favoriteRoadId = favRoadMng.getFavoriteRoadId();
								notifyDataSetChanged();
							} else {
								TVISUtils.showToastFromBackground(context,
										getString(R.string.cant_setup_error));
							}
						}
					});
				}
			} catch (Exception e) {
				// A road object without id or name leaves the row with the text and listener it
				// had before, or none if it was just inflated.
				e.printStackTrace();
			}

			return vi;
		}

		class ViewHolder {
			TextView tv_title, tv_fav;
			ImageView imgv_fav;
			RelativeLayout toggle_fav;
			LinearLayout toggle_call;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Register Page View
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart so the tracker sees where this screen's visible
		// period ends.
		EasyTracker.getInstance(this).activityStop(this);
	}

}
