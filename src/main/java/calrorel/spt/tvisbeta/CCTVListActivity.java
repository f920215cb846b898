/*
 * Shows a searchable, pull-to-refresh list of live traffic cameras and opens the viewer for the
 * one tapped. On create and on each pull, GetCCTVListTask asks the server which camera IDs are
 * alive and keeps only the matching entries of the camera data stored in preferences, writing them
 * to the shared cctvArray. When the fetch succeeds, onPostExecute passes that array to
 * prepareAdapter, which builds a new CCTVAdapter and sends item clicks to CCTVViewerActivity.
 * Search results are built from cctvArray by name and shown through the same prepareAdapter call,
 * and collapsing the search view shows the full array again. A StartAsyncTimeout started with each
 * task cancels it if it is still pending or running after the configured delay.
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
import android.view.inputmethod.InputMethodManager;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;

import calrorel.spt.tvisbeta.model.CCTV;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCTVListActivity extends SherlockFragmentActivity implements MenuItem.OnActionExpandListener{
	
	/**
	 * Holds the live cameras from the last fetch; doInBackground replaces it, and search and
	 * collapse read it.
	 */
	private JSONArray cctvArray=new JSONArray();
	private String cctvurl;
	static LatLng currentLocation;
	SharedPreferences pref;
	SharedPreferences.Editor edt;
	ProgressDialog progressDialog;
	CCTVAdapter adap;
	Typeface tf;
	/**
	 * Set by doInBackground and read by onPostExecute to decide whether to rebuild the list; this
	 * flag, not the task result, carries success.
	 */
	boolean isGetOK=false;
	/**
	 * Points to the newest task; onPreExecute hands this field's value to StartAsyncTimeout, so it
	 * must be assigned before execute is called.
	 */
	GetCCTVListTask getCCTVListTask;
	ProgressBar loading_pgb;
	private PullToRefreshListView mPullRefreshListView;
	ListView actualListView;
	private Context mContext;
 	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.template_listview_refreshable);
	    
	    getSupportActionBar().setIcon(R.drawable.home_luncher);
	    getSupportActionBar().setTitle(getString(R.string.tvis_cctv_title));
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mContext=this;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edt = pref.edit();
	    
		loading_pgb=(ProgressBar) findViewById(R.id.loading_pgb);
		loading_pgb.setVisibility(View.VISIBLE);
	  	
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Each pull starts a new task object, since an AsyncTask instance can be executed only
		// once.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getCCTVListTask=new GetCCTVListTask();
				getCCTVListTask.execute();
	        	 
			}
		});
		
		
		actualListView = mPullRefreshListView.getRefreshableView();
		
		// Need to use the Actual ListView when registering for Context Menu
		registerForContextMenu(actualListView);
	    
	    tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.tvis_font_regular));
		cctvurl=getString(R.string.cctv_map_url);
       
		// Uses the last stored position, or the configured default when none is stored; the values
		// are kept as floats and widened back to double.
		double latitude=pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude=pref.getFloat(TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		currentLocation=new LatLng(latitude, longitude);
		
	 	// load the list of live cameras
		getCCTVListTask=new GetCCTVListTask();
		getCCTVListTask.execute();
	    
	}
	
	   @Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    	getSupportMenuInflater().inflate(R.menu.menu_search, menu);
		    	MenuItem mi=menu.findItem(R.id.baritem_search);
		    	mi.setOnActionExpandListener(this);
		    	final SearchView mSearchView = (SearchView) mi.getActionView();
		    	mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					// Searches only on submit, not while typing: it hides the keyboard, then
					// filters and shows the matches. Returning false leaves the SearchView's
					// default submit handling in place.
					@Override
					public boolean onQueryTextSubmit(String query) {
						InputMethodManager inputManager = (InputMethodManager)
		                getSystemService(Context.INPUT_METHOD_SERVICE); 
		                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                mSearchView.clearFocus();
						
		                // Filters the full cctvArray rather than the list on screen, so each query
		                // starts again from every live camera.
		                JSONArray result=searchCCTVList(query, cctvArray);
						prepareAdapter(result);
					 
						return false;
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						 
						return false;
					}
				});
				
				
				return true;
		    }

		    @Override
		    public boolean onMenuItemActionExpand(MenuItem item) {
		        return true;
		    }

		    /**
		     * Collapsing the search action view puts the full unfiltered list back.
		     */
		    @Override
		    public boolean onMenuItemActionCollapse(MenuItem item) {
		     
		    	prepareAdapter(cctvArray);
		        return true;
		    }
		    
		    @Override
			public boolean onOptionsItemSelected(MenuItem menuItem) {
				// The search item is left to its action view; any other item, including the
				// home/up icon, acts as a back press.
				switch (menuItem.getItemId()) {
				
				case R.id.baritem_search:
					break;

				default:
					onBackPressed();
				}
		    	return super.onOptionsItemSelected(menuItem);
		    	
			}
		    
	

		    @Override
			public void onStart() {
				
				super.onStart();
				EasyTracker.getInstance(this).activityStart(this);
			}
			@Override
			protected void onStop() {
				
				super.onStop();
				
				EasyTracker.getInstance(this).activityStop(this);
			}

	  /**
	   * Replaces the list's adapter with one over js and ends any pull-refresh in progress. The
	   * click listener captures js, so the viewer receives exactly the array on screen, filtered
	   * or not, and the index it gets is relative to that array.
	   */
	  private void prepareAdapter(final JSONArray js) {
	 	   adap=new CCTVAdapter(mContext, js);
	 	   String label = mContext.getString(R.string.tvis_pull_to_refresh);
	       mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	       mPullRefreshListView.onRefreshComplete();
	 	   mPullRefreshListView.setAdapter(adap);
	 	 
	 	  mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					Intent cctvViewerIntent=new Intent(mContext, CCTVViewerActivity.class);
					Bundle b=new Bundle();
					b.putString("json",js.toString());
					// For example, a click at position 3 opens index 2 of js.
					b.putInt("index", position-1);   //begin at 1
					// True lets the viewer swipe to neighbouring entries of js.
					b.putBoolean("next", true);
					cctvViewerIntent.putExtras(b);
					startActivity(cctvViewerIntent);
				}
			});
		
	 }
	    
	    /**
	     * Shows one row per entry of js with the camera name, plus a stream icon for stream
	     * cameras. getItem returns null and getItemId returns 0, so the click handler works from
	     * the position alone.
	     */
	    public class CCTVAdapter extends BaseAdapter implements Filterable {
		   	 private JSONArray js;
			    private LayoutInflater mInflater;
			    
			    public CCTVAdapter(Context context,JSONArray js){
			    	mInflater = LayoutInflater.from(context); 
			    	this.js=js;
			    }

				@Override
				public int getCount() {
				
					return js.length();
				}

				@Override
				public Object getItem(int position) {
					 
					return null;
				}

				@Override
				public long getItemId(int position) {
					
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ViewHolder holder;
					// Inflates a row only when no recycled view is given; the ViewHolder stored as
					// the view's tag avoids repeating the findViewById lookups.
					if (convertView == null){
						convertView = mInflater.inflate(R.layout.cell_cctvlist, null);
						holder = new ViewHolder();
						holder.view_bg = (RelativeLayout) convertView.findViewById(R.id.view_background);
						holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
						holder.imgv_stream = (ImageView)convertView.findViewById(R.id.imgv_stream);
						
						holder.tv_name.setTypeface(tf);
						convertView.setTag(holder);
					} else {
						holder=(ViewHolder) convertView.getTag();
					}
					// Each call parses a CCTV from the raw JSON; on a JSONException the row keeps
					// whatever text a recycled view already showed.
					try {

						CCTV cctvObj = new CCTV(js.getJSONObject(position));
						holder.tv_name.setText(cctvObj.name);
						if(cctvObj.isStream){
							holder.imgv_stream.setVisibility(View.VISIBLE);
						}else{
							holder.imgv_stream.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					return convertView;
				}
				
				class ViewHolder {
					TextView tv_name;
					ImageView imgv_stream;
					RelativeLayout view_bg;
	            }

				@Override
				public Filter getFilter() {
					return null;
				}
			}
	    

	    /**
	     * Fetches the live-camera status; doInBackground runs off the main thread, while
	     * onPreExecute and onPostExecute run on it.
	     */
	    private class GetCCTVListTask extends AsyncTask<String, Void, Boolean>{

			@Override
			protected void onPreExecute() {
			 
				super.onPreExecute();

				//set timeout
				StartAsyncTimeout tm= new StartAsyncTimeout(getCCTVListTask);
				// The thread only posts a delayed check to the Handler, which was created here on
				// the main thread, so the check itself runs on the main thread.
				new Thread(tm).start();
				loading_pgb.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(String... params) {

				
				String url;
				try {
					
					// The status call is made against the base URL taken from resources.
					url=cctvurl+"?method=cctv.status";
					
					Log.d("url", url.toString());
					HttpClient httpcliclient = new DefaultHttpClient();
					
					HttpGet httpget = new HttpGet(url);
					HttpResponse response=httpcliclient.execute(httpget);
					HttpEntity entity=response.getEntity();
					
					InputStream instream;
					instream = entity.getContent();
					String result=TVISUtils.convertStreamtoString(instream);
				    JSONObject statusObject=new JSONObject(result);
						
					instream.close();

					// Any status other than success ends the task with isGetOK false and leaves
					// cctvArray as it was.
					if (statusObject.getString("status").equalsIgnoreCase("success")) {

						// The stored data and camera ID arrays are parallel: data entry i belongs
						// to ID i.
						JSONArray cctvDataArray=new JSONArray(pref.getString(TVISConfig.pref_cctv_data, ""));
						JSONArray cctvCamIdArray=new JSONArray(pref.getString(TVISConfig.pref_cctv_camid, ""));
						JSONArray aliveArray=statusObject.getJSONArray("alive");
						
						 cctvArray = new JSONArray();
						JSONObject jso = null;

						// Keeps the stored order and takes each ID that appears in the alive list;
						// for example, IDs [a,b,c] with alive [c,a] yield data entries 0 and 2. An
						// ID listed twice in alive is added twice.
						for(int i=0;i<cctvCamIdArray.length();i++){
							for(int j=0;j<aliveArray.length();j++){
								if(cctvCamIdArray.getString(i).equals(aliveArray.getString(j))){
									jso = cctvDataArray.getJSONObject(i);
									cctvArray.put(jso);
								}
							}
						}

					} else{
						
						isGetOK=false;
						return false; // error
					}
					isGetOK=true;
					
				} catch (Exception e) {
					// Any failure, whether network or JSON, shows a toast and closes the activity.
					e.printStackTrace();
					TVISUtils.showToastFromBackground(CCTVListActivity.this, 
							CCTVListActivity.this.getResources().getString(R.string.cant_connect_to_server));
					CCTVListActivity.this.finish();
					isGetOK=false;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				 
				loading_pgb.setVisibility(View.GONE);
				// Only a successful fetch rebuilds the list; on failure, any list already shown
				// stays.
				if(isGetOK){
					prepareAdapter(cctvArray);
				}
				 
			    
			}
		}

	    
	    /**
	     * Returns, in their original order, the entries of js whose name contains str, matched
	     * case-sensitively; for example, "Rama" matches "Rama IV" but not "rama". A JSONException
	     * stops the scan and returns the matches found so far.
	     */
	    public JSONArray searchCCTVList(String str,JSONArray js){
		   	 
			   JSONArray result=new JSONArray();
			   try {
				   
					Log.d(TVISConfig.debug, "Search for keywork \""+str+"\"");
					
					for(int i=0;i<js.length();i++) {
					    JSONObject jsObj = js.getJSONObject(i);
					    if(jsObj.getString("name").contains(str)) {
					    	result.put(jsObj);
					     }
					  }
		 
				}catch(JSONException e){
					e.printStackTrace();
				}
			 return result;
		   }
		   
		   
	    /**
	     * Cancels a task that has not finished after the download_timeout resource, read as
	     * milliseconds. run posts the check to mHandler, which is bound to the thread that built
	     * this object.
	     */
	    class StartAsyncTimeout implements Runnable {
			    
			   Handler mHandler = new Handler();
			   AsyncTask<String, Void, Boolean> mAT;
			   Context context;
			   Runnable runnable=new Runnable() {
					@Override
					public void run() {
						// A finished task is left alone. A cancelled task does not reach
						// onPostExecute, so the spinner is hidden here instead.
						if ( mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus()== AsyncTask.Status.PENDING ){
							TVISUtils.showToastFromBackground(CCTVListActivity.this, getString(R.string.cant_connect_timeout));
							loading_pgb.setVisibility(View.GONE);
							mAT.cancel(true); //If the task has already started, then the mayInterruptIfRunning parameter determines whether the thread executing this task should be interrupted in an attempt to stop the task.
							return;
						}
					}
				};
		    
		    public StartAsyncTimeout(AsyncTask<String,Void,Boolean> at) {
		        mAT = at;
		    }
		    @Override
		    public void run() {
		        mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		    }
			}  
	    
}
