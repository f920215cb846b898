/*
 * Shows a pull-to-refresh list of events downloaded as JSON from the URL passed in the launching
 * intent, queried around the last stored location. onCreate reads the intent extras and
 * preferences, then starts a getEventList task, whose onPreExecute also arms a StartAsyncTimeout
 * that cancels the task if it is still pending or running after the download_timeout delay. On
 * success onPostExecute stores the array in eventArray and installs a new EfficientAdapter, which
 * reads eventArray directly for its count and every row. Tapping a row hands the whole array and
 * an index to SocialViewerActivity, while onPause cancels a running download and onResume starts a
 * new one when getTask is null.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import calrorel.spt.tvisbeta.model.Social;
import calrorel.spt.tvisbeta.settings.Setting;
import calrorel.spt.tvisbeta.utils.ImageLoader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SocialStateActivity extends SherlockFragmentActivity{
	private ListView actualListView;
	private PullToRefreshListView mPullRefreshListView;
	private EfficientAdapter adap;
	/**
	 * Shared by the download task and the adapter; it is assigned only in onPostExecute on the UI
	 * thread and stays null until the first successful download.
	 */
	private JSONArray eventArray;
	private Context mContext;
	/**
	 * Static, and read by the background task when it builds the query string.
	 */
	private static LatLng currentLocation;
	SharedPreferences pref;
	SharedPreferences.Editor edt;
	Typeface tf;
	static int i=1;
	getEventList getTask;
	/**
	 * When true the request asks for up to 200 events with radius "0" instead of the user's count
	 * and radius settings.
	 */
	private boolean isListScheme=false ;
	private String bundleTitle="";
	private String bundleUrl="";
	ProgressBar loading_pgb;
	/**
	 * Written by doInBackground and read by onPostExecute to decide whether the list is replaced.
	 */
	boolean isGetOK=false;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview_refreshable);
		Bundle b=this.getIntent().getExtras();
		bundleTitle=b.getString("text");
		bundleUrl=b.getString("listurl");
		// A missing "listscheme" extra reads as false, so the settings-based request is used.
		isListScheme=b.getBoolean("listscheme");
		//SET ACTIONBAR
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(bundleTitle);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		//END ACTIONBAR
		mContext=this;
		pref=PreferenceManager.getDefaultSharedPreferences(this);
		edt=pref.edit();
		loading_pgb=(ProgressBar)findViewById(R.id.loading_pgb);
		tf=Typeface.createFromAsset(getAssets(),getResources().getString(R.string.tvis_font_regular));
		// Last stored location, or the default one
		double latitude=pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude=pref.getFloat(TVISConfig.pref_longitude,(float) TVISConfig.tvis_default_longitude);
		currentLocation=new LatLng(latitude, longitude);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				getTask=new getEventList();
				getTask.execute();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				Intent socialView=new Intent(mContext,SocialViewerActivity.class);
				Bundle b=new Bundle();
				b.putBoolean("next", true);
				// The entire event array travels as a JSON string with the index, so the viewer
				// receives every event and not only the tapped one.
				b.putString("json", eventArray.toString());
				// Subtracting one turns the list position into an index into eventArray,
				// offsetting the header row of the refreshable list; position 1 becomes index 0.
				b.putInt("index", position-1);
				socialView.putExtras(b);
				startActivity(socialView);
			}
		});
		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setDividerHeight(0);

		// Need to use the Actual ListView when registering for Context Menu
		registerForContextMenu(actualListView);

		// getTask is left non-null here, so the onResume that follows onCreate does not start a
		// second download.
		getTask=new getEventList();
		getTask.execute();

	}
	/**
	 * The Handler is built in the constructor, which runs in onPreExecute on the UI thread, so it
	 * is bound to the main looper. The worker thread only posts the check, and the check then runs
	 * on the UI thread, where it may touch views.
	 */
	class StartAsyncTimeout implements Runnable {

		AsyncTask<String, Void, Boolean> mAT;

		Context context;

		Handler mHandler=new Handler();

		Runnable runnable=new Runnable() {

			public void run(){
				// A task that has already finished is left alone, so a timely download is never
				// reported as a timeout.
				if(mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING){	
					TVISUtils.showToastFromBackground(SocialStateActivity.this,getString(R.string.cant_connect_timeout));
					loading_pgb.setVisibility(View.GONE);
					// A cancelled task skips onPostExecute, so a pull-to-refresh is ended here.
					mPullRefreshListView.onRefreshComplete();
					mAT.cancel(true);
				}
			}
		};

		public StartAsyncTimeout(AsyncTask<String, Void, Boolean> at) {
			mAT = at;
		}

		public void run(){
			// The delay is parsed from a string resource and read as milliseconds by postDelayed.
			mHandler.postDelayed(runnable,Long.parseLong(getString(R.string.download_timeout)));
		}
	} 
	private class getEventList extends AsyncTask<String, Void, Boolean> {
		// The downloaded events, handed to eventArray on the UI thread with the new adapter.
		JSONArray events;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each execute call follows an assignment to getTask, so at this point getTask is this
			// task and the timeout watches the right download.
			StartAsyncTimeout tm= new StartAsyncTimeout(getTask);
			new Thread(tm).start();
			loading_pgb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//Get Event list through internet using HTTP GET
			try {
				String radius=Setting.getRadius(mContext);
				String nevent;
				if(isListScheme){
					nevent="200"; //Limit 200 events
					radius="0";
				} else {
					nevent=Setting.getNumberOfText(mContext);
				}
				// With bundleUrl X, latitude 1.5, longitude 2.25 and list scheme on, the request
				// is X?lat=1.5&long=2.25&output=json&nevent=200&rad=0&from=android.
				String url=bundleUrl+"?lat="+ currentLocation.latitude+"&long="+currentLocation.longitude+"&output=json&nevent="+nevent+"&rad="+radius+"&from=android";
				Log.d("url", url.toString());
				HttpClient httpcliclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpcliclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();

				String result= TVISUtils.convertStreamtoString(instream);
				JSONObject event= new JSONObject(result);
				// The response must be a JSON object whose "event" key holds an array; anything
				// else throws JSONException into the catch below.
				events=event.getJSONArray("event");
				instream.close();
				// Set only after the array was parsed, so a partial response never counts as
				// success.
				isGetOK=true;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, whether network, parsing or a missing key, shows a toast and closes
				// the activity.
				TVISUtils.showToastFromBackground(SocialStateActivity.this,getResources().getString(R.string.cant_connect_to_server));
				SocialStateActivity.this.finish();
				isGetOK=false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//Show Event list in ListView template
			super.onPostExecute(result);
			loading_pgb.setVisibility(View.GONE);
			// On failure the current list is left untouched, since the activity is already
			// finishing.
			if(isGetOK){
				eventArray=events;
				// A fresh adapter is installed on every success; it reads eventArray itself, so
				// the array must be assigned before it is created.
				adap=new EfficientAdapter(mContext);
				actualListView.setAdapter(adap);
				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				mPullRefreshListView.onRefreshComplete();
			}

		}
	}
	public class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		Context context;
		ImageLoader imageLoader; 
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context=context;
			imageLoader=new ImageLoader(context.getApplicationContext());
		}

		public int getCount() {
			// The count follows eventArray live, which is why the adapter exists only after the
			// first successful download.
			return eventArray.length();
		}
		@Override
		public Filter getFilter() {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}

		public Object getItem(int position) {
			return "text";
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// View lookups and the typeface are set once per inflated row; recycled rows take
			// their holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_socialstate,null);

				holder = new ViewHolder();
				holder.imgview=(ImageView) convertView.findViewById(R.id.imageView1);
				holder.textLine= (TextView) convertView.findViewById(R.id.event_name);
				holder.dateLine= (TextView) convertView.findViewById(R.id.event_time);
				holder.disLine= (TextView) convertView.findViewById(R.id.event_dis);
				holder.imgv_haveimage=(ImageView) convertView.findViewById(R.id.imgv_haveimage);
				convertView.setTag(holder);
				holder.textLine.setTypeface(tf);
				holder.dateLine.setTypeface(tf);
				holder.disLine.setTypeface(tf);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			try {
				// Each row is rebuilt from its JSON object every time it is bound, with no cached
				// model.
				Social eventObject=new Social(eventArray.getJSONObject(position));
				SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				// The event time must match the 24-hour pattern "yyyy-MM-dd HH:mm:ss", and is
				// shown as hour and minute followed by day, full month name and year.
				Date date=fmt.parse(eventObject.time);
				SimpleDateFormat fmtOut=new SimpleDateFormat("HH:mm, dd MMMM yyyy", Locale.US);
				holder.textLine.setText(eventObject.description);
				holder.dateLine.setText(fmtOut.format(date));
				// The distance is rounded to two places and followed by the kilometre label.
				holder.disLine.setText(TVISUtils.round(eventObject.distance, 2)+" "+getString(R.string.tvis_kilometer));
				imageLoader.DisplayImage(eventObject.typeIcon,holder.imgview);
				if(eventObject.isHaveImageNews){
					holder.imgv_haveimage.setVisibility(View.VISIBLE);
				} else {
					holder.imgv_haveimage.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				TVISUtils.showToastFromBackground(SocialStateActivity.this, getString(R.string.cant_setup_model));
				// One malformed entry leaves the screen instead of showing a partial row.
				onBackPressed();
			} catch (ParseException e) {
				TVISUtils.showToastFromBackground(SocialStateActivity.this, getString(R.string.cant_setup_model));
				onBackPressed();
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder{
			ImageView imgview;
			ImageView imgv_haveimage;
			TextView textLine;
			TextView dateLine;
			TextView disLine;
		}
	}
	/**
	 * Fetches XML for the given image name from a fixed endpoint and returns the text of the first
	 * image_url inside the first image element; any exception leaves the result as the empty
	 * string it starts with.
	 */
	public static String getURLimg(String imgname) {
		URL url;
		String imgurl="";
		try {
			url = new URL( "http://tvis.example/tvisapi/getimageevent.php?imgname="+imgname);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep the parser from resolving external entities where supported
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream in = url.openStream();
			Document doc;
			// The finally block closes the stream whether or not parsing throws.
			try {
				doc = db.parse(new InputSource(in));
			} finally {
				in.close();
			}
			doc.getDocumentElement().normalize();
			Node node=doc.getElementsByTagName("image").item(0);
			Element fstElmnt = (Element) node;
			Element idElement=(Element)fstElmnt.getElementsByTagName("image_url").item(0);
			// The URL is the value of the first child node of image_url, which is its text
			// content.
			imgurl=idElement.getChildNodes().item(0).getNodeValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgurl;
	}
	/**
	 * Every menu item, including the home-as-up icon, acts as the back button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;

	}
	@Override
	public void onStart(){
		super.onStart();
		// Analytics activityStart here is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	protected void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Only a running task is cancelled and cleared. A finished one keeps getTask non-null, so
		// onResume does not reload, and a cancelled task skips onPostExecute, leaving the current
		// list in place.
		if(getTask != null && getTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			getTask.cancel(true);
			getTask = null;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// A download cancelled in onPause starts again.
		if(getTask == null){
			getTask=new getEventList();
			getTask.execute();
		}
	}
}
