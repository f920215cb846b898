/*
 * Shows a list of roads read from a bundled JSON resource, where each row has a favorite toggle
 * and a call button. onViewCreated decodes the raw resource into one string and copies its objects
 * into roadArray. It then attaches CallCategoryListAdapter and restores a saved scroll position.
 * The adapter and OnCallListener share roadArray, favRoadMng and the cached favoriteRoadId array
 * with the fragment, and the cache is re-read after each successful add or remove so rows redraw.
 * Tapping a row opens TrafficResultActivity with the whole array and the tapped index.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellowPagesRoadFragment extends SherlockListFragment {

	/**
	 * Assigned only in onViewCreated; onListItemClick and the adapter's call listeners read it, so
	 * they depend on the view having been created first.
	 */
	private Context mContext;
	private FavoriteRoadManager favRoadMng;
	/**
	 * Snapshot of favorite ids that getView checks each row against; it is replaced, not edited,
	 * after each successful favorite change.
	 */
	private String[] favoriteRoadId;

	/**
	 * Holds the roads in file order, so a list position is also the index into this array, which
	 * onListItemClick relies on.
	 */
	private JSONArray roadArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.template_listview, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContext = getActivity();

		roadArray = new JSONArray();

		favRoadMng = new FavoriteRoadManager(mContext);
		favoriteRoadId = favRoadMng.getFavoriteRoadId();

		// The resource is read in 1024-char chunks, decoded as UTF-8, and collected into one
		// string before parsing.
		InputStream inputStream = getResources().openRawResource(R.raw.road_list);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			String jsonString = writer.toString();
			JSONArray jsonData = new JSONArray(jsonString);
			// getJSONObject throws if an element is not an object, which jumps to the catch and
			// leaves the list without an adapter.
			for (int i = 0; i < jsonData.length(); i++) {
				roadArray.put(jsonData.getJSONObject(i));
			}
			// Set inside the try, so any read or parse failure leaves no adapter, yet the
			// selection below still runs.
			setListAdapter(new CallCategoryListAdapter(getActivity(), roadArray));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Recover reading position
		int last_position = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
				"yellowpages_position", 0);
		// With no stored value the default of 0 keeps the list at its top.
		getListView().setSelection(last_position);
	}

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		// The screen name is the class's simple name, and an app-view hit is sent on every resume.
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = new Intent(mContext, TrafficResultActivity.class);
		Bundle extras = new Bundle();
		// The next screen receives all roads as one serialized string plus the tapped position, so
		// it can work from the full list rather than one road.
		extras.putString("json", roadArray.toString());
		extras.putInt("index", position);
		extras.putBoolean("next", true);
		intent.putExtras(extras);

		mContext.startActivity(intent);
	}

	public class OnCallListener implements View.OnClickListener {

		/**
		 * Refilled from mJs on every click; if "id" is missing, getString throws first and the
		 * call button uses the previous value, initially empty.
		 */
		private String roadID = "";
		private String roadName = "";

		private Context mContext;
		private JSONObject mJs;
		private Typeface tf;

		public OnCallListener(Context context, JSONObject js) {
			mContext = context;
			mJs = js;
			tf = Typeface.createFromAsset(mContext.getAssets(),
					mContext.getResources().getString(R.string.tvis_font_regular));
		}

		@Override
		public void onClick(View v) {
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_call);

			try {
				roadID = mJs.getString("id");
				roadName = mJs.getString("name");

				TextView header_tv = (TextView) dialog.findViewById(R.id.tv_title);
				header_tv.setTypeface(tf);
				header_tv.setText(roadName);

				LinearLayout layout_in = (LinearLayout) dialog.findViewById(R.id.layout_in);
				LinearLayout layout_out = (LinearLayout) dialog.findViewById(R.id.layout_out);

				TextView tv_title_in = (TextView) dialog.findViewById(R.id.tv_title_in);
				TextView tv_subtitle_in = (TextView) dialog.findViewById(R.id.tv_subtitle_in);
				TextView tv_title_out = (TextView) dialog.findViewById(R.id.tv_title_out);
				TextView tv_subtitle_out = (TextView) dialog.findViewById(R.id.tv_subtitle_out);

				// "in" and "out" are optional; a missing key hides that whole section instead of
				// showing blank text.
				if (mJs.has("in")) {
					tv_subtitle_in.setText(mJs.getString("in"));
					tv_title_in.setTypeface(tf);
					tv_subtitle_in.setTypeface(tf);
				} else {
					layout_in.setVisibility(View.GONE);
				}

				if (mJs.has("out")) {
					tv_subtitle_out.setText(mJs.getString("out"));
					tv_title_out.setTypeface(tf);
					tv_subtitle_out.setTypeface(tf);
				} else {
					layout_out.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				// On a JSON failure the dialog is still wired up and shown below with whatever
				// fields were filled before the error.
				TVISUtils.showToastFromBackground(getActivity(), getActivity().getString(R.string.cant_setup_model));
				e.printStackTrace();
			}

			Button cancel_btn = (Button) dialog.findViewById(R.id.toggle_cancel);
			cancel_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			ImageView btn_call = (ImageView) dialog.findViewById(R.id.toggle_call);
			btn_call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCallPressed(mContext, roadID);
					dialog.dismiss();
				}
			});

			// Starts from the dialog's current window attributes and only widens it to full width,
			// keeping height to its content.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.copyFrom(dialog.getWindow().getAttributes());
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(params);
			// Showing is posted to the UI thread through the fragment's activity.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show();
				}
			});
		}
	}

	/**
	 * Builds the dial URI by appending the road id to the tel_number string resource and starts an
	 * ACTION_CALL intent with it in a new task.
	 */
	public void onCallPressed(Context context, String rId) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		final String dialString = getString(R.string.tel_number) + rId;
		callIntent.setData(Uri.parse(dialString));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}

	public class CallCategoryListAdapter extends BaseAdapter {
		Activity context;
		LayoutInflater layout;
		public JSONArray js;

		public CallCategoryListAdapter(Activity context, JSONArray postJson) {
			this.context = context;
			js = postJson;
			layout = context.getLayoutInflater();
		}

		@Override
		public int getCount() {
			// The adapter keeps the fragment's roadArray reference, so the count follows that
			// array.
			return js.length();
		}

		@Override
		public Object getItem(int arg0) {
			// Always null; row data is read from js by position in getView instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;

			// A fresh row is inflated only when none is recycled; the font is applied once here
			// and views are cached in a ViewHolder tag for reuse.
			if (view == null) {
				view = layout.inflate(R.layout.cell_road, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
				holder.tv_fav = (TextView) view.findViewById(R.id.tv_fav);
				holder.imgv_fav = (ImageView) view.findViewById(R.id.imgv_fav);
				holder.toggle_fav = (RelativeLayout) view.findViewById(R.id.toggle_fav);
				holder.toggle_call = (LinearLayout) view.findViewById(R.id.toggle_call);

				Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(
						R.string.tvis_font_regular));
				holder.tv_title.setTypeface(tf);
				holder.tv_fav.setTypeface(tf);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				// Any JSON error here is caught at the end of the method, and the row is returned
				// with whatever it showed before.
				final JSONObject jObj = js.getJSONObject(position);
				final String rId = jObj.getString("id");
				final String rName = jObj.getString("name");

				holder.tv_title.setText(rName);
				holder.tv_fav.setText(rId);

				// Rebuilt on every bind because a recycled row may now show a different road.
				holder.toggle_call.setOnClickListener(new OnCallListener(mContext, jObj));

				// Membership is tested by id string against the cached snapshot, and it decides
				// both the icon and what a tap on the toggle does.
				final boolean isFavoriteType = Arrays.asList(favoriteRoadId).contains(rId);
				if (isFavoriteType) {
					holder.imgv_fav.setImageResource(R.drawable.ico_fav_enable);
					holder.toggle_fav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.confirm);
							builder.setMessage(mContext.getString(R.string.tvis_favorite_removeroad, rName));
							// The empty listener means Cancel only closes the confirmation.
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only STATUS_REMOVED counts as success; the cache is then
									// re-read and notifyDataSetChanged rebinds rows so this one
									// switches to the disabled icon and add behaviour.
									int status = favRoadMng.popRoadIfExists(jObj);
									if (status == FavoriteRoadManager.FavoriteRoadStatus.STATUS_REMOVED) {
										favoriteRoadId = favRoadMng.getFavoriteRoadId();
										CallCategoryListAdapter.this.notifyDataSetChanged();
									} else {
										TVISUtils.showToastFromBackground(context,
												getString(R.string.cant_setup_error));
									}
								}
							});
							builder.create();
							builder.show();
						}
					});
				} else {
					holder.imgv_fav.setImageResource(R.drawable.ico_fav_disable);
					holder.toggle_fav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Adding needs no confirmation, unlike removal; only STATUS_ADDED
							// counts as success, and anything else shows the error toast.
							int status = favRoadMng.putRoadIfNotExists(jObj);
							if (status == FavoriteRoadManager.FavoriteRoadStatus.STATUS_ADDED) {
								TVISUtils.showToastFromBackground(context,
										getString(R.string.tvis_favorite_addroad_success, rName));
								// Refreshing the snapshot before notifying is what makes the
								// rebound row show the enabled icon.
								favoriteRoadId = favRoadMng.getFavoriteRoadId();
								CallCategoryListAdapter.this.notifyDataSetChanged();
							} else {
								TVISUtils.showToastFromBackground(context, getString(R.string.cant_setup_error));
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		/**
		 * Caches the row's subviews so recycled rows skip repeated findViewById lookups.
		 */
		class ViewHolder {
			TextView tv_title;
			TextView tv_fav;
			ImageView imgv_fav;
			RelativeLayout toggle_fav;
			LinearLayout toggle_call;
		}
	}
}
