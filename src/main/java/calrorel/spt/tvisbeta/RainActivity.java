/*
 * Shows a rain map web page in a WebView for the saved latitude and longitude, or closes itself
 * with a toast when there is no connection. The coordinates come from the default shared
 * preferences, falling back to TVISConfig defaults, and are appended as query parameters to a base
 * URL from resources. An image opens RainReviewActivity, and onStart/onStop report the screen to
 * EasyTracker analytics.
 */
package calrorel.spt.tvisbeta;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import calrorel.spt.tvisbeta.utils.InternetStatus;

@SuppressLint("SetJavaScriptEnabled")
public class RainActivity extends SherlockFragmentActivity {

	WebView mWebView;
	String url;
	double lat,lon;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rain);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_rain_title);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Coordinates are stored as floats, so the double defaults are narrowed to float before
		// being widened back to double.
		lat = PreferenceManager.getDefaultSharedPreferences(this).getFloat(
				TVISConfig.pref_latitude, (float) TVISConfig.tvis_default_latitude);
		lon = PreferenceManager.getDefaultSharedPreferences(this).getFloat(
				TVISConfig.pref_longitude, (float) TVISConfig.tvis_default_longitude);
		
		// For lat 13.75 and lon 100.5 this gives the base URL +
		// "?lat=13.75&lon=100.5&from=android".
		url = getResources().getString(R.string.rain_map_url) + "?lat=" + lat + "&lon=" + lon + "&from=android";
		mWebView = (WebView)findViewById(R.id.webview_rain);
		mWebView.getSettings().setJavaScriptEnabled(true);
		if (InternetStatus.isOnline(this)) {
			mWebView.loadUrl(url);
			// Set after loadUrl; from then on, links followed in the page stay inside this
			// WebView.
			mWebView.setWebViewClient(new HelloWebViewClient());
		} else {
			// finish() only schedules the close, so onCreate goes on to show the toast and attach
			// the image's click listener.
			RainActivity.this.finish();
			TVISUtils.showToastFromBackground(RainActivity.this,
					getResources()
							.getString(R.string.cant_connect_to_server));
		}
		
		ImageView imgv_rain_gif = (ImageView)findViewById(R.id.imgv_rain_gif);
		imgv_rain_gif.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent rainreview = new Intent(RainActivity.this, RainReviewActivity.class);
				RainActivity.this.startActivity(rainreview);
				
			}
		});
	}

	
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


	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		// Every action-bar item, including home/up, acts as Back.
		onBackPressed();
		return true;
	}
	
	/**
	 * Returning true after loading the URL itself keeps each navigation inside the WebView.
	 */
	private class HelloWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        view.loadUrl(url);
	        return true;
	    }
	}

	
}
