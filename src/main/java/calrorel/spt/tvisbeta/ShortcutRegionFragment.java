/*
 * Lists region maps and diagrams read from the raw resource shortcut_region. That resource is a
 * JSON array of sections, each with an optional "title" and a "data" array. prepareJsonForAndroid
 * flattens it into a single array of title strings and item objects. The adapter draws strings as
 * disabled header rows and objects as enabled item rows. Tapping an enabled row maps its list
 * position to a drawable and opens ShortcutImageViewerActivity with that resource and a null url.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutRegionFragment extends SherlockListFragment {

	private Context mContext;
	private JSONArray regionArray;

	/**
	 * Keeps its last value between clicks, so a position not listed in the switch reuses the
	 * previous drawable, or 0 before any listed position has been tapped.
	 */
	private int mapImgRes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.template_listview, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContext = getActivity();
		regionArray = new JSONArray();
		// MAKE JSON
		InputStream is = getResources().openRawResource(R.raw.shortcut_region);
		Writer w = new StringWriter();
		char[] b = new char[1024];
		try {
			Reader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			// Reads up to 1024 chars per pass and writes only the n actually read, so a short
			// final chunk does not copy stale buffer contents; read returns -1 at end of stream.
			for (int n = 0; (n = r.read(b)) != -1;) {
				w.write(b, 0, n);
			}

			String jsonData = w.toString();
			JSONArray jobj = new JSONArray(jsonData);

			for (int i = 0; i < jobj.length(); i++) {
				regionArray.put(jobj.getJSONObject(i));
			}
			regionArray = prepareJsonForAndroid(regionArray);
			// Setting the divider height to 0 hides the dividers between rows.
			getListView().setDividerHeight(0);
			setListAdapter(new ShortcutRegionListAdapter(getActivity(),
					regionArray));

		} catch (Exception ex) {
			// Any IO or JSON failure is only printed, and no adapter is set, so the list stays
			// empty.
			ex.printStackTrace();
		} finally {
			try {
				// Runs in finally, so the resource stream is closed whether or not parsing
				// succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		// "&cd" sets the screen name to this class's simple name, and an app-view hit is sent on
		// every resume.
		easyTracker.set("&cd", this.getClass().getSimpleName());
		easyTracker.send(MapBuilder.createAppView().build());

	}

	/**
	 * Section order and item order are kept. For example,
	 * [{"title":"A","data":[x,y]},{"title":"B","data":[z]}] becomes ["A",x,y,"B",z], and a section
	 * without a title adds no header.
	 */
	JSONArray prepareJsonForAndroid(JSONArray js) {
		JSONArray newjs = new JSONArray();
		try {
			for (int i = 0; i < js.length(); i++) {
				JSONObject jsObj = js.getJSONObject(i);
				if (jsObj.has("title"))
					newjs.put(jsObj.getString("title"));
				if (jsObj.has("data")) {
					JSONArray data = jsObj.getJSONArray("data");
					for (int j = 0; j < data.length(); j++) {
						newjs.put(data.getJSONObject(j));
					}
				}
			}
		} catch (JSONException e) {
			// On a JSON error the array built so far is returned.
			e.printStackTrace();
		}

		return newjs;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// Header rows are disabled in getView, so tapping one does nothing here.
		if (v.isEnabled()) {

			// The listed cases fit three titled sections of two items each, which puts the headers
			// at positions 0, 3 and 6.
			switch (position) {

			case 1:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.map_north;
				break;

			case 2:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.diagram_north;
				break;
			case 4:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.map_esan;
				break;
			case 5:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.diagram_esan;
				break;
			case 7:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.map_south;
				break;
			case 8:
				/* --- REGION MAPS --- */
				mapImgRes = R.drawable.diagram_south;
				break;
			}

			Intent viewZoomImg = new Intent(mContext,
					ShortcutImageViewerActivity.class);
			Bundle extras = new Bundle();
			// A null url makes the viewer fall back to the "res" drawable.
			extras.putString("url", null);
			extras.putInt("res", mapImgRes);
			viewZoomImg.putExtras(extras);

			startActivity(viewZoomImg);
		}
	}

	public class ShortcutRegionListAdapter extends BaseAdapter {
		Activity context;
		public JSONArray js;
		LayoutInflater layout;

		public ShortcutRegionListAdapter(Activity context, JSONArray postJson) {
			super();
			this.context = context;
			js = postJson;
			layout = context.getLayoutInflater();
		}

		public int getCount() {
			return js.length();
		}

		public Object getItem(int position) {
			// Always null; getView reads rows from js by position instead.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			LinearLayout cell_header_container;
			RelativeLayout cell_container;
			TextView tv_title_header, tv_title, tv_subtitle;
			ImageView imgv_type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			// reuse views
			if (rowView == null) {
				rowView = layout.inflate(R.layout.cell_shortcut_region, null);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();

				viewHolder.cell_header_container = (LinearLayout) rowView
						.findViewById(R.id.cell_header_container);
				viewHolder.cell_container = (RelativeLayout) rowView
						.findViewById(R.id.cell_container);
				viewHolder.tv_title_header = (TextView) rowView
						.findViewById(R.id.tv_title_header);
				viewHolder.tv_title = (TextView) rowView
						.findViewById(R.id.tv_title);
				viewHolder.tv_subtitle = (TextView) rowView
						.findViewById(R.id.tv_subtitle);
				viewHolder.imgv_type = (ImageView) rowView
						.findViewById(R.id.imgv_type);

				// Created only when a row is first inflated; recycled rows reuse it through the
				// ViewHolder.
				Typeface tf = Typeface.createFromAsset(context.getAssets(),
						context.getResources().getString(
								R.string.tvis_font_regular));

				viewHolder.tv_title_header.setTypeface(tf);
				viewHolder.tv_title.setTypeface(tf);
				viewHolder.tv_subtitle.setTypeface(tf);

				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			try {
				// optJSONObject returns null for a string entry, which is what separates header
				// strings from item objects.
				if (js.optJSONObject(position) != null) {
					holder.cell_header_container.setVisibility(View.GONE);
					holder.cell_container.setVisibility(View.VISIBLE);
					JSONObject jObj = js.getJSONObject(position);

					holder.tv_title.setText(jObj.getString("name"));

					holder.tv_subtitle.setText(jObj.getString("type"));

					// The "map" match ignores case, and any other value gets the shortcut icon. A
					// missing "name", "type" or "icon" throws JSONException, caught below, which
					// leaves the row partly filled.
					if (jObj.getString("icon").equalsIgnoreCase("map")) {
						holder.imgv_type.setImageResource(R.drawable.ico_map_region);
					}else{
						holder.imgv_type.setImageResource(R.drawable.ico_shortcut_region);
					}
					
					
					// Enabled is set on both paths because recycled views may carry the other row
					// type's state.
					rowView.setEnabled(true);
				} else {
					holder.cell_header_container.setVisibility(View.VISIBLE);
					holder.cell_container.setVisibility(View.GONE);

					// The header text is the title string placed here by prepareJsonForAndroid.
					holder.tv_title_header.setText(js.getString(position));

					rowView.setEnabled(false);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rowView;
		}

	}

}
