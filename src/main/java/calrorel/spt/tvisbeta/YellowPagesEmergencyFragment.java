/*
 * Lists the emergency contact categories bundled in the raw "emergency" resource and opens the
 * detail screen for the tapped one. onViewCreated reads the resource as UTF-8 text, parses it into
 * a JSONArray of category objects and copies them into emergencyArray. It then binds
 * CallCategoryListAdapter, which shows each category's "type_th", "type_en" and a position-based
 * icon. onListItemClick serializes that category's "data" array and its "type_th" into extras for
 * YellowPagesEmergencyDetailActivity. The list selection is restored from the
 * "yellowpages_position" preference, which doCall writes from lastPosition along with call flags.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class YellowPagesEmergencyFragment extends SherlockListFragment {
	/**
	 * The value doCall stores as "yellowpages_position"; as an int field it starts at 0.
	 */
	private int lastPosition;

	private Context mContext;
	/**
	 * Categories from the raw resource, indexed by list position both in the adapter and in
	 * onListItemClick.
	 */
	private JSONArray emergencyArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("DEBUG", "(TVISListActivity) onCreateView");
		View v = inflater.inflate(R.layout.template_listview, container, false);
		return v;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();

		// Created empty before reading, so onListItemClick sees an array rather than null if
		// reading or parsing fails.
		emergencyArray = new JSONArray();
		
		InputStream is = getResources().openRawResource(R.raw.emergency);
		Writer writer = new StringWriter();

		// The stream is copied through a 1024-char buffer until read returns -1; for example, 2500
		// characters take reads of 1024, 1024 and 452.
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			String jsonString = writer.toString();

			JSONArray jsonData = new JSONArray(jsonString);
			// Each element is read with getJSONObject, so a non-object element throws, and the
			// catch below skips setListAdapter.
			for (int i = 0; i < jsonData.length(); i++) {
				emergencyArray.put(jsonData.getJSONObject(i));
			}

			setListAdapter(new CallCategoryListAdapter(getActivity(), emergencyArray));

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// The stream is closed whether or not reading and parsing succeeded.
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Runs even if parsing failed; with no stored value, row 0 is selected.
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int last_position = shared.getInt("yellowpages_position", 0);
		getListView().setSelection(last_position);
	}

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		// The screen name (&cd) is set before the app view hit is sent, so the hit carries this
		// fragment's class name.
		tracker.set("&cd", getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			JSONObject jsCategory = emergencyArray.getJSONObject(position);
			// The sub-array travels as a string via toString, and the detail activity parses it
			// back; a category lacking "data" or "type_th" launches nothing.
			JSONArray subArray = jsCategory.getJSONArray("data");
			String title = jsCategory.getString("type_th");
			
			Intent detail = new Intent(mContext, YellowPagesEmergencyDetailActivity.class);
			Bundle b = new Bundle();
			b.putString("json", subArray.toString());
			b.putString("title", title);
			detail.putExtras(b);
			startActivity(detail);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// super is called after the launch, and also when nothing was launched because of a
		// missing key.
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Row count equals the number of categories, and each row's id is its position.
	 */
	public class CallCategoryListAdapter extends BaseAdapter {

		LayoutInflater layout;
		Activity context;
		public JSONArray postJson;

		public CallCategoryListAdapter(Activity context, JSONArray postJson) {
			super();
			this.context = context;
			this.postJson = postJson;
			layout = context.getLayoutInflater();
		}

		public int getCount() {
			return postJson.length();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's views in its tag, so recycled rows skip the lookups.
		 */
		class ViewHolder {
			TextView tv_title, tv_subtitle;
			ImageView imgv_category;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = layout.inflate(R.layout.cell_emergency, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				
				holder.imgv_category = (ImageView) convertView.findViewById(R.id.imgv_category);
				
				Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.tvis_font_regular));
				holder.tv_title.setTypeface(tf);
				holder.tv_subtitle.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Icon is set on every call so recycled rows show their own category
			holder.imgv_category.setImageDrawable(context.getResources().getDrawable(getCategotyIcon(position)));

			// Set data
			try {
				// Text is reset on every bind; a missing "type_th" or "type_en" is logged and
				// leaves that row's earlier text.
				JSONObject jObj = postJson.getJSONObject(position);
				holder.tv_title.setText(jObj.getString("type_th"));
				holder.tv_subtitle.setText(jObj.getString("type_en"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Maps the row position, not any JSON field, to an icon: 0 gives call_01, up to 11 giving
		 * call_12, so icons follow the order of categories in the resource; any other position
		 * returns 0.
		 */
		int getCategotyIcon(int i) {
			int resID = 0;
			switch (i) {
				case 0:
					resID = R.drawable.call_01;
					break;
				case 1:
					resID = R.drawable.call_02;
					break;
				case 2:
					resID = R.drawable.call_03;
					break;
				case 3:
					resID = R.drawable.call_04;
					break;
				case 4:
					resID = R.drawable.call_05;
					break;
				case 5:
					resID = R.drawable.call_06;
					break;
				case 6:
					resID = R.drawable.call_07;
					break;
				case 7:
					resID = R.drawable.call_08;
					break;
				case 8:
					resID = R.drawable.call_09;
					break;
				case 9:
					resID = R.drawable.call_10;
					break;
				case 10:
					resID = R.drawable.call_11;
					break;
				case 11:
					resID = R.drawable.call_12;
					break;
			}
			return resID;
		}

	}

	/**
	 * Commits the call flags and the saved list position synchronously, then starts ACTION_CALL
	 * with a tel: URI; onViewCreated reads the same "yellowpages_position" key back to restore the
	 * selection.
	 */
	public void doCall(Context context, String telnumber) {
		SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edt.putBoolean("callfromTVIS", true);
		edt.putString("last_activity", context.getClass().getSimpleName());
		edt.putBoolean("from_call", true);
		edt.putBoolean("isMicOn", false);
		edt.putInt("yellowpages_position", lastPosition);
		edt.commit();
		Log.d("last_activity", context.getClass().getSimpleName());
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		String dialString = "tel:" + telnumber;
		callIntent.setData(Uri.parse(dialString));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}

}
