/*
 * Shows one category of emergency contacts as a list and lets the user phone any of them. onCreate
 * reads the "json" and "title" extras, parses the string into a JSONArray and hands it to
 * CallListAdapter. The adapter renders each object's "name_th" and "phoneNumber" and attaches a
 * fresh OnCallListener to the row's call area. That listener builds a confirmation dialog from the
 * same object, and the dialog's call button passes the number to onCallPressed, which starts an
 * ACTION_CALL intent with a tel: URI. EasyTracker is started and stopped with the activity's
 * visible lifetime.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class YellowPagesEmergencyDetailActivity extends SherlockListActivity {
	/**
	 * Parsed contact entries from the "json" extra; the adapter reads this same array by list
	 * position.
	 */
	JSONArray roadArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_listview);
		
		
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The starting intent is expected to carry "json", a serialized JSON array of contact
		// objects, and "title", which becomes the action bar title.
		Bundle b = getIntent().getExtras();
		String jsonArray = b.getString("json"); 
		String title = b.getString("title");
		getSupportActionBar().setTitle(title);
		
		// If the string does not parse, the exception is only logged and no adapter is set, so the
		// list shows no rows.
		try {
			roadArray = new JSONArray(jsonArray);
			
			setListAdapter(new CallListAdapter(this, roadArray));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every item selection, including the home icon enabled in onCreate, is treated as Back and
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    onBackPressed();
	    return true;
	}
	
	/**
	 * Tracking start and stop are paired with onStart and onStop, so analytics covers the time the
	 * screen is visible.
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
	 * Row count equals the array length, and each row's id is its position.
	 */
	public class CallListAdapter extends BaseAdapter {

		LayoutInflater layout;
		Activity context;
		public JSONArray js;

		public CallListAdapter(Activity context, JSONArray postJson) {
			super();
			this.context = context;
			this.js = postJson;
			layout = context.getLayoutInflater();
		}

		public int getCount() {
			return js.length();
		}

			public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			TextView tv_title, tv_subtitle;
			LinearLayout toggle_call;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row is inflated only when no recycled view is offered, so the typeface is loaded
			// from assets once per inflated row rather than on every bind.
			if (convertView == null) {
				convertView = layout.inflate(R.layout.cell_emergency_detail, null);
				holder = new ViewHolder();
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
				holder.toggle_call = (LinearLayout) convertView.findViewById(R.id.toggle_call);
				Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.tvis_font_regular));
				holder.tv_subtitle.setTypeface(tf);
				holder.tv_title.setTypeface(tf);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Set data
			try {
				// Text and the click listener are reset on every bind because a recycled row may
				// still hold another entry's values; a missing key is logged and leaves that row's
				// remaining fields as they were.
				JSONObject jObj = js.getJSONObject(position);
				holder.tv_title.setText(jObj.getString("name_th"));
				holder.tv_subtitle.setText(jObj.getString("phoneNumber"));
				holder.toggle_call.setOnClickListener(new OnCallListener(context, jObj));

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}
	
	/**
	 * Bound to one contact object; the font is loaded once at construction, and phone is filled
	 * when the dialog is built, so the call button dials the value read at that moment.
	 */
	public class OnCallListener implements View.OnClickListener {
		private Context mContext;
		private JSONObject mJs;
		private Typeface tf;
		private String phone;
		public OnCallListener(Context context, JSONObject js){
			mContext = context;
			mJs = js;
			tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.tvis_font_regular));
		}
		@Override
		public void onClick(View v) {
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_call);
			
			
			// The header shows "name_th", the outer section is hidden, and the inner section shows
			// "name_en" above the phone number.
			try {
				TextView header_tv = (TextView) dialog.findViewById(R.id.tv_title);
				header_tv.setTypeface(tf);
				header_tv.setText(mJs.getString("name_th"));
				
				phone = mJs.getString("phoneNumber");
				
				LinearLayout bg_out = (LinearLayout) dialog.findViewById(R.id.layout_out);
				bg_out.setVisibility(View.GONE);
				
				TextView tv_title_in = (TextView) dialog.findViewById(R.id.tv_title_in); 
				TextView tv_subtitle_in = (TextView) dialog.findViewById(R.id.tv_subtitle_in);
				
				tv_title_in.setText(mJs.getString("name_en"));
				tv_title_in.setTypeface(tf);
				tv_subtitle_in.setText(phone);
				tv_subtitle_in.setTypeface(tf);
			} catch (JSONException e2) {
				// On a missing key a toast reports the failure, but the buttons are still wired
				// and the dialog is still shown afterwards.
				TVISUtils.showToastFromBackground(YellowPagesEmergencyDetailActivity.this, 
						mContext.getString(R.string.cant_setup_model));
				e2.printStackTrace();
			}
			
			
			
			Button cancel_btn = (Button) dialog.findViewById(R.id.toggle_cancel);
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			ImageView btn_call = (ImageView) dialog.findViewById(R.id.toggle_call);
			btn_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialing is started before the dialog is dismissed.
					onCallPressed(mContext, phone);
					dialog.dismiss();
				}
			});
			
			// Copies the window's current attributes and changes only the size, width matching the
			// parent and height wrapping content, so the dialog spans the screen width.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(lp);

			// From a click callback this already runs on the UI thread, so runOnUiThread shows the
			// dialog at once.
			runOnUiThread(new Runnable(){
				public void run() {
					dialog.show();
				}
			});
		}
		
	}
	
	/**
	 * Writes call flags to the default preferences with commit, which stores them synchronously
	 * before the dialer starts; "last_activity" holds the simple class name of the passed context.
	 */
	public void doCall(Context context, String telnumber) {
		SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edt.putBoolean("callfromTVIS", true);
		edt.putString("last_activity", context.getClass().getSimpleName());
		edt.putBoolean("from_call", true);
		edt.putBoolean("isMicOn", false);
		edt.commit();
		Log.d("last_activity", context.getClass().getSimpleName());
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		String dialString = "tel:" + telnumber;
		callIntent.setData(Uri.parse(dialString));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}
	
	/**
	 * Dials directly without touching preferences; FLAG_ACTIVITY_NEW_TASK lets the intent start
	 * from any Context passed in, not only an Activity.
	 */
	public void onCallPressed(Context context, String dial) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + dial));
		callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callIntent);
	}


}
