/*
 * Downloads an animated GIF from a URL in resources, decodes it in the background and shows it in
 * a GifDecoderView inside a frame, then hides the progress bar and credit image. When online,
 * onCreate starts getThread, which cancels any unfinished earlier GetTask, runs a new one, waits
 * up to 45 seconds, then posts an empty message to MyHandler. GetTask fills the static decoder
 * through downloadUrl, and the static flag isISnotnull tells the handler whether to swap in a new
 * view. Views, decoder, task and flag are static, so every instance of the activity shares them.
 */
package calrorel.spt.tvisbeta;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import calrorel.spt.tvisbeta.utils.GifDecoder;
import calrorel.spt.tvisbeta.utils.GifDecoderView;
import calrorel.spt.tvisbeta.utils.InternetStatus;

public class RainReviewActivity extends SherlockFragmentActivity {

	/**
	 * Static so MyHandler, a static class, can reach the views directly; its weak reference is
	 * used only as a Context.
	 */
	private static ProgressBar loading_pgb;
	private static GifDecoderView viewGif;
	private static ImageView imgv_credit;
	static GetTask getTask; 
	String imageURL;
	static getThread get;
	static GifDecoder mGifDecoder ;
	/**
	 * Set true when downloadUrl opens a stream, false when it fails or when the wait in getThread
	 * throws; GetTask and MyHandler both read it.
	 */
	static boolean isISnotnull = false;
	MyHandler mHandler;
	InputStream stream_img;
	static FrameLayout viewGIFframe;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rain_review);
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(R.string.tvis_rain_title);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		imageURL = this.getResources().getString(R.string.rain_animation_url);
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		viewGIFframe = (FrameLayout) findViewById(R.id.framelayout);
		imgv_credit = (ImageView) findViewById(R.id.imgv_credit);
		loading_pgb.setVisibility(View.VISIBLE);
		// Created on the main thread, so handleMessage runs on the UI thread and may touch the
		// views.
		mHandler = new MyHandler(RainReviewActivity.this);
		
		if (InternetStatus.isOnline(this)) {
			
			get = new getThread();
			get.start();
			
		} else {
			finish();
			TVISUtils
					.showToastFromBackground(
							RainReviewActivity.this,
							getResources().getString(
									R.string.cant_connect_to_server));
		}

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
		onBackPressed();
		return true;
	}

	/**
	 * Returns the open response stream, or null after an IOException; timeouts are 10 s for reads
	 * and 15 s for connecting. The connection is left open because GetTask reads the stream
	 * afterwards.
	 */
	private InputStream downloadUrl(String strUrl) {

		InputStream is = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);

			conn.connect();
			is = conn.getInputStream();

			if(is != null){
				isISnotnull = true;
			}
			
		} catch (IOException e) {
			isISnotnull = false;
			e.printStackTrace();
		}
		return is;
	}

	private class GetTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
				
			// Download and decode both run on the AsyncTask's background thread, not on getThread
			// or the UI thread.
			stream_img = downloadUrl(imageURL);
			
			if(isISnotnull){
				mGifDecoder = null;
				// Each run makes a fresh decoder and replaces the shared one that MyHandler hands
				// to the new view.
				mGifDecoder = new GifDecoder();
				mGifDecoder.read(stream_img);
			}
	
			return null;
		}

		

		
	}
	
	/**
	 * The message content is ignored; any message triggers the update.
	 */
	static class MyHandler extends Handler {
		WeakReference<RainReviewActivity> mRain;
		 
		  public MyHandler(RainReviewActivity aRain) {
			  mRain = new WeakReference<RainReviewActivity>(aRain);
		  }
		 
		  @Override
		  public void handleMessage(Message msg) {

		    if(isISnotnull){
		    	viewGIFframe.removeView(viewGif);
		    	viewGif = new GifDecoderView(mRain.get(), mGifDecoder);
		    	viewGIFframe.addView(viewGif);
		    }
			// Progress bar and credit image are hidden whether or not a GIF was decoded.
			loading_pgb.setVisibility(View.GONE);
			imgv_credit.setVisibility(View.GONE);
		  }
		 }
	
	private class getThread extends Thread{
		@Override
		public void run() {
			// Looper.loop is never called, so run ends right after sending the message.
			Looper.prepare();

			try {
				// An earlier task still running is cancelled, interrupting it if needed, before
				// the shared decoder is rebuilt.
				if (getTask != null)
					if (getTask.getStatus() != AsyncTask.Status.FINISHED) {
						getTask.cancel(true);
					}

				getTask = new GetTask();
				getTask.execute();
				// Blocks only this worker thread, at most 45000 ms; a timeout throws and is caught
				// below.
				getTask.get(45000, TimeUnit.MILLISECONDS);

			} catch (Exception e) {
				// Timed out or failed: the decoder may still be filling, so it is not shown.
				isISnotnull = false;
			}
			// Sent after success, timeout or failure alike, so the progress bar is always removed.
			mHandler.sendEmptyMessage(0);

		}
		

		
	}
	
	

	
}
