/*
 * Shows a menu of six buttons, each opening a map-related screen. All six buttons share one
 * regular font loaded from the app's assets. Each click checks InternetStatus.isOnline at that
 * moment. When online it starts the target activity, passing extras where that screen needs them;
 * otherwise it shows the please-connect toast through TVISUtils. onStart and onStop report the
 * screen's visible time to EasyTracker.
 */
package calrorel.spt.tvisbeta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import calrorel.spt.tvisbeta.utils.InternetStatus;

public class MapMenuActivity extends SherlockFragmentActivity {

	/**
	 * Set to this activity in onCreate so the anonymous click listeners can build intents and
	 * check connectivity without qualifying the outer class.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_menu);
		mContext = this;

		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(
				getString(R.string.tvis_map_menu_title));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Loaded once from the asset path named by a string resource and reused for all six
		// buttons.
		Typeface tf = Typeface.createFromAsset(getAssets(), getResources()
				.getString(R.string.tvis_font_regular));

		Button btn_rain = (Button) findViewById(R.id.btn_rain);
		btn_rain.setTypeface(tf);
		btn_rain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked on each click rather than once at creation, so a button
				// works again as soon as the device comes back online.
				if (InternetStatus.isOnline(mContext)) {
					startActivity(new Intent(mContext, RainActivity.class));
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_social = (Button) findViewById(R.id.btn_social);
		btn_social.setTypeface(tf);
		btn_social.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(mContext)) {
					// Social and state both open SocialStateActivity. They differ only in the
					// "text" title and the "listurl" resource, and both set "listscheme" to false.
					Intent social = new Intent(mContext,
							SocialStateActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", false);
					b.putString("text", getResources().getString(
							R.string.tvis_social_title));
					b.putString("listurl",
							getResources().getString(R.string.social_list_url));
					social.putExtras(b);
					startActivity(social);
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_cctv = (Button) findViewById(R.id.btn_cctv);
		btn_cctv.setTypeface(tf);
		btn_cctv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(mContext)) {
					Intent cctv = new Intent(mContext, CCTVActivity.class);
					startActivity(cctv);
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_traffic = (Button) findViewById(R.id.btn_traffic);
		btn_traffic.setTypeface(tf);
		btn_traffic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(mContext)) {
					// Traffic and shortcut pass only the "listscheme" flag, set to false, with no
					// title or URL.
					Intent traffic = new Intent(mContext, TrafficActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", false);
					traffic.putExtras(b);
					startActivity(traffic);
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_state = (Button) findViewById(R.id.btn_state);
		btn_state.setTypeface(tf);
		btn_state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(mContext)) {
					Intent state = new Intent(mContext,
							SocialStateActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", false);
					b.putString("text", getResources().getString(
							R.string.tvis_state_title));
					b.putString("listurl",
							getResources().getString(R.string.state_url));
					state.putExtras(b);
					startActivity(state);
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

		Button btn_s = (Button) findViewById(R.id.btn_shortcut);
		btn_s.setTypeface(tf);
		btn_s.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InternetStatus.isOnline(mContext)) {
					Intent shortcut = new Intent(mContext, ShortcutActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("listscheme", false);
					shortcut.putExtras(b);
					startActivity(shortcut);
				} else {
					TVISUtils.showToastFromBackground(MapMenuActivity.this,
							getString(R.string.please_connect));
				}
			}
		});

	}

	/**
	 * Every menu item, including the home/up icon, acts as back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The activityStart here is paired with activityStop in onStop, so tracking covers exactly
		// the period the screen is started.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
