/*
 * Shows a pull-to-refresh list of nearby CCTV cameras, fetched as JSON from a server around the
 * location saved in preferences. onCreate reads that location and the stored cache time, then
 * starts GetCCTVTask, and each pull starts a fresh task. On success the task stores the "cctv"
 * array in a field that CCTVAdapter and the row click listener share, then saves the request time
 * in seconds to preferences. StartAsyncTimeout cancels a fetch that is still pending or running
 * after a configured delay. Tapping a row opens the viewer with the whole array and the chosen
 * index.
 */
package calrorel.spt.tvisbeta;

import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;

import calrorel.spt.tvisbeta.model.CCTV;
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

public class CCTVActivity extends SherlockFragmentActivity {
	private Context mContext;
	private PullToRefreshListView mPullRefreshListView;
	SharedPreferences pref;
	SharedPreferences.Editor edt;
    ListView actualListView;
    Typeface tf;
    /**
     * lastRequest is the epoch second of the last successful fetch and is also persisted.
     * new_lastRequest is taken when a task starts and is copied into lastRequest only once that
     * fetch succeeds.
     */
    long lastRequest = 0, new_lastRequest = 0;
    private String cctvurl;
    /**
     * Each successful fetch replaces this array, and both the adapter and the click listener read
     * it, so it must be set before the adapter is attached.
     */
    private JSONArray cctvArray;
    static LatLng currentLocation;
    ProgressDialog progressDialog;
    GetCCTVTask getCCTVTask;
    CCTVAdapter adap;
    int displayType;
    boolean isUseCurrentLocation;
    ProgressBar loading_pgb;
    
    /**
     * Carries the fetch outcome from doInBackground to onPostExecute, because doInBackground
     * returns null rather than a Boolean.
     */
    boolean isGetOK = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview_refreshable);
		
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(getString(R.string.tvis_cctv_title));  
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext = this;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edt = pref.edit();
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		loading_pgb.setVisibility(View.VISIBLE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = mContext.getString(R.string.tvis_pull_to_refresh);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                getCCTVTask = new GetCCTVTask();
                getCCTVTask.execute();
			}
		});
    	actualListView = mPullRefreshListView.getRefreshableView();
    	actualListView.setDividerHeight(0);
    	
    	// A footer row below the cameras opens the full CCTV list. As a footer it is not part of
    	// the adapter's count.
    	View v = getLayoutInflater().inflate(R.layout.cell_cctv_all, null);
    	v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cctv = new Intent(mContext, CCTVListActivity.class);
				startActivity(cctv);
			}
		});
    	actualListView.addFooterView(v);
    	registerForContextMenu(actualListView);
    	tf = Typeface.createFromAsset(getAssets(),  getResources().getString(R.string.tvis_font_regular));
		cctvurl = getString(R.string.cctv_list_url);
		// The coordinates are stored as floats and widened to double here; if they are absent, the
		// TVISConfig defaults are used.
		double latitude = pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		currentLocation = new LatLng(latitude, longitude);
		// This is zero until a fetch has succeeded, so the cache-age check in getView then
		// compares camera times against zero.
		lastRequest = pref.getLong(TVISConfig.pref_cctv_cache_time, 0);
		getCCTVTask = new GetCCTVTask();
		getCCTVTask.execute();
	}
	
	private class GetCCTVTask extends AsyncTask<String, Void, Boolean> 
	{
		@Override
        protected void onPreExecute() 
        {
        	super.onPreExecute();
        	// Seconds rather than milliseconds, to match the unit of each camera's sectime.
        	new_lastRequest = System.currentTimeMillis()/1000;
        	// getCCTVTask already refers to this task here, because callers assign the field
        	// before calling execute.
        	StartAsyncTimeout tm = new StartAsyncTimeout(getCCTVTask);
        	new Thread(tm).start();
        	loading_pgb.setVisibility(View.VISIBLE);
        }
		@Override
        protected Boolean doInBackground(String... params)
        {
			try
			{
				String nimg = Setting.getNumberOfCCTV(mContext);
				String rad = Setting.getRadius(mContext);
				// The query has the form
				// cctvurl?rad=R&nimg=N&lat=LAT&long=LNG&output=json&from=android, with radius and
				// image count taken from Setting.
				String url = cctvurl + "?rad="+rad+"&nimg="+nimg+"&lat=" + currentLocation.latitude + "&long="
						+ currentLocation.longitude + "&output=json&from=android";
				Log.d("url", url.toString());
				HttpClient httpcliclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse response;
				response = httpcliclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String result = TVISUtils.convertStreamtoString(instream);
				// The body must be a JSON object that holds a "cctv" array; any network or parse
				// failure falls into the catch.
				JSONObject event = new JSONObject(result);
				cctvArray = event.getJSONArray("cctv");
				instream.close();
				
				isGetOK = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// On failure a toast is shown and the activity is finished from the background
				// thread.
				TVISUtils.showToastFromBackground(CCTVActivity.this, getResources().getString(R.string.cant_connect_to_server));
				finish();
				isGetOK = false;
			}
			return null;
        }
		@Override
        protected void onPostExecute(Boolean result) 
        {
        	super.onPostExecute(result);
        	loading_pgb.setVisibility(View.GONE);
        	if(isGetOK)
        	{
	        	// Each success builds a new adapter over the new array instead of notifying the
	        	// old one.
	        	adap = new CCTVAdapter(mContext);
	        	String label = mContext.getString(R.string.tvis_pull_to_refresh);
	
	            // Update the LastUpdatedLabel
	            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	            mPullRefreshListView.onRefreshComplete();
	            mPullRefreshListView.setAdapter(adap);
	            mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	            {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
					{
						Intent cctvViewerIntent = new Intent(mContext, CCTVViewerActivity.class);
						Bundle b = new Bundle();
						b.putString("json", cctvArray.toString());
						// Subtracting one turns the clicked list position into an array index, so
						// position 1 opens element 0.
						b.putInt("index", position - 1);
						b.putBoolean("next", true);
						cctvViewerIntent.putExtras(b);
						startActivity(cctvViewerIntent);
					}
				});
	            // The cache time is saved only after a success, so a failed or timed-out fetch
	            // keeps the previous value.
	            lastRequest = new_lastRequest;
	            edt.putLong(TVISConfig.pref_cctv_cache_time, lastRequest);
				edt.commit();
        	}
        }
	}
	/**
	 * Binds each element of cctvArray to a row. getItem, getItemId and getFilter return fixed
	 * placeholders.
	 */
	public class CCTVAdapter extends BaseAdapter implements Filterable {

	    private LayoutInflater mInflater;
	    ImageLoader imageLoader;
	    Context context;

	    public CCTVAdapter(Context context) 
	    {
	        mInflater = LayoutInflater.from(context);
	        this.context = context;
	        imageLoader=new ImageLoader(context.getApplicationContext());
	    }
	    
	    @Override
	    public int getCount() 
	    {
	        return cctvArray.length();
	    }
	    
	    @Override
	    public Object getItem(int position) 
	    {
	        return null;
	    }
	    
	    @Override
	    public long getItemId(int position) 
	    {
	        return 0;
	    }
	    
	    
	    class ViewHolder 
	    {
	        TextView tv_name, tv_distance;
	        ImageView imgv_stream, imgv_thumbnail;
	        RelativeLayout view_bg;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {	    	
	        ViewHolder holder;
	        // Rows are recycled. A row is inflated, its views cached in a ViewHolder and the
	        // typeface applied only when no view is offered for reuse.
	        if (convertView == null) 
	        {
	            convertView = mInflater.inflate(R.layout.cell_cctv, null);
	            holder = new ViewHolder();
	            holder.view_bg = (RelativeLayout) convertView.findViewById(R.id.view_background);
	            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
	            holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
	            holder.imgv_stream = (ImageView) convertView.findViewById(R.id.imgv_stream);
	            holder.imgv_thumbnail = (ImageView) convertView.findViewById(R.id.imgv_thumbnail);
	            
	            holder.tv_name.setTypeface(tf);
	            holder.tv_distance.setTypeface(tf);
	            
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        try
	        {
	        	// Each call parses the JSON element again into a CCTV object.
	        	CCTV cctvObj = new CCTV(cctvArray.getJSONObject(position));
	            holder.tv_name.setText(cctvObj.name);
	            holder.tv_distance.setText(TVISUtils.round(cctvObj.distance,2) + " " + getString(R.string.tvis_kilometer));
	            // Drop cached thumbnails once they are more than five minutes older than the last request
	            if (Math.abs(lastRequest - cctvObj.sectime) > 300) {
	            	imageLoader.clearCache();
	            }
	            // Clearing the image first keeps a recycled row from showing the previous camera's
	            // thumbnail while the new one loads.
	            holder.imgv_thumbnail.setImageDrawable(null);
	            imageLoader.DisplayImage(cctvObj.thumbnail, holder.imgv_thumbnail);
	            if (cctvObj.isStream)
	            	holder.imgv_stream.setVisibility(View.VISIBLE);
	            else
	            	holder.imgv_stream.setVisibility(View.GONE);

	            // Even positions get the plain background and odd positions the highlight, so the
	            // rows alternate.
	            if (position % 2 == 0)
					holder.view_bg.setBackgroundResource(R.drawable.cell_background_style);
				else
					holder.view_bg.setBackgroundResource(R.drawable.cell_background_highlight_style);
	        }
	        catch(JSONException e)
	        {
	        	e.printStackTrace();
	        }
	        return convertView;
	    }
	    
	    @Override
	    public Filter getFilter() 
	    {
	        return null;
	    }
	}
	
	class StartAsyncTimeout implements Runnable 
	{	
		Context context;
		/**
		 * The Handler is created on the thread that constructs this object, which is the UI thread
		 * in onPreExecute. The delayed check therefore runs there, even though run() executes on a
		 * separate thread.
		 */
		Handler mHandler = new Handler();
		AsyncTask<String, Void, Boolean> mAT;
		Runnable runnable = new Runnable() 
		{
			@Override
			public void run() 
			{
			    // Only an unfinished task is cancelled; a task that has already completed is left
			    // alone.
			    if (mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING) 
			    {
			    	TVISUtils.showToastFromBackground(CCTVActivity.this, getString(R.string.cant_connect_timeout));
			    	loading_pgb.setVisibility(View.GONE);
			        mAT.cancel(true);
			    }
			}
		};
		public StartAsyncTimeout(AsyncTask<String, Void, Boolean> at) 
		{
		  mAT = at;
		}
		
		@Override
		public void run() 
		{
			// The delay comes from a string resource that must parse as a long and is taken as
			// milliseconds; a non-numeric value throws NumberFormatException.
			mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item, including the home icon, acts as back.
		onBackPressed();
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking of this activity starts here and is paired with the stop call in
		// onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
