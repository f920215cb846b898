/*
 * Plays one traffic camera at a time from a JSON array passed in the intent, and swipes move to
 * neighbouring entries. displayCCTV resets the view, shows the name and distance, and starts
 * DoRead for stream cameras or GetImageTask for the others. Both tasks check on completion that
 * the camera or view they were started for is still current, because a swipe, pause or resume can
 * start another display first. displayCCTV also sets the pan toggles' clickable state, and
 * onPanDirectionEvent reads that state to decide whether the index may move. onPause tears the
 * current view down, and onResume calls displayCCTV again, except on the first resume after
 * onCreate.
 */
package calrorel.spt.tvisbeta;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import calrorel.spt.tvisbeta.model.CCTV;
import calrorel.spt.tvisbeta.utils.GifDecoder;
import calrorel.spt.tvisbeta.utils.GifDecoderView;
import calrorel.spt.tvisbeta.utils.MjpegInputStream;
import calrorel.spt.tvisbeta.utils.MjpegView;
import calrorel.spt.tvisbeta.utils.OnPanTouchListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class CCTVViewerActivity extends SherlockFragmentActivity implements OnPanTouchListener.OnPanDirectionListener{

	private CCTV currentCCTV;
	private LatLng currentLocation;
	private MjpegView mv;
	private GifDecoderView viewGif;
	private ProgressBar loading_pgb;
	private FrameLayout frameshowcctv_fl;
	private TextView tv_distance,tv_name,tv_type;
	private ImageView imgv_icon;
	private JSONArray cctvArray;
	/**
	 * Comes from the intent's next flag; false pins the viewer to entry 0 and disables both swipe
	 * directions.
	 */
	private boolean isCanNextSchema=false;
	private ImageButton panRightToggle,panLeftToggle;
	/**
	 * Index into cctvArray of the camera on screen; the toggles' clickable state keeps it in
	 * range.
	 */
	private int selectedIndex=0;
	private OnPanTouchListener gesture;
	private Activity mContext;
	/**
	 * False until the first onResume, so the display already started in onCreate is not started a
	 * second time.
	 */
	private boolean isResume=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cctv_viewer);
		
		getSupportActionBar().setIcon(R.drawable.home_luncher);
	    getSupportActionBar().setTitle(R.string.tvis_cctv_title);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	  
	    mContext=this;
	    Typeface tf=Typeface.createFromAsset(getAssets(), getResources().getString(R.string.tvis_font_regular));
		
		loading_pgb=(ProgressBar) findViewById(R.id.loading_pgb);
        frameshowcctv_fl=(FrameLayout) findViewById(R.id.frameshowcctv_fl);
        tv_type=(TextView) findViewById(R.id.tv_type);
        tv_distance=(TextView) findViewById(R.id.tv_distance);
        imgv_icon=(ImageView) findViewById(R.id.imgv_icon);
        tv_name=(TextView) findViewById(R.id.tv_title);
        panRightToggle=(ImageButton) findViewById(R.id.toggle_panright);
        panLeftToggle=(ImageButton) findViewById(R.id.toggle_panleft);
        gesture = new OnPanTouchListener(mContext,panRightToggle,panLeftToggle);
        
        tv_name.setTypeface(tf);
        tv_type.setTypeface(tf);
        tv_distance.setTypeface(tf);
        
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
        double latitude=pref.getFloat(TVISConfig.pref_latitude,(float)TVISConfig.tvis_default_latitude);    
        double longitude=pref.getFloat(TVISConfig.pref_longitude,(float)TVISConfig.tvis_default_longitude);
      
        currentLocation=new LatLng(latitude, longitude);
        
        //get bundle 
        Bundle b=getIntent().getExtras();
        try {
			cctvArray=new JSONArray(b.getString("json"));
			isCanNextSchema=b.getBoolean("next");
			// isCanNextSchema = true
			if(isCanNextSchema){
				// The list sends its click position minus one, so this points into the same array.
				selectedIndex=b.getInt("index");
				 CCTV cObj = new CCTV(cctvArray.getJSONObject(selectedIndex));
				displayCCTV(cObj);
			// isCanNextSchema = false
			}else{
				 // Without swiping, only the first entry is ever shown.
				 CCTV cObj = new CCTV(cctvArray.getJSONObject(0));
				displayCCTV(cObj);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        isResume=false;
        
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
	protected void onResume() {
		super.onResume();

		// Restarts the camera that onPause tore down.
		if(isResume){
			displayCCTV(currentCCTV);
		}
		isResume=true;
    	
    }

   @Override
    protected void onPause() {
    	super.onPause();

    	// Which view to release depends on the current camera type; clearing mv also makes a
    	// DoRead still running discard its stream.
    	if(currentCCTV.isStream){
    		mv.clearAnimation();
        	mv.stopPlayback();
        	mv=null;
    	}else{
    		viewGif=null;
    	}
    	frameshowcctv_fl.removeAllViews();
    	
    }
    
 
   @Override
	 public boolean onOptionsItemSelected(MenuItem menuItem) {
	     
	     	onBackPressed();
         return true;
       }
   
   public void displayCCTV(CCTV cObj){

	   if(isCanNextSchema){
		  
		   // The single-camera case is checked first because index 0 is then also the last index;
		   // for example, with 5 cameras, index 4 leaves only left clickable and index 0 only
		   // right.
		   if(cctvArray.length()==1){
			   panLeftToggle.setClickable(false);
		 	   panRightToggle.setClickable(false);
		   }else if(selectedIndex==cctvArray.length()-1){//you need to disable panright
			   panLeftToggle.setClickable(true);
			   panRightToggle.setClickable(false);
		   }else if(selectedIndex==0){// disable panleft
			   panLeftToggle.setClickable(false);
			   panRightToggle.setClickable(true);
		   }else{
			   panLeftToggle.setClickable(true);
		   	   panRightToggle.setClickable(true);
		   }
	   
	   }else{
		   panLeftToggle.setClickable(false);
		   panRightToggle.setClickable(false);
	   }
	 
	   
		// clearView runs before currentCCTV changes, so a pending GetImageTask for the previous
		// camera finds a mismatch and does nothing.
		clearView();
		currentCCTV=cObj;
		imgv_icon.setVisibility(View.INVISIBLE);
		loading_pgb.setVisibility(View.VISIBLE);
		//get camera lat/lon
		LatLng destLocation=new LatLng(currentCCTV.latitude,currentCCTV.longitude);
		
		tv_name.setText(currentCCTV.name);
		// The distance is divided by 1000 and shown to two decimals with the kilometre label; for
		// example, 2345.6 becomes "2.35".
		tv_distance.setText(String.format("%.2f", TVISUtils.getDistanceBetweenLocation(currentLocation,destLocation)/1000.0f)+" "+getString(R.string.tvis_kilometer));
        
   

        // The MjpegView is added before DoRead starts. DoRead keeps that view, and drops its stream
        // when mv is no longer that view by the time it finishes.
        if(currentCCTV.isStream){
        	mv =new MjpegView(this); 
		    frameshowcctv_fl.addView(mv);
        	new DoRead().execute(currentCCTV.image);
        	tv_type.setText(R.string.tvis_cctv_type_stream);
        	imgv_icon.setImageResource(R.drawable.cctv_marker_stream);
        	
        }else{
        	GetImageTask get=new GetImageTask(currentCCTV);
    		get.execute();
    		tv_type.setText(R.string.tvis_cctv_type_gif);
    		imgv_icon.setImageResource(R.drawable.cctv_marker);
        }
   }
   void clearView(){
	   if(mv!=null){
		   mv.clearAnimation();
		   mv.stopPlayback();
		   mv=null;
	   }
	   if(viewGif!=null){
		   viewGif=null;
	   }
	   	frameshowcctv_fl.removeAllViews();
   }
   /**
    * Opens a GET and returns its body stream, allowing up to 15 s to connect and 10 s per read;
    * any IOException yields null.
    */
   private InputStream downloadUrl(String url){
	    InputStream is = null;
	    try {
	        URL uri = new URL(url);
	        HttpURLConnection con = (HttpURLConnection) uri.openConnection();
	        con.setReadTimeout(10000);
	        con.setConnectTimeout(15000);
	        con.setRequestMethod("GET");
	        con.setDoInput(true);
	        con.connect();
	        is = con.getInputStream();
	     
	    } catch (IOException e) {
	       e.printStackTrace();
	    }
	    return is;
	 
	}

	
    /**
     * Downloads and decodes the image for one non-stream camera off the main thread, then shows it
     * only if that camera is still current.
     */
    class GetImageTask extends AsyncTask<String, Void, Boolean>{
       private CCTV cObj;
       GifDecoder mGifDecoder ;
	   InputStream stream_img;
		public GetImageTask(CCTV cObj){
			this.cObj=cObj;
		}
		
	     @Override
	     protected Boolean doInBackground(String... params) {
		    	 
	    	 	stream_img=downloadUrl(cObj.image);
	    	 	// mGifDecoder stays null when the download failed, and onPostExecute treats that
	    	 	// as failure.
	    	 	if (stream_img!=null) {    
	    	    	mGifDecoder = null;
	    			mGifDecoder = new GifDecoder();
	    			mGifDecoder.read(stream_img);
	    	    }
			return null;
	    	 
	     }
		 
	     @Override
	     protected void onPostExecute(Boolean result) {
	    	 // A swipe has moved to another camera since this download started.
	    	 if(cObj!=currentCCTV) return;
	    	 if(mGifDecoder!=null){
	    		frameshowcctv_fl.removeAllViews();
	    		viewGif = new GifDecoderView(CCTVViewerActivity.this, mGifDecoder);
		 	    viewGif.setBackgroundColor(Color.BLACK);
			    frameshowcctv_fl.addView(viewGif);
			  
			      
			   
			    loading_pgb.setVisibility(View.GONE);
	    	 }else{
	    		  // A failed download shows a toast and closes the viewer.
	    		  TVISUtils.showToastFromBackground(CCTVViewerActivity.this, 
		    					CCTVViewerActivity.this.getResources().getString(R.string.cant_connect_to_itic));
	    		  CCTVViewerActivity.this.finish();
	    	 }
	    	  
	    	
	    	 imgv_icon.setVisibility(View.VISIBLE);
	    	 
	         super.onPostExecute(result);
	     }

	 }
     
   
    
    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
		private MjpegView view=mv;
		/**
		 * Each task owns its own client, so shutting it down on failure or discard affects only
		 * this stream.
		 */
		private DefaultHttpClient httpclient = new DefaultHttpClient();
		@Override
		protected MjpegInputStream doInBackground(String... url) {
			// Returns null on HTTP 401 or an I/O error, after shutting the client down, and
			// onPostExecute then shows a message.
			HttpResponse res = null;
			try {
				res = httpclient.execute(new HttpGet(URI.create(url[0])));
				if (res.getStatusLine().getStatusCode() == 401) {
					httpclient.getConnectionManager().shutdown();
					return null;
				}
				return new MjpegInputStream(res.getEntity().getContent());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpclient.getConnectionManager().shutdown();
			return null;
		}

	@Override
	protected void onPostExecute(
			MjpegInputStream result) {
		// onPause or a swipe has removed the view this stream was opened for.
		if(view!=mv){
			httpclient.getConnectionManager().shutdown();
			return;
		}
		// A null stream means the request failed, and a toast reports it.
		if(result==null){
			TVISUtils.showToastFromBackground(CCTVViewerActivity.this, getString(R.string.cant_connect_to_itic));
		}
		mv.setSource(result);
		mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		mv.showFps(false);
		
		loading_pgb.setVisibility(View.GONE);
		imgv_icon.setVisibility(View.VISIBLE);
		}
	}
    

		 /**
		  * Every touch goes to the pan detector first, so swipes are seen even over child views;
		  * normal dispatch still follows.
		  */
		 @Override
		  public boolean dispatchTouchEvent(MotionEvent ev) {

		    gesture.onTouchEvent(ev);
		    return super.dispatchTouchEvent(ev);

		  }

	@Override
	public void onPanDirectionEvent(int status) {

		try {

		if(status==OnPanTouchListener.OnPanTouchStatus.RIGHT){

			// The clickable state set in displayCCTV acts as the bounds check, so the index never
			// passes the last entry; for example, at index 4 of 5, a right swipe does nothing.
			if(panRightToggle.isClickable()){
				selectedIndex+=1;
				 CCTV cdata = new CCTV(cctvArray.getJSONObject(selectedIndex));
				 displayCCTV(cdata);

			}
		}
		else if(status==OnPanTouchListener.OnPanTouchStatus.LEFT){
			// Likewise, a left swipe stops at index 0.
			if(panLeftToggle.isClickable()){
				selectedIndex-=1;
				CCTV cdata = new CCTV(cctvArray.getJSONObject(selectedIndex));
				displayCCTV(cdata);

				}

		
		}
		} catch (JSONException e) {
			 
			e.printStackTrace();
		}
		
	}
    
}
