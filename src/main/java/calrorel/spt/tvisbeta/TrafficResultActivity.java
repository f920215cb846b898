/*
 * Shows the image and plays the audio report for one road out of the JSON road list sent by
 * TrafficActivity, and lets the user pan left or right to neighbouring roads. Each road is loaded
 * by a GetTrafficTask. Its onPreExecute sets which pan directions are clickable from
 * selectedIndex, starts a StartAsyncTimeout watchdog and shows the spinner. doInBackground fetches
 * the road's XML summary into a Road and downloads its image. onPostExecute shows the image and,
 * with autoplay on, streams the mp3 through the static MediaPlayer. cancelTrafficTask releases
 * that player and cancels a running task; onPause calls it, and onResume starts a new task when
 * getTrafficTask is null.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import calrorel.spt.tvisbeta.model.Road;
import calrorel.spt.tvisbeta.model.Traffic;
import calrorel.spt.tvisbeta.settings.Setting;
import calrorel.spt.tvisbeta.utils.OnPanTouchListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TrafficResultActivity extends SherlockFragmentActivity implements OnPanTouchListener.OnPanDirectionListener {

	private Activity mContext;
	
	/**
	 * Hidden by playSound's prepared callback when autoplay is on.
	 */
	private ProgressBar loading_pgb;
	private ImageView imgv_road;
	private ImageView imgv_itic;

	private String apiurl;
	private CountDownTimer uploadTimer;
	/**
	 * Static, so one player is shared by all instances; cancelTrafficTask releases it and nulls
	 * it, and playSound recreates it lazily.
	 */
	private static MediaPlayer mp;

	/*
	 * In traffic section
	 */
	private JSONArray trafficArray;
	/**
	 * Index into trafficArray of the road on screen. Pans move it by one, and the clickability set
	 * in onPreExecute keeps it within 0..length-1.
	 */
	private int selectedIndex = 0;
	/**
	 * Comes from the "next" extra; when false, both pan directions stay disabled.
	 */
	private boolean isCanNextSchema = false;
	
	private ImageButton panRightToggle;
	private ImageButton panLeftToggle;
	
	private GetTrafficTask getTrafficTask;
	
    private OnPanTouchListener gesture;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_result);
		
		getSupportActionBar().setIcon(R.drawable.home_luncher);
		getSupportActionBar().setTitle(
				getString(R.string.tvis_traffic_title));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		mContext = this;
		loading_pgb = (ProgressBar) findViewById(R.id.loading_pgb);
		imgv_road = (ImageView) findViewById(R.id.imgv_road);
		imgv_itic = (ImageView) findViewById(R.id.imgv_itic);
		apiurl = getResources().getString(R.string.now_url);
		panRightToggle = (ImageButton) findViewById(R.id.toggle_panright);
		panLeftToggle = (ImageButton) findViewById(R.id.toggle_panleft);
		
        // Every touch reaches this listener through dispatchTouchEvent; this activity implements
        // the listener interface, and onPanDirectionEvent acts on the pans.
        gesture = new OnPanTouchListener(mContext, panRightToggle, panLeftToggle);
		
		try {
			Bundle b = getIntent().getExtras();
			
			// A malformed "json" string or an index outside the array throws JSONException, so no
			// task is started and the catch only logs.
			trafficArray = new JSONArray(b.getString("json"));
			isCanNextSchema = b.getBoolean("next");
			selectedIndex = b.getInt("index");
			
			getTrafficTask = new GetTrafficTask(new Traffic(trafficArray.getJSONObject(selectedIndex)));
			getTrafficTask.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Google Analytics Lifecycle method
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
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen releases the player and cancels a running task, which onResume starts
		// again. A pending task is not cancelled here.
		cancelTrafficTask();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A task that onPause cancelled loads the same road again.
		try {
			// onResume also runs right after onCreate, but getTrafficTask is already set then, so
			// the road is not loaded twice.
			if(getTrafficTask==null && trafficArray!=null) {
				getTrafficTask = new GetTrafficTask(new Traffic(trafficArray.getJSONObject(selectedIndex)));
				getTrafficTask.execute();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * it key on back button pressed
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		this.onBackPressed();
	    return true;
	}
	
	/**
	 * Returns the text of the first descendant element named str, or "" when there is none,
	 * because item(0) of an empty list is null.
	 */
	public String getValue(Element item, String str) {
		NodeList n = item.getElementsByTagName(str);
		return this.getElementValue(n.item(0));
	}

	/**
	 * Returns the first direct TEXT_NODE child's value, so "<roadname>Main</roadname>" gives
	 * "Main" while "<mp3/>" gives "". CDATA children are CDATA_SECTION_NODE and are skipped.
	 */
	public final String getElementValue( Node elem ) {
		Node child;
		if( elem != null){
			if (elem.hasChildNodes()){
				for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
					if( child.getNodeType() == Node.TEXT_NODE  ){
						return child.getNodeValue();
					}
				}
			}
		}
		return "";

	}
	
	private void playSound(String path) {
		try {
			if(mp==null) {
				mp = new MediaPlayer();
			}
			// reset() returns a reused player to the Idle state, the only state in which
			// setDataSource is allowed.
			mp.reset();

			mp.setDataSource(path);  // Go to Initialized state
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer _mp) {
					// With autoplay on, the spinner stays visible until this callback or onError
					// hides it.
					loading_pgb.setVisibility(View.GONE);
					_mp.start();
				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer _mp, int what, int extra) {
					loading_pgb.setVisibility(View.GONE);
					TVISUtils.showToastFromBackground(TrafficResultActivity.this, getString(R.string.cant_connect_to_server));
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call a completion listener.
					return true;
				}
			});
			mp.prepareAsync(); // buffers off the UI thread, then calls onPrepared or onError
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			loading_pgb.setVisibility(View.GONE);
			TVISUtils.showToastFromBackground(TrafficResultActivity.this, getString(R.string.cant_connect_to_server));
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			loading_pgb.setVisibility(View.GONE);
			TVISUtils.showToastFromBackground(TrafficResultActivity.this, getString(R.string.cant_connect_to_server));
		}
	}
	
	/**
	 * The player is released first so sound stops at once. Only a RUNNING task is cancelled and
	 * nulled, so a finished task stays referenced and onResume does not reload it or replay its
	 * sound.
	 */
	void cancelTrafficTask() {
		if(mp!=null) {mp.release();mp=null;}
		if(getTrafficTask!=null && getTrafficTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			getTrafficTask.cancel(true);getTrafficTask=null;
		}
	}
	
	/**
	 * CountdownTimer for upload; it does nothing on tick or finish.
	 */
	void startUploadTimer() {
		// upload_timeout is read as seconds; for example "30" gives 30000 ms, ticking every 1000
		// ms.
		long maximum = Long.parseLong(getResources().getString(R.string.upload_timeout)) * 1000;
		uploadTimer = new CountDownTimer(maximum, 1000) {
			@Override
			public void onTick(long l) {
				/*
				 * DO NOTHING HERE
				 */
			}

			@Override
			public void onFinish() {
				/*
				 * DO NOTHING HERE
				 */
			}

		}.start();
	}

	/**
	 * stop Upload CountdownTimer
	 */
	void stopUploadTimer() {
		// Nulling the field lets this method be called again, or with no timer started, without
		// effect.
		if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer = null;
		}
	}
	
	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so pans register even over
	 * child views that consume the touch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    gesture.onTouchEvent(ev);
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onPanDirectionEvent(int direction) {
		try {
			// Clickability acts as the bounds guard: with 5 roads at index 4, right is not
			// clickable, so selectedIndex never becomes 5.
			if(direction==OnPanTouchListener.OnPanTouchStatus.RIGHT && panRightToggle.isClickable()) {
				// The old task and player are stopped before getTrafficTask is replaced, so the
				// watchdog and onPause see only the new task.
				cancelTrafficTask();
				selectedIndex++;
				getTrafficTask = new GetTrafficTask(new Traffic(trafficArray.getJSONObject(selectedIndex)));
				getTrafficTask.execute();
			}
			else if (direction==OnPanTouchListener.OnPanTouchStatus.LEFT && panLeftToggle.isClickable()) {
				cancelTrafficTask();
				selectedIndex--;
				getTrafficTask = new GetTrafficTask(new Traffic(trafficArray.getJSONObject(selectedIndex)));
				getTrafficTask.execute();
			}
		}catch(JSONException e) {
			e.printStackTrace();
		}
	}

	private class GetTrafficTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * True only when both the XML parse and the image download succeed, since an exception in
		 * either resets it in the catch.
		 */
		private boolean isSoundUploaded = false;
		private Road rObj;
		private Drawable image;
		private Traffic tObj;
		
	
		public GetTrafficTask(Traffic obj) {
			this.tObj = obj;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			/*
			 * Setup disable or enable for next and previous button.
			 */
			if(isCanNextSchema) {
				// For example, with 1 road both directions are off; at the last index only left is
				// on; at index 0 only right is on.
				if(trafficArray.length() == 1) {
					panLeftToggle.setClickable(false);panRightToggle.setClickable(false);
				}
				else if(selectedIndex == (trafficArray.length()-1)) {
					panLeftToggle.setClickable(true);panRightToggle.setClickable(false);
				}
				else if(selectedIndex == 0) {
					panLeftToggle.setClickable(false);panRightToggle.setClickable(true);
				}
				else {
					panLeftToggle.setClickable(true);panRightToggle.setClickable(true);
				}
				
			}
			else {
				panLeftToggle.setClickable(false);panRightToggle.setClickable(false);
			}
			
			/*
			 * Start Timeout task
			 */
			StartAsyncTimeout tm = new StartAsyncTimeout(getTrafficTask);
			new Thread(tm).start();
			
			imgv_road.setVisibility(View.GONE);
			// Clears the previous road's image so it is not shown while the next one loads.
			imgv_road.setImageResource(android.R.color.transparent);
			loading_pgb.setVisibility(View.VISIBLE);
		}
		@Override
		protected Boolean doInBackground(String... parms) {
			try {
				// Requests the summary for one road, e.g. "?sum=1&roadid=<id>".
				URL url = new URL(apiurl + "?sum=1&roadid=" + tObj.Id);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations where the parser supports it
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("road");
				
				Log.d("DEBUG", "Count:" + nodeList.getLength());
				rObj = new Road();
				// With several road elements the last one's values win; with none, rObj stays as
				// constructed and the load still counts as successful.
				for(int i=0;i<nodeList.getLength();i++) {
					rObj.Id = getValue((Element) nodeList.item(i), "roadid");
					rObj.imageUrl = getValue((Element) nodeList.item(i), "image");
					rObj.soundWavURL = getValue((Element) nodeList.item(i), "sound");
					rObj.soundMp3URL  = getValue((Element) nodeList.item(i), "mp3");
				}
				
				isSoundUploaded = true;
				// The image is downloaded here on the background thread and only attached to the
				// view in onPostExecute.
				image = TVISUtils.ImageOperations(mContext, rObj.imageUrl);

			}catch(Exception e) {
				e.printStackTrace();isSoundUploaded = false;
			}
			// Always returns true; onPostExecute decides by isSoundUploaded instead.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			imgv_itic.setVisibility(View.GONE);
			if(isSoundUploaded) {
				imgv_road.setVisibility(View.VISIBLE);
				imgv_road.setImageDrawable(image);
				if(Setting.getAutoPlay(mContext)) {
					// Plays the mp3 URL; the wav URL is parsed but not used here.
					playSound(rObj.soundMp3URL);
				}
				else {
					loading_pgb.setVisibility(View.GONE);
				}
			}
			else {
				TVISUtils.showToastFromBackground(TrafficResultActivity.this, getString(R.string.cant_connect_to_server));
			}
		}
	}
	
	class StartAsyncTimeout implements Runnable {
		Context context;
		Handler mHandler = new Handler();
		AsyncTask<String, Void, Boolean> mAT;
		
		public StartAsyncTimeout(AsyncTask<String, Void, Boolean> _mAT) {
			mAT = _mAT;
		}
		Runnable runnable = new Runnable() {
		    public void run() {
		    	// A task already cancelled by a pan or by onPause is no longer watched.
		    	if(!mAT.isCancelled() && (mAT.getStatus() == AsyncTask.Status.RUNNING || mAT.getStatus() == AsyncTask.Status.PENDING)) {   	
		    		TVISUtils.showToastFromBackground(TrafficResultActivity.this, getString(R.string.cant_connect_timeout));
					loading_pgb.setVisibility(View.GONE);
		    		// Cancelling stops onPostExecute from running for this task, so a late
		    		// response never replaces the screen.
		    		mAT.cancel(true);
		    	}
		    }
		};
		@Override
		public void run() {
			// download_timeout is taken as milliseconds, like the watchdog in TrafficActivity.
			mHandler.postDelayed(runnable, Long.parseLong(getString(R.string.download_timeout)));
		}
	}
}
