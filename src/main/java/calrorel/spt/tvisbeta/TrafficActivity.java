/*
 * Shows a pull-to-refresh list of roads near the stored location and opens the chosen road in
 * TrafficResultActivity. onCreate reads the saved latitude and longitude and the "listscheme"
 * extra, then starts GetTraffic. That task fetches an XML road list off the UI thread and turns
 * each road element into a JSON object with "id" and "name" in the shared trafficArray. Its
 * onPostExecute installs EfficientAdapter, whose rows read trafficArray by position.
 * StartAsyncTimeout, launched from onPreExecute, cancels the task if it is still pending or
 * running once the download timeout passes.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import calrorel.spt.tvisbeta.model.Traffic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TrafficActivity extends SherlockFragmentActivity {

	private Context mContext;
	Typeface tf;
	
	PullToRefreshListView mPullRefreshListView;	
	ProgressBar loading_pgb;
	
	private LatLng currentLocation;
	private String apiurl;
	
	private EfficientAdapter adap;
	private JSONArray trafficArray;
	
	private GetTraffic getTrafficTask;
	
	/**
	 * Chooses how many roads are requested: 1000 when true, otherwise 10.
	 */
	private boolean isListScheme = false;
	static int i = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview_refreshable);

		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(
				getString(R.string.tvis_traffic_title));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		// The typeface is loaded once here and applied to every row's text in getView.
		tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.tvis_font_regular));
		this.apiurl = getString(R.string.traffic_url);
		
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The location is stored as floats, so it is widened to double here, and the defaults are
		// narrowed to float to match getFloat's signature.
		double latitude = pref.getFloat(TVISConfig.pref_latitude,(float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude,(float) TVISConfig.tvis_default_longitude);
		this.currentLocation = new LatLng(latitude, longitude);
		
		// The launching Intent must carry extras, since getExtras() is dereferenced directly; a
		// missing "listscheme" key reads as false.
		isListScheme = this.getIntent().getExtras().getBoolean("listscheme");
		
		// getTrafficTask is assigned before execute() because onPreExecute hands this same field
		// to StartAsyncTimeout.
		getTrafficTask = new GetTraffic();
		getTrafficTask.execute();
	}
	
	/**
	 * Google Analytics Lifecycle method
	 */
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
	
	/**
	 * it key on back button pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every menu item, including the home/up icon, simply acts as Back.
		this.onBackPressed();
	    return true;
	}

	public class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		Context context;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			// The list is empty when loading failed
			return trafficArray == null ? 0 : trafficArray.length();
		}

		/**
		 * Rows are built straight from trafficArray in getView, so getItem, getItemId and
		 * getFilter return placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public Filter getFilter() {
			return null;
		}

		/**
		 * Recycles convertView through the ViewHolder tag, rebuilding a Traffic from the JSON at
		 * this position on each bind. It also replaces the click listener so a recycled row opens
		 * its current position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_accessory, null);

				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_name.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				Traffic tObj = new Traffic(trafficArray.getJSONObject(position));
				
				holder.tv_name.setText(tObj.name);

				/**
				 * Click List Item
				 */
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, TrafficResultActivity.class);
						Bundle b = new Bundle();
						// The whole array plus the tapped index is sent, and "next" true lets the
						// result screen pan to neighbouring roads.
						b.putString("json", trafficArray.toString());
						b.putInt("index", position);
						b.putBoolean("next", true);
						intent.putExtras(b);
						mContext.startActivity(intent);
					}
				});
			}catch (JSONException e) {e.printStackTrace();}
			
			return convertView;
		}

		class ViewHolder {
			TextView tv_name;
		}
	}
	
	/**
	 * Fills trafficArray in doInBackground, then attaches a fresh adapter in onPostExecute on the
	 * UI thread.
	 */
	private class GetTraffic extends AsyncTask<String, Void, Boolean> {

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			StartAsyncTimeout tm = new StartAsyncTimeout(getTrafficTask);
			new Thread(tm).start();
			
			loading_pgb.setVisibility(View.VISIBLE);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				int numberOfList = 10;
				if(isListScheme) {
					numberOfList = 1000;
				}
				// For example, with 10 roads the query ends in
				// "?lat=<lat>&long=<long>&nroad=10&from=android".
				URL url = new URL(apiurl + "?lat=" +  String.valueOf(currentLocation.latitude)+"&long=" +  String.valueOf(currentLocation.longitude) + "&nroad=" + numberOfList + "&from=android");
				Log.v(TVISConfig.debug, url.toString());	
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations where the parser supports it
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("road");
				
				int maxRoad = nodeList.getLength();
				// A new array replaces the old one, and the adapter reads it only after
				// onPostExecute installs it.
				trafficArray = new JSONArray();
				for (int i=0; i<maxRoad; i++) {
					JSONObject tObj = new JSONObject();
					Node node = nodeList.item(i);
					Element fstElmnt = (Element) node;
						
					NodeList idList = fstElmnt.getElementsByTagName("roadid");
					// Takes the first text child of the first roadid element. A road lacking that
					// element or its text throws, which abandons the whole parse in the catch
					// below.
					Element idElement = (Element) idList.item(0);
					idList = idElement.getChildNodes();
					tObj.put("id", idList.item(0).getNodeValue());

					NodeList txtList = fstElmnt.getElementsByTagName("roadname");
					Element txtElement = (Element) txtList.item(0);
					txtList = txtElement.getChildNodes();
					tObj.put("name", txtList.item(0).getNodeValue());
					
					trafficArray.put(tObj);
				}
			}catch(Exception e) {
				// Any failure (URL, network, parse) shows a toast and finishes the activity.
				TVISUtils.showToastFromBackground
				(TrafficActivity.this, getResources().getString(R.string.cant_connect_to_server));
				TrafficActivity.this.finish();
			}
			// The result is always null, and onPostExecute does not read it.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loading_pgb.setVisibility(View.GONE);

			/*
			 * Handle Pull to Refresh
			 */
			adap = new EfficientAdapter(mContext);
			String label = mContext.getString(R.string.tvis_pull_to_refresh);
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			mPullRefreshListView.setAdapter(adap);
		}
	}
	
	/**
	 * Watchdog that waits download_timeout milliseconds and then cancels the watched task if it
	 * has not finished.
	 */
	class StartAsyncTimeout implements Runnable {
		Context context;
		/**
		 * The Handler is created when onPreExecute constructs this object on the UI thread, so the
		 * delayed check also runs on the UI thread and may touch loading_pgb.
		 */
		Handler mHandler = new Handler();
		AsyncTask<String, Void, Boolean> mAT;
		
		public StartAsyncTimeout(AsyncTask<String, Void, Boolean> mAsyncTask) {
			mAT = mAsyncTask;
		}
		Runnable runnable = new Runnable() {
		    public void run() {
		    	// A finished task is left alone. cancel(true) interrupts the background thread,
		    	// and a cancelled AsyncTask skips onPostExecute, so no adapter is set.
		    	if(mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING) {   	
		    		TVISUtils.showToastFromBackground(TrafficActivity.this, getString(R.string.cant_connect_timeout));
					loading_pgb.setVisibility(View.GONE);
		    		mAT.cancel(true);
		    	}
		    }
		};
		@Override
		public void run() {
			// postDelayed takes milliseconds, so download_timeout must be a plain integer string;
			// a non-numeric value throws NumberFormatException on the spawned thread.
			mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		}
	}
}
