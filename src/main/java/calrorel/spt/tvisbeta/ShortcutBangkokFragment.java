/*
 * Lists shortcuts near the saved location inside a ShortcutActivity, whose isListScheme flag
 * chooses between two endpoint URLs. onViewCreated wires a pull-to-refresh list and starts a
 * GetShortcutBangkok fetch, and the same fetch runs again on each pull. Each fetch starts a
 * StartAsyncTimeout watcher in onPreExecute and, on success, replaces both bangkokArray and the
 * adapter. Tapping a row hands that shortcut's JSON to ShortcutBangkokDetailActivity. The
 * getShortcutBangkok field must hold the new task before execute() is called, because the watcher
 * is built from it.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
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

public class ShortcutBangkokFragment extends SherlockFragment
{
	private Context mContext;
	private ListView actualListView;
	private PullToRefreshListView mPullRefreshListView;
	private ShortcutBangkokAdapter adap;
	/**
	 * Shortcut rows of the last successful fetch; null until then.
	 */
	private JSONArray bangkokArray;
	private String apiurl;
	private LatLng currentLocation;
	ProgressBar loading_pgb;
	Typeface tf;
	private GetShortcutBangkok getShortcutBangkok;
	private boolean isListScheme = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with the container only to get its layout params; the fragment manager attaches
		// it.
		View v = inflater.inflate(R.layout.template_listview_refreshable, container, false);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		mContext = getActivity();

		// Casts the host activity, so this fragment works only inside ShortcutActivity.
		isListScheme = ((ShortcutActivity) mContext).isListScheme;
		if (isListScheme)
			apiurl = getString(R.string.shortcut_bangkok_all_url);
		else
			apiurl = getString(R.string.shortcut_bangkok_url);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read as floats, with the TVISConfig defaults until a location has been saved.
		double latitude = pref.getFloat(TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		double longitude = pref.getFloat(TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		currentLocation = new LatLng(latitude, longitude);

		loading_pgb = (ProgressBar) view.findViewById(R.id.loading_pgb);

		tf = Typeface.createFromAsset(mContext.getAssets(), getResources().getString(R.string.tvis_font_regular));

		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Assigned before execute() because onPreExecute passes this field to the timeout
				// watcher.
				getShortcutBangkok = new GetShortcutBangkok();
				getShortcutBangkok.execute();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent socialView = new Intent(mContext, ShortcutBangkokDetailActivity.class);
				Bundle b = new Bundle();
				try
				{
					// Data rows start at list position 1, so position 1 maps to index 0; this
					// fragment adds no header of its own.
					b.putString("json", bangkokArray.getJSONObject(position - 1).toString());
					socialView.putExtras(b);
					startActivity(socialView);
				}
				catch (JSONException e)
				{
					TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_setup_model));
					e.printStackTrace();
				}
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		getShortcutBangkok = new GetShortcutBangkok();
		getShortcutBangkok.execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
		// Sets the screen name to the fragment's simple class name before sending the app view, so
		// every resume counts as one screen view.
		easyTracker.set("&cd", getClass().getSimpleName());
		easyTracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Cancels the fetch it watches if that fetch is still pending or running after
	 * download_timeout milliseconds.
	 */
	class StartAsyncTimeout implements Runnable
	{
		Context context;
		/**
		 * Constructed on the UI thread in onPreExecute, so the check runs there although run() is
		 * called from a new Thread.
		 */
		Handler mHandler = new Handler();

		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if (mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING)
				{
					TVISUtils.showToastFromBackground(getActivity(), getString(R.string.cant_connect_timeout));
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
			mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		}

	}

	/**
	 * Loads the shortcut list; success is carried in isOK because the Boolean result is always
	 * null.
	 */
	private class GetShortcutBangkok extends AsyncTask<String, Void, Boolean>
	{

		boolean isOK = false;
		// The fetched shortcuts, handed to bangkokArray on the UI thread with the new adapter.
		JSONArray shortcuts;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			StartAsyncTimeout tm = new StartAsyncTimeout(getShortcutBangkok);
			new Thread(tm).start();
			loading_pgb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// Coordinates are appended with '&' rather than '?', so they follow whatever query
				// the configured endpoint URL already has.
				String url = apiurl + "&latitude=" + currentLocation.latitude + "&longitude=" + currentLocation.longitude;

				Log.v(TVISConfig.debug, url.toString());
				HttpClient httpcliclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpcliclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String result = TVISUtils.convertStreamtoString(instream);

				Log.v(TVISConfig.debug, result);
				JSONObject event = new JSONObject(result);
				// A missing data array throws and is treated like a network failure.
				shortcuts = event.getJSONArray("data");
				instream.close();
				isOK = true;
			}
			catch (Exception e)
			{
				isOK = false;
				// Failure only shows a toast; the fragment stays open and keeps any list it had.
				TVISUtils.showToastFromBackground(getActivity(), getResources().getString(R.string.cant_connect_to_server));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			loading_pgb.setVisibility(View.GONE);
			// On failure the adapter is left as it was.
			if (isOK)
			{
				// Array and adapter change together on the UI thread, so clicks always index the
				// data the list shows.
				bangkokArray = shortcuts;
				adap = new ShortcutBangkokAdapter(mContext, bangkokArray);
				mPullRefreshListView.setAdapter(adap);

				String label = mContext.getString(R.string.tvis_pull_to_refresh);
				mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			}
			// Ends the pull-to-refresh spinner whether or not the fetch succeeded.
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Shows each shortcut's name; position is the data index, one less than the list position the
	 * click handler receives.
	 */
	public class ShortcutBangkokAdapter extends BaseAdapter implements Filterable
	{
		Context context;
		private JSONArray js;
		private LayoutInflater mInflater;

		public ShortcutBangkokAdapter(Context context, JSONArray js)
		{
			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.js = js;
		}

		@Override
		public int getCount()
		{
			return js.length();
		}

		@Override
		public Object getItem(int position)
		{
			// The click handler reads bangkokArray directly, so getItem and getItemId are not used
			// for it.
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

			// New cells look up and style the name view once and keep it in a ViewHolder tag for
			// reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.cell_accessory, null);

				holder = new ViewHolder();

				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_name.setTypeface(tf);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			try
			{
				// Each bind builds a ShortcutBangkok from the row's JSON just to read its name.
				ShortcutBangkok sObj = new ShortcutBangkok(js.getJSONObject(position));
				holder.tv_name.setText(sObj.name);
			}
			catch (JSONException e)
			{
				// On a bad row the exception is only logged, and a recycled cell keeps the name it
				// showed before.
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public Filter getFilter()
		{
			return null;
		}

		class ViewHolder
		{
			TextView tv_name;
		}
	}
}
