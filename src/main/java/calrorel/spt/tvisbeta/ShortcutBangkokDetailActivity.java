/*
 * Shows the detail of one shortcut: the model passed in the "json" extra names the action bar and
 * supplies a thumbnail for a list header, and a background request fills the list below with its
 * routes. onCreate starts two AsyncTasks: GetImageTask for the header image and getShortcutId for
 * the routes. Each getShortcutId run also starts a StartAsyncTimeout, which cancels the run if it
 * is still going after the configured delay. The getTask field ties these together: it must hold
 * the current task before execute() is called, onPause cancels and clears it, and onResume starts
 * a fresh one when it is null. Rows open either the full image or a route screen.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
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

import calrorel.spt.tvisbeta.model.ShortcutBangkok;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutBangkokDetailActivity extends SherlockFragmentActivity
{
	private Context mContext;
	private ListView actualListView;
	private ImageView imgv_shortcut;
	SharedPreferences pref;
	SharedPreferences.Editor edt;
	private ShortcutBangkokAdapter adap;
	/**
	 * Route rows from the last successful fetch; null until then, and the click handler indexes it
	 * directly.
	 */
	private JSONArray bangkokDetailArray;
	private ShortcutBangkok bkkModel;
	/**
	 * Success flag written by getShortcutId.doInBackground and read in its onPostExecute; every
	 * run of the task shares it.
	 */
	boolean isGetOK = false;
	private String apiurl;
	/**
	 * Static, so all instances of this activity share one value; each onCreate overwrites it from
	 * preferences.
	 */
	private static LatLng currentLocation;
	ProgressBar loading_pgb;
	Typeface tf;
	/**
	 * The fetch in progress, or null after onPause cancelled it; onResume uses null as its cue to
	 * fetch again.
	 */
	getShortcutId getTask;
	private PullToRefreshListView mPullRefreshListView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.template_listview_refreshable);

		Bundle b = getIntent().getExtras();
		JSONObject model = new JSONObject();
		try
		{
			// If the extra fails to parse, a toast is shown and the model is built from the empty
			// object created above.
			model = new JSONObject(b.getString("json"));
		}
		catch (JSONException e)
		{
			TVISUtils.showToastFromBackground(this, getString(R.string.cant_setup_model));
			e.printStackTrace();
		}
		bkkModel = new ShortcutBangkok(model);

		// Set up action bar.
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(bkkModel.name);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;

		apiurl = getString(R.string.shortcut_bangkok_detail_url);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		edt = pref.edit();

		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);

		tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.tvis_font_regular));

		// Coordinates are stored as floats in preferences, so they come back with float precision,
		// widened to double; the TVISConfig defaults apply until a location has been saved.
		double latitude = pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		currentLocation = new LatLng(latitude, longitude);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Replaces getTask before execute(), because onPreExecute hands this field to the
				// timeout watcher.
				getTask = new getShortcutId();
				getTask.execute();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Position 1 is the image header added below; data rows follow it.
				if (position == 1)
				{
					Intent viewZoomImg = new Intent(mContext, ShortcutImageViewerActivity.class);
					Bundle b = new Bundle();
					b.putString("url", bkkModel.image);
					b.putInt("res", 0);
					viewZoomImg.putExtras(b);
					startActivity(viewZoomImg);
				}
				else
				{
					Intent route = new Intent(mContext, ShortcutBangkokRouteActivity.class);
					Bundle b = new Bundle();
					try
					{
						// Data rows start at list position 2, so position 2 maps to index 0 and
						// position 5 to index 3; position 0 gives index -2, which getJSONObject
						// rejects with the JSONException handled below.
						b.putString("json", bangkokDetailArray.getJSONObject(position - 2).toString());
						route.putExtras(b);
						startActivity(route);
					}
					catch (JSONException e)
					{
						TVISUtils.showToastFromBackground(ShortcutBangkokDetailActivity.this, getString(R.string.cant_setup_model));
					}
				}
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setDividerHeight(0);
		registerForContextMenu(actualListView);

		// header
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with the list as parent only to get its layout params; addHeaderView attaches
		// it.
		View header = inflater.inflate(R.layout.cell_shortcut_header, actualListView, false);

		imgv_shortcut = (ImageView) header.findViewById(R.id.imgv_shortcut);
		TextView title_header = (TextView) header.findViewById(R.id.tv_title_header);
		title_header.setTypeface(tf);

		// Added before any adapter is set, which ListView requires on older Android versions; it
		// becomes the row at position 1 that the click handler checks.
		actualListView.addHeaderView(header);

		GetImageTask getImageTask = new GetImageTask();
		getImageTask.execute(bkkModel.thumbnail);

		// Assigned before execute() for the same reason as in onRefresh.
		getTask = new getShortcutId();
		getTask.execute();

	}

	/**
	 * Every menu item, including the home/up button, goes back, and returning true marks it
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Handle presses on the action bar items

		onBackPressed();

		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reports the activity start and stop to Google Analytics.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only a task that is still running is cancelled; a finished task stays in getTask, so
		// onResume won't fetch again.
		if (getTask != null && getTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			getTask.cancel(true);
			getTask = null;
		}
	}

	/**
	 * On first launch getTask is already set by onCreate, so this doesn't start a second fetch.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// A fetch cancelled in onPause starts again, so the list still loads.
		if (getTask == null)
		{
			getTask = new getShortcutId();
			getTask.execute();
		}
	}

	/**
	 * Loads the header image off the UI thread; the drawable travels in a field because the
	 * Boolean result is always null.
	 */
	class GetImageTask extends AsyncTask<String, Void, Boolean>
	{
		Drawable image;

		@Override
		protected Boolean doInBackground(String... params)
		{
			image = TVISUtils.ImageOperations(mContext, params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A null drawable leaves the header image as the layout defines it.
			if (image != null)
				imgv_shortcut.setImageDrawable(image);
			super.onPostExecute(result);
		}
	}

	/**
	 * Binds the fetched route rows; position here is the index into js, two less than the list
	 * position the click handler sees.
	 */
	public class ShortcutBangkokAdapter extends BaseAdapter implements Filterable
	{
		private JSONArray js;
		private LayoutInflater mInflater;

		public ShortcutBangkokAdapter(Context context, JSONArray js)
		{
			mInflater = LayoutInflater.from(context);
			this.js = js;
		}

		@Override
		public int getCount()
		{
			// Counts data rows only; the header rows are not part of this adapter.
			return js.length();
		}

		@Override
		public Object getItem(int position)
		{
			// Clicks read bangkokDetailArray directly, so nothing here relies on getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// A fresh cell has its child views looked up once and kept in a ViewHolder tag;
			// recycled cells reuse that holder.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.cell_shortcut_bangkok_detail, null);

				holder = new ViewHolder();

				holder.view_bg = (RelativeLayout) convertView.findViewById(R.id.view_background);
				holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.toggle_route = (LinearLayout) convertView.findViewById(R.id.toggle_route);

				convertView.setTag(holder);
				// The font is set only when the cell is created, since recycled cells keep it.
				holder.tv_title.setTypeface(tf);
				holder.tv_subtitle.setTypeface(tf);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			try
			{
				JSONObject jsObj = js.getJSONObject(position);
				holder.tv_number.setText(jsObj.getString("numsort"));
				holder.tv_title.setText(jsObj.getString("name_main") + " - " + jsObj.getString("name_minor"));
				
				// The distance arrives as a string and is parsed before TVISUtils.round, so a
				// non-numeric value throws NumberFormatException.
				float distance = Float.parseFloat(jsObj.getString("distants"));
				holder.tv_subtitle.setText(String.valueOf(TVISUtils.round(distance, 2)) + " " + getString(R.string.tvis_kilometer));
			}
			catch (JSONException | NumberFormatException e)
			{
				// Any missing or malformed field shows a toast and backs out of the screen.
				e.printStackTrace();
				TVISUtils.showToastFromBackground(ShortcutBangkokDetailActivity.this, getString(R.string.cant_setup_model));
				onBackPressed();
			}

			// Rows alternate backgrounds by data index: 0, 2, 4 plain; 1, 3, 5 highlighted.
			if (position % 2 == 0)
				holder.view_bg.setBackgroundResource(R.drawable.cell_background_style);
			else
				holder.view_bg.setBackgroundResource(R.drawable.cell_background_highlight_style);

			return convertView;
		}

		@Override
		public Filter getFilter()
		{
			return null;
		}

		class ViewHolder
		{
			TextView tv_number;
			TextView tv_title;
			TextView tv_subtitle;
			RelativeLayout view_bg;
			LinearLayout toggle_route;
		}
	}

	/**
	 * Watches one fetch and gives up on it after the delay from download_timeout, read as
	 * milliseconds by postDelayed.
	 */
	class StartAsyncTimeout implements Runnable
	{
		Context context;
		/**
		 * Created when the watcher is constructed in onPreExecute on the UI thread, so the delayed
		 * check runs on the UI thread even though run() is called from a new Thread.
		 */
		Handler mHandler = new Handler();

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// PENDING is checked too, so a task that has not started running by the deadline
				// is also cancelled.
				if (mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING)
				{
					TVISUtils.showToastFromBackground(ShortcutBangkokDetailActivity.this, getString(R.string.cant_connect_timeout));
					loading_pgb.setVisibility(View.GONE);
					// A cancelled task skips onPostExecute, so a pull-to-refresh is ended here.
					mPullRefreshListView.onRefreshComplete();
					mAT.cancel(true);
				}
			}
		};

		AsyncTask<String, Void, Boolean> mAT;

		public StartAsyncTimeout(AsyncTask<String, Void, Boolean> at)
		{
			mAT = at;
		}

		public void run()
		{
			// The resource is a decimal string; a non-numeric value makes parseLong throw on the
			// watcher thread.
			mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		}

	}

	/**
	 * Fetches the routes for this shortcut near the saved location; the Boolean result is unused,
	 * and success is signalled through isGetOK.
	 */
	private class getShortcutId extends AsyncTask<String, Void, Boolean>
	{
		// The fetched routes, handed to bangkokDetailArray on the UI thread with the new adapter.
		JSONArray routes;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// getTask must already refer to this task here, which is why callers assign it before
			// execute().
			StartAsyncTimeout tm = new StartAsyncTimeout(getTask);
			new Thread(tm).start();
			loading_pgb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// The query carries the saved coordinates, the model's Id under the image
				// parameter, and output=json.
				String url = apiurl + "?latitude=" + currentLocation.latitude + "&longitude=" + currentLocation.longitude + "&image="
						+ bkkModel.Id + "&output=json";

				Log.d("url", url.toString());
				HttpClient httpcliclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpcliclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String result = TVISUtils.convertStreamtoString(instream);

				JSONObject event = new JSONObject(result);
				// A response without a data array throws here and is handled like a network
				// failure.
				routes = event.getJSONArray("data");
				instream.close();
				isGetOK = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				TVISUtils.showToastFromBackground(ShortcutBangkokDetailActivity.this, getResources().getString(
						R.string.cant_connect_to_server));
				// On any failure the activity is finished after the toast.
				ShortcutBangkokDetailActivity.this.finish();
				isGetOK = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			loading_pgb.setVisibility(View.GONE);

			// routes reaches bangkokDetailArray only here, on the UI thread, so the click handler
			// and the adapter switch to the new data together.
			if (isGetOK)
			{
				bangkokDetailArray = routes;
				adap = new ShortcutBangkokAdapter(mContext, bangkokDetailArray);
				actualListView.setAdapter(adap);

				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				mPullRefreshListView.onRefreshComplete();
			}

		}

	}

}
