/*
 * Shows a pull-to-refresh list of roads around the stored location, asking the server for 10 of
 * them, and opens a road's details on tap. A load starts when TVISTabMain reports page 3 or when
 * the user pulls the list. loadTraffic reads the saved coordinates, builds the query URL and runs
 * a GetTraffic task, which downloads and parses the road XML off the UI thread. onPostExecute
 * swaps the result into trafficArray, which RoadAdapter reads for its row count and cells. Only
 * one task runs at a time, and a timer posted as it starts cancels it if it has not finished by
 * then.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import calrorel.spt.tvisbeta.model.Traffic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Tab 3: each time the tab is selected it lists the 10 roads nearest the stored location, as
 * TrafficActivity does. A row opens TrafficResultActivity.
 */
public class NowActivity extends SherlockFragment implements TVISTabMain.OnTabMainChangeListener {

	/**
	 * Set in onViewCreated and used as the Context for preferences, inflation, toasts and intents,
	 * so none of those can run before the view exists.
	 */
	private Activity mContext;
	/**
	 * Regular font shared by every row title, loaded once each time the view is created.
	 */
	Typeface tf;
	PullToRefreshListView mPullRefreshListView;
	ProgressBar loading_pgb;
	/**
	 * Latest successful result; null until the first load, which leaves the list empty. A failed
	 * load keeps the previous array on screen.
	 */
	private JSONArray trafficArray;
	private RoadAdapter adap;
	/**
	 * Last started task, kept so loadTraffic can refuse to start a second one while it is pending
	 * or running.
	 */
	private GetTraffic getTrafficTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The shared refreshable list layout also holds the loading spinner looked up in
		// onViewCreated.
		return inflater.inflate(R.layout.template_listview_refreshable, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mContext = getActivity();
		tf = Typeface.createFromAsset(mContext.getAssets(), getString(R.string.tvis_font_regular));
		loading_pgb = (ProgressBar) view.findViewById(R.id.loading_pgb);
		// Hidden until a GetTraffic task starts.
		loading_pgb.setVisibility(View.GONE);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(getString(R.string.tvis_pull_to_refresh));
		// A pull calls loadTraffic; if a task is already running the pull returns early, and the
		// header stays until that task's onPostExecute or onCancelled calls onRefreshComplete.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadTraffic();
			}
		});
		adap = new RoadAdapter();
		mPullRefreshListView.setAdapter(adap);
	}

	@Override
	public void onResume() {
		super.onResume();
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		// The screen name comes from the class name, so renaming the class changes what analytics
		// reports.
		tracker.set("&cd", this.getClass().getSimpleName());
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Called by the tab host on every page change; the getView check skips calls that arrive
	 * before onViewCreated has set mContext and the list.
	 */
	@Override
	public void onTabMainChangeListener(int pageID) {
		// Position 3 is this tab in TVISTabMain
		if (pageID == 3 && getView() != null)
			loadTraffic();
	}

	private void loadTraffic() {
		// A PENDING or RUNNING task blocks a new one; a FINISHED task, including one ended by
		// cancellation, lets the next load through.
		if (getTrafficTask != null && getTrafficTask.getStatus() != AsyncTask.Status.FINISHED)
			return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Coordinates are stored as floats and widened to double here; the TVISConfig default
		// applies until a location has been saved.
		double latitude = pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		getTrafficTask = new GetTraffic();
		// For example latitude 13.75 and longitude 100.5 give
		// traffic_url?lat=13.75&long=100.5&nroad=10&from=android.
		getTrafficTask.execute(getString(R.string.traffic_url) + "?lat=" + String.valueOf(latitude)
				+ "&long=" + String.valueOf(longitude) + "&nroad=10&from=android");
	}

	private class RoadAdapter extends BaseAdapter {
		public int getCount() {
			// Zero rows before the first successful load, so the adapter can be attached before
			// any data exists.
			return trafficArray == null ? 0 : trafficArray.length();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only newly inflated cells get the typeface; recycled cells already carry it.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_accessory, null);
				((TextView) convertView.findViewById(R.id.tv_name)).setTypeface(tf);
			}
			try {
				// Wraps the {id, name} object built by GetTraffic; only its name is shown in the
				// cell.
				Traffic tObj = new Traffic(trafficArray.getJSONObject(position));
				((TextView) convertView.findViewById(R.id.tv_name)).setText(tObj.name);
				// The whole array goes with each tap, together with the row index and next=true,
				// so the opened screen receives the full list plus which entry was tapped.
				final String json = trafficArray.toString();
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, TrafficResultActivity.class);
						Bundle b = new Bundle();
						b.putString("json", json);
						b.putInt("index", position);
						b.putBoolean("next", true);
						intent.putExtras(b);
						mContext.startActivity(intent);
					}
				});
			} catch (JSONException e) {e.printStackTrace();}
			return convertView;
		}
	}

	/**
	 * Fetches the roads XML (<road><roadid/><roadname/></road>*) into a JSONArray of {id, name}.
	 * A watcher cancels it after download_timeout.
	 */
	private class GetTraffic extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// Shown for every load, including ones started by a pull.
			loading_pgb.setVisibility(View.VISIBLE);
			// The Handler is created on the UI thread here, so the timeout check runs there too;
			// after download_timeout milliseconds a still unfinished task shows a toast and is
			// cancelled, which routes completion to onCancelled instead of onPostExecute.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (getStatus() != AsyncTask.Status.FINISHED) {
						TVISUtils.showToastFromBackground(mContext, mContext.getString(R.string.cant_connect_timeout));
						cancel(true);
					}
				}
			}, Long.parseLong(mContext.getString(R.string.download_timeout)));
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			try {
				Log.v(TVISConfig.debug, params[0]);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// Rejects DOCTYPE declarations where the parser supports that feature; a
					// parser that does not support it goes on without it.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				// Blocking download and parse on the worker thread; any failure below, including a
				// road missing its roadid or roadname text, lands in the catch.
				Document doc = dbf.newDocumentBuilder().parse(new InputSource(new URL(params[0]).openStream()));
				doc.getDocumentElement().normalize();
				// For example <road><roadid>7</roadid><roadname>A</roadname></road> becomes
				// {"id":"7","name":"A"}; both values stay strings.
				NodeList nodeList = doc.getElementsByTagName("road");
				JSONArray roads = new JSONArray();
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element road = (Element) nodeList.item(i);
					JSONObject tObj = new JSONObject();
					tObj.put("id", road.getElementsByTagName("roadid").item(0).getFirstChild().getNodeValue());
					tObj.put("name", road.getElementsByTagName("roadname").item(0).getFirstChild().getNodeValue());
					roads.put(tObj);
				}
				return roads;
			} catch (Exception e) {
				// A cancel by the timeout has already shown its own toast, so the connection toast
				// is skipped then.
				if (!isCancelled())
					TVISUtils.showToastFromBackground(mContext, mContext.getString(R.string.cant_connect_to_server));
				// Null tells onPostExecute to keep the previous list.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// A response with no road elements gives an empty array and clears the list; only null
			// leaves it as it was.
			if (result != null) {
				trafficArray = result;
				adap.notifyDataSetChanged();
			}
			loading_pgb.setVisibility(View.GONE);
			// Ends the pull-to-refresh animation whether or not a pull started this load.
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		protected void onCancelled() {
			// Reached instead of onPostExecute once the timeout cancels the task, so the loading
			// views are reset here too.
			loading_pgb.setVisibility(View.GONE);
			mPullRefreshListView.onRefreshComplete();
		}
	}
}
