/*
 * Shows a pull-to-refresh list of disasters near the last saved location. onCreate reads the
 * stored coordinates, wires the refresh and row-click listeners and starts the first fetch. Each
 * fetch runs a task from getDisasterService; on success it stores the whole response in
 * disasterResponse and its list in disasters, then sets a new DisasterAdapter. The adapter reads
 * the outer disasters field directly, so it is only set after that field is assigned. Tapping a
 * row hands the full response plus that row's index to DisasterViewerActivity, so the viewer can
 * page through the same list.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import calrorel.spt.tvisbeta.asynctask.AsyncTaskImpl;
import calrorel.spt.tvisbeta.model.Disaster;
import calrorel.spt.tvisbeta.model.LocationObject;
import calrorel.spt.tvisbeta.response.DisasterResponse;
import calrorel.spt.tvisbeta.service.ServiceLocator;
import calrorel.spt.tvisbeta.utils.ImageLoader;

public class DisasterController extends SherlockFragmentActivity {

	private ListView mListView;
	private Context mContext;
	private Typeface tf;
	private DisasterAdapter mAdapter;
	/**
	 * Rows of the latest successful response; DisasterAdapter reads it for its count and for each
	 * row's data, and each successful refresh replaces it.
	 */
	private List<Disaster> disasters;
	private PullToRefreshListView mPullRefreshListView;
	private SharedPreferences pref;

	private AsyncTaskImpl<Void, Void, DisasterResponse> getDisasterTask;
	/**
	 * The whole response is kept so a row click can pass it to the viewer as one serializable
	 * extra.
	 */
	private DisasterResponse disasterResponse;
	/**
	 * Set once in onCreate, so a refresh queries the same point even if the saved location changes
	 * later.
	 */
	private LatLng currentLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview_refreshable);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(getResources().getString(R.string.tvis_disaster_title));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		tf =Typeface.createFromAsset(getAssets(), getResources().getString(R.string.tvis_font_regular));
		
		// The coordinates are saved as floats and widened back to double here; when nothing is
		// saved, the configured defaults are cast to float to match getFloat's signature.
		double latitude=pref.getFloat(TVISConfig.pref_latitude,(float)TVISConfig.tvis_default_latitude);
		double longitude=pref.getFloat(TVISConfig.pref_longitude,(float)TVISConfig.tvis_default_longitude);
		currentLocation=new LatLng(latitude, longitude);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				getDisasterService();
			}
		});
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            	Intent disasterIntent=new Intent(mContext,DisasterViewerActivity.class);
            	disasterIntent.putExtra("data", disasterResponse);
            	// The refreshable list puts a header row before the data rows, so one is
            	// subtracted to get the index in the response's list: the first disaster arrives
            	// as position 1 and is sent as index 0.
            	disasterIntent.putExtra("index", position-1);
            	// true tells the viewer that "data" holds a full response plus an index, not a
            	// single Disaster.
            	disasterIntent.putExtra("next", true);
    			startActivity(disasterIntent);
            }
        });

		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setDividerHeight(0);
		registerForContextMenu(mListView);
		// The first load runs here without the user having to pull.
		getDisasterService();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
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
	
	@Override
	public void onPause(){
		super.onPause();
		getDisasterTask.cancel(true);
	}

	/**
	 * Each call builds a new task and overwrites getDisasterTask, so onPause cancels only the most
	 * recent fetch.
	 */
	private void getDisasterService() {
		getDisasterTask = new AsyncTaskImpl<Void, Void, DisasterResponse>(mContext) {

			@Override
			public DisasterResponse doInBackgroundImpl(Void... params) {
				// Both limit and radius are sent to the service as 0.
				int limit = 0;
				int radius = 0;
				DisasterResponse disasters ;
				try {
					disasters = ServiceLocator.getInstance().getService()
							.getDisasters(currentLocation.latitude, currentLocation.longitude, radius, limit);
				} catch (Exception e) {
					e.printStackTrace();
					disasters = null;
				}
				return disasters;
			}

			@Override
			public void onReceivedResult(DisasterResponse result) {
				if (result != null) {
					disasterResponse=result;
					disasters = result.getDisasters();
					// Each successful fetch builds a new adapter, and with it a new ImageLoader,
					// instead of updating the old one.
					mAdapter = new DisasterAdapter(mContext);
					mListView.setAdapter(mAdapter);
				} else {
					TVISUtils.showToastFromBackground(DisasterController.this, getString(R.string.cant_connect_timeout));
				}
				// A failed or timed-out refresh ends too, so the user can pull again.
				mPullRefreshListView.onRefreshComplete();
			}
		};

		getDisasterTask.execute();
	}

	/**
	 * Builds rows from the outer disasters list and the activity's shared typeface tf.
	 */
	public class DisasterAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		Context context;
		ImageLoader imageLoader;


		/**
		 * The ImageLoader is given the application context rather than the activity.
		 */
		public DisasterAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
			imageLoader = new ImageLoader(context.getApplicationContext());
		}

		@Override
		public int getCount() {
			return disasters.size();
		}

		@Override
		public Object getItem(int position) {
			return "text";
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView imgview;
			TextView textLine;
			TextView dateLine;
			TextView disLine;
			TextView creditTextView;
			ImageView imgv_haveimage;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// A new row is inflated once, its child views are cached in the tag and its typeface
			// is set; a recycled row keeps both, so only its text and images are rewritten below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_socialstate,
						null);
				holder = new ViewHolder();
				holder.imgview = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.textLine = (TextView) convertView
						.findViewById(R.id.event_name);
				holder.dateLine = (TextView) convertView
						.findViewById(R.id.event_time);
				holder.disLine = (TextView) convertView
						.findViewById(R.id.event_dis);
				holder.creditTextView = (TextView) convertView
						.findViewById(R.id.event_credit);
				holder.imgv_haveimage = (ImageView) convertView
						.findViewById(R.id.imgv_haveimage);
				convertView.setTag(holder);
				holder.textLine.setTypeface(tf);
				holder.dateLine.setTypeface(tf);
				holder.disLine.setTypeface(tf);
				holder.creditTextView.setTypeface(tf);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A null entry in the list shows a toast and leaves the screen instead of drawing the
			// row.
			Disaster disasterObject = disasters.get(position);
			if (disasterObject != null) {
				LocationObject disasterLocation = disasterObject.getDisasterLocation();
				holder.dateLine.setText(disasterObject.getDisasterDate());
				holder.textLine.setText(disasterObject.getDisasterDescription());
				holder.creditTextView.setText(disasterObject.getDisasterProvince() + " @"+ disasterObject.getDisasterUser());
				// The distance value is followed by a space and the localized kilometer string.
				holder.disLine.setText(disasterLocation.getLocationDistance()+ " " + getString(R.string.tvis_kilometer));
				imageLoader.DisplayImage(disasterObject.getDisasterIconUrl(),holder.imgview);
				holder.imgview.setBackgroundDrawable(disasterObject.getDisasterViolenceColor());
				// The marker shows only when the disaster has at least one image URL; the GONE
				// branch is needed because a recycled row may still show it from an earlier item.
				if(disasterObject.getDisasterImageUrls().size()>0){
					holder.imgv_haveimage.setVisibility(View.VISIBLE);
				}else{
					holder.imgv_haveimage.setVisibility(View.GONE);
				}
			} else {
				TVISUtils.showToastFromBackground(DisasterController.this, getString(R.string.cant_setup_model));
				onBackPressed();
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}
	}

}
